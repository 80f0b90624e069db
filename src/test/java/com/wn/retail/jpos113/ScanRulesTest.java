/*
 * Feeds scan lines through ScannerFixture to logical devices of the test settings. For each
 * resulting DataEvent it records the ScanDataType and ScanDataLabel as one line, so a single
 * string assertion covers a whole sequence of labels. Each test opens its own control, and @After
 * closes it so that the next test can claim the same device name.
 */
package com.wn.retail.jpos113;

import static jpos.ScannerConst.SCAN_SDT_Code128;
import static jpos.ScannerConst.SCAN_SDT_Code39;
import static jpos.ScannerConst.SCAN_SDT_EAN13;
import static jpos.ScannerConst.SCAN_SDT_EAN8;
import static jpos.ScannerConst.SCAN_SDT_UPCA;
import static jpos.ScannerConst.SCAN_SDT_UPCD1;
import static jpos.ScannerConst.SCAN_SDT_UPCE;
import static org.junit.Assert.assertEquals;

import jpos.JposException;
import jpos.Scanner;
import jpos.events.DataEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a scan is decoded by: the default rule table, configured scanLabelTypes entries,
 * header and trailer framing and check digits, each through a logical device of the tests'
 * settings.
 */
public class ScanRulesTest
{
  /**
   * Built once per test; its constructor empties the shared input queue and installs it as
   * System.in before any control opens.
   */
  private final ScannerFixture fixture = new ScannerFixture();

  /**
   * Runs once before any control opens, so the config loader already sees the test jpos.xml.
   */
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

  /** Scans each line and returns the ScanDataType and ScanDataLabel of each, one line each. */
  private String decode( String logicalName, String... scans) throws Exception
  {
    // The device is opened and enabled once; all scans then go, in order, to this same control.
    Scanner scanner = fixture.openScanning( logicalName);
    StringBuilder decoded = new StringBuilder();
    for (String scan : scans)
    {
      fixture.scan( scan);
      // Blocks up to five seconds for the DataEvent, and an ErrorEvent fails the test, so every
      // scan passed in must produce data.
      fixture.next( DataEvent.class);
      // A label that no rule knows gives type 0 and an empty label, which shows up as the line "0
      // ".
      decoded.append( scanner.getScanDataType() + " " + new String( scanner.getScanDataLabel()) + "\n");
      // Delivering a label switches DataEventEnabled off; without this line the next scan would
      // raise no event, and the wait above would time out.
      scanner.setDataEventEnabled( true);
    }
    return decoded.toString();
  }

  @Test
  public void theDefaultTableDecodesTheLabels() throws Exception
  {
    // Q12345 matches no entry of the default table and so ends as "0 ", while C123456, decoded as
    // UPCE, gains a leading 0.
    assertEquals( SCAN_SDT_UPCA + " 0012345678905\n"
      + SCAN_SDT_EAN13 + " 4006381333931\n"
      + SCAN_SDT_UPCE + " 0123456\n"
      + SCAN_SDT_EAN8 + " 96385074\n"
      + SCAN_SDT_UPCD1 + " ANY LENGTH\n"
      + "0 \n",
      decode( "Terminal", "A0012345678905", "A4006381333931", "C123456", "B96385074", "D1ANY LENGTH", "Q12345"));
  }

  @Test
  public void configuredEntriesReplaceTheDefaultTable() throws Exception
  {
    assertEquals( SCAN_SDT_Code39 + " ABC\n"  // any length
      + SCAN_SDT_Code128 + " <12AB>\n"       // the match pattern, precedings and postcedings
      + "0 \n"                               // K34: the match pattern fails
      + "0 \n"                               // X12345: the erroneous entry 2 is skipped
      + "0 \n",                              // C123456: entry 8 comes after the missing 7
      decode( "Rules", "MABC", "K12AB", "K34", "X12345", "C123456"));
  }

  @Test
  public void headersAreStrippedAndATwoByteTrailerEndsTheLabel() throws Exception
  {
    // The headers "]E" and "#" are removed from the label. The carriage return, together with the
    // line feed the fixture appends, forms the two-byte trailer. The third scan shows that a label
    // without a header decodes too.
    assertEquals( SCAN_SDT_EAN13 + " 4006381333931\n" + SCAN_SDT_EAN8 + " 96385074\n" + SCAN_SDT_UPCE + " 0123456\n",
      decode( "Framed", "]EA4006381333931\r", "#B96385074\r", "C123456\r"));
  }

  /**
   * Worked digit: for B40170720 the digits 4017072 are weighted 3,1,3,1,3,1,3 and sum to
   * 12+0+3+7+0+7+6 = 35. Then 40 - 35 gives the check digit 5, so the label becomes 40170725.
   */
  @Test
  public void checkDigitsOfKnownCodesAreComputed() throws Exception
  {
    // EAN13 labels are checked (cd 2); EAN8 labels get the computed digit instead of their own
    assertEquals( SCAN_SDT_EAN13 + " 5901234123457\n" + SCAN_SDT_EAN13 + " 0036000291452\n"
      + SCAN_SDT_EAN8 + " 40170725\n" + SCAN_SDT_EAN8 + " 55123457\n",
      decode( "Rules", "A5901234123457", "A0036000291452", "B40170720", "B55123450"));
  }
}
