/*
 * Exercises the service end to end through jpos.Scanner. Each test opens logical devices of the
 * test jpos.xml via ScannerFixture and drives scans, end markers or error markers into the
 * scanner's input. It then checks properties, exception codes and the events the fixture
 * collected. Tests share one JVM-wide input and the device claims, so the @After close of every
 * control is what lets the next test claim and read again.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of what the service does, through jpos.Scanner, the config loader, the factory and the
 * stand-in scanner.
 */
public class ScannerServiceTest
{
  /**
   * Built once per test before any control opens, so System.in is already the fixture's queue.
   */
  private final ScannerFixture fixture = new ScannerFixture();

  @BeforeClass
  public static void useTestSettings()
  {
    ScannerFixture.useTestSettings();
  }

  @After
  public void closeAll() throws JposException
  {
    fixture.closeAll();
  }

  /**
   * fail throws an AssertionError, which this catch does not take, so a call that returns normally
   * fails the test. A JposException with another code fails the equality check instead.
   */
  private static void assertFails( int errorCode, JposCall call)
  {
    try
    {
      call.run();
      fail( "expected JposException " + errorCode);
    }
    catch( JposException je)
    {
      assertEquals( errorCode, je.getErrorCode());
    }
  }

  /**
   * Unlike Runnable, run may throw the checked JposException, so lambdas over control methods fit
   * here.
   */
  private interface JposCall
  {
    void run() throws JposException;
  }

  /**
   * Polls up to 100 times at 20 ms intervals, about two seconds in all, for a label queued in the
   * service while events are frozen.
   */
  private void waitForDataCount( Scanner scanner, int count) throws Exception
  {
    for (int i = 0; i < 100 && scanner.getDataCount() != count; i++)
    {
      Thread.sleep( 20);
    }
    assertEquals( count, scanner.getDataCount());
  }

  @Test
  public void openReadsTheSettingsAndFailsOnIllegalOnes() throws Exception
  {
    // The control is only opened, not claimed; the names and the description come from the test
    // settings and the device's description.
    Scanner scanner = fixture.open( "Terminal");
    assertEquals( JposConst.JPOS_S_IDLE, scanner.getState());
    assertEquals( "PSC PowerScan 7000 2D Imager", scanner.getPhysicalDeviceName());
    assertEquals( "PowerScan 7000, logicalName=Terminal, connected at stand-in scanner Scanner.Terminal on standard input, "
      + "PowerScan stand-in on standard input", scanner.getPhysicalDeviceDescription());
    assertFails( JposConst.JPOS_E_ILLEGAL, () -> fixture.open( "BadDsr"));
    assertFails( JposConst.JPOS_E_NOEXIST, () -> fixture.open( "NoClass"));
  }

  @Test
  public void claimIsExclusive() throws Exception
  {
    Scanner holder = fixture.open( "Terminal");
    // A negative timeout other than JPOS_FOREVER (-1) is rejected before any claim is tried.
    assertFails( JposConst.JPOS_E_ILLEGAL, () -> holder.claim( -5));
    // A timeout of zero means no waiting, so the second control's claim below fails at once
    // instead of blocking.
    holder.claim( 0);
    Scanner other = fixture.open( "Terminal");
    assertFails( JposConst.JPOS_E_CLAIMED, () -> other.claim( 0));
    // Enabling also needs the claim, so a control that doesn't hold it gets E_CLAIMED here as
    // well.
    assertFails( JposConst.JPOS_E_CLAIMED, () -> other.setDeviceEnabled( true));
    holder.release();
    // After the release the name is free, so a timeout of 0 is enough.
    other.claim( 0);
    assertTrue( other.getClaimed());
  }

  @Test
  public void switchingEitherPropertyOffSwitchesTheScannerOff() throws Exception
  {
    Scanner scanner = fixture.openScanning( "Terminal");
    // With the device disabled, a scanned label raises no event. Re-enabling then delivers it,
    // which shows the label waited rather than being lost.
    scanner.setDeviceEnabled( false);
    fixture.scan( "A4006381333931");
    fixture.noEvent();
    scanner.setDeviceEnabled( true);
    fixture.next( DataEvent.class);

    // The label just delivered switched DataEventEnabled off, so it is switched on here to make
    // the following switch-off a real change.
    scanner.setDataEventEnabled( true);
    scanner.setDataEventEnabled( false);
    fixture.scan( "B96385074");
    fixture.noEvent();
    scanner.setDataEventEnabled( true);
    fixture.next( DataEvent.class);
    // This event belongs to the second label, which was scanned while DataEventEnabled was off.
    assertEquals( "B96385074", new String( scanner.getScanData()));
  }

