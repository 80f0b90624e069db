/*
 * Shared base for JavaPOS device services: getters that log each property, stubs that reject
 * statistics and firmware calls, and an event pipeline. Subclasses queue events from any thread
 * with putEvent. One daemon thread takes them from a single locked list and fires them through
 * callbacks, and takeEvent enforces FreezeEvents and DataEventEnabled. After changing either flag,
 * subclasses call checkEvents so the thread rechecks the queue at once. Static helpers convert the
 * settings' byte notation both ways and match bytes against wildcard patterns.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * The base of the device services: the common properties, tracing through a {@link WNLogger},
 * the event queue and the thread that delivers its events, and the notation of byte sequences
 * in the settings.
 */
public abstract class WNBaseServiceWNLoggerBased implements JposConst
{
  /** The logger the service traces with. */
  protected WNLogger logger;
  /** The callbacks of the control, set by open. */
  protected EventCallbacks callbacks;

  /** The State property. */
  protected int state;
  /** The Claimed property. */
  protected boolean claimed;
  /** The DeviceEnabled property. */
  protected boolean deviceEnabled;
  /** The DataEventEnabled property. */
  protected volatile boolean dataEventEnabled;
  /** The FreezeEvents property. */
  protected volatile boolean freezeEvents;
  /** The AutoDisable property. */
  protected boolean autoDisable;
  /** The DataCount property. */
  protected int dataCount;
  /** The PowerNotify property. */
  protected int powerNotify;
  /** The PowerState property. */
  protected int powerState;
  /** The CapPowerReporting property. */
  protected int capPowerReporting;
  /** The CheckHealthText property. */
  protected String checkHealthText;
  /** The PhysicalDeviceName property. */
  protected String physicalDeviceName;
  /** The PhysicalDeviceDescription property. */
  protected String physicalDeviceDescription;

  /** The queued events, each with its additional data, in the order they were put. */
  private final LinkedList<Object[]> events = new LinkedList<Object[]>();
  /**
   * Holds the running event thread, or null. The loop continues only while this still refers to
   * it, so clearing it is how stopEventThread ends the loop. It is volatile so the loop sees the
   * change.
   */
  private volatile Thread eventThread;

  /**
   * Creates the service with a logger of {@link WNLibLoggerFactory}.
   * 
   * @param name the name the service logs under
   * @param eventService whether the service delivers events
   */
  protected WNBaseServiceWNLoggerBased( String name, boolean eventService)
  {
    // The service logs under the given name, with the concrete subclass as the source class of
    // each record.
    logger = WNLibLoggerFactory.getLogger( name, getClass().getName());
  }

  /**
   * Creates the service with the given logger.
   * 
   * @param logger the logger
   * @param eventService whether the service delivers events
   */
  protected WNBaseServiceWNLoggerBased( WNLogger logger, boolean eventService)
  {
    this.logger = logger;
  }

  //*********************************************************************
  //************************ properties
  //*********************************************************************

  /** @return the AutoDisable property */
  public boolean getAutoDisable() throws JposException
  {
    return returnGetBooleanProperties( "getAutoDisable()", autoDisable);
  }

  /** @return the CapPowerReporting property */
  public int getCapPowerReporting() throws JposException
  {
    return returnGetIntProperties( "getCapPowerReporting()", capPowerReporting);
  }

  /** @return the CheckHealthText property */
  public String getCheckHealthText() throws JposException
  {
    logger.debug( "getCheckHealthText() returns \"%s\"", checkHealthText);
    return checkHealthText;
  }

  /** @return the Claimed property */
  public boolean getClaimed() throws JposException
  {
    return returnGetBooleanProperties( "getClaimed()", claimed);
  }

  /** @return the DataCount property */
  public int getDataCount() throws JposException
  {
    return returnGetIntProperties( "getDataCount()", dataCount);
  }

  /** @return the DataEventEnabled property */
  public boolean getDataEventEnabled() throws JposException
  {
    return returnGetBooleanProperties( "getDataEventEnabled()", dataEventEnabled);
  }

