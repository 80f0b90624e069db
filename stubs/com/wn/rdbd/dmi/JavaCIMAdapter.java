package com.wn.rdbd.dmi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the adapter to the management agent, a server that is not part of this project:
 * it is always enabled and prints the monitoring and inventory entries to standard output
 * instead of sending them.
 */
public class JavaCIMAdapter
{
  private final String source;
  private final Map<String, String> inventory = new LinkedHashMap<String, String>();

  /**
   * @param category the device category, e.g. "JavaPOS_Scanner"
   * @param logicalName the logical device's name
   */
  public JavaCIMAdapter( String category, String logicalName)
  {
    source = category + "/" + logicalName;
  }

  /** @return <code>true</code>: monitoring is enabled */
  public boolean getEnabled()
  {
    return true;
  }

  /**
   * Prints a monitoring entry.
   * @param type the entry's type: 1 state, 2 online, 4 error
   * @param errorCode the error code, 0 for none
   * @param event the event's number, 0 for an error
   * @param text what happened
   * @param details more about it, may be empty
   */
  public void addMonitoringEntry( int type, int errorCode, int event, String text, String details)
  {
    System.out.println( "JavaCIM monitoring " + source + ": type=" + type + ", error=" + errorCode
      + ", event=" + event + ", " + text + (details.isEmpty() ? "" : " (" + details + ")"));
  }

  /**
   * Collects an inventory entry until {@link #updateInventoryEntries()}.
   * @param name the entry's name
   * @param value its value
   */
  public void setInventoryEntry( String name, String value)
  {
    inventory.put( name, value);
  }

  /** Prints the collected inventory entries. */
  public void updateInventoryEntries()
  {
    for (Map.Entry<String, String> entry : inventory.entrySet())
    {
      System.out.println( "JavaCIM inventory " + source + ": " + entry.getKey() + "=" + entry.getValue());
    }
  }

  /** Ends the use of the adapter. */
  public void dispose()
  {
  }
}