  @Test
  public void anEnableSequenceWithoutAckGivesAnErrorEvent() throws Exception
  {
    // This device's control sequences are not ones the scanner knows, so enabling is answered with
    // NAK. The service reports this as an ErrorEvent rather than throwing from the setter.
    Scanner scanner = fixture.openScanning( "UnknownCommands");
    ErrorEvent error = fixture.next( ErrorEvent.class);
    assertEquals( JposConst.JPOS_E_FAILURE, error.getErrorCode());
    // each NAK answer is read from the start of the response buffer, as an ACK answer is
    for (int i = 0; i < 30; i++)
    {
      // The test passes only if none of these 30 round trips throws.
      scanner.setDataEventEnabled( false);
      scanner.setDataEventEnabled( true);
    }
  }

  @Test
  public void aScanIsDeliveredAndSwitchesTheScannerOff() throws Exception
  {
    Scanner scanner = fixture.openScanning( "Terminal");
    fixture.scan( "B96385074");
    fixture.next( DataEvent.class);
    // ScanData keeps the type prefix B, while ScanDataLabel drops it and ScanDataType gives EAN8.
    assertEquals( "B96385074", new String( scanner.getScanData()));
    assertEquals( "96385074", new String( scanner.getScanDataLabel()));
    assertEquals( ScannerConst.SCAN_SDT_EAN8, scanner.getScanDataType());
    // Delivery switches DataEventEnabled off but keeps the device enabled.
    assertFalse( scanner.getDataEventEnabled());
    assertTrue( scanner.getDeviceEnabled());

    // the scanner is off: the next label waits in it, not in the service
    fixture.scan( "A4006381333931");
    // Gives the service time to receive a label; a count of 0 shows that nothing was read while
    // DataEventEnabled was off.
    Thread.sleep( 300);
    assertEquals( 0, scanner.getDataCount());
    // With AutoDisable on, the next delivered label also switches DeviceEnabled off.
    scanner.setAutoDisable( true);
    scanner.setDataEventEnabled( true);
    fixture.next( DataEvent.class);
    assertFalse( scanner.getDeviceEnabled());
  }

  @Test
  public void checkDigitsAreCheckedAndDelivered() throws Exception
  {
    Scanner scanner = fixture.openScanning( "Rules");
    // Worked check: the first twelve digits 400638133393 are weighted 1,3 alternately and sum to
    // 89. Then 90 - 89 gives 1, so the final 2 is wrong, and the scan gives an ErrorEvent instead
    // of data.
    fixture.scan( "A4006381333932");
    assertEquals( JposConst.JPOS_E_FAILURE, fixture.next( ErrorEvent.class).getErrorCode());
    // The rejected label delivered nothing, so DataEventEnabled is still on, and this scan needs
    // no re-enable.
    fixture.scan( "A4006381333931");
    fixture.next( DataEvent.class);
    assertEquals( "4006381333931", new String( scanner.getScanDataLabel()));

    // cdToDeliver 1 appends the received digit, 2 the computed one (neither is checked here)
    scanner.setDataEventEnabled( true);
    fixture.scan( "L12345");
    fixture.next( DataEvent.class);
    assertEquals( "12345", new String( scanner.getScanDataLabel()));
    scanner.setDataEventEnabled( true);
    // Worked digit: 9638507 is weighted 3,1,3,1,3,1,3 and sums to 27+6+9+8+15+0+21 = 86. The
    // computed digit 4 therefore replaces the received 0.
    fixture.scan( "B96385070");
    fixture.next( DataEvent.class);
    assertEquals( "96385074", new String( scanner.getScanDataLabel()));
  }

  @Test
  public void aLabelWithoutTrailerWithin100BytesIsDropped() throws Exception
  {
    fixture.openScanning( "Terminal");
    // This is a label of 120 '7' characters, made by replacing the zero chars of the new array. It
    // exceeds the 100-byte limit before its line feed arrives.
    fixture.scan( new String( new char[120]).replace( '\0', '7'));
    fixture.next( ErrorEvent.class);
    // After the error, the rest of the long line, including its line feed, must not come out as a
    // label.
    fixture.noEvent();
  }

  @Test
  public void withoutDecodeDataTheLabelIsEmpty() throws Exception
  {
    Scanner scanner = fixture.openScanning( "Terminal");
    // DecodeData is switched off after enabling, and the change still applies to the next label.
    scanner.setDecodeData( false);
    fixture.scan( "A4006381333931");
    fixture.next( DataEvent.class);
    assertEquals( "A4006381333931", new String( scanner.getScanData()));
    assertEquals( 0, scanner.getScanDataLabel().length);
    // Without decoding, only ScanData is filled, holding the raw line with its prefix.
    assertEquals( 0, scanner.getScanDataType());
  }

