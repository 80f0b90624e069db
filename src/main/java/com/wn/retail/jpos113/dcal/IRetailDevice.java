package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposException;

/**
 * A retail device as the device services use it: claimed for exclusive use, its port enabled
 * and disabled, written to, and reporting to its {@link DCALEventListener}s.
 */
public interface IRetailDevice
{
  /**
   * Adds a listener for the device's status, input and errors.
   * @param listener the listener
   * @throws JposException if the listener can't be added
   */
  void addEventListener( DCALEventListener listener) throws JposException;

  /**
   * Removes a listener added before.
   * @param listener the listener
   * @throws JposException if the listener can't be removed
   */
  void removeEventListener( DCALEventListener listener) throws JposException;

  /**
   * Claims the device for exclusive use.
   * @param timeout how long to wait for another holder to release it, in ms; JPOS_FOREVER waits
   *                without limit
   * @throws JposException JPOS_E_CLAIMED if another holder keeps it
   */
  void claim( int timeout) throws JposException;

  /**
   * Releases the claim.
   * @throws JposException if the device can't be released
   */
  void release() throws JposException;

  /**
   * Enables the port.
   * @throws JposException if the device can't be reached, e.g. JPOS_E_OFFLINE
   */
  void enable() throws JposException;

  /**
   * Disables the port.
   * @throws JposException if the port can't be disabled
   */
  void disable() throws JposException;

  /**
   * @return <code>true</code> while the port is enabled
   */
  boolean isEnabled();

  /**
   * Writes bytes to the device.
   * @param data the bytes
   * @param offset the first byte to write
   * @param length how many bytes to write
   * @param timeout how long the write may take, in ms
   * @throws JposException if the bytes can't be written
   */
  void write( byte[] data, int offset, int length, int timeout) throws JposException;

  /**
   * Drops the input the device has not delivered yet.
   * @param timeout how long the flush may take, in ms
   * @throws JposException if the input can't be flushed
   */
  void flush( int timeout) throws JposException;

  /**
   * Closes the device.
   * @throws JposException if the device can't be closed
   */
  void close() throws JposException;

  /**
   * @param index which description: 0 is how the device is connected
   * @return the description
   */
  String getDescription( int index);

  /**
   * @return the settings of the logical device the device serves
   */
  OSServiceConfiguration getOSServiceConfiguration();
}