  /** @return the DeviceEnabled property */
  public boolean getDeviceEnabled() throws JposException
  {
    return returnGetBooleanProperties( "getDeviceEnabled()", deviceEnabled);
  }

  /** @return the FreezeEvents property */
  public boolean getFreezeEvents() throws JposException
  {
    return returnGetBooleanProperties( "getFreezeEvents()", freezeEvents);
  }

  /** @return the PhysicalDeviceDescription property */
  public String getPhysicalDeviceDescription() throws JposException
  {
    logger.debug( "getPhysicalDeviceDescription() returns \"%s\"", physicalDeviceDescription);
    return physicalDeviceDescription;
  }

  /** @return the PhysicalDeviceName property */
  public String getPhysicalDeviceName() throws JposException
  {
    logger.debug( "getPhysicalDeviceName() returns \"%s\"", physicalDeviceName);
    return physicalDeviceName;
  }

  /** @return the PowerNotify property */
  public int getPowerNotify() throws JposException
  {
    return returnGetIntProperties( "getPowerNotify()", powerNotify);
  }

  /** @return the PowerState property */
  public int getPowerState() throws JposException
  {
    return returnGetIntProperties( "getPowerState()", powerState);
  }

  /** @return the State property */
  public int getState() throws JposException
  {
    return returnGetIntProperties( "getState()", state);
  }

  //*********************************************************************
  //************************ statistics and firmware: not supported
  //*********************************************************************

  /** @return <code>false</code>: statistics are not supported */
  public boolean getCapStatisticsReporting() throws JposException
  {
    return returnGetBooleanProperties( "getCapStatisticsReporting()", false);
  }

  /** @return <code>false</code>: statistics are not supported */
  public boolean getCapUpdateStatistics() throws JposException
  {
    return returnGetBooleanProperties( "getCapUpdateStatistics()", false);
  }

  /** @return <code>false</code>: firmware is not supported */
  public boolean getCapCompareFirmwareVersion() throws JposException
  {
    return returnGetBooleanProperties( "getCapCompareFirmwareVersion()", false);
  }

  /** @return <code>false</code>: firmware is not supported */
  public boolean getCapUpdateFirmware() throws JposException
  {
    return returnGetBooleanProperties( "getCapUpdateFirmware()", false);
  }