  @Test
  public void clearInputDropsWaitingInputAndClearInputPropertiesTheScan() throws Exception
  {
    Scanner scanner = fixture.openScanning( "Terminal");
    fixture.scan( "A4006381333931");
    fixture.next( DataEvent.class);
    // Clears the three scan properties of the delivered label, while the device stays enabled.
    scanner.clearInputProperties();
    assertEquals( 0, scanner.getScanData().length);
    assertEquals( 0, scanner.getScanDataLabel().length);
    assertEquals( 0, scanner.getScanDataType());

    scanner.setDataEventEnabled( true);
    // Frozen events keep the next label queued in the service, where DataCount shows it.
    scanner.setFreezeEvents( true);
    fixture.scan( "B96385074");
    waitForDataCount( scanner, 1);
    // clearInput drops the queued label, so unfreezing below has nothing to deliver.
    scanner.clearInput();
    assertEquals( 0, scanner.getDataCount());
    scanner.setFreezeEvents( false);
    fixture.noEvent();
  }

  @Test
  public void aDataEventWaitsWhileFrozenAndWhileDataEventsAreDisabled() throws Exception
  {
    Scanner scanner = fixture.openScanning( "Terminal");
    scanner.setFreezeEvents( true);
    fixture.scan( "A4006381333931");
    // The label is queued in the service, but no event is fired while events are frozen.
    waitForDataCount( scanner, 1);
    fixture.noEvent();
    // With DataEventEnabled off, the queued event is held back even after unfreezing.
    scanner.setDataEventEnabled( false);
    scanner.setFreezeEvents( false);
    fixture.noEvent();
    scanner.setDataEventEnabled( true);
    fixture.next( DataEvent.class);
    // Delivering the event emptied the queue.
    assertEquals( 0, scanner.getDataCount());
  }

  @Test
  public void powerStateIsReportedWithDsrControl() throws Exception
  {
    Scanner scanner = fixture.open( "Terminal");
    // The device is claimed but not yet enabled, because PowerNotify can only be set before
    // enabling, as the E_ILLEGAL below shows.
    scanner.claim( 0);
    assertEquals( JposConst.JPOS_PR_STANDARD, scanner.getCapPowerReporting());
    scanner.setPowerNotify( JposConst.JPOS_PN_ENABLED);
    scanner.setDeviceEnabled( true);
    // Enabling with PowerNotify on reports the device online at once.
    assertEquals( JposConst.JPOS_SUE_POWER_ONLINE, fixture.next( StatusUpdateEvent.class).getStatus());
    assertEquals( JposConst.JPOS_PS_ONLINE, scanner.getPowerState());
    assertFails( JposConst.JPOS_E_ILLEGAL, () -> scanner.setPowerNotify( JposConst.JPOS_PN_DISABLED));

    // DataEventEnabled switches the scanner on, and its input, including the end of input, is read
    // only while it is on.
    scanner.setDataEventEnabled( true);
    // The -1 marker ends standard input, which is reported as the scanner being off and offline.
    fixture.endInput();
    assertEquals( JposConst.JPOS_SUE_POWER_OFF_OFFLINE, fixture.next( StatusUpdateEvent.class).getStatus());
    assertEquals( JposConst.JPOS_PS_OFF_OFFLINE, scanner.getPowerState());
    // with DSR control, claim checks that the scanner is connected
    scanner.release();
    // After release, a new claim on the disconnected device is refused with E_OFFLINE.
    assertFails( JposConst.JPOS_E_OFFLINE, () -> scanner.claim( 0));

    Scanner withoutDsr = fixture.open( "Monitored");
    withoutDsr.claim( 0);
    // Without DSR control there is no power reporting, so PowerNotify can't be enabled.
    assertEquals( JposConst.JPOS_PR_NONE, withoutDsr.getCapPowerReporting());
    assertFails( JposConst.JPOS_E_ILLEGAL, () -> withoutDsr.setPowerNotify( JposConst.JPOS_PN_ENABLED));
    // The capability is already known after open alone, without a claim.
    assertEquals( JposConst.JPOS_PR_NONE, fixture.open( "NoDsr").getCapPowerReporting());
  }

