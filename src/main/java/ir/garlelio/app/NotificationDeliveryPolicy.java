/*
 * Decides, without side effects, whether continuous polling applies (opt-in and a non-empty user
 * id) and whether an event belongs to the signed-in user (exact audience match and a non-empty
 * event id).
 */
package ir.garlelio.app;

/** Pure notification delivery policies. */
final class NotificationDeliveryPolicy {
  static boolean continuousPolling(String userId, boolean optedIn) {
    return optedIn && userId != null && !userId.isEmpty();
  }

  static boolean owns(String authenticatedUser, String eventAudience, String eventId) {
    return authenticatedUser != null && !authenticatedUser.isEmpty()
        && authenticatedUser.equals(eventAudience)
        && eventId != null && !eventId.isEmpty();
  }
}
