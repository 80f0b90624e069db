/*
 * Turns a jpos.xml entry into a service object by loading the class the entry names through
 * reflection. Every failure is mapped to JPOS_E_NOSERVICE.
 */
package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * The factory the JavaPOS config loader creates the services through, named as
 * <code>factoryClass</code> in jpos.xml: it creates the entry's <code>serviceClass</code> by
 * <code>Class.forName(serviceClass).newInstance()</code>.
 */
public class WNServiceInstanceFactory implements JposServiceInstanceFactory
{
  /**
   * Creates the service of a logical device.
   * 
   * @param logicalName the logical device's name
   * @param entry the logical device's entry in jpos.xml
   * @return the service, not yet opened
   * @throws JposException JPOS_E_NOSERVICE if the service class can't be created
   */
  public JposServiceInstance createInstance( String logicalName, JposEntry entry) throws JposException
  {
    Object serviceClass = entry.getPropertyValue( JposEntry.SERVICE_CLASS_PROP_NAME);
    try
    {
      // String.valueOf turns a missing entry into "null", so an absent serviceClass fails in
      // Class.forName. newInstance needs a public no-argument constructor, and a class that is not
      // a JposServiceInstance fails at the cast. All of these failures land in the catch below.
      return (JposServiceInstance) Class.forName( String.valueOf( serviceClass)).newInstance();
    }
    catch( Exception e)
    {
      throw new JposException( JposConst.JPOS_E_NOSERVICE, "can't create service " + serviceClass + " for " + logicalName, e);
    }
  }
}