  @Test
  public void aReadErrorOfTheDeviceIsAnErrorEvent() throws Exception
  {
    fixture.openScanning( "Terminal");
    // The -2 marker makes read throw an IOException, which arrives as an ErrorEvent with
    // E_FAILURE.
    fixture.breakInput();
    assertEquals( JposConst.JPOS_E_FAILURE, fixture.next( ErrorEvent.class).getErrorCode());
  }

  @Test
  public void checkHealthInternalOnlyOnAnEnabledDevice() throws Exception
  {
    Scanner scanner = fixture.open( "Terminal");
    scanner.claim( 0);
    // The internal test is refused with E_DISABLED until the device is enabled, and external
    // checks are not supported at all.
    assertFails( JposConst.JPOS_E_DISABLED, () -> scanner.checkHealth( JposConst.JPOS_CH_INTERNAL));
    scanner.setDeviceEnabled( true);
    scanner.checkHealth( JposConst.JPOS_CH_INTERNAL);
    assertEquals( "internal test for Scanner: successful", scanner.getCheckHealthText());
    assertFails( JposConst.JPOS_E_ILLEGAL, () -> scanner.checkHealth( JposConst.JPOS_CH_EXTERNAL));
  }

  @Test
  public void directIOHasNoCommands() throws Exception
  {
    Scanner scanner = fixture.open( "Terminal");
    // Every command is refused, and the device need not even be claimed for that.
    assertFails( JposConst.JPOS_E_ILLEGAL, () -> scanner.directIO( 1, new int[1], null));
  }

  @Test
  public void descriptionCarriesVersionRevisionAndDate() throws Exception
  {
    Scanner scanner = fixture.open( "Terminal");
    // The version combines major*1000000 + minor*1000 + build, so version 1.13.0 gives 1013000.
    assertEquals( 1013000, scanner.getDeviceServiceVersion());
    String description = scanner.getDeviceServiceDescription();
    // The description carries the version in dotted form and the revision taken from the
    // Subversion keyword.
    assertTrue( description, description.contains( "version 1.13.0 (SVN rev=725) from 2009-03-04"));
  }

  @Test
  public void statisticsAndFirmwareAreNotSupported() throws Exception
  {
    Scanner scanner = fixture.open( "Terminal");
    // All four capabilities are false, and the two calls below fail with E_ILLEGAL accordingly.
    assertFalse( scanner.getCapStatisticsReporting() || scanner.getCapUpdateStatistics()
      || scanner.getCapCompareFirmwareVersion() || scanner.getCapUpdateFirmware());
    assertFails( JposConst.JPOS_E_ILLEGAL, () -> scanner.retrieveStatistics( new String[] { "" }));
    assertFails( JposConst.JPOS_E_ILLEGAL, () -> scanner.updateFirmware( "firmware"));
  }

  @Test
  public void monitoringReportsOpenEnableAndCloseAndTheInventory() throws Exception
  {
    // Monitoring entries are printed to System.out, so it is swapped for a buffer and restored in
    // finally, even when a call fails.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes each println reach the buffer at once.
    System.setOut( new PrintStream( printed, true));
    try
    {
      Scanner scanner = fixture.open( "Monitored");
      scanner.claim( 0);
      scanner.setDeviceEnabled( true);
      scanner.close();
    }
    finally
    {
      System.setOut( out);
    }
    String monitoring = printed.toString();
    // The expected entries cover every state change, close included, as well as an inventory entry
    // that holds the control sequences in escaped form.
    for (String entry : new String[] { "Scanner is opened", "CONF_OPENNAME=Monitored",
      "CONF_CONTROLSEQUENCES=\\x1BSE\\x0D,\\x1BSD\\x0D,\\x1BSR\\x0D", "Scanner is enabled", "Scanner is disabled", "Scanner is closed" })
    {
      assertTrue( entry + " in " + monitoring, monitoring.contains( entry));
    }
  }

  @Test
  public void aClosedServiceOpensAndScansAgain() throws Exception
  {
    // closed while the scanner is on and waits for a label
    Scanner scanner = fixture.openScanning( "Terminal");
    // Waits so that the scanner is on and waiting for a label when the control is closed.
    fixture.noEvent();
    scanner.close();
    assertEquals( JposConst.JPOS_S_CLOSED, scanner.getState());

    // The same control object is opened again after close and must scan as before.
    scanner.open( "Terminal");
    scanner.claim( 0);
    scanner.setDeviceEnabled( true);
    scanner.setDataEventEnabled( true);
    fixture.scan( "B96385074");
    fixture.next( DataEvent.class);
    assertEquals( "B96385074", new String( scanner.getScanData()));
  }
}
