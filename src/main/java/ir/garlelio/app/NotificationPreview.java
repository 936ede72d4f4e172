/*
 * Builds lock-screen text that never includes message content: a cleaned, length-capped title and
 * a fixed body chosen by event type.
 */
package ir.garlelio.app;

/** Generic lock-screen copy. */
final class NotificationPreview {
  static String title(String rawTitle) {
    // Control characters become spaces before trimming; an empty result uses the fixed fallback
    // title, otherwise the title is cut to 120 characters.
    String value = rawTitle == null ? "" : rawTitle.replaceAll("[\\p{Cntrl}]", " ").trim();
    return value.isEmpty() ? "ماسل کاپل" : value.substring(0, Math.min(120, value.length()));
  }

  static String body(String normalizedType) {
    if ("chat_message".equals(normalizedType)) {
      return "برای مشاهده پیام، برنامه را باز کن.";
    }
    // Any type starting with "workout_" shares one body; null and all other types get the generic
    // one.
    return normalizedType != null && normalizedType.startsWith("workout_")
        ? "برای مشاهده جزئیات تمرین، برنامه را باز کن."
        : "برای مشاهده جزئیات، برنامه را باز کن.";
  }
}
