/*
 * Records the last touch release so that pulse succeeds at most once per release, within 1500 ms
 * of it. A cancel blocks any pulse until the next release.
 */
package com.zenneren.chat;

final class TouchGate {
  private long touchMs = -1;
  private boolean pulsed;

  synchronized void released(long nowMs) {
    touchMs = nowMs;
    pulsed = false;
  }

  synchronized void cancel() {
    touchMs = -1;
    pulsed = true;
  }

  synchronized boolean pulse(long nowMs) {
    // The check nowMs < touchMs rejects times earlier than the release.
    if (pulsed || touchMs < 0 || nowMs < touchMs || nowMs - touchMs > 1500)
      return false;
    pulsed = true;
    return true;
  }

  synchronized boolean recent(long nowMs) {
    return touchMs >= 0 && nowMs >= touchMs && nowMs - touchMs <= 1500;
  }
}
