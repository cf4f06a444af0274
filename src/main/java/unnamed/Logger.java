/*
 * Static helpers that write tagged messages to the Android log under one fixed log tag, each
 * prefixed with the caller's tag as "tag>message". A message is emitted when
 * MDApplication.isReady() returns true or when Log.isLoggable allows that level for the fixed tag.
 * The warning and error variants attach the throwable, so logcat prints its stack trace.
 * logStackTrace and logException both go through logError. writeLogToFile writes a single message
 * to a file in external storage, only under the isReady condition, and logs a failed write as a
 * warning.
 */
package unnamed;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixlara.md.core.MDApplication;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class Logger
{
  // verbose and debug messages are only formatted, never printed
  public static void logVerbose(@NonNull String tag, @NonNull String message)
  {
    if(MDApplication.isReady() ||
      Log.isLoggable("MenuDroidCore", Log.VERBOSE))
    {
      String fullMessage = String.format("%s>%s", tag, message);
    }
  }
  public static void logDebug(@NonNull String tag, @NonNull String message)
  {
    if(MDApplication.isReady() ||
      Log.isLoggable("MenuDroidCore", Log.DEBUG))
    {
      String fullMessage = String.format("%s>%s", tag, message);
    }
  }
  public static void logDebugFormat(@NonNull String tag, @NonNull String format, Object... args)
  {
    if(MDApplication.isReady() ||
      Log.isLoggable("MenuDroidCore", Log.DEBUG))
    {
      String message = String.format("%s>%s", tag, String.format(format, args));
    }
  }
  public static void logInfo(@NonNull String tag, @NonNull String message)
  {
    if(MDApplication.isReady() ||
      Log.isLoggable("MenuDroidCore", Log.INFO))
    {
      String fullMessage = String.format("%s>%s", tag, message);
      Log.i("MenuDroidCore", fullMessage);
    }
  }
  public static void logInfoFormat(@NonNull String tag, @NonNull String format, Object... args)
  {
    if(MDApplication.isReady() ||
      Log.isLoggable("MenuDroidCore", Log.INFO))
    {
      // Formats twice: first the caller's format with its args, then the tag prefix. For example,
      // tag "A", format "n=%d" and arg 3 give "A>n=3".
      String message = String.format("%s>%s", tag, String.format(format, args));
      Log.i("MenuDroidCore", message);
    }
  }
  /**
   * The format string goes through String.format, so a literal % in it has to be written as %%.
   * Extra args without a matching specifier are ignored.
   */
  public static void logWarnFormat(@NonNull String tag, @NonNull String format, Object... args)
  {
    if(MDApplication.isReady() ||
      Log.isLoggable("MenuDroidCore", Log.WARN))
    {
      String message = String.format("%s>%s", tag, String.format(format, args));
      Log.w("MenuDroidCore", message);
    }
  }
  public static void logWarn(@NonNull String tag, @NonNull Throwable e)
  {
    if(MDApplication.isReady() ||
      Log.isLoggable("MenuDroidCore", Log.WARN))
    {
      // The message has three parts: the tag, the exception's simple class name and its message,
      // for example "Net>IOException>timeout". A null getMessage is printed as "null".
      String message = String.format("%s>%s>%s", tag, e.getClass().getSimpleName(), e.getMessage());
      Log.w("MenuDroidCore", message, e);
    }
  }
  public static void logWarnThrowableFormat(
    @NonNull String tag, @NonNull Throwable e, @NonNull String format, Object... args)
  {
    if(MDApplication.isReady() ||
      Log.isLoggable("MenuDroidCore", Log.WARN))
    {
      String message = String.format("%s>%s", tag, String.format(format, args));
      Log.w("MenuDroidCore", message, e);
    }
  }
  public static void logStackTrace(@NonNull String tag, @NonNull String description)
  {
    // A new Throwable records the current call stack, so logError shows where logStackTrace was
    // called from, with the description as the exception's message.
    logError(tag, new Throwable(description));
  }
  public static void logError(@NonNull String tag, @NonNull Throwable e)
  {
    if(MDApplication.isReady() ||
      Log.isLoggable("MenuDroidCore", Log.ERROR))
    {
      String message = String.format("%s>%s>%s", tag, e.getClass().getSimpleName(), e.getMessage());
      Log.e("MenuDroidCore", message, e);
    }
  }
  public static void logErrorMessage(@NonNull String tag, @NonNull Throwable e,
    @NonNull String message)
  {
    if(MDApplication.isReady() || Log.isLoggable("MenuDroidCore", Log.ERROR))
    {
      String fullMessage = String.format("%s>%s", tag, message);
      Log.e("MenuDroidCore", fullMessage, e);
    }
  }
  public static void writeLogToFile(@NonNull String message, @NonNull String fileName)
  {
    if(MDApplication.isReady())
    {
      try
      {
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath() + '/';
        // FileWriter is opened without the append flag, so each call replaces the file's previous
        // contents with this one message.
        BufferedWriter writer = new BufferedWriter(new FileWriter(externalStoragePath + fileName));
        try
        {
          writer.write(message);
        }
        finally
        {
          // Closing in finally flushes the buffer and releases the file even when write throws. An
          // IOException from either call is caught below.
          writer.close();
        }
      }
      catch(IOException ioe)
      {
        Logger.logWarn(Logger.class.getSimpleName(), ioe);
      }
    }
  }

  public static void logException(@NonNull String tag, @NonNull Throwable e)
  {
    logError(tag, e);
  }
}
