package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.JposException;

/**
 * Stand-in for the serial barcode scanner, a device that is not here: what it scans are the
 * lines of standard input.
 * <ul>
 *   <li>It knows three commands: enable <code>\x1BSE\x0D</code> switches the scanner on,
 *       disable <code>\x1BSD\x0D</code> off, reset <code>\x1BSR\x0D</code> drops a waiting line.
 *       A command of n bytes is answered, before write returns, with its bytes 1 to n-2, the
 *       second-to-last of them replaced by ACK, or by NAK for a command it does not know;
 *       reset is not answered.
 *   <li>While an instance has it on, the one reader of standard input in the JVM reads: each
 *       line, with its line feed, is one scan, and goes to the open instance that switched the
 *       scanner on last; a closed instance takes nothing more. A line that comes in while it is
 *       off waits until it is on again, unless flush or reset drops it. After a scan it waits
 *       until it is switched off, for at most a second, before it reads on, as an operator
 *       takes a moment for the next label; so the next label of piped input does not cross the
 *       disable sequence the service sends after each label.
 *   <li>At the end of the input it reports JPOS_SUE_POWER_OFF_OFFLINE, and enable fails with
 *       JPOS_E_OFFLINE from then on; a read error is reported as JPOS_E_FAILURE. Either ends the
 *       reader; the next switch-on starts a new one.
 *   <li>One instance in the JVM at a time can claim a device name.
 * </ul>
 */
public class StandInScanner implements IRetailDevice, JposConst
{
  private static final byte[] ENABLE = { 0x1B, 'S', 'E', 0x0D };
  private static final byte[] DISABLE = { 0x1B, 'S', 'D', 0x0D };
  private static final byte[] RESET = { 0x1B, 'S', 'R', 0x0D };
  private static final byte ACK = 0x06;
  private static final byte NAK = 0x15;

  /** The holder of each claimed device name. */
  private static final Map<String, StandInScanner> holders = new HashMap<String, StandInScanner>();
  /** The open instance that switched the scanner on last: the lines of standard input are its. */
  private static StandInScanner current;
  /** The one reader of standard input, while it runs. */
  private static Thread reader;

  private final String deviceName;
  private final OSServiceConfiguration settings;
  private final List<DCALEventListener> listeners = new CopyOnWriteArrayList<DCALEventListener>();
  private boolean enabled;
  private volatile boolean scannerOn;
  /** Set when a label is delivered, cleared when the scanner is switched off. */
  private boolean labelDelivered;
  private volatile boolean offline;
  private boolean closed;
  private byte[] waitingLine;

  /**
   * @param deviceName the device's name, e.g. "Scanner.Terminal"
   * @param settings the settings of the logical device
   */
  public StandInScanner( String deviceName, OSServiceConfiguration settings)
  {
    this.deviceName = deviceName;
    this.settings = settings;
  }

  public void addEventListener( DCALEventListener listener)
  {
    listeners.add( listener);
  }

  public void removeEventListener( DCALEventListener listener)
  {
    listeners.remove( listener);
  }

  public void claim( int timeout) throws JposException
  {
    long end = System.currentTimeMillis() + timeout;
    synchronized( holders)
    {
      while (holders.get( deviceName) != null && holders.get( deviceName) != this)
      {
        long left = end - System.currentTimeMillis();
        if (timeout != JPOS_FOREVER && left <= 0)
        {
          throw new JposException( JPOS_E_CLAIMED, deviceName + " is claimed by another instance");
        }
        try
        {
          holders.wait( timeout == JPOS_FOREVER ? 0 : left);
        }
        catch( InterruptedException e)
        {}
      }
      holders.put( deviceName, this);
    }
  }

  public void release()
  {
    synchronized( holders)
    {
      holders.remove( deviceName, this);
      holders.notifyAll();
    }
  }

  public synchronized void enable() throws JposException
  {
    if (offline)
    {
      throw new JposException( JPOS_E_OFFLINE, deviceName + " is offline: its input has ended");
    }
    enabled = true;
  }

  public synchronized void disable()
  {
    enabled = false;
  }

  public synchronized boolean isEnabled()
  {
    return enabled;
  }

