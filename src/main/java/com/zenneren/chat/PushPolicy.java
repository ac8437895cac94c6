/*
 * Rules for incoming push messages: whether one is meant for the user that the page bound, and
 * how its texts and path are cleaned before they are shown.
 */
package com.zenneren.chat;

final class PushPolicy {
    static boolean accepts(boolean enabled, long user, String binding, String userId, String messageBinding) {
        return enabled && user > 0 && binding != null && !binding.isEmpty()
            && Long.toString(user).equals(userId) && binding.equals(messageBinding);
    }

    static String text(String value, String fallback, int max) {
        String clean = value == null ? "" : value.replaceAll("\\p{Cntrl}", "").trim();
        if (clean.isEmpty()) clean = fallback;
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    // Only an absolute path on the portal itself: "//host" would leave it.
    static String path(String value) {
        if (value == null || value.length() > 512 || !value.startsWith("/") || value.startsWith("//")
            || value.contains("\\") || value.matches("(?s).*\\p{Cntrl}.*")) return "/";
        return value;
    }
}
