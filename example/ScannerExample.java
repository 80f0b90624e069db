/*
 * Runs a JavaPOS scanner from setup to close. Listeners are added first. The scanner is then
 * opened, claimed, has power reporting turned on where the device supports it, and has the device
 * and its data events enabled. Each scanned label reaches dataOccurred on the service's event
 * thread. Meanwhile the main thread only waits on a latch, which the status listener releases at
 * the first power-off/offline report; after that, main closes the scanner and exits.
 */
import java.util.concurrent.CountDownLatch;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

/**
 * A short POS application: it opens the scanner "Terminal" of jpos.xml, prints each label it
 * scans, and closes the scanner when the scanner goes offline (the stand-in does at the end of
 * standard input).
 */
public class ScannerExample
{
  /**
   * @param args not used
   * @throws Exception if the scanner can't be opened, claimed, enabled or closed
   */
  public static void main( String[] args) throws Exception
  {
    final Scanner scanner = new Scanner();
    // The count is one, so the first offline report releases main, and any later countDown has no
    // effect.
    final CountDownLatch offline = new CountDownLatch( 1);
    scanner.addDataListener( new DataListener()
    {
      public void dataOccurred( DataEvent e)
      {
        try
        {
          System.out.println( "DataEvent: ScanData=" + new String( scanner.getScanData())
            + ", ScanDataLabel=" + new String( scanner.getScanDataLabel())
            + ", ScanDataType=" + scanner.getScanDataType());
          // JavaPOS clears DataEventEnabled when it delivers a DataEvent, so it is set again here;
          // without this, no further label would be reported.
          scanner.setDataEventEnabled( true);
        }
        catch( JposException je)
        {
          System.out.println( "JposException " + je.getErrorCode() + ": " + je.getMessage());
        }
      }
    });
    scanner.addErrorListener( new ErrorListener()
    {
      public void errorOccurred( ErrorEvent e)
      {
        System.out.println( "ErrorEvent: ErrorCode=" + e.getErrorCode() + ", ErrorCodeExtended=" + e.getErrorCodeExtended());
      }
    });
    scanner.addStatusUpdateListener( new StatusUpdateListener()
    {
      public void statusUpdateOccurred( StatusUpdateEvent e)
      {
        System.out.println( "StatusUpdateEvent: Status=" + e.getStatus());
        if (e.getStatus() == JposConst.JPOS_SUE_POWER_OFF_OFFLINE)
        {
          offline.countDown();
        }
      }
    });

    scanner.open( "Terminal");
    scanner.claim( 1000);
    // PowerNotify may only be set while the device is disabled, so this step comes before
    // setDeviceEnabled.
    if (scanner.getCapPowerReporting() != JposConst.JPOS_PR_NONE)
    {
      scanner.setPowerNotify( JposConst.JPOS_PN_ENABLED);
    }
    scanner.setDeviceEnabled( true);
    scanner.setDecodeData( true);
    scanner.setDataEventEnabled( true);
    System.out.println( "Scanner " + scanner.getPhysicalDeviceName() + " ready: each line is one scan");

    offline.await();
    scanner.close();
    System.out.println( "Scanner closed");
  }
}
