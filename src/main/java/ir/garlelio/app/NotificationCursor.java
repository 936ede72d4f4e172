/*
 * Formats epoch milliseconds as a fixed-width UTC string; for example, 0 becomes
 * 1970-01-01T00:00:00.000Z.
 */
package ir.garlelio.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Fixed-width UTC times, so string order is time order. */
final class NotificationCursor {
  static String at(long millis) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(millis));
  }
}
