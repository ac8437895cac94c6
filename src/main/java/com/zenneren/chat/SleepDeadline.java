/*
 * Holds one sleep-timer deadline in milliseconds. An endMs of 0 means no timer. Each query takes
 * the current time from the caller.
 */
package com.zenneren.chat;

final class SleepDeadline {
  private long endMs;

  void set(int minutes, long nowMs) {
    if (minutes < 0 || minutes > 240)
      throw new IllegalArgumentException("Timer range");
    // For example, 5 minutes at now 1000 gives 301000. Zero minutes turns the timer off.
    endMs = minutes == 0 ? 0 : nowMs + minutes * 60_000L;
  }

  void clear() {
    endMs = 0;
  }

  long remaining(long nowMs) {
    return endMs == 0 ? 0 : Math.max(0, endMs - nowMs);
  }

  boolean expired(long nowMs) {
    return endMs != 0 && nowMs >= endMs;
  }

  boolean enabled() {
    return endMs != 0;
  }

  float fade(long nowMs) {
    // Alpha falls from 1 to 0 over the last two seconds: 1000 ms left gives 0.5.
    return endMs == 0 ? 1f : Math.min(1f, remaining(nowMs) / 2000f);
  }
}
