/*
 * Serves both as the scanner's input and as the application's event sink. scan, endInput and
 * breakInput put bytes or markers on a static queue, which read hands out, blocking, to whoever
 * reads System.in. The listeners of each opened Scanner put every data, error and status event on
 * one queue, which next and noEvent check in arrival order. Construct a fixture before opening a
 * control, so that System.in is replaced first, and call closeAll after each test.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.events.JposEvent;

/**
 * Drives jpos.Scanner as a POS application does. It replaces standard input, which the stand-in
 * scanner reads its scans from, with one input for all fixtures, as a JVM has one standard
 * input, and records the events of the controls it opens.
 */
class ScannerFixture extends InputStream
{
  /**
   * Holds byte values 0 to 255, -1 for the end of input and -2 for a read error. It is static, so
   * every fixture writes to and reads from the same stream.
   */
  private static final BlockingQueue<Integer> input = new LinkedBlockingQueue<Integer>();
  private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
  private final List<Scanner> scanners = new ArrayList<Scanner>();

  ScannerFixture()
  {
    // Drops bytes that a previous test left unread, which would otherwise arrive as a scan in this
    // test.
    input.clear();
    System.setIn( this);
  }

  /** Points the config loader and the services at the test copies of jpos.xml and the settings. */
  static void useTestSettings()
  {
    System.setProperty( "jpos.config.populatorFile", "src/test/jpos.xml");
    System.setProperty( OSServiceConfiguration.FILE_PROPERTY, "src/test/OSServiceConfiguration.properties");
  }

  Scanner open( String logicalName) throws JposException
  {
    Scanner scanner = new Scanner();
    // All three listener kinds feed one queue, so the relative order of data, error and status
    // events is kept.
    scanner.addDataListener( events::add);
    scanner.addErrorListener( events::add);
    scanner.addStatusUpdateListener( events::add);
    // The control is recorded before open, so a control whose open throws is still listed; it
    // stays closed, and closeAll skips it.
    scanners.add( scanner);
    scanner.open( logicalName);
    return scanner;
  }

  /** Opens, claims and enables the device with DecodeData and DataEventEnabled: the scanner is on. */
  Scanner openScanning( String logicalName) throws JposException
  {
    Scanner scanner = open( logicalName);
    // Waits up to a second for the claim. The claim must come before DeviceEnabled, and
    // DataEventEnabled then lets the first label through.
    scanner.claim( 1000);
    scanner.setDeviceEnabled( true);
    scanner.setDecodeData( true);
    scanner.setDataEventEnabled( true);
    return scanner;
  }

  void scan( String line)
  {
    // ISO-8859-1 turns each char up to 255 into exactly one byte, and the appended line feed ends
    // the scan.
    for (byte b : (line + "\n").getBytes( StandardCharsets.ISO_8859_1))
    {
      // Masking keeps bytes of 0x80 and above positive, so byte -1 becomes 255 and never looks
      // like the end or error markers.
      input.add( b & 0xFF);
    }
  }

  void endInput()
  {
    // read returns this -1 unchanged, which readers take as the end of the stream.
    input.add( -1);
  }

  void breakInput()
  {
    input.add( -2);
  }

  @Override
  public int read() throws IOException
  {
    try
    {
      // Blocks until a scan or marker arrives, so the reading thread waits instead of seeing the
      // end of input on an empty queue.
      int b = input.take();
      if (b == -2)
      {
        throw new IOException( "input broken");
      }
      return b;
    }
    catch( InterruptedException e)
    {
      throw new IOException( e);
    }
  }

  /** Waits for the next event, which must be of the given type. */
  <T extends JposEvent> T next( Class<T> type) throws InterruptedException
  {
    // Gives null after five seconds, and the assertion then reports "got null".
    JposEvent event = events.poll( 5, TimeUnit.SECONDS);
    assertTrue( "expected a " + type.getSimpleName() + ", got " + event, type.isInstance( event));
    return type.cast( event);
  }

  void noEvent() throws InterruptedException
  {
    // Only 300 milliseconds are watched, so an event arriving later is not caught here.
    assertNull( events.poll( 300, TimeUnit.MILLISECONDS));
  }

  /** Closes the controls still open. */
  void closeAll() throws JposException
  {
    for (Scanner scanner : scanners)
    {
      // Skips controls that a test already closed or that never opened.
      if (scanner.getState() != JposConst.JPOS_S_CLOSED)
      {
        scanner.close();
      }
    }
  }
}
