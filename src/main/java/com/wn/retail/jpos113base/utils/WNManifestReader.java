/*
 * Finds the jar a class was loaded from through the URL of its class file, then reads the integer
 * DeviceServiceVersion main attribute from that jar's manifest. Every missing or unreadable step
 * gives 0 instead of an exception.
 */
package com.wn.retail.jpos113base.utils;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * Reads the version of a service from the manifest of its jar.
 */
public class WNManifestReader
{
  /**
   * Returns the combined version (e.g. 1013002 for 1.13.2) that the attribute
   * <code>DeviceServiceVersion</code> gives in the manifest of the jar holding the class.
   * 
   * @param serviceClass the service's class
   * @return the version, or 0 when the class is not in a jar or the manifest has no such version
   */
  public static int getDeviceServiceVersion( Class<?> serviceClass)
  {
    // The resource name is resolved relative to the class's package. For a nested class the simple
    // name differs from its class file's name, so the lookup usually gives null and thus 0.
    URL url = serviceClass.getResource( serviceClass.getSimpleName() + ".class");
    // Only a jar URL opens a JarURLConnection, so a class loaded from a directory of class files
    // gets 0 rather than a ClassCastException.
    if (url == null || !"jar".equals( url.getProtocol()))
    {
      return 0;
    }
    try
    {
      Manifest manifest = ((JarURLConnection) url.openConnection()).getManifest();
      String version = manifest == null ? null : manifest.getMainAttributes().getValue( "DeviceServiceVersion");
      // Surrounding blanks are trimmed first, so " 1013000 " parses as 1013000; a non-numeric
      // value ends in the catch below.
      return version == null ? 0 : Integer.parseInt( version.trim());
    }
    catch( IOException | NumberFormatException e)
    {
      return 0;
    }
  }
}
