/*
 * Wraps a device so that each call to it is logged before it runs, and again when it returns or
 * throws. The static factory reads the device class from the settings and creates it by
 * reflection, passing the same settings object. It then returns the device inside this wrapper.
 * Every IRetailDevice method delegates to the wrapped device, and most do so through the private
 * trace helper.
 */
package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNBaseServiceWNLoggerBased;

import jpos.JposConst;
import jpos.JposException;

/**
 * A retail device that traces each call made to it and its result, and hands the call on to the
 * device it wraps.
 */
public class TraceRetailDevice implements IRetailDevice
{
  /** The settings entry of a logical device that names its device class. */
  public static final String DEVICE_CLASS = "deviceClass";

  private final IRetailDevice device;
  private final WNLogger logger;

  /** A call to the wrapped device. */
  private interface DeviceCall
  {
    /**
     * A Runnable cannot throw the checked JposException, so the lambdas passed to trace implement
     * this interface instead.
     */
    void call() throws JposException;
  }

  private TraceRetailDevice( IRetailDevice device, WNLogger logger)
  {
    this.device = device;
    this.logger = logger;
  }

  /**
   * Creates the device of a logical device: the class that the entry {@value #DEVICE_CLASS} of
   * the settings section <code>"service." + deviceName</code> names, through its constructor
   * <code>(String deviceName, OSServiceConfiguration settings)</code>.
   * 
   * @param deviceName the device's name, e.g. "Scanner.Terminal"
   * @param traceModule the name to trace the calls under
   * @return the device, wrapped in a TraceRetailDevice
   * @throws JposException if the settings can't be read or the class can't be loaded or created
   */
  public static IRetailDevice instanciateRetailDevice( String deviceName, String traceModule) throws JposException
  {
    WNLogger logger = WNLibLoggerFactory.getLogger( traceModule, TraceRetailDevice.class.getName());
    String deviceClass = null;
    try
    {
      // Section "service.Scanner.Terminal" makes the class name come from the entry
      // "service.Scanner.Terminal.deviceClass". The settings object is then handed to the device,
      // so both read the same loaded values.
      OSServiceConfiguration settings = new OSServiceConfiguration( "service." + deviceName);
      deviceClass = settings.getValue( DEVICE_CLASS);
      // An absent entry leaves deviceClass null, and Class.forName then fails. That failure, an
      // IOException from the settings, a missing constructor, or a class that is not an
      // IRetailDevice all reach the catch and become JPOS_E_NOEXIST.
      IRetailDevice device = (IRetailDevice) Class.forName( deviceClass)
        .getConstructor( String.class, OSServiceConfiguration.class).newInstance( deviceName, settings);
      logger.debug( "instanciateRetailDevice(%s) created %s", deviceName, deviceClass);
      return new TraceRetailDevice( device, logger);
    }
    catch( Exception e)
    {
      logger.error( "can't create device class %s for %s: %s", deviceClass, deviceName, e);
      throw new JposException( JposConst.JPOS_E_NOEXIST, "can't create device class " + deviceClass + " for " + deviceName, e);
    }
  }

  /**
   * Logs the call text, runs the call, then logs a return. A JposException is logged with its code
   * and rethrown unchanged, while other exceptions pass through without a second log line.
   */
  private void trace( String call, DeviceCall deviceCall) throws JposException
  {
    logger.debug( "%s", call);
    try
    {
      deviceCall.call();
      logger.debug( "%s returns", call);
    }
    catch( JposException je)
    {
      logger.error( "%s throws JposException %d: %s", call, Integer.valueOf( je.getErrorCode()), je.getMessage());
      throw je;
    }
  }

  public void addEventListener( DCALEventListener listener) throws JposException
  {
    trace( "addEventListener()", () -> device.addEventListener( listener));
  }

  public void removeEventListener( DCALEventListener listener) throws JposException
  {
    trace( "removeEventListener()", () -> device.removeEventListener( listener));
  }

  public void claim( int timeout) throws JposException
  {
    trace( "claim(" + timeout + ")", () -> device.claim( timeout));
  }

  public void release() throws JposException
  {
    trace( "release()", () -> device.release());
  }

  public void enable() throws JposException
  {
    trace( "enable()", () -> device.enable());
  }

  public void disable() throws JposException
  {
    trace( "disable()", () -> device.disable());
  }

  /**
   * Not routed through trace, since it returns a value and throws no JposException.
   */
  public boolean isEnabled()
  {
    boolean enabled = device.isEnabled();
    logger.debug( "isEnabled() returns %b", Boolean.valueOf( enabled));
    return enabled;
  }

  public void write( byte[] data, int offset, int length, int timeout) throws JposException
  {
    // The trace text is built before the call, so offset and length must lie within data;
    // otherwise the conversion fails before the device sees the write.
    trace( "write('" + WNBaseServiceWNLoggerBased.transformFromByteArray( data, offset, length) + "', timeout=" + timeout + ")",
      () -> device.write( data, offset, length, timeout));
  }

  public void flush( int timeout) throws JposException
  {
    trace( "flush(" + timeout + ")", () -> device.flush( timeout));
  }

  public void close() throws JposException
  {
    trace( "close()", () -> device.close());
  }

  public String getDescription( int index)
  {
    String description = device.getDescription( index);
    logger.debug( "getDescription(%d) returns %s", Integer.valueOf( index), description);
    return description;
  }

  public OSServiceConfiguration getOSServiceConfiguration()
  {
    logger.debug( "getOSServiceConfiguration()");
    return device.getOSServiceConfiguration();
  }
}
