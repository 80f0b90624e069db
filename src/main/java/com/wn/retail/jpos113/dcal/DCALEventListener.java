package com.wn.retail.jpos113.dcal;

/**
 * Receives what a retail device reports: status changes, input and errors.
 */
public interface DCALEventListener
{
  /**
   * The device's status changed.
   * 
   * @param status the new status, e.g. JPOS_SUE_POWER_OFF_OFFLINE
   */
  void statusUpdateOccurred( int status);

  /**
   * The device sent bytes.
   * 
   * @param theData the bytes
   * @param bytesRead how many of them were received
   */
  void inputAvailable( byte[] theData, int bytesRead);

  /**
   * An error occurred in the device layer.
   * 
   * @param errorCode the JavaPOS error code
   * @param errorCodeExtended the extended error code
   * @param errorText the error's description
   */
  void errorOccurred( int errorCode, int errorCodeExtended, String errorText);
}
