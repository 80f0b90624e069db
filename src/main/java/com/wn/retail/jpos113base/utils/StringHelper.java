/*
 * Pulls the value out of Subversion keyword strings; both public getters share one
 * regular-expression strip, so either of them accepts either keyword form.
 */
package com.wn.retail.jpos113base.utils;

/**
 * Helpers for the Subversion keyword strings of the services.
 */
public class StringHelper
{
  /**
   * Returns the revision of a Subversion revision keyword.
   * 
   * @param svnRevision e.g. "$Revision: 725 $"
   * @return the revision, e.g. "725"
   */
  public static String getVersionFromSVNRevision( String svnRevision)
  {
    return getKeywordValue( svnRevision);
  }

  /**
   * Returns the date of a Subversion date keyword.
   * 
   * @param svnDate e.g. "$LastChangedDate:: 2009-03-04 17:14:07#$"
   * @return the date, e.g. "2009-03-04 17:14:07"
   */
  public static String getDateFromSVNDate( String svnDate)
  {
    return getKeywordValue( svnDate);
  }

  /** The value of "$Keyword: value $" or of the fixed-width form "$Keyword:: value#$". */
  private static String getKeywordValue( String keyword)
  {
    // The pattern removes a leading dollar, word and one or two colons, and a trailing optional
    // hash plus dollar, then trims: "$Revision: 725 $" loses "$Revision:" and "$", leaving " 725 "
    // and then "725". Text without these marks is only trimmed, and null throws a
    // NullPointerException.
    return keyword.replaceAll( "^\\$\\w+::?|#?\\$$", "").trim();
  }
}
