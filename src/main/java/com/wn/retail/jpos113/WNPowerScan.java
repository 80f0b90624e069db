package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.rdbd.dmi.JavaCIMAdapter;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import java.util.StringTokenizer;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService113;

/**
 * The POS Scanner PowerScan ServiceInterface implementation class used by
 * the JavaPOS device control.
 * 
 */

public class WNPowerScan extends WNBaseServiceWNLoggerBased 
                         implements ScannerService113, JposConst, ScannerConst, DCALEventListener
{
   /** The Static Subversion Revision Number. Filled by SubVersion with $Revision: 725 $*/
   public static final String SVN_REVISION = "$Revision: 725 $"; // will be substituted at check-in by svn keyword
   
   /** The Static Subversion revision Date information. Filled by SubVersion with $LastChangedDate:: 2009-03-04 17:14:07#$*/
   public static final String SVN_DATE = "$LastChangedDate:: 2009-03-04 17:14:07#$"; // will be substituted at check-in by svn keyword
 
   /** The Scan maximum Chars */
   protected final static int SCAN_MAX_BYTES = 100;
   /** The default trailer characters */
   private final static byte SCAN_TRAILER_ETX = 0x03;
   private final static byte SCAN_TRAILER_LF = 0x0A;
   private final static byte SCAN_TRAILER_CR = 0x0D;
   private final static byte HEADER_LENGTH = 3;
   private final static byte[] ZEROBYTEARRAY = new byte[0];
   
   /** The Commandresponse Char*/   
   private final static byte ACK = 0x06;
   /** The Commandresponse Char*/   
   private final static byte NAK = 0x15;


   /** Buffer for writing response message*/
   protected byte [] readBuff = new byte[SCAN_MAX_BYTES];
   /**
    * Number of command-response bytes still expected from the scanner. While it is above 0,
    * inputAvailable stores incoming bytes in readBuff instead of treating them as label data.
    */
   protected int msgLen = 0; // init with 0, if expecting a response ...
   /**
    * Next write position in readBuff. It is reset to 0 once a complete response has been
    * received.
    */
   protected int rbIndex = 0;
   /**
    * Lets inputAvailable accept bytes while setDeviceEnabled(true) is sending the enable sequence,
    * because deviceEnabled is only set after the response arrives.
    */
   protected boolean duringEnbDisScanner;

   /**
    * Monitor shared by a thread waiting for a command response and inputAvailable, which calls
    * notify once the response is complete.
    */
   Object Sync = new Object();
  
  
   /** an instance of JavaCIMAdapter */
   protected JavaCIMAdapter jcim = null;

   /** JCIM: wether usage of JCIM is enabled (per device-service configuration) */
   protected boolean getCIMData = false;


   /** The flag for Auto Decode Process */
   protected boolean decodeData = false;
   /** The ScanData Byte[] .*/
   protected byte [] scanData = ZEROBYTEARRAY;
   /** The Label of Scan Data  .*/
   protected byte [] scanDataLabel = ZEROBYTEARRAY;
   /** The Type of Scan Data Label ( 1..n).*/
   protected int scanDataType = 0;
   
   /** The device is opened */
   protected boolean opened = false;
    protected boolean dsrControl;
    /**
     * Error code reported by methods that need a claim. claim() sets it to JPOS_E_CLAIMED when
     * another holder owns the device, otherwise to JPOS_E_NOTCLAIMED.
     */
    protected int notClaimedErrorCode;
    
    /** ControlSequenzen, zerlegt nach Kommas aus den passenden Strings */
    protected byte [][] controlStrings;
    /**
     * Positions in controlStrings, so the configured controlSequence must list the sequences in
     * the order enable, disable, reset.
     */
    private static final int CTL_ENABLE = 0;
    private static final int CTL_DISABLE = 1;
    private static final int CTL_RESET = 2;
    
    protected String errorText;
    protected String errorTextextended;
    protected int errorCode;

    /** The service configuration read in the open method
     */
    protected OSServiceConfiguration serviceConfiguration;

    /** The RetailDevice the service works with. This instance will be obtained in the open method by calling
     * {@link TraceRetailDevice#instanciateRetailDevice(String, String)}
     */ 
    protected IRetailDevice dcal;

    /** The serviceConfSubkey, defaults to <code>"service.Scanner."</code>.
     */
    protected String serviceConfSubkey = "service.Scanner.";

    /** The portSubkey, defaults to <code>"WN.Ports."</code>.
     */
    protected String portSubkey = "WN.Ports.";

    /** The TRACE module name
     */
    protected static final String traceModule = "DS-WNPowerScan";

    private static boolean debug;

    /** internal Buffer for scandaten */
    protected byte[] internalScanDataBuffer;
    private int internalScanDataBufferLength;
    /**
     * Buffer index where a possible trailer starts, or -1 while no trailer byte has been seen in
     * the current label.
     */
    private int internalScanDataTrailerStartIdx;
	private int internalScanDataTrailerStartLen;
	private String logicalname ;

  /**
   * Header and trailer sequences framing a label; they can be overridden by the configuration.
   */
    byte [][] headerStrings = new byte[0][];
    /**
     * By default, a single ETX, CR or LF byte ends a label. headerStrings starts empty, so no
     * header is stripped unless one is configured.
     */
    byte [][] trailerStrings = {{SCAN_TRAILER_ETX},{SCAN_TRAILER_CR},{SCAN_TRAILER_LF}};

    /** code names accepted in the scanLabelTypes configuration entries */
    private static final String codeNames[] = {
    			"UPCA","UPCE","JAN8","EAN8","JAN13","EAN13",
                "TF","ITF","Codabar","Code39","Code93","Code128",
                "UPCA_S","UPCE_S","UPCD1","UPCD2","UPCD3","UPCD4","UPCD5",
                "EAN8_S","EAN13_S",
                "EAN128","OCRA","OCRB",
                "PDF417","MAXICODE",
                "OTHER"
                };
    /** scan data types belonging to the code names */
    private static final int codeCodes[] = {
                SCAN_SDT_UPCA,SCAN_SDT_UPCE,SCAN_SDT_JAN8,SCAN_SDT_EAN8,SCAN_SDT_JAN13,SCAN_SDT_EAN13,
                SCAN_SDT_TF,SCAN_SDT_ITF,SCAN_SDT_Codabar,SCAN_SDT_Code39,SCAN_SDT_Code93,SCAN_SDT_Code128,
                SCAN_SDT_UPCA_S,SCAN_SDT_UPCE_S,SCAN_SDT_UPCD1,SCAN_SDT_UPCD2,SCAN_SDT_UPCD3,SCAN_SDT_UPCD4,SCAN_SDT_UPCD5,
                SCAN_SDT_EAN8_S,SCAN_SDT_EAN13_S,
                SCAN_SDT_EAN128,SCAN_SDT_OCRA,SCAN_SDT_OCRB,
                SCAN_SDT_PDF417,SCAN_SDT_MAXICODE,
                SCAN_SDT_OTHER
                };

    static
    {
      debug = Boolean.getBoolean("WNJavaPOS.debug.ds.PowerScan");
      try
      {
        debug |= Boolean.getBoolean("WNJavaPOS.debug.ds.Scanner");
      }
      catch( SecurityException se)
      {}
    }
   
     
     
  /** 
   * Constructor of the WNPowerScan SI instance 
   */ 
  public WNPowerScan()
  {
    super( traceModule, true);
    initializeMembers();
  }
  
  
  /** 
   * Constructor of the WNPowerScan SI instance used for Junit Tests by injecting the Logger instance
   * @param logger Logger instance
   */ 
  public WNPowerScan( WNLogger logger)
  {
    super( logger, true);
    initializeMembers();
  }
  
  /**
   * The first initialize of all the members for a new instance
   */
  protected void initializeMembers()
  {
    // getCIMData and jcim are not reset here, so close() can still report to JCIM after calling
    // this method.
    autoDisable = false;
    capPowerReporting = JPOS_PR_NONE;
    checkHealthText = "";
    claimed = false;
    dataCount = 0;
    dataEventEnabled = false;
    deviceEnabled = false;
    freezeEvents = false;
    powerNotify = JPOS_PN_DISABLED;
    powerState = JPOS_PS_UNKNOWN;
    state = JPOS_S_CLOSED;
    physicalDeviceDescription = "";
    physicalDeviceName = "[Error]";
    decodeData = false;
    scanData = ZEROBYTEARRAY;
    scanDataLabel = ZEROBYTEARRAY;
    scanDataType = 0;
    opened = false;
    dsrControl = false;
    internalScanDataBuffer = new byte[SCAN_MAX_BYTES];
    internalScanDataBufferLength = 0;
    // -1 means no trailer candidate is in progress. inputAvailable relies on this to start
    // matching trailers from their first byte.
    internalScanDataTrailerStartIdx = -1;
	internalScanDataTrailerStartLen = 0;
    
    // null makes isControlStringSet return false for every index until open() reads the
    // configuration.
    controlStrings = null;
    duringEnbDisScanner = false;
    
    errorText = "";
    errorTextextended = "";
    errorCode = 0;
    notClaimedErrorCode = JPOS_E_NOTCLAIMED;
    callbacks = null;
	dcal = null;
    // ask for garbage collection
    System.gc();
  
  }
  
  /**
   * Enables or disables the device. <br>
   * 
   * This is a blocking call and returns only when the device can be successfully enabled or
   * disabled.
   * 
   * <br>
   * 
   * Enabling the device on a JavaPOS device would mean to enable the event handling for this device.
   * 
   * <br>
   * 
   * @param deviceEnabled <code>true</code> to enable, <code>false</code> to disable
   * 
   * @see jpos.BaseControl#setDeviceEnabled(boolean)
   */
  public void setDeviceEnabled( boolean deviceEnabled) throws JposException
  {
   // Write timeout in milliseconds for the control sequences. Waiting for the response has no time
   // limit.
   int timeout =1000;	
	
    logger.debug( "setDeviceEnabled(%b)", Boolean.valueOf( deviceEnabled));    

    //check state
    if (state == JPOS_S_CLOSED)
    {
      // The checks run in the order closed, claimed, unchanged, so a closed device reports
      // JPOS_E_CLOSED even when it is also unclaimed.
      traceAndThrowJposException( new JposException( JPOS_E_CLOSED, "setDeviceEnabled: device closed"));
    }

    //check claimed
    if (!claimed)
    {
      traceAndThrowJposException( new JposException( notClaimedErrorCode, "setDeviceEnabled: device not claimed"));
    }
    
    //no change-> return
    if (this.deviceEnabled == deviceEnabled)
    {
      return;
    }
    
    //Scanner activate/deactivate only when dataEventEnabled==true
    boolean doScannerActivateDeactivate = this.dataEventEnabled;
    
    // The scanner hardware is switched on only when both DeviceEnabled and DataEventEnabled are
    // true. setDataEventEnabled mirrors this rule.
    if (deviceEnabled)
    {
      if (doScannerActivateDeactivate)
      {
        try
        {
            // Set before the write so that inputAvailable does not discard the response while
            // deviceEnabled is still false.
            duringEnbDisScanner=true; 
        	if(debug)
        		System.out.println("dcal.isEnabled: " + dcal.isEnabled()  );
    	    if(!dcal.isEnabled())
    	    {
    	      logger.debug( "setDeviceEnabled():activating  scanner.");
    	      dcal.enable();
        	  // send "on" for Scanner
        	  if( isControlStringSet(CTL_ENABLE)) 
        	  {
        		synchronized( Sync)
        		{
        			if(debug)
        				System.out.println("////////////// setDeviceEnabled(true) waiting .....");
        			// A control sequence of n bytes expects n-2 response bytes, e.g. a 5-byte
        			// sequence expects 3. msgLen is set before the write and inside the lock, so
        			// the reply cannot be processed before the wait starts.
        			msgLen = controlStrings[CTL_ENABLE].length-3+1;
                    dcal.write( controlStrings[CTL_ENABLE], 0, controlStrings[CTL_ENABLE].length, timeout);
        			// Loops because wait() can return without a notify. The loop ends only after
        			// inputAvailable has consumed the whole response.
        			while(msgLen != 0)
         			{
         			   if(debug)
        			    System.out.println("////////////// setDeviceEnabled(true) wait()");
        			   try
						{
	        			Sync.wait();
						}
						catch( InterruptedException iex)
						{}
         			}
        		 }
        	  }
    	    }
        	// Reached only when enabling did not throw, so a failure leaves state and
        	// deviceEnabled unchanged.
        	state = JPOS_S_IDLE;
        }
        catch( JposException je)
        {
          // Recovery: the disable sequence is sent and the dcal is switched off again, so a
          // half-enabled scanner is not left running before the error is reported.
          logger.error( "can't call dcal methods");

          // internal recovery: disable
          try
          {
        	  if(dcal.isEnabled())
        	  {
		        if( isControlStringSet( CTL_DISABLE)) 
		        {
		            synchronized( Sync)
		            {
		              msgLen = controlStrings[CTL_DISABLE].length-3+1;
		              dcal.write( controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, timeout);
		              // wait briefly for the acknowledge
		              try
		              {
		                 // Bounded wait of 50 ms. Unlike the normal path, the dcal is disabled
		                 // even if no acknowledge arrives.
		                 Sync.wait(50);
		              }
		              catch( InterruptedException iex)
		              {}
		            }
		         }
        	    dcal.disable();
        	  }
          }
	      catch( JposException jpe){}
          // JCIM
          if (getCIMData && jcim!=null)
          {
                 jcim.addMonitoringEntry(1,0,4,"Scanner is disabled",""); 
                 if(capPowerReporting != JPOS_PR_NONE)
                    jcim.addMonitoringEntry(4,108,0,"Scanner is off, offline or disconnected",""); 
         	}
          traceAndThrowExceptionFromDCAL(je,"can't call dcal.enable() method");
        }
      }
      // Also reached when DataEventEnabled is false. In that case only the flag changes and the
      // hardware stays off.
      this.deviceEnabled = deviceEnabled;
      if (this.powerNotify == JPOS_PN_ENABLED)
      {
        powerState = JPOS_PS_ONLINE;
        // A StatusUpdateEvent ONLINE is sent on every enable, but only when PowerNotify is
        // enabled.
        putEvent( new StatusUpdateEvent( this.callbacks.getEventSource(), JPOS_PS_ONLINE), null);
      }
      else
      {
        powerState = JPOS_PS_UNKNOWN;
      }
      // Lets events queued while the device was disabled be delivered now.
      checkEvents();
      // JCIM
      if (getCIMData && jcim!=null)
      {
             jcim.addMonitoringEntry(1,0,3,"Scanner is enabled",""); 
             if(capPowerReporting != JPOS_PR_NONE)
                jcim.addMonitoringEntry(2,0,5,"Scanner is online",""); 
      }
    }
    else // device disable
    {
      if (doScannerActivateDeactivate)
      {
          logger.debug( "setDeviceEnabled():deactivating  scanner.");
	      // The scanner is switched off only if it was switched on, i.e. DataEventEnabled was true
	      // while enabled.
	      if(dcal.isEnabled())
	      {
	        if( isControlStringSet( CTL_DISABLE)) 
	        {
	            synchronized( Sync)
	            {
	 	           if(debug)
	 	        	   System.out.println("////////////// setDeviceEnabled(false) waiting .....");
	              msgLen = controlStrings[CTL_DISABLE].length-3+1;
	              dcal.write( controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, timeout);
	              while(msgLen != 0)
	              {
		       		if(debug)
		    		  System.out.println("////////////// setDeviceEnabled(false) wait()");
		    		try
					{
		    				Sync.wait();
					}
					catch( InterruptedException iex)
					{}
	              }
	            }
	         }
	        dcal.disable();
	      }
      }
      // PowerState goes back to UNKNOWN on disable, whatever PowerNotify is set to.
      this.deviceEnabled = deviceEnabled;
      this.powerState = JPOS_PS_UNKNOWN;
      // JCIM
      if (getCIMData && jcim!=null)
      {
             jcim.addMonitoringEntry(1,0,4,"Scanner is disabled",""); 
      }
    }
    logger.debug( "setDeviceEnabled() returns");    
  }




  /**
   * Returns the description of the ServiceInstance.
   * 
   * <br>
   * 
   * @return The description String of the ServiceInstance
   * 
   * @see jpos.BaseControl#getDeviceServiceDescription()
   */
  public String getDeviceServiceDescription() throws JposException
  {
    logger.debug( "getDeviceServiceDescription()");

    // The minor version is derived from the combined version, e.g. 1013005 gives "1.13.5".
    String deviceServiceDescription =
      "Acme Retail Devices " +
      "JavaPOS Scanner Device Service, " +
      "version 1.13." + (getDeviceServiceVersion() - 1013000) + " " +
      "(SVN rev=" + StringHelper.getVersionFromSVNRevision( SVN_REVISION) + ")" +
      " from " + StringHelper.getDateFromSVNDate( SVN_DATE) +
      ", \u00a9 Acme Retail Devices 1998-2009";

    logger.debug( "returns deviceServiceDescription = \"%s\"", deviceServiceDescription);
    
    return deviceServiceDescription;
  }

  /**
   * Returns the numeric combined revision version of the ServiceInstance.
   * 
   * <br>
   * 
   * The device service version is read by the manifest reader; if none is found,
   * the combined version 1013000 (1.13.0) is returned.
   * 
   * <br>
   * 
   * @return The numeric combined revision version of the ServiceInstance
   * 
   * @see jpos.BaseControl#getDeviceServiceVersion()
   */
  public int getDeviceServiceVersion() throws JposException
  {
    logger.debug( "getDeviceServiceVersion()");

    int deviceServiceVersion = WNManifestReader.getDeviceServiceVersion( this.getClass());

    // default: when no DeviceServiceVersion was found: return combined jpos version
    if (deviceServiceVersion == 0)
    {
      // 1013000 stands for 1.13.0, which makes the description read "1.13.0".
      deviceServiceVersion = 1013000;
    }
    
    logger.debug( "returns deviceServiceVersion = %d", Integer.valueOf( deviceServiceVersion));

    return deviceServiceVersion;
  }



  /**
   * Freezes the events being fired from this service instance.
   * 
   * <br>
   * 
   * The freeze events flag can be used by the application to temporarily block the firing of the events 
   * if internal data structures used by the event listeners ar being updated.<br>
   * A typical use case would be if an event listener requests some information in response to an event, that 
   * it needs to store in data structures, that cant be accessed by the consequential event listeners, 
   * because this data structure is being processed. <br>
   * The freeze events mechanism signals the service to suspend delivering events until the event listener
   * has processed the event data and then re-enables the events again.
   * 
   * <br>
   * 
   * @param freezeEvents <code>true</code> to freeze the events, <code>false</code> to unfreeze 
   * 
   * @see jpos.BaseControl#setFreezeEvents(boolean)
   */
  public void setFreezeEvents( boolean freezeEvents) throws JposException
  {
    logger.debug( "setFreezeEvents (%b)", Boolean.valueOf( freezeEvents));
    this.freezeEvents = freezeEvents;
    if (!freezeEvents)
    {
      // Unfreezing delivers events that were held back while frozen. Freezing itself only sets the
      // flag.
      checkEvents();
    }
    logger.debug( "setFreezeEvents() returns");
  }


  /**
   * Claims exclusive access and control over the device for this application only. <br>
   * 
   * Successful invocation of this method allows the application to enable and disable the
   * device for event handling, and to set the device properties. Only one process can claim a device
   * at a time.
   * 
   * <br><br>
   * 
   * After a successful open and claim, calling {@link #setDeviceEnabled(boolean)} and {@link #setDataEventEnabled(boolean)} 
   * on the control, to actually activate this control within the Java VM (the device will be activated only when 
   * {@link #setDeviceEnabled(boolean)} and {@link #setDataEventEnabled(boolean)} are invoked to enable the device for user interaction).
   * 
   * <br>
   * 
   * The <code>timeout</code> specifies when this method should return if the device cannot be
   * claimed by this application, for example when it is already claimed by another application.
   * The <code>timeout</code> can have the following values:
   *   <ul>
   *     <li>0 - if the device cannot be claimed by this application immediately, the method
   *         returns the <code>JPOS_E_CLAIMED</code> exception.
   *     <li>-1 - this application is blocked until the the device can be claimed by this
   *         application.
   *     <li>A value greater than 0 - the claim method repeatedly tries to claim the device
   *         until it either successfully claims the device or the specified time-out period
   *         elapses.
   *   </ul>
   * 
   * <br><br>
   * 
   * Normally event handlers are assigned and event queues are flushed in this call.
   * 
   * <br>
   * 
   * @param timeout Time in ms how long to wait for the claim
   *
   * @see jpos.BaseControl#claim(int)
   * @see #open(String, EventCallbacks)
   * @see #close()
   * @see #release()
   * @see #setDeviceEnabled(boolean)
   */
  public void claim( int timeout) throws JposException
  {
    logger.debug( "claim(timeout = %d)", Integer.valueOf( timeout));
    
    //check parameters
    if (timeout < 0 && timeout != JposConst.JPOS_FOREVER)
    {
      // Only values of 0 or more and JPOS_FOREVER are accepted.
      traceAndThrowJposException( new JposException( JposConst.JPOS_E_ILLEGAL, "illegal parameter"));
    }
    
    //don't claim when already claimed
    if (claimed)
    {
      // A second claim by the same instance is not an error and does not reach the dcal again.
      logger.warn( "device already claimed");
      return;
    }
     
    claimed = false;

    //claim the stuff from dcal
    try
    {
      dcal.claim(timeout);
    }
    catch( JposException je)
    {
      // The error code is remembered so later calls without a claim report JPOS_E_CLAIMED instead
      // of JPOS_E_NOTCLAIMED when another holder blocked the claim.
      logger.error( "can't claim. %s", je.getMessage());
      
      //remember the error type
      notClaimedErrorCode = je.getErrorCode() == JPOS_E_CLAIMED 
                          ? JPOS_E_CLAIMED 
                          : JPOS_E_NOTCLAIMED;

      //and delegate the exception to the client
      traceAndThrowExceptionFromDCAL( je, "can't claim");
    }

    // Events left over from an earlier claim are dropped before the device counts as claimed.
    clearAllEvents();
    
    //with DSR control, enable and disable the device once
    if (this.dsrControl)
    {
        // With DSR control, a successful enable proves the device is connected. On failure the
        // dcal claim is returned, so the instance stays unclaimed.
        try
	    {
	      dcal.enable();
	    }
	    catch( JposException je)
	    {
	      logger.error( "claim: can't enable");
	      try
		  {
		  	dcal.release(); //give the claim back
		  }
	      catch(JposException jpe) {}
	      traceAndThrowExceptionFromDCAL( je, "claim: device not connected");
	    }
	    dcal.disable();
    }
    
    // Set only after all dcal steps succeeded, so an exception above leaves claimed false.
    claimed = true;
    // The event thread lives from claim to release. release() stops it.
    startEventThread( "WNPowerScan-EventThread",50);
    logger.debug( "claim() returns");
  }


  /**
   * Closes the device previously opened by the {@link #open(String, EventCallbacks)} method. <br>
   * 
   * This method needs to be called when the device is not needed anymore by the control. <br>
   * This method will disable and release the device if the device is enabled and claimed.<br>
   * The state of the device will be set to JPOS_S_CLOSED, all cached data will go away and the
   * EventCallbacks instance will be cleared.
   * 
   * <br>
   * 
   * @see jpos.BaseControl#close()
   * @see #open(String, EventCallbacks)
   * @see #release()
   */
  public void close() throws JposException
  {
    logger.debug( "close()");
    
    // Disable before release so the scanner is switched off while the claim is still held.
    if (deviceEnabled)
    {
      setDeviceEnabled( false);
    }
    
    if (claimed)
    {
      release();
    }

    //close dcal
    dcal.removeEventListener( this);
    // The listener was removed before closing, so no dcal callback can reach this instance once
    // dcal is null.
    dcal.close();
    dcal = null;
    
    //cleanup myself
    initializeMembers();

    
    // JCIM
    if (getCIMData && jcim!=null)
    {
        jcim.addMonitoringEntry(1,0,2,"Scanner is closed",""); 
        jcim.dispose();
        jcim=null;
    }
  }

  /**
   * Check the health of the JavaPOS device and device service. <br>
   * 
   * The health check level parameter <code>level</code> can have the following values:
   *   <ul>
   *      <li>Internal (JPOS_CH_INTERNAL): returns the results of the health check from the offline-tests. 
   *          For example: the error log may be checked
   *      <li>External (JPOS_CH_EXTERNAL): indicates that the application desires tests, 
   *          that require operator interaction.
   *      <li>Interactive (JPOS_CH_INTERACTIVE): Developers own tests, that require application
   *          interaction
   *   </ul>
   * 
   * The device must be claimed before it can be used. 
   * 
   * 
   * <br>
   * 
   * @param level Level of the test to operate
   * 
   * @see jpos.BaseControl#checkHealth(int)
   */
  public void checkHealth( int level) throws JposException
  {
    // Requires claimed and enabled. The internal level only sets the text and does not contact the
    // device.
    logger.debug( "checkHealth(level = %d)", Integer.valueOf( level));

    //check claimed and enabled
    if (!claimed)
    {
      traceAndThrowJposException( new JposException( notClaimedErrorCode, "device not claimed"));
    }
    
    if (!this.deviceEnabled)
    {
      traceAndThrowJposException( new JposException( JPOS_E_DISABLED, "device not enabled"));
    }
 
    switch( level)
    {
      case JPOS_CH_INTERNAL:
      {
        checkHealthText = "internal test for Scanner: successful";
        break;
      }
      case JPOS_CH_EXTERNAL:
      case JPOS_CH_INTERACTIVE:
      {
        checkHealthText = "this health check level for WNPowerScan is not supported";
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "level not supported"));
      }
      default:
      {
        checkHealthText = "unknown level for health check";
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "unknown level"));
      }
    }
  }


  /**
   * Performs an implementation defined set of actions that are specified by a device and application 
   * specific command number or string. <br>
   * No commands are defined; every call throws JPOS_E_ILLEGAL.
   * 
   * @param command The command number
   * @param data The data for the command
   * @param object The the data for the command
   * 
   * @see jpos.BaseControl#directIO(int, int[], Object)
   */
  public void directIO( int command, int[] data, Object object) throws JposException
  {
    logger.debug( "directIO(command = %d, ...)", Integer.valueOf( command));
    
    traceAndThrowJposException( new JposException( JposConst.JPOS_E_ILLEGAL, "special commands not defined"));
  }

  /**
   * Opens a JavaPOS service instance. <br>
   * 
   * This method is called after the device control has been created using the Class.forName().newInstance
   * call.
   * 
   * <br>
   * 
   * The complete initialization will be done with this call, i.e. opening a port and checking the device
   * state.
   * 
   * <br><br>
   * 
   * The method for initialization of a JavaPOS device consists of 5 common steps:
   *   <ol>
   *      <li>Check the state of the device control
   * 		<li>Initialize the internal state
   *      <li>Start all necessary helper threads
   *      <li>Assign the event callbacks
   *      <li>Set up initial communication with the device
   *   </ol>
   * 
   * <br>
   * 
   * @param logicalName The logical name of the device service to open
   * @param cb The event callbacks
   * 
   * @see jpos.BaseControl#open(String)
   * @see #close()
   * @see #claim(int)
   * @see #release()
   */
  public void open( String logicalName, EventCallbacks cb)
                                                           throws JposException
  {

	String loggerBaseName = loggerBaseName(logicalName);
	// The logger is replaced on each open, so its name carries the logical name, e.g.
	// "Scanner.Terminal.DS".
	logger = WNLibLoggerFactory.getLogger(loggerBaseName,WNPowerScan.class.getName());
	  
    logicalname=logicalName;
    callbacks = cb;
    
    logger.debug( "open(logicalName = \"%s\", ...)", logicalName);

    if (state != JPOS_S_CLOSED)
    {
      logger.warn( "Scanner already open.");
    }

    //The serviceConfiguration is created before dcal.addEventListener()
    try
	{
		// The configuration key is serviceConfSubkey plus the logical name, e.g.
		// "service.Scanner.Terminal".
		serviceConfiguration = new OSServiceConfiguration( serviceConfSubkey + logicalname);
	}
	catch( Exception e)
	{
		logger.error("can't create object: OSServiceConfiguration");
		JposException je=new JposException(JPOS_E_ILLEGAL,"can't create object");
		traceAndThrowJposException( je);
	}
    
    //create a device control instance accessing the device
    dcal = TraceRetailDevice.instanciateRetailDevice( "Scanner."+logicalname, traceModule);
    try
	{
    	dcal.addEventListener( this);
	}
	catch( JposException je)
	{
		logger.error("can't addEventListener");
		traceAndThrowExceptionFromDCAL( je, "can't addEventListener");
	}
    
    //we have to read the configurationstring like port, speed, etc from the config
    String err = getConfigurationStrings( logicalName);
    // getConfigurationStrings returns null on success or an error text, which is turned into
    // JPOS_E_ILLEGAL.
    if (err != null)
    {
      JposException je=new JposException( JposConst.JPOS_E_ILLEGAL, err);
      traceAndThrowJposException( je);
    }

    opened = true;
    state = JPOS_S_IDLE;

    
    // JCIM
    if(getCIMData && jcim==null)
    {
        // now ready for CIM data
        try
        {
               // JCIM is set up only after getConfigurationStrings, because that call decides
               // getCIMData from the getDMIInfo entry.
               jcim=new JavaCIMAdapter("JavaPOS_Scanner",logicalName);
            try
            {
                // If the JCIM library is missing or lacks getEnabled(), monitoring is switched off
                // and open continues.
                if(!jcim.getEnabled())
                {
                   getCIMData=false;
                   jcim.dispose();
                   jcim=null;
                   logger.debug("open(): CIM disabled since globaly disabled");
                }
            } catch( java.lang.NoSuchMethodError nsme )
            {
                getCIMData=false;
                jcim.dispose();
                jcim=null;
                logger.warn("open(): CIM disabled :cannot call getEnabled() (NoSuchMethodError):%s", nsme.getMessage());
            }
            
        } catch( java.lang.NoClassDefFoundError ncdfe)
        {
            jcim=null;
            getCIMData=false;
            logger.warn("open(): CIM disabled: cannot find class in classpath (NoClassDefFoundError):%s", ncdfe.getMessage());
        }
    }
    // The inventory entries are written once per open and read the values from the configuration
    // current at this point.
    if(getCIMData && jcim!=null)
    {
        jcim.addMonitoringEntry(1,0,1,"Scanner is opened",""); 
        
        jcim.setInventoryEntry( "CONF_OPENNAME", ""+logicalName+"");
        jcim.setInventoryEntry( "CONF_SERVICECLASS", ""+this.getClass().getName()+"");
        jcim.setInventoryEntry( "CONF_CATEGORY", "JavaPOS_Scanner");
        jcim.setInventoryEntry( "CONF_DESCRIPTION", ""+serviceConfiguration.getValue("productDescription")+"");
        jcim.setInventoryEntry( "CONF_DRIVER_VERSION", ""+getDeviceServiceVersion()+"");
        jcim.setInventoryEntry( "CONF_DRIVER_DESCRIPTION", ""+getDeviceServiceDescription()+"");
        jcim.setInventoryEntry( "CONF_CONNECTION", ""+dcal.getDescription( 0)+"");
        jcim.setInventoryEntry( "CONF_ADDITIONALCONNECTION", "setRTS="+serviceConfiguration.getValue("setRTS")+ " / setDTR="+serviceConfiguration.getValue("setDTR")+ " / dsrControl="+serviceConfiguration.getValue("dsrControl") +"");
        jcim.setInventoryEntry( "CONF_READTIMEOUT", ""+serviceConfiguration.getValue("readTimeout")+"");
        jcim.setInventoryEntry( "CONF_CONTROLSEQUENCES", ""+serviceConfiguration.getValue("controlSequence")+"");
        jcim.setInventoryEntry( "CONF_TRAILERSEQUENCES", ""+serviceConfiguration.getValue("trailerSequence")+"");
        
        jcim.updateInventoryEntries();
    }
    

    logger.debug( "open() returns");
  }

 
  /** Create base name in the form <service-name>.<device-name>.DS, example: Scanner.Terminal.DS */
  private String loggerBaseName(String logicalName)
  {
   return String.format("Scanner.%s.DS", logicalName); 
  }
  
  /**
    * Releases the devices exclusive access and control. <br>
    * 
    * This method removes the claim on the device. <br>
    * A JposException is thrown if the dcal release fails.
    * 
    * <br>
    * 
    * @see jpos.BaseControl#release()
    * @see #open(String, EventCallbacks)
    * @see #close()
    * @see #claim(int)
    */
  public void release() throws JposException
  {
    logger.debug( "release()");
    
    //release or disable dcal
    try
    {
      // The disable sequence is sent only while the scanner is on. The acknowledge is awaited for
      // at most 50 ms.
      if(dcal.isEnabled())
      {
        // send "off" for Scanner
        if( isControlStringSet( CTL_DISABLE)) 
        {
            synchronized( Sync)
            {
              msgLen = controlStrings[CTL_DISABLE].length-3+1;
              dcal.write( controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, 1000);
              // wait briefly for the acknowledge
              try
              {
                 Sync.wait(50);
              }
              catch( InterruptedException iex)
              {}
            }
         }
        dcal.disable();
      }
      dcal.release();
    }
    catch( JposException je)
    {
      logger.error( "can't release");
      traceAndThrowExceptionFromDCAL( je, "can't release");
    }

    // The local flags are cleared only after the dcal release succeeded. On an exception the claim
    // is kept.
    deviceEnabled = false;
    claimed = false;
    // Stopping the event thread and clearing events means nothing queued before release is
    // delivered afterwards.
    stopEventThread();
    clearAllEvents();
    dataCount = 0;
    
    logger.debug( "release() returns");
  }




  /**
   * <code>AutoDisable</code> property:
   * Specifies wether the device is automatically disabled when a DataEvent is delivered.
   * 
   * <br>
   * 
   * @param autoDisable <code>true</code>: enables the autoDisable property, otherwise <code>false</code>
   * 
   * @see jpos.BaseControl#setAutoDisable(boolean)
   */
  public void setAutoDisable( boolean autoDisable)
                throws JposException
  {
    logger.debug( "setAutoDisable (%b)", Boolean.valueOf( autoDisable));
    this.autoDisable = autoDisable;
    logger.debug( "setAutoDisable() returns");
  }


  /**
   * <code>DataEventEnabled</code> property:
   * Enables or disables data events in the JavaPOS device. <br>
   * 
   * Enabling data events in the JavaPOS device allows data events to be delivered when data
   * occurs.
   *   <ul>
   *     <li><code>true</code> - Events are enabled for the device
   *     <li><code>false</code> - Events are disabled for the device
   *   </ul>
   * 
   * After a successful <code>open</code> and <code>claim</code>, this property is disabled
   * (<code>false</code>).
   * 
   * <br>
   * 
   * @param dataEventEnabled Enables(true) or disables(false) data events
   * 
   * @see jpos.BaseControl#setDataEventEnabled(boolean)
   */
  public void setDataEventEnabled( boolean dataEventEnabled)
                                                            throws JposException
  {
    int timeout =1000;
    logger.debug( "setDataEventEnabled(%b)", Boolean.valueOf( dataEventEnabled));    
    if (this.dataEventEnabled == dataEventEnabled)
    {
        return;
    }
    
    boolean doScannerActivateDeactivate = this.deviceEnabled;
    
    if (dataEventEnabled)
    {
        if (doScannerActivateDeactivate)
        {
         try
         {
            logger.debug( "setDataEventEnabled():activating  scanner.");
    	    if(!dcal.isEnabled())
    	    {
    	      dcal.enable();
      	  	  if( isControlStringSet( CTL_ENABLE)) 
              {
                synchronized( Sync)
                {
         	     if(debug)
        	    	System.out.println("////////////// setDataEventEnabled(true) waiting .....");
                  // Same exchange as in setDeviceEnabled: n-2 response bytes for an n-byte
                  // sequence, waited for without time limit.
                  msgLen = controlStrings[CTL_ENABLE].length-3+1;
                  dcal.write( controlStrings[CTL_ENABLE], 0, controlStrings[CTL_ENABLE].length, timeout);
                  while(msgLen != 0)
                  {
                    if(debug)
                       System.out.println("////////////// SetDataEventEnabled(true) wait()");
                    try
					{
    					Sync.wait();
					}
					catch( InterruptedException iex)
					{}
                  }
           		  if(debug)
         	         System.out.println("////////////// SetDataEventEnabled(true):msgLen="+msgLen);
                }
             }
           }
          }
          catch( JposException je)
          {
            logger.error( "can't set DataEventEnabled to true");
            traceAndThrowExceptionFromDCAL( je, "can't set DataEventEnabled to true");
          }
        }
        // The flag is set even when the device is disabled. The scanner is then switched on later
        // by setDeviceEnabled(true).
        this.dataEventEnabled = dataEventEnabled;
        checkEvents();
    }
    else //disable device
    {
      if (doScannerActivateDeactivate)
      {
        logger.debug( "setDataEventEnabled():deactivating  scanner.");
        if(dcal.isEnabled())
	    {
	      if( isControlStringSet( CTL_DISABLE)) 
          {
	      	synchronized(Sync)
            {
		     if(debug)
            	System.out.println("////////////// setDataEventEnabled(false) waiting .....");
	     	  msgLen = controlStrings[CTL_DISABLE].length-3+1;
              dcal.write( controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, timeout);
              while(msgLen != 0)
              {
                if(debug)
                   System.out.println("////////////// SetDataEventEnabled(false) wait()");
                try
				{
				  Sync.wait();
				}
				catch( InterruptedException iex)
				{}
              }
		    }
 	      }
	      dcal.disable();
	    }
      }
      this.dataEventEnabled = dataEventEnabled;
    }
    logger.debug( "setDataEventEnabled() returns");    
  }


  /**
   * Returns the decode data property.
   * The decode data property signifies that the ScanDataLabel and ScanDataType properties are valid.
   *
   * <br>
   *
   * @return <code>true</code> for enabled, <code>false</code> for disabled
   *
   * @see jpos.Scanner#getDecodeData()
   */
  public boolean getDecodeData()
                                                            throws JposException
  {
      return returnGetBooleanProperties( "getDecodeData()", decodeData);
  }
  /**
   * Sets the decode data property.
   *
   * <br>
   *
   * @param decodeData <code>true</code> for enabling and <code>false</code> for disabling
   *
   * @see #getDecodeData()
   */
  public void setDecodeData( boolean decodeData)
                   throws JposException
  {
    logger.debug( "setDecodeData(%b)", Boolean.valueOf( decodeData));

    this.decodeData = decodeData;
    logger.debug( "setDecodeData() returns");
  }
  
  /**
   * Returns the  data contained in a scan.
   *
   * <br>
   *
   * @return Contains the ScanData
   *
   * @see #setDecodeData(boolean)
   * @see jpos.Scanner#getScanData()
   */
  public byte[] getScanData()  throws JposException
  { 
    return returnGetByteArrayProperties( "getScanData()", this.scanData,this.scanData.length);
  }

  /**
   * Returns the product label for the ScanDataType

   * <br>
   *
   * Returns the labels for the character data in the ScanData property. An empty array is returned
   * if the DecodeData property is false.
   *
   * @return ScanDataLabel The actual bar code data
   *
   * @see #setDecodeData(boolean)
   * @see jpos.Scanner#getScanDataLabel()
   */
  public byte[] getScanDataLabel()
                                                            throws JposException
  {
    byte [] b = this.scanDataLabel;
    // The label is kept while DecodeData is false but reported as empty. Setting DecodeData back
    // to true exposes it again.
    if(!this.decodeData) b = ZEROBYTEARRAY;
    return returnGetByteArrayProperties( "getScanDataLabel()", b,b.length);
  }




  /**
   * Returns the type for the ScanDataLabel. <br>
   *
   * <br>
   *
   * Returns the type of the scanned data; 0 if the DecodeData property is false.
   *
   * @return ScanDataType the type of character data. For the list of valid data types, refer to the ScanDataType property. 
   * @see #setDecodeData(boolean)
   * @see jpos.Scanner#getScanDataType()
   */
  public int getScanDataType() throws JposException
  {
    int v = scanDataType;
    // Reports 0 while DecodeData is false, though the type is still stored.
    if(!decodeData) v = 0;
    return returnGetIntProperties( "getScanDataType()", v);
  }

  /**
   * Deletes all incoming data in the JavaPOS devices buffer.  <br>
   *
   * <br>
   *
   * This method also resets the DataCount property to zero and clears the
   * queued input events.
   *
   * <br>
   *
   * @see jpos.BaseControl#clearInput()
   */
  public void clearInput() throws JposException
  {
    logger.debug( "clearInput()");
    
    //flush dcal
    try
    {
        // Flush first, then clear the local state, so no bytes read before the flush are assembled
        // into a label.
        dcal.flush(1000);
    }
    catch( JposException je)
    {
      logger.error( "can't flush, disable or enable");
      traceAndThrowExceptionFromDCAL( je, "can't flush");
    }
    
    //clear own stuff
    dataCount = 0;
    scanData = ZEROBYTEARRAY;
    scanDataLabel = ZEROBYTEARRAY;
    scanDataType = 0;
    clearInputEvents();
    // Drops a partly received label, so the next bytes start a new label with no trailer
    // candidate.
    this.internalScanDataBufferLength = 0;
	this.internalScanDataTrailerStartIdx = -1;
	this.internalScanDataTrailerStartLen = 0;
    

    // send "Reset" for Scanner
    if( isControlStringSet( CTL_RESET)) 
    {
    	//enable the dcal temporarily for the write
        if(!dcal.isEnabled())
	    {
        	try
        	{
        		dcal.enable();
        		// The reset sequence is written without setting msgLen, so no command response is
        		// awaited. The dcal is enabled only for this write.
        		dcal.write( controlStrings[CTL_RESET], 0, controlStrings[CTL_RESET].length, 1000);
        		dcal.disable();
        	}
        	catch (JposException je)
        	{
        		traceAndThrowExceptionFromDCAL(je, "clearInput: can't enable/write/disable dcal");
        	}
        }
    	else
    	{
            try
    		{
            	dcal.write( controlStrings[CTL_RESET], 0, controlStrings[CTL_RESET].length, 1000);
    		}
    		catch (JposException je)
    		{
    			traceAndThrowExceptionFromDCAL(je, "clearInput: can't write dcal");
    		}
    	}
     }
	  
    // Restores the enabled scanner state, because the device should be on only while both
    // DeviceEnabled and DataEventEnabled are true.
    if( this.deviceEnabled && this.dataEventEnabled && !dcal.isEnabled())
	  {
		  try
		  {
		      dcal.enable();
		  }
		  catch(JposException je)
		  {
		      traceAndThrowExceptionFromDCAL(je, "clearInput: can't enable dcal");
		  }
	  }
    	
    logger.debug( "clearInput() returns");    
  }

  /**
   * Clears the ScanData, ScanDataLabel and ScanDataType properties.
   *
   * @see jpos.Scanner#clearInputProperties()
   */
  public void clearInputProperties() throws JposException
  {
    logger.debug( "clearInputProperties()");
    scanData = ZEROBYTEARRAY;
    scanDataLabel = ZEROBYTEARRAY;
    scanDataType = 0;
    logger.debug( "clearInputProperties() returns");
  }



  /**
   * <code>PowerNotify</code> property:
   * Specifies wether power state change should be reported by the service.
   * 
   * <br>
   * 
   * @param powerNotify the power notification setting
   * 
   * @see jpos.BaseControl#setPowerNotify(int)
   */
  public void setPowerNotify( int powerNotify)
                         throws JposException
  {
    logger.debug( "setPowerNotify(%d)", Integer.valueOf( powerNotify));
    // PowerNotify may only change while the device is disabled.
    if (deviceEnabled) 
    {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "device is enabled"));
    }
    // capPowerReporting is STANDARD only when dsrControl is configured. Otherwise only
    // JPOS_PN_DISABLED is accepted.
    if ((capPowerReporting == JPOS_PR_NONE) && (powerNotify != JPOS_PN_DISABLED))
    {
      traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "illegal PowerNotify"));
    }
    this.powerNotify = powerNotify;
    logger.debug( "setPowerNotify() returns");    
  }



  /**
   * Reads all the Variables from the config
   */
  protected String getConfigurationStrings( String logicalName)
  {
	  String s, err=null;
	  int i;
	  ScanLabelTypes st;

	  // The description combines the logical name, the dcal connection and the configured
	  // productDescription.
	  physicalDeviceDescription = "PowerScan 7000"+", logicalName="+logicalName
	                                              +", connected at "+dcal.getDescription(0)
	                                              +", "+serviceConfiguration.getValue("productDescription");
	  physicalDeviceName = "PSC PowerScan 7000 2D Imager";
	 
      /* read control sequencen from config */
      s = serviceConfiguration.getValue("controlSequence");
      // No controlSequence entry leaves controlStrings null, so no enable, disable or reset
      // sequence is ever sent.
      controlStrings = getControlStrings(s,null);
      if( logger.isTraceEnabled() && controlStrings!=null)
      {
          logger.trace( "controlSequences:");
          for(int byt=0; byt < controlStrings.length; byt++)
              logger.trace("    ControlString #%d:%s", byt, transformFromByteArray(controlStrings[byt]));
      }
	  
	 
      /* read Header sequences from config */
      s = serviceConfiguration.getValue("headerSequence");
      // Missing header or trailer entries keep the defaults. A configured entry replaces the whole
      // default list.
      headerStrings = getControlStrings(s,headerStrings);
      if( logger.isTraceEnabled() && headerStrings!=null)
      {
          logger.trace( "headerSequence:");
          for(int byt=0; byt < headerStrings.length; byt++)
              logger.trace("    headerSequence #%d:%s", byt, transformFromByteArray(headerStrings[byt]));
      }
      /* read trailer sequences from config */
      s = serviceConfiguration.getValue("trailerSequence");
      trailerStrings = getControlStrings(s,trailerStrings);
      if( logger.isTraceEnabled() && trailerStrings!=null)
      {
          logger.trace( "trailerSequence:");
          for(int byt=0; byt < trailerStrings.length; byt++)
              logger.trace("    trailerSequence #%d:%s", byt, transformFromByteArray(trailerStrings[byt]));
      }
      
      
      /* scanLabelTypes read from config */
      scanLabelTypes = scanLabelTypes0; // default table
     
      // Reads scanLabelTypes1, scanLabelTypes2, ... up to the first missing number, so a gap in
      // the numbering ends the list. Erroneous entries are skipped.
      Vector V = new Vector();
      for( i=1; ;i++)
      {
          s = serviceConfiguration.getValue("scanLabelTypes" + i);
          if(s == null) break;
          st = getScanLabelTypes(s);
          if( st == null) logger.warn("entry scanLabelTypes%d is erroneous defined .. ignored"); 
          else V.addElement(st);
      }
      // Only if at least one entry is valid does the configured list replace the default table. It
      // is then used alone, not merged.
      if( V.size() > 0)
      {
    	  scanLabelTypes = new ScanLabelTypes[V.size()];
    	  for(i=0; i< V.size(); i++)
    		  scanLabelTypes[i] = (ScanLabelTypes)V.elementAt(i);
      }
      if( logger.isTraceEnabled())
      {
          logger.trace( "ScanLabelTypes:");
          for(i=0; i < scanLabelTypes.length; i++)
          {
        	String lensStr = "";
        	for(int j=0; j< scanLabelTypes[i].lens.length;j++)
        		lensStr +=  (" " + scanLabelTypes[i].lens[j]);
        	  
              logger.trace("   ScanLabelTypes #%d: type=%d, precedings='%s', postcedings='%s', " +
                      "codeHeader='%s', matchPattern='%s', lens=%s, cd=%d, cdTD=%d", 
                      i, scanLabelTypes[i].type, transformFromByteArray(scanLabelTypes[i].precedings), 
                      transformFromByteArray(scanLabelTypes[i].postcedings), transformFromByteArray(scanLabelTypes[i].codeHeader),
                      transformFromByteArray(scanLabelTypes[i].matchPattern), lensStr,
                      Integer.valueOf(scanLabelTypes[i].cd), Integer.valueOf(scanLabelTypes[i].cdToDeliver));
          }
      }

	  // From here on the dcal's configuration is used, so dsrControl and getDMIInfo are read
	  // there, not from the service configuration.
	  serviceConfiguration = dcal.getOSServiceConfiguration();

	  s = serviceConfiguration.getValue("dsrControl");
	  if( s != null)
	  {
	    if( s.equalsIgnoreCase("true")) dsrControl = true;
        else if( s.equalsIgnoreCase("false")) dsrControl = false;
        else if( s.equalsIgnoreCase("notused")) dsrControl = false;
        else
        {
          err = "illegal dsrControl value '" + s+"'";
          logger.error( "illegal dsrControl value = %s" + s);
          return err;
        }
	  }
	  else
	  {
	    logger.warn( "entry 'dsrControl' not found: set to default (notused)");
	    dsrControl = false;
	  }
	  logger.debug( "dsrControl = %b" + dsrControl);
	  // DSR control is what allows power reporting, and with it any PowerNotify other than
	  // DISABLED.
	  if(dsrControl)
		 capPowerReporting = JPOS_PR_STANDARD;
	  
	  
	  // getDMIInfo accepts only "on" or "off", in any case. Any other value makes open fail.
	  s = serviceConfiguration.getValue("getDMIInfo");
	  if( s != null)
	  {
	    if( s.equalsIgnoreCase("on")) getCIMData = true;
        else if( s.equalsIgnoreCase("off")) getCIMData = false;
        else
        {
          err = "illegal getDMIInfo value '" + s+"'";
          logger.error( "illegal getDMIInfo value = %s", s);
          return err;
        }
	  }
	  else
	  {
	    logger.warn( "entry 'getCIMData ' not found: set to default (false)");
	    getCIMData = false;
	  }
      
      return err;
  }
  
  /* 
   * Splits a comma separated list of sequences into byte arrays;
   * returns the default value if s is null.
   * */
  private static byte [][] getControlStrings( String s, byte[][] defaultValue)
  {
      // A null string keeps the given default, which may itself be null.
      if(s == null)  return defaultValue;
      byte bret[][];
      int No;
      StringTokenizer st = new StringTokenizer( s, ",");
      
      // The first pass only counts the tokens to size the array. StringTokenizer skips empty
      // tokens, so "a,,b" yields two sequences.
      for(No=0; st.hasMoreTokens(); No++) 
          st.nextToken();
	  
      bret = new byte[No][];
      st = new StringTokenizer( s, ",");
      for(No=0; st.hasMoreTokens(); No++) 
      {
          String token = st.nextToken();
          // Blanks around each sequence are ignored before it is converted to bytes.
          s = token.trim();
          bret[No] = WNPowerScan.transformToByteArray(s);
      }
      return bret;
  }
  
	
  /**
   * False when nothing is configured, when fewer than idx+1 sequences are listed, or when the
   * sequence at idx is empty.
   */
  boolean isControlStringSet( int idx)
  {
     if(controlStrings == null) return false;
     if( controlStrings.length <= idx) return false;
     if( controlStrings[idx].length == 0) return false;
     return true;
  }

  /*
   * Parses one scanLabelTypes entry of the form
   * codeName:precedings:postcedings:codeHeader:matchPattern:lens:cd:cdToDeliver
   * Returns null if the entry is erroneous.
   */
  protected ScanLabelTypes getScanLabelTypes( String s)
  {
    // Entry format: name:precedings:postcedings:codeHeader:matchPattern:lens:cd:cdToDeliver, e.g.
    // "EAN13:::A::13:2:2". Each missing ':' makes the entry invalid.
    ScanLabelTypes e = new ScanLabelTypes(0,"",0);
    String entry = null;
    int pos = 0;
    int i;

    // code name
    if( (pos = s.indexOf(':')) < 0) return null;
    entry = s.substring(0,pos);
    s = s.substring(pos+1);
    String codeName = entry.trim();
    for(i=0; i < codeNames.length; i++)
    {
      if( codeNames[i].equals(codeName))
      {
        e.type = codeCodes[i];
        break;
      }
    }
    // Type 0 means the name is not in codeNames, so an unknown name rejects the entry.
    if( e.type == 0) return null;

    // precedings
    if( (pos = s.indexOf(':')) < 0) return null;
    entry = s.substring(0,pos);
    s = s.substring(pos+1);
    // Text fields are taken as plain bytes of the string, not passed through transformToByteArray
    // like the control sequences.
    e.precedings = entry.trim().getBytes();

    // postcedings
    if( (pos = s.indexOf(':')) < 0) return null;
    entry = s.substring(0,pos);
    s = s.substring(pos+1);
    e.postcedings = entry.trim().getBytes();

    // code header
    if( (pos = s.indexOf(':')) < 0) return null;
    entry = s.substring(0,pos);
    s = s.substring(pos+1);
    e.codeHeader = entry.trim().getBytes();

    // match pattern
    if( (pos = s.indexOf(':')) < 0) return null;
    entry = s.substring(0,pos);
    s = s.substring(pos+1);
    e.matchPattern = entry.trim().getBytes();

    // lengths
    if( (pos = s.indexOf(':')) < 0) return null;
    entry = s.substring(0,pos);
    s = s.substring(pos+1);
    // With an empty lens field, the default lens {0,0,0,0,0} stays and cd and cdToDeliver are not
    // parsed.
    if( entry.length() > 0)
    {
      String lenStr = entry.trim();
      StringTokenizer st2 = new StringTokenizer( lenStr, ",");
      int No = 0;
      while( st2.hasMoreTokens())
      {
        st2.nextToken();
        No++;
      }
      if( No == 0)
      {
        e.lens[0] = -1;
      }
      else
      {
        i = 0;
        st2 = new StringTokenizer( lenStr, ",");
        e.lens = new byte[No];
        while( st2.hasMoreTokens())
        {
          String s1 = st2.nextToken().trim();
          e.lens[i] = 0;
          if( s1.length() == 0) return null;
          // "*" becomes -1, which as a byte equals 0xFF, so ConvScanData treats it as "any
          // length".
          if( s1.length() == 1 && s1.charAt(0) == '*')
          {
            e.lens[i] = -1; // all sizes possible
          }
          else
          {
            try
            {
              // Byte range is -128..127, so a value such as 255 makes parseByte fail and rejects
              // the entry. Use "*" instead.
              e.lens[i] = Byte.parseByte(s1);
            }
            catch( NumberFormatException ne)
            {
              return null;
            }
          }
          i++;
        }
      }

      // check digit handling
      if( (pos = s.indexOf(':')) < 0) return e;
      entry = s.substring(0,pos);
      s = s.substring(pos+1);
      // Only the low four bits of the first character count, so '1' gives 1 and '2' gives 2. An
      // empty field keeps 0.
      if( entry.length() > 0)
        e.cd = entry.charAt(0) & 0xF;
      entry = s.trim();
      if( entry.length() > 0)
        e.cdToDeliver = entry.charAt(0) & 0xF;
      return e;
    }
    return e;
  }

  /**
   * One rule for recognising a label: a code header prefix, allowed lengths after the header, an
   * optional match pattern, and check-digit handling. precedings and postcedings are added around
   * the delivered label.
   */
  class  ScanLabelTypes
  {
    int type;
    byte precedings[] = null;
    byte postcedings[] = null;
    byte codeHeader[] = null;
    byte matchPattern[] = null;

    /**
     * Up to five allowed lengths. The first 0 ends the list, and 0xFF (255 or -1) allows any
     * length.
     */
    byte lens[] = {0,0,0,0,0};
    int cd=0;
    int cdToDeliver=0;
 
 
    ScanLabelTypes(int type,String header,int len1)
    {
    	this(type,header,len1,0,0,0,null);
    }
    ScanLabelTypes(int type,String header,int len1, int len2)
    {
    	this(type,header,len1,len2,0,0,null);
    }
    ScanLabelTypes(int type,String header,int len1, int len2,int len3)
    {
    	this(type,header,len1,len2,len3,0,null);
    }
    ScanLabelTypes(int type,String header,int len1, int len2,int len3, int len4, String precedings)
    {
      this.type = type;
      codeHeader = WNBaseServiceWNLoggerBased.transformToByteArray(header);
      // Lengths are cast to byte, so 255 is stored as -1 (0xFF). lens[4] stays 0 and always ends
      // the list.
      lens[0] = (byte) len1;
      lens[1] = (byte) len2;
      lens[2] = (byte) len3;
      lens[3] = (byte) len4;
      if( precedings != null)
          this.precedings = WNBaseServiceWNLoggerBased.transformToByteArray( precedings);
    }
    ScanLabelTypes(int type,String header,int len1, int len2,int len3, int len4, String precedings, String matchPattern)
    {
    	this(type,header,len1,len2,len3,len4,precedings);
        if( matchPattern != null)
            this.matchPattern = WNBaseServiceWNLoggerBased.transformToByteArray( matchPattern);
    }
    ScanLabelTypes(int type,String header,int len1, int len2,int len3, int len4, String precedings, String matchPattern, int cd, int cdToDeliver)
    {
    	this(type,header,len1,len2,len3,len4,precedings,matchPattern);
        this.cd = cd;
        this.cdToDeliver = cdToDeliver;
    }
    
    /**
     * Every array argument is copied, so later changes to the caller's arrays do not affect the
     * rule.
     */
    ScanLabelTypes(int type,byte[] precedings,byte[] postcedings,byte[] codeHeader,byte[] matchPattern,byte[] lens,int cd, int cdToDeliver)
    {
      this.type = type;
      if( precedings != null)
      {
        this.precedings = new byte[precedings.length];
        System.arraycopy( precedings, 0, this.precedings, 0, precedings.length);
      }
      if( postcedings != null)
      {
        this.postcedings = new byte[postcedings.length];
        System.arraycopy( postcedings, 0, this.postcedings, 0, postcedings.length);
      }
      if( codeHeader != null)
      {
        this.codeHeader = new byte[codeHeader.length];
        System.arraycopy( codeHeader, 0, this.codeHeader, 0, codeHeader.length);
      }
      if( matchPattern != null)
      {
        this.matchPattern = new byte[matchPattern.length];
        System.arraycopy( matchPattern, 0, this.matchPattern, 0, matchPattern.length);
      }
      if( lens != null)
      {
          this.lens=new byte[lens.length];
          System.arraycopy( lens, 0, this.lens, 0, lens.length);
      }
      
      this.cd = cd;
      this.cdToDeliver = cdToDeliver;
    }
  }
  
  /**
   * Default rules. Among rules with equal header length, the first matching one wins, so the UPCA
   * entries take "A" labels their match pattern accepts before EAN13 is tried.
   */
  private ScanLabelTypes scanLabelTypes0[]=
     {
      //************************************************************
     // codeTypes
     // UPCA
     new ScanLabelTypes(SCAN_SDT_UPCA,"A",13,0,0,0,null,"0*"),  // 0 am Anfang !
     new ScanLabelTypes(SCAN_SDT_UPCA_S,"A",15,18,0,0,null,"0*"),
     // UPCE
     new ScanLabelTypes(SCAN_SDT_UPCE,"C",6,0,0,0,"0"),
     new ScanLabelTypes(SCAN_SDT_UPCE,"C",7),
     new ScanLabelTypes(SCAN_SDT_UPCE_S,"C",8,11,0,0,"0"),
     new ScanLabelTypes(SCAN_SDT_UPCE_S,"C",9,12),
     //UPCD1 and 5
     new ScanLabelTypes(SCAN_SDT_UPCD1,"D1",255),
     new ScanLabelTypes(SCAN_SDT_UPCD2,"D2",255),
     new ScanLabelTypes(SCAN_SDT_UPCD3,"D3",255),
     new ScanLabelTypes(SCAN_SDT_UPCD4,"D4",255),
     new ScanLabelTypes(SCAN_SDT_UPCD5,"D5",255),
     // EAN8
     new ScanLabelTypes(SCAN_SDT_EAN8,"B",7,8),
     new ScanLabelTypes(SCAN_SDT_EAN8_S,"B",10,13),
     // EAN13
     new ScanLabelTypes(SCAN_SDT_EAN13,"A",13),
     new ScanLabelTypes(SCAN_SDT_EAN13_S,"A",15,18),
     
     //EAN128
     new ScanLabelTypes(SCAN_SDT_EAN128,"P",255),
     //TF
     new ScanLabelTypes(SCAN_SDT_TF,"H",255),
     //ITF
     new ScanLabelTypes(SCAN_SDT_ITF,"I",255),
     //Codabar
     new ScanLabelTypes(SCAN_SDT_Codabar,"N",255),
     //Code39
     new ScanLabelTypes(SCAN_SDT_Code39,"M",255),
     //93
     new ScanLabelTypes(SCAN_SDT_Code93,"L",255),
     //Code128
     new ScanLabelTypes(SCAN_SDT_Code128,"K",255),
     //OCRA
     new ScanLabelTypes(SCAN_SDT_OCRA,"F",255),
     //OCRB
     new ScanLabelTypes(SCAN_SDT_OCRB,"G",255),
     //PDF417
     new ScanLabelTypes(SCAN_SDT_PDF417,"S",255),
     // Maxicode
     new ScanLabelTypes(SCAN_SDT_MAXICODE,"T",255)
  };

  private ScanLabelTypes scanLabelTypes1[]=
     {
      //************************************************************
     // codeTypes
     // UPCA mixed with EAN13
     new ScanLabelTypes(SCAN_SDT_EAN13,"A",13,0,0,0,null,"[x]*"),
     new ScanLabelTypes(SCAN_SDT_EAN13_S,"A",15,18,0,0,null,"[x]*"),
     new ScanLabelTypes(SCAN_SDT_UPCA,"A",12,11),
     new ScanLabelTypes(SCAN_SDT_UPCA_S,"A",14,13),
     new ScanLabelTypes(SCAN_SDT_UPCA_S,"A",17,16),
     // UPCE
     new ScanLabelTypes(SCAN_SDT_UPCE,"C",8,7),
     new ScanLabelTypes(SCAN_SDT_UPCE_S,"C",10,9),
     new ScanLabelTypes(SCAN_SDT_UPCE_S,"C",13,12),
     //UPCD1 and 5
     new ScanLabelTypes(SCAN_SDT_UPCD1,"D1",255),
     new ScanLabelTypes(SCAN_SDT_UPCD2,"D2",255),
     new ScanLabelTypes(SCAN_SDT_UPCD3,"D3",255),
     new ScanLabelTypes(SCAN_SDT_UPCD4,"D4",255),
     new ScanLabelTypes(SCAN_SDT_UPCD5,"D5",255),
     // EAN8
     new ScanLabelTypes(SCAN_SDT_EAN8,"B",7,8),
     new ScanLabelTypes(SCAN_SDT_EAN8_S,"B",10,13),
     // EAN13, done above because UPC-A mixed.
     //EAN128
     new ScanLabelTypes(SCAN_SDT_EAN128,"P",255),
     //TF
     new ScanLabelTypes(SCAN_SDT_TF,"H",255),
     //ITF
     new ScanLabelTypes(SCAN_SDT_ITF,"I",255),
     //Codabar
     new ScanLabelTypes(SCAN_SDT_Codabar,"N",255),
     //Code39
     new ScanLabelTypes(SCAN_SDT_Code39,"M",255),
     //93
     new ScanLabelTypes(SCAN_SDT_Code93,"L",255),
     //Code128
     new ScanLabelTypes(SCAN_SDT_Code128,"K",255),
     //OCRA
     new ScanLabelTypes(SCAN_SDT_OCRA,"F",255),
     //OCRB
     new ScanLabelTypes(SCAN_SDT_OCRB,"G",255),
     //PDF417
     new ScanLabelTypes(SCAN_SDT_PDF417,"S",255),
     // MAXICODE
     new ScanLabelTypes(SCAN_SDT_MAXICODE,"T",255)
  };

  
  /**
   * Set by getConfigurationStrings, either to the default table or to the configured entries.
   */
  private ScanLabelTypes scanLabelTypes[]=null;
  
  
    /**
     * Converts raw label bytes, header and trailer already removed, into data, type and label.
     * Returns the raw data with type 0 and an empty label if no rule matches, and null on a
     * required check-digit mismatch.
     */
    protected WNScannerScanDataLabelInfo ConvScanData(byte[] scanDataGiven)
    {
        int len = scanDataGiven.length;
    	WNScannerScanDataLabelInfo labelInfo = new WNScannerScanDataLabelInfo(scanDataGiven,0,ZEROBYTEARRAY);
    	if( debug)
    		System.out.println("ConvScanData(): len ="+ len);
    	boolean found = false;
    	int i,j;
    	int found_idx = -1;
    	int found_len = -1;
    	int hLen=0;
    	
    	// find longest match of code headers
    	for(i =0; i < scanLabelTypes.length; i++)
        {
  	  	    found = false;
            // A rule's header matches only if all its bytes equal the start of the data. An empty
            // codeHeader therefore never matches.
            for(j=0; j <scanLabelTypes[i].codeHeader.length && j < labelInfo.scanData.length && 
                     scanLabelTypes[i].codeHeader[j] == labelInfo.scanData[j]; j++)
            {
                if( j == scanLabelTypes[i].codeHeader.length -1) 
               		 found = true;
            }
  	  	    
            if( found)
            { 
            	hLen = scanLabelTypes[i].codeHeader.length;
            	// now check , if message lengthes correct
            	found = false;
                for(j=0; j <scanLabelTypes[i].lens.length; j++)
                {
                    if( debug)
                        System.out.println("ConvScanData(): scanLabelTypes[i].lens[j]=" +scanLabelTypes[i].lens[j]);
                    // The length counted is the data length minus the header, e.g. "A" plus 13
                    // digits gives 13.
                    if( scanLabelTypes[i].lens[j] == 0) break;
                    if( (scanLabelTypes[i].lens[j] &0xFF)  == 0xFF) 
                    {
                    	found = true;
                    	break; // all sizes possible 
                    }
                    if( scanLabelTypes[i].lens[j] == len- hLen) 
                    {
                    	found = true;
                    	break;
                    }
                }
                
            	// A rule with a null, empty or "*" match pattern accepts any data. Otherwise
            	// compareStringPattern must return 1 for the part after the header.
            	if(found) // now match pattern ?
            	  if((scanLabelTypes[i].matchPattern != null) 
            			  && scanLabelTypes[i].matchPattern.length > 0 && !
            			  (scanLabelTypes[i].matchPattern.length == 1 && scanLabelTypes[i].matchPattern[0] == '*'))
        
            		  if( compareStringPattern(scanLabelTypes[i].matchPattern, scanDataGiven,hLen,scanDataGiven.length - hLen) != 1)
            		  {
            			  found = false;
            		  }
            	
            	// The longest header wins. For equal lengths the earlier rule is kept, because the
            	// comparison is strict.
            	if( found && hLen > found_len)
                { 
                   found_len = hLen;
                   found_idx = i;
                }
            }
        }
        // No rule matched, so the scan is still delivered, with type 0 and an empty label.
        if( found_idx < 0) return labelInfo;
        
        labelInfo.scanDataType = scanLabelTypes[found_idx].type;
        int labelLen = len - found_len;
        int cd_len = 0;
        byte CD = '0';
        if(scanLabelTypes[found_idx].cdToDeliver > 0) cd_len = 1;
        // With cd > 0 the last byte is the received check digit and is excluded from the label.
        if(scanLabelTypes[found_idx].cd > 0)
            labelLen -= 1;
        if(scanLabelTypes[found_idx].cd > 0 )
        {
            CD = scanDataGiven[found_len+labelLen];
        }
        // The check digit is computed over the label part in all cases. It is compared only when
        // cd is 2.
        byte calculatedCD = checkDigit1(scanDataGiven,found_len,labelLen);
        if(scanLabelTypes[found_idx].cd == 2 && CD != calculatedCD)
        {
            // A null return makes inputAvailable send an ErrorEvent instead of a DataEvent.
            return null; // error
        }
        
        if(debug)
        {
            System.out.println("ConvScanData(): labelLen ="+ labelLen + ", cd_len="+ cd_len);
        }
        
        int prelen = 0;
        int postlen = 0;
        if(scanLabelTypes[found_idx].precedings != null) prelen = scanLabelTypes[found_idx].precedings.length; 
        if(scanLabelTypes[found_idx].postcedings != null) postlen = scanLabelTypes[found_idx].postcedings.length; 
        // Layout: precedings, label, optional check digit, postcedings. E.g. precedings "0", label
        // "123456", cdToDeliver 2 gives "0123456" plus the computed digit.
        labelInfo.scanDataLabel = new byte[prelen + labelLen + cd_len + postlen];
        if( prelen > 0)
        	System.arraycopy( scanLabelTypes[found_idx].precedings, 0, labelInfo.scanDataLabel, 0, prelen);
        System.arraycopy( scanDataGiven, found_len, labelInfo.scanDataLabel, prelen, labelLen);
        // cdToDeliver 1 appends the received digit, which is '0' when cd is 0. Any other positive
        // value appends the computed digit.
        if(scanLabelTypes[found_idx].cdToDeliver > 0)
            labelInfo.scanDataLabel[prelen + labelLen] = (scanLabelTypes[found_idx].cdToDeliver==1) ?CD:calculatedCD;
        if( postlen > 0)
        	System.arraycopy( scanLabelTypes[found_idx].postcedings, 0, labelInfo.scanDataLabel, 
        			prelen + labelLen + cd_len, postlen);
    	return labelInfo; 
    }
    /**
     * Modulo-10 check digit over ASCII digits: from the right, odd positions weigh 3 and even
     * positions weigh 1. E.g. "12": 2*3 + 1 = 7, giving '3'. Non-digit bytes are not rejected.
     */
    protected byte checkDigit1(byte [] label,int start, int len)
    {
    	if( debug)
    		System.out.println("CheckDigit1: label(start=" + start +", len=" + len +")= '"+
    				transformFromByteArray(label,0,len)+"'");
        int i;
        int sum2 = 0;
        int sum1 = 0;
        for(i=len - 1;i >= 0; i-=2)
        {
            sum1 += label[start+i] - '0';
        }
        // Reducing each sum mod 10 first keeps both below 10, so 20-sum1-sum2 is never negative.
        sum1 = (sum1 % 10) * 3;
        if( sum1 >= 10) sum1 %= 10;
        
        for(i=len - 2;i >= 0; i-=2)
        {
            sum2 += label[start+i] - '0';
        }
        sum2 %= 10;
        int sumByte = (20-sum1-sum2) % 10;
        byte CD1 = (byte) (sumByte + '0');
        if(debug)
        	System.out.println("CD1= '"+(char)CD1+"' / sumByte: '"+sumByte+"'");

        return CD1;
    }
    
  //*********************************************************************
  //************************ DCALEventListener methods
  //*********************************************************************
  /**
   * This Method is called if the DCAL performs a Status Update. It forwards this Status Update to
   * the JavaPOS DeviceService client.
   * 
   * @param status The type of status
   * 
   * @see com.wn.retail.jpos113.dcal.DCALEventListener#statusUpdateOccurred(int)
   */
  public void statusUpdateOccurred(int status)
  {
	logger.debug( "statusUpdateOccurred, status=%d", Integer.valueOf(status));
    
    // JCIM
    if (getCIMData && jcim!=null)
    {
        if (status == JPOS_SUE_POWER_ONLINE && powerState != JPOS_PS_ONLINE && capPowerReporting != JPOS_PR_NONE) jcim.addMonitoringEntry(2,0,5,"Scanner is online",""); 
        if (status != JPOS_SUE_POWER_ONLINE && powerState != JPOS_PS_OFF_OFFLINE && capPowerReporting != JPOS_PR_NONE) jcim.addMonitoringEntry(4,108,0,"Scanner is off, offline or disconnected",""); 
    }
    // PowerState and the StatusUpdateEvent change only while PowerNotify is enabled. The JCIM
    // entries above compare against the previous PowerState.
    if (powerNotify == JPOS_PN_ENABLED)
    {
      if (status == JPOS_SUE_POWER_ONLINE)
      {
        // Any status other than POWER_ONLINE is treated as off/offline.
        powerState = JPOS_PS_ONLINE;
      }
      else
      {
        powerState = JPOS_PS_OFF_OFFLINE;
      }
      putEvent( new StatusUpdateEvent( this.callbacks.getEventSource(), status), null);
    }
    logger.debug( "statusUpdateOccurred returns");    
  }

  /**
   * This Method is called when the DCAL delivers input data. It collects responses to control
   * sequences and assembles labels, which are forwarded as data events.
   * 
   * @param theData The Data from the I/O Bus
   * @param bytesRead the number of bytes received
   * 
   * @see com.wn.retail.jpos113.dcal.DCALEventListener#inputAvailable(byte[], int)
   */
  public void inputAvailable( byte[] theData, int bytesRead)
  {
    logger.debug( "inputAvailable(): %d bytes received, deviceEnabled is "+deviceEnabled+", ('%s')",
      Integer.valueOf( bytesRead),
      transformFromByteArray( theData, 0, bytesRead));
    
    int buf_index = 0;
    int dataOffset = 0; // start of the label data behind a command response

    // Bytes arriving while the device is disabled are dropped, except during an enable exchange.
    if( !deviceEnabled && !duringEnbDisScanner)
    {
      // discard bytes from the DCALLayer here, if the device is not enabled at the moment.
      return;
    }
    
    if(debug)
    	System.out.println("inputAvailable(): response? msgLen= "+msgLen);
    // a response to a control sequence is expected
    if( msgLen > 0)
    {
        // A response may arrive in several chunks. Each chunk is appended until msgLen reaches 0.
        if( bytesRead <= msgLen)
        {
     	   System.arraycopy( theData, 0, readBuff, rbIndex, bytesRead);
    	   msgLen -= bytesRead;
    	   rbIndex += bytesRead;
    	   bytesRead = 0;
    	   if(msgLen > 0) return; // response message incomplete
    	}
    	// Bytes beyond the response are label data. E.g. msgLen 3 with 10 bytes read leaves 7
    	// label bytes starting at dataOffset 3.
    	if( bytesRead  > msgLen) 
    	{
    	   System.arraycopy( theData, 0, readBuff, rbIndex, msgLen);
    	   bytesRead -= msgLen;
    	   rbIndex += msgLen;
    	   dataOffset = msgLen;
    	   msgLen = 0;
    	}
    	
    	// The byte before the last response byte must be ACK, e.g. readBuff[1] for a 3-byte
    	// response. Otherwise an ErrorEvent is sent, and the waiting thread is notified all the same.
    	if( readBuff[rbIndex-2] == NAK || readBuff[rbIndex-2] != ACK)
        { 
    		logger.error("error: command response is not ACK!");
    		if( debug)
    		   System.out.println( "kein ACK in command response, ->ErrorEvent E_FAILURE,extended=1");
        	ErrorEvent errE = new ErrorEvent(this.callbacks.getEventSource(), JPOS_E_FAILURE ,1,JPOS_EL_INPUT,JPOS_ER_CLEAR);
        	putEvent( errE, null);
        	if (getCIMData && jcim!=null) 
        	   jcim.addMonitoringEntry(4,JPOS_E_FAILURE, 0,"error: command response is not ACK!","perhaps wrong command structure");
        	rbIndex = 0;
        	synchronized( Sync)
        	{
        	   Sync.notify();
        	}
    		return;
        }
        if( debug)
           System.out.println( "inputAvailable(): response korrekt empfangen, "+rbIndex +" Bytes");
        rbIndex = 0;
        synchronized( Sync)
        {
           Sync.notify();
        }
        // Label bytes that came in the same chunk as the response are processed below.
        if( bytesRead == 0) return;
    } 
    
    boolean found;
    	while( buf_index <  bytesRead)
        {
        	// The buffer holds SCAN_MAX_BYTES (100) bytes. A label with no trailer by then is
        	// dropped with an ErrorEvent, along with the rest of this chunk.
        	if( internalScanDataBufferLength > SCAN_MAX_BYTES-1)
        	{
        		logger.error("error: too many characters in one label (perhaps no trailer defined ??)");
        		if( debug)
        		  System.out.println( "zu viele Zeichen, ->ErrorEvent E_FAILURE,extended=1");
        		ErrorEvent errE = new ErrorEvent(this.callbacks.getEventSource(), JPOS_E_FAILURE ,1,JPOS_EL_INPUT,JPOS_ER_CLEAR);
                putEvent( errE, null);
                if (getCIMData && jcim!=null) jcim.addMonitoringEntry(4,JPOS_E_FAILURE, 0,"error: Label too long","Perhaps no trailer defined?"); 
                internalScanDataBufferLength = 0;
            	internalScanDataTrailerStartIdx = -1;
            	internalScanDataTrailerStartLen = 0;
        		break;
        	}
        	byte TheChar = theData[ dataOffset + buf_index++];
        	internalScanDataBuffer[internalScanDataBufferLength] = TheChar;
        	internalScanDataBufferLength ++;
               
     	    found = false;
             	
    	    // Trailer matching: a byte equal to a trailer's first byte marks a candidate start. A
    	    // one-byte trailer ends the label at once, and longer trailers are checked byte by
    	    // byte below.
    	    if( internalScanDataTrailerStartIdx < 0) 
    	    {
    	    	for(int i=0; i < trailerStrings.length;i++)
       			   if( trailerStrings[i][0] == TheChar) 
       			   {
       				   internalScanDataTrailerStartIdx = internalScanDataBufferLength-1;
       				   if(trailerStrings[i].length == 1)
       				   {
       					   found = true;
       					   internalScanDataTrailerStartLen =1;
       				   }
       				   break;
       			   }
    	     }
    	     else
    	 	 {
    	    	// Offset of the current byte within the trailer candidate. The first trailer that
    	    	// matches at this offset decides.
    	    	int pos = internalScanDataBufferLength - 1 - internalScanDataTrailerStartIdx; 
    	    	int i;
       	  	    for(i=0; i < trailerStrings.length;i++)
       	  	    {
    				if( trailerStrings[i].length <= pos || trailerStrings[i][pos] != TheChar) continue;
    				if(trailerStrings[i].length == pos+1)
    				{
    					found = true;
    				    internalScanDataTrailerStartLen =pos+1;
    				}
    				break;
       	  	    }
       	  	    // No trailer goes on with this byte: the candidate was label data.
       	  	    if( i == trailerStrings.length) internalScanDataTrailerStartIdx = -1;
    	 		
    	 	 }
                
     	     if( found)
     		 {
               if( debug)
            	   System.out.println("inputAvailabel: Label ends (Trailer found) !");
     			// If several header sequences match, the last one in headerStrings sets how many
     			// bytes are stripped.
     			int max=0;
                for(int i=0; i < headerStrings.length;i++)
             	   if( headerStrings[i].length == 1)
                    {
             		   if( headerStrings[i][0] ==  internalScanDataBuffer[0]) max=1;
                    }
             	   else 
             	   {
             	       for(int j=0; j < headerStrings[i].length && 
             	          headerStrings[i][j] == internalScanDataBuffer[j]; j++)
             	    	  if(j == headerStrings[i].length-1) max= headerStrings[i].length;
             	   }
             
                 if( max > 0) 
             	{
             	    // remove the header
             	    internalScanDataBufferLength -= max;
             	    internalScanDataTrailerStartIdx -= max;
             	    System.arraycopy(internalScanDataBuffer, max, internalScanDataBuffer, 0, internalScanDataBufferLength);
                 }
     			// Cutting at the trailer start removes the trailer. E.g. a 2-byte header and
     			// "HHdata\r" (length 7, trailer at 6) give "data".
     			internalScanDataBufferLength = internalScanDataTrailerStartIdx;
     			// The index is below SCAN_MAX_BYTES, because the trailer start always lies inside
     			// the buffer.
     			internalScanDataBuffer[internalScanDataBufferLength] = 0; // terminate 
     		    byte[] b = new byte[internalScanDataBufferLength];
    		    System.arraycopy( internalScanDataBuffer, 0, b, 0, internalScanDataBufferLength);
    			
    		    WNScannerScanDataLabelInfo LI = ConvScanData( b);
    			if( LI == null)
    			{
    	             ErrorEvent errE = new ErrorEvent(this.callbacks.getEventSource(), JPOS_E_FAILURE ,1,JPOS_EL_INPUT,JPOS_ER_CLEAR);
    	             putEvent( errE, null);
                     if (getCIMData && jcim!=null) jcim.addMonitoringEntry(4,JPOS_E_FAILURE, 0,"error: converting label erroneous","check Digit not matching?"); 
    				logger.error("error: converting label erroneous (cd?)");
    			}
    			else
    			{
    				dataCount++;
    				// The label info goes with the event. preDataEvent copies it into the ScanData
    				// properties only when the event is delivered.
    				putEvent( new DataEvent(this.callbacks.getEventSource(), 0), LI);
    			}
    			internalScanDataBufferLength=0;
    		    internalScanDataTrailerStartIdx = -1;
    		    internalScanDataTrailerStartLen = 0;
     		
     		
     		}
      }
  }
    
  /**
   * Informs the DeviceService about any errors, that might have occurred in the DeviceContol (DCAL)
   * 
   * @param errorCode Error code
   * @param errorCodeExtended Extended error code
   * @param errorText Error description
   * 
   * @see com.wn.retail.jpos113.dcal.DCALEventListener#errorOccurred(int, int, String)
   */
  public void errorOccurred(int errorCode,int errorCodeExtended,String errorText)
  {
    logger.debug( "errorOccurred: , errorCode=%d, errorCodeExtended=%d, errorText=%s", 
                    Integer.valueOf( errorCode), Integer.valueOf( errorCodeExtended), errorText);
    
    ErrorEvent errE = null;
    // For JPOS_E_EXTENDED the extended code is sent as 0. Other codes keep the extended code from
    // the dcal.
    if( errorCode == JPOS_E_EXTENDED)
    {
    	 errE = new ErrorEvent(this.callbacks.getEventSource(), JPOS_E_EXTENDED ,0,JPOS_EL_INPUT,JPOS_ER_CLEAR);
    }
    else
    	errE = new ErrorEvent(this.callbacks.getEventSource(), errorCode ,errorCodeExtended,JPOS_EL_INPUT,JPOS_ER_CLEAR);
    putEvent( errE, null);
    // JCIM
    if (getCIMData && jcim!=null) jcim.addMonitoringEntry(4,errorCode, errorCodeExtended,"error occurred",errorText); 
    
    logger.debug( "errorOccurred returns"); 
  }

  /**
   * Pre-delivery event processing for the device control.
   * 
   * @param additionalData The additional data to be delivered with the event
   * @param e The data event to be delivered
   * @return has data after been processed
   */
  protected boolean preDataEvent( Object additionalData, DataEvent e)
  {
     int timeout = 1000;
     // The ErrorEvents above carry null, so only DataEvents with label info get past this check.
     WNScannerScanDataLabelInfo lI = (WNScannerScanDataLabelInfo)additionalData;
     if( lI == null) return false;
     this.scanData = lI.scanData;
     this.scanDataType = lI.scanDataType;
     this.scanDataLabel = lI.scanDataLabel;

     // The scanner is switched off for each delivered label. It stays off until the application
     // sets DataEventEnabled again, which restarts it through the enable sequence.
     if(this.dcal.isEnabled())
     {
       logger.debug( "preDataEvent():deactivating scanner");
	   try
	   {
	        if( isControlStringSet( CTL_DISABLE)) 
	        {
	            synchronized( Sync)
	            {
				   if(debug)
					   System.out.println("////////////// preDataEvent() waiting .....");
				   msgLen = controlStrings[CTL_DISABLE].length-3+1;                     
	              dcal.write( controlStrings[CTL_DISABLE], 0, controlStrings[CTL_DISABLE].length, timeout);
	              while(msgLen != 0)
	              {
			    	if(debug)
			    	  System.out.println("////////////// preDataEvent() wait()");
			        try
					{
	    				Sync.wait();
					}
					catch( InterruptedException iex)
					{}
	              }
		          if( debug)
		             System.out.println("////////////// preDataEvent():msgLen="+msgLen);
	            }
	         }
	         this.dcal.disable();
	         
	      }
	      catch( JposException je)
	      {
	         logger.error( "preDataEvent():can't disable: %s", je.getMessage());
	      }
       }
   
       // AutoDisable only clears the flag. The hardware has already been switched off above.
       if(this.autoDisable)
       {
          this.deviceEnabled = false;
       }
       // Delivering a DataEvent always clears DataEventEnabled.
       this.dataEventEnabled = false;
       // Balances the increment in inputAvailable, so DataCount counts labels queued but not yet
       // delivered.
       this.dataCount--;
       return true;
  }

  /**
   * Post-delivery event processing for the device control.
   * 
   * @param additionalData The additional data to be delivered with the event
   * @param e The data event to be delivered
   */
  protected void postDataEvent( Object additionalData, DataEvent e)
  {
  }
  
  
  /**
   * Extension method, not part of the JavaPOS interface; does nothing.
   */
  public void deleteInstance()
  {
  }
  
}