  public synchronized void write( byte[] data, int offset, int length, int timeout)
  {
    byte[] command = Arrays.copyOfRange( data, offset, offset + length);
    if (Arrays.equals( command, RESET))
    {
      waitingLine = null;
      return;
    }
    boolean known = Arrays.equals( command, ENABLE) || Arrays.equals( command, DISABLE);
    if (known)
    {
      scannerOn = Arrays.equals( command, ENABLE);
      labelDelivered &= scannerOn;
      if (scannerOn)
      {
        setCurrent( true);
      }
      notifyAll();
    }
    byte[] answer = Arrays.copyOfRange( command, 1, length - 1);
    answer[answer.length - 2] = known ? ACK : NAK;
    for (DCALEventListener listener : listeners)
    {
      listener.inputAvailable( answer, answer.length);
    }
  }

  public synchronized void flush( int timeout)
  {
    waitingLine = null;
  }

  public synchronized void close()
  {
    closed = true;
    notifyAll();
    setCurrent( false);
  }

  public String getDescription( int index)
  {
    return "stand-in scanner " + deviceName + " on standard input";
  }

  public OSServiceConfiguration getOSServiceConfiguration()
  {
    return settings;
  }

  /**
   * @param open true when this instance switched the scanner on: it becomes the current one and
   *             the reader is started; false when it is closed: it is current no longer
   */
  private void setCurrent( boolean open)
  {
    synchronized( StandInScanner.class)
    {
      if (open || current == this)
      {
        current = open ? this : null;
      }
      if (open && reader == null)
      {
        reader = new Thread( StandInScanner::readInput, "StandInScanner-input");
        reader.setDaemon( true);
        reader.start();
      }
      StandInScanner.class.notifyAll();
    }
  }

  /** Reads standard input while an instance has the scanner on and hands each line to it. */
  private static void readInput()
  {
    try
    {
      while (true)
      {
        waitForCurrent( true);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = System.in.read()) >= 0 && b != '\n')
        {
          line.write( b);
        }
        if (b < 0 && line.size() == 0)
        {
          for (DCALEventListener listener : stopReading( true))
          {
            listener.statusUpdateOccurred( JPOS_SUE_POWER_OFF_OFFLINE);
          }
          return;
        }
        line.write( '\n');
        while (!waitForCurrent( false).deliver( line.toByteArray()))
        {}
      }
    }
    catch( IOException e)
    {
      for (DCALEventListener listener : stopReading( false))
      {
        listener.errorOccurred( JPOS_E_FAILURE, 0, "can't read the scanner's input: " + e.getMessage());
      }
    }
  }

  /**
   * @param on whether to wait until the current instance has the scanner on, too
   * @return the current instance, once there is one
   */
  private static synchronized StandInScanner waitForCurrent( boolean on)
  {
    while (current == null || on && !current.scannerOn)
    {
      try
      {
        StandInScanner.class.wait();
      }
      catch( InterruptedException e)
      {}
    }
    return current;
  }

  /**
   * Ends the reader at the end of the input or at a read error.
   * @param ended whether the input has ended: the current instance is offline from then on
   * @return the listeners of the current instance, which the end or the error is reported to
   */
  private static synchronized List<DCALEventListener> stopReading( boolean ended)
  {
    reader = null;
    if (current == null)
    {
      return Collections.emptyList();
    }
    current.offline |= ended;
    return current.listeners;
  }

  /** @return false when the device was closed before it took the scan */
  private synchronized boolean deliver( byte[] scan)
  {
    waitingLine = scan;
    while (!closed && waitingLine != null && !scannerOn)
    {
      waitHere( 0);
    }
    if (closed)
    {
      return false;
    }
    if (waitingLine != null)
    {
      waitingLine = null;
      labelDelivered = true;
      for (DCALEventListener listener : listeners)
      {
        listener.inputAvailable( scan, scan.length);
      }
      long end = System.currentTimeMillis() + 1000;
      for (long left = 1000; !closed && labelDelivered && left > 0; left = end - System.currentTimeMillis())
      {
        waitHere( left);
      }
    }
    return true;
  }

  private void waitHere( long timeout)
  {
    try
    {
      wait( timeout);
    }
    catch( InterruptedException e)
    {}
  }
}
