/*
 * Plain holder with public fields that groups the three label values so they travel together. The
 * constructor stores the arrays as given, without copying them.
 */
package com.wn.retail.jpos113;

/**
 * A decoded label as it is handed with its DataEvent: the values of the ScanData, ScanDataType
 * and ScanDataLabel properties.
 */
public class WNScannerScanDataLabelInfo
{
  /** The label as received, header and trailer removed. */
  public byte[] scanData;
  /** The label's type, one of the SCAN_SDT_ constants, or 0 when no rule knows it. */
  public int scanDataType;
  /** The decoded label, empty when no rule knows it. */
  public byte[] scanDataLabel;

  /**
   * @param scanData the label as received
   * @param scanDataType the label's type
   * @param scanDataLabel the decoded label
   */
  public WNScannerScanDataLabelInfo( byte[] scanData, int scanDataType, byte[] scanDataLabel)
  {
    // The arrays are shared with the caller, so changing one afterwards changes this label too.
    this.scanData = scanData;
    this.scanDataType = scanDataType;
    this.scanDataLabel = scanDataLabel;
  }
}