  /**
   * Not supported.
   * @param statistics the statistics to reset
   * @throws JposException always, JPOS_E_ILLEGAL
   */
  public void resetStatistics( String statistics) throws JposException
  {
    // traceAndThrowJposException logs the error before throwing, so every rejected call leaves a
    // trace line.
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "resetStatistics: statistics not supported"));
  }

  /**
   * Not supported.
   * @param statistics the statistics to retrieve
   * @throws JposException always, JPOS_E_ILLEGAL
   */
  public void retrieveStatistics( String[] statistics) throws JposException
  {
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "retrieveStatistics: statistics not supported"));
  }

  /**
   * Not supported.
   * @param statistics the statistics to update
   * @throws JposException always, JPOS_E_ILLEGAL
   */
  public void updateStatistics( String statistics) throws JposException
  {
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "updateStatistics: statistics not supported"));
  }

  /**
   * Not supported.
   * @param firmwareFileName the firmware file
   * @param result the comparison's result
   * @throws JposException always, JPOS_E_ILLEGAL
   */
  public void compareFirmwareVersion( String firmwareFileName, int[] result) throws JposException
  {
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "compareFirmwareVersion: firmware not supported"));
  }

  /**
   * Not supported.
   * @param firmwareFileName the firmware file
   * @throws JposException always, JPOS_E_ILLEGAL
   */
  public void updateFirmware( String firmwareFileName) throws JposException
  {
    traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "updateFirmware: firmware not supported"));
  }

  //*********************************************************************
  //************************ tracing
  //*********************************************************************

  /**
   * Traces a boolean property and returns it.
   * @param name the getter's name
   * @param value the property's value
   * @return the value
   */
  protected boolean returnGetBooleanProperties( String name, boolean value)
  {
    logger.debug( "%s returns %b", name, Boolean.valueOf( value));
    return value;
  }

  /**
   * Traces an int property and returns it.
   * @param name the getter's name
   * @param value the property's value
   * @return the value
   */
  protected int returnGetIntProperties( String name, int value)
  {
    logger.debug( "%s returns %d", name, Integer.valueOf( value));
    return value;
  }

  /**
   * Traces a byte array property and returns it.
   * @param name the getter's name
   * @param value the property's value
   * @param len how many of its bytes to trace
   * @return the value
   */
  protected byte[] returnGetByteArrayProperties( String name, byte[] value, int len)
  {
    // Only the first len bytes are traced, while the whole array is returned. len must not exceed
    // value.length, and with a null value only len 0 works.
    logger.debug( "%s returns '%s'", name, transformFromByteArray( value, 0, len));
    return value;
  }

  /**
   * Traces an exception and throws it.
   * @param je the exception
   * @throws JposException je
   */
  protected void traceAndThrowJposException( JposException je) throws JposException
  {
    // The exception is rethrown unchanged, so callers get the same object whose code and message
    // were logged.
    logger.error( "throws JposException %d: %s", Integer.valueOf( je.getErrorCode()), je.getMessage());
    throw je;
  }

  /**
   * Throws a JposException for an exception of the device layer, with the device's error code
   * and extended error code, the given text, and the device's exception as origin.
   * @param je the device layer's exception
   * @param text what failed
   * @throws JposException always
   */
  protected void traceAndThrowExceptionFromDCAL( JposException je, String text) throws JposException
  {
    // For example, text "enable" and a device message "port busy" give the message "enable: port
    // busy". Both error codes are kept, and je becomes the origin exception.
    traceAndThrowJposException( new JposException( je.getErrorCode(), je.getErrorCodeExtended(), text + ": " + je.getMessage(), je));
  }

  //*********************************************************************
  //************************ events
  //*********************************************************************

  /**
   * Queues an event for delivery by the event thread.
   * @param event the event
   * @param additionalData the data handed to {@link #preDataEvent} and {@link #postDataEvent}
   */
  protected void putEvent( JposEvent event, Object additionalData)
  {
    // Each entry pairs the event with its additional data. notifyAll wakes the event thread from
    // its timed wait so the new event is seen at once.
    synchronized( events)
    {
      events.add( new Object[] { event, additionalData });
      events.notifyAll();
    }
  }

  /**
   * Wakes the event thread, e.g. after FreezeEvents or DataEventEnabled changed.
   */
  protected void checkEvents()
  {
    // Nothing is added here. Waking the thread makes takeEvent rescan the queue with the current
    // FreezeEvents and DataEventEnabled values, instead of waiting up to interval ms.
    synchronized( events)
    {
      events.notifyAll();
    }
  }

  /**
   * Drops all queued events.
   */
  protected void clearAllEvents()
  {
    synchronized( events)
    {
      events.clear();
    }
  }

  /**
   * Drops the queued DataEvents and ErrorEvents.
   */
  protected void clearInputEvents()
  {
    synchronized( events)
    {
      // Only StatusUpdateEvents stay, so DataEvents, ErrorEvents and any other event type are
      // dropped; the status events that remain keep their order.
      for (Iterator<Object[]> it = events.iterator(); it.hasNext();)
      {
        if (!(it.next()[0] instanceof StatusUpdateEvent))
        {
          it.remove();
        }
      }
    }
  }

  /**
   * Starts the thread that delivers the queued events.
   * @param name the thread's name
   * @param interval how often the thread looks at the queue, in ms
   */
  protected void startEventThread( String name, final int interval)
  {
    // A new thread replaces the reference, so an older loop that is still running sees eventThread
    // != this and ends after its current pass.
    eventThread = new Thread( name)
    {
      public void run()
      {
        // The test runs on each pass. takeEvent returns null after at most interval ms without an
        // event, so the loop notices a stop within one interval even if nothing wakes it.
        while (eventThread == this)
        {
          Object[] next = takeEvent( interval);
          if (next != null)
          {
            deliverEvent( (JposEvent) next[0], next[1]);
          }
        }
      }
    };
    // A daemon thread, so a service that is never stopped does not keep the JVM alive.
    eventThread.setDaemon( true);
    eventThread.start();
  }

  /**
   * Stops the event thread and waits for its end, unless it is the thread that calls.
   */
  protected void stopEventThread()
  {
    Thread thread = eventThread;
    // The reference is cleared before the wake-up, so the woken thread's loop test already fails.
    eventThread = null;
    checkEvents();
    // A listener that stops the service runs on the event thread itself. Joining that thread from
    // itself would wait forever, so in that case the method returns without waiting.
    if (thread != null && thread != Thread.currentThread())
    {
      try
      {
        thread.join();
      }
      catch( InterruptedException e)
      {
        // Restores the interrupt flag that join cleared when it threw.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Removes and returns the first event that may be delivered now, waiting at most interval ms
   * for one: none while FreezeEvents is true, StatusUpdateEvents at any other time, DataEvents
   * and ErrorEvents while DataEventEnabled is true.
   */
  private Object[] takeEvent( int interval)
  {
    synchronized( events)
    {
      // While frozen, nothing is removed, so events keep queuing until FreezeEvents is cleared.
      if (!freezeEvents)
      {
        for (Iterator<Object[]> it = events.iterator(); it.hasNext();)
        {
          Object[] next = it.next();
          // Status events pass even when DataEventEnabled is false, so they may overtake earlier
          // input events. For example, with the queue [DataEvent, StatusUpdateEvent] and
          // DataEventEnabled false, the StatusUpdateEvent is taken and the DataEvent stays first.
          if (dataEventEnabled || next[0] instanceof StatusUpdateEvent)
          {
            it.remove();
            return next;
          }
        }
      }
      try
      {
        // Waiting releases the lock, so putEvent and the clear methods can run meanwhile. After
        // waking, null is returned and the loop calls again, which rescans the queue.
        events.wait( interval);
      }
      catch( InterruptedException e)
      {}
      return null;
    }
  }

  /** Fires an event with no lock held, since the listeners call back into the service. */
  private void deliverEvent( JposEvent event, Object additionalData)
  {
    if (event instanceof DataEvent)
    {
      DataEvent dataEvent = (DataEvent) event;
      // A false from preDataEvent drops the event, so neither the listeners nor postDataEvent see
      // it.
      if (preDataEvent( additionalData, dataEvent))
      {
        callbacks.fireDataEvent( dataEvent);
        postDataEvent( additionalData, dataEvent);
      }
    }
    else if (event instanceof ErrorEvent)
    {
      callbacks.fireErrorEvent( (ErrorEvent) event);
    }
    else if (event instanceof StatusUpdateEvent)
    {
      callbacks.fireStatusUpdateEvent( (StatusUpdateEvent) event);
    }
  }

  /**
   * Called before a DataEvent is fired.
   * @param additionalData the data queued with the event
   * @param e the event
   * @return <code>false</code> to drop the event
   */
  protected boolean preDataEvent( Object additionalData, DataEvent e)
  {
    // The default lets every DataEvent through; subclasses may override it to inspect
    // additionalData or to veto the event.
    return true;
  }

  /**
   * Called after a DataEvent was fired.
   * @param additionalData the data queued with the event
   * @param e the event
   */
  protected void postDataEvent( Object additionalData, DataEvent e)
  {
  }

  //*********************************************************************
  //************************ byte sequences
  //*********************************************************************

  /**
   * Converts a sequence in the notation of the settings into bytes: characters stand for
   * themselves, <code>\xHH</code> is the byte of the two hex digits HH.
   * @param s the sequence, e.g. "\x1BSE\x0D"
   * @return the bytes
   */
  public static byte[] transformToByteArray( String s)
  {
    // For example, "\x1BSE\x0D" gives the four bytes 0x1B, 'S', 'E' and 0x0D.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      // An escape needs \x followed by two hex digits. Input such as "\xZ1", or a trailing "\x1",
      // is copied character by character instead.
      if (s.startsWith( "\\x", i) && i + 4 <= s.length() && s.substring( i + 2, i + 4).matches( "[0-9A-Fa-f]{2}"))
      {
        bytes.write( Integer.parseInt( s.substring( i + 2, i + 4), 16));
        // Skips the rest of the escape; together with the loop's own increment, four characters
        // are consumed.
        i += 3;
      }
      else
      {
        // write keeps only the low eight bits, so a character above 0xFF does not come out as
        // itself.
        bytes.write( s.charAt( i));
      }
    }
    return bytes.toByteArray();
  }

  /**
   * Converts bytes into the notation of {@link #transformToByteArray(String)}, for traces.
   * @param data the bytes
   * @return the readable form
   */
  public static String transformFromByteArray( byte[] data)
  {
    // A null array gives the empty string rather than an exception.
    return data == null ? "" : transformFromByteArray( data, 0, data.length);
  }

  /**
   * Converts bytes into the notation of {@link #transformToByteArray(String)}, for traces:
   * printable characters stand for themselves, all others (blank, comma and backslash too) are
   * written as <code>\xHH</code>.
   * @param data the bytes
   * @param offset the first byte
   * @param len how many bytes
   * @return the readable form
   */
  public static String transformFromByteArray( byte[] data, int offset, int len)
  {
    StringBuilder s = new StringBuilder();
    for (int i = offset; i < offset + len; i++)
    {
      // Masking turns a negative byte such as 0x80 into 128, so the escape prints two hex digits
      // rather than eight.
      int b = data[i] & 0xFF;
      // Blank, comma and backslash are escaped so the text converts back to the same bytes. For
      // example, {0x41, 0x5C, 0x78} gives "A\x5Cx", which transformToByteArray reads back as 'A',
      // '\', 'x'.
      if (b > ' ' && b < 0x7F && b != ',' && b != '\\')
      {
        s.append( (char) b);
      }
      else
      {
        s.append( String.format( "\\x%02X", Integer.valueOf( b)));
      }
    }
    return s.toString();
  }

  /**
   * Compares bytes with a pattern in which <code>*</code> stands for any run of bytes and
   * <code>?</code> for any one byte; all other bytes stand for themselves.
   * @param pattern the pattern
   * @param data the bytes
   * @param offset the first byte to compare
   * @param len how many bytes to compare
   * @return 1 when the bytes match the whole pattern, else 0
   */
  protected int compareStringPattern( byte[] pattern, byte[] data, int offset, int len)
  {
    // The whole range from offset to offset+len must match the whole pattern; matching only a
    // prefix is not enough.
    return matches( pattern, 0, data, offset, offset + len) ? 1 : 0;
  }

  /**
   * Recursive matcher over pattern position p and data position d, with end as the exclusive limit
   * of the data.
   */
  private static boolean matches( byte[] pattern, int p, byte[] data, int d, int end)
  {
    if (p == pattern.length)
    {
      // An exhausted pattern matches only when the data is exhausted too.
      return d == end;
    }
    if (pattern[p] == '*')
    {
      // The star tries every run length from zero up to the rest of the data, and i == end lets it
      // match nothing at the tail. For example, with "A*C" against "ABBC", the star tries runs
      // starting at index 1; at index 3 the 'C' matches and both ends meet.
      for (int i = d; i <= end; i++)
      {
        if (matches( pattern, p + 1, data, i, end))
        {
          return true;
        }
      }
      return false;
    }
    // A literal or ? needs one remaining byte. For example, "A?C" fails on "ABBC" because, after ?
    // takes the first 'B', the 'C' meets the second 'B'.
    return d < end && (pattern[p] == '?' || pattern[p] == data[d]) && matches( pattern, p + 1, data, d + 1, end);
  }
}
