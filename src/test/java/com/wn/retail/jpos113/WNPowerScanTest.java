/*
 * Checks one EAN13 scan end to end through the jpos.xml and the settings found by default, since
 * this class sets no test properties itself.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;

import jpos.Scanner;
import jpos.ScannerConst;
import jpos.events.DataEvent;

import org.junit.Test;

/**
 * A label scanned through jpos.Scanner, with the shipped jpos.xml and settings.
 */
public class WNPowerScanTest
{
  @Test
  public void scansALabelWithTheShippedSettings() throws Exception
  {
    // The fixture is created before opening, so System.in is already its input when the service
    // starts.
    ScannerFixture fixture = new ScannerFixture();
    Scanner scanner = fixture.openScanning( "Terminal");
    fixture.scan( "A4006381333931");
    fixture.next( DataEvent.class);
    assertEquals( "A4006381333931", new String( scanner.getScanData()));
    assertEquals( "4006381333931", new String( scanner.getScanDataLabel()));
    assertEquals( ScannerConst.SCAN_SDT_EAN13, scanner.getScanDataType());
    // No @After closes the control in this class, so this close frees the claim and the device for
    // later tests.
    scanner.close();
  }
}
