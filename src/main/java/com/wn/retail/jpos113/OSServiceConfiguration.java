/*
 * Loads the whole settings file once per instance, at construction, and answers each lookup by
 * putting the section key in front of the name. Every instance reads the file anew, so a later
 * change to the file shows only in new instances.
 */
package com.wn.retail.jpos113;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * One section of the services' settings file: the entries <code>key.name=value</code> of a
 * properties file, e.g. <code>service.Scanner.Terminal.controlSequence</code>. The file is
 * {@value #DEFAULT_FILE} in the working directory, like jpos.xml, unless the system property
 * {@value #FILE_PROPERTY} names another.
 */
public class OSServiceConfiguration
{
  /** The system property that names the settings file. */
  public static final String FILE_PROPERTY = "OSServiceConfiguration.file";
  /** The settings file read when the system property is not set. */
  public static final String DEFAULT_FILE = "OSServiceConfiguration.properties";

  private final String key;
  private final Properties properties = new Properties();

  /**
   * Reads the settings file.
   * 
   * @param key the section, e.g. "service.Scanner.Terminal"
   * @throws IOException if the settings file can't be read
   */
  public OSServiceConfiguration( String key) throws IOException
  {
    this.key = key;
    // The path is resolved at each construction, and a missing file fails with
    // FileNotFoundException. Try-with-resources closes the stream on both success and failure.
    try (InputStream in = new FileInputStream( System.getProperty( FILE_PROPERTY, DEFAULT_FILE)))
    {
      properties.load( in);
    }
  }

  /**
   * Returns a value of the section.
   * 
   * @param name the entry's name within the section, e.g. "controlSequence"
   * @return the value, or <code>null</code> when the entry is absent
   */
  public String getValue( String name)
  {
    // For example, key "service.Scanner.Terminal" with name "controlSequence" looks up
    // "service.Scanner.Terminal.controlSequence".
    return properties.getProperty( key + "." + name);
  }
}
