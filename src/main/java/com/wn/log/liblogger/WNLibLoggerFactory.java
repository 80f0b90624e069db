/*
 * Adapts WNLogger to java.util.logging. Each returned logger wraps the JUL logger of the given
 * name and sends all four levels through one private method, which skips formatting entirely when
 * the level is not loggable.
 */
package com.wn.log.liblogger;

import com.wn.log.WNLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates {@link WNLogger} instances backed by java.util.logging: debug is FINE, trace FINEST,
 * warn WARNING and error SEVERE.
 */
public class WNLibLoggerFactory
{
  /**
   * Returns a logger that logs under the java.util.logging logger named <code>baseName</code>.
   * 
   * @param baseName the name of the java.util.logging logger, e.g. "Scanner.Terminal.DS"
   * @param className the class that logs, given as the source of each record
   * @return the logger
   */
  public static WNLogger getLogger( final String baseName, final String className)
  {
    final Logger julLogger = Logger.getLogger( baseName);
    return new WNLogger()
    {
      public void debug( String format, Object... args)
      {
        log( Level.FINE, format, args);
      }

      public void warn( String format, Object... args)
      {
        log( Level.WARNING, format, args);
      }

      public void error( String format, Object... args)
      {
        log( Level.SEVERE, format, args);
      }

      public void trace( String format, Object... args)
      {
        log( Level.FINEST, format, args);
      }

      public boolean isTraceEnabled()
      {
        // Lets callers skip building costly trace arguments when FINEST is off.
        return julLogger.isLoggable( Level.FINEST);
      }

      private void log( Level level, String format, Object[] args)
      {
        if (julLogger.isLoggable( level))
        {
          // Formatted only when arguments are given, so a message without them prints as it is.
          String message = args == null || args.length == 0 ? format : String.format( format, args);
          // logp records className as the source class with no method name, instead of letting JUL
          // infer the caller from the stack.
          julLogger.logp( level, className, null, message);
        }
      }
    };
  }
}
