/*
 * Formats java.util.logging records into one pipe-separated line each: time and date, logger name,
 * level and thread ID, then the message, followed by the stack trace when one is attached. The
 * date formatter and the string builder are per-thread and reused, so concurrent handlers never
 * share a buffer.
 */
package com.zoho.dbanalyzer.mickey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class DefaultLogFormatter extends Formatter {

  private String pattern = DEFAULT_PATTERN;
  protected static final String LINE_SEPARATOR = System.getProperty("line.separator");
  // thread local variable so that we dont need to create a SimpleDateFormat object for all records.
  protected static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER =
      ThreadLocal.withInitial(() -> new SimpleDateFormat("[HH:mm:ss:SSS]|[MM-dd-yyyy]"));
  public static final String DEFAULT_PATTERN = "[%T]|[%D]|[%N]|[%L]|[%mth]|[%Th]:%M|";
  String resourceBundleKey;

  /**
   * get is overridden to clear the builder on every call, so each format call starts empty; a
   * caller must be done with the buffer before calling get again on the same thread.
   */
  protected static final ThreadLocal<StringBuilder> STRING_BUILDER =
      new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
          return new StringBuilder(250);
        }

        @Override
        public StringBuilder get() {
          StringBuilder sb = super.get();
          sb.setLength(0);
          return sb;
        }
      };

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  @Override
  public String format(LogRecord logRecord) {
    String name = logRecord.getLoggerName();
    long time = logRecord.getMillis();

    // formatMessage applies the record's resource bundle and fills {0}-style parameters, which the
    // log calls in this program rely on.
    String message = this.formatMessage(logRecord);
    Throwable thrown = logRecord.getThrown();
    StringBuilder buf = STRING_BUILDER.get();
    buf.append(DATE_FORMATTER.get().format(time));
    buf.append("|");
    buf.append('[').append(name).append(']');
    buf.append("|");
    buf.append('[').append(logRecord.getLevel().toString()).append(']');
    buf.append("|");
    buf.append('[').append(logRecord.getThreadID()).append("]: ");
    buf.append(message).append('|');
    // A thrown exception follows a space and a line break, its full stack trace captured through a
    // PrintWriter over a StringWriter.
    if (thrown != null) {
      buf.append(' ').append(LINE_SEPARATOR);
      StringWriter sw = new StringWriter(1024);
      PrintWriter pw = new PrintWriter(sw);
      thrown.printStackTrace(pw);
      pw.close();
      buf.append(sw);
    }
    buf.append(LINE_SEPARATOR);
    return buf.toString();
  }

  public void setResourceBundleKey(String resKey) {
    this.resourceBundleKey = resKey;
  }

  public String getResourceBundleKey() {
    return this.resourceBundleKey;
  }
}
