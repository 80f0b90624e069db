package com.wn.log;

/**
 * The logger the services trace with. A message is a format string of {@link String#format}
 * when arguments are given, and printed as it is when none are.
 */
public interface WNLogger
{
  /**
   * Logs a debug message.
   * @param format the message, or its format when args are given
   * @param args the format's arguments
   */
  void debug( String format, Object... args);

  /**
   * Logs a warning.
   * @param format the message, or its format when args are given
   * @param args the format's arguments
   */
  void warn( String format, Object... args);

  /**
   * Logs an error.
   * @param format the message, or its format when args are given
   * @param args the format's arguments
   */
  void error( String format, Object... args);

  /**
   * Logs a trace message, finer than debug.
   * @param format the message, or its format when args are given
   * @param args the format's arguments
   */
  void trace( String format, Object... args);

  /**
   * @return <code>true</code> when trace messages are logged
   */
  boolean isTraceEnabled();
}
