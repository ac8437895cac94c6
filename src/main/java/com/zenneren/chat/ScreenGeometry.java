/*
 * Computes layout geometry from window insets. bottom picks the largest of three bottom insets,
 * never below zero. statusRange finds a horizontal span for a status row: it clamps the left and
 * right insets to the width, cuts out the cutout intervals, and returns one free gap. Each
 * interval is an int pair {start, end}.
 */
package com.zenneren.chat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ScreenGeometry {
  static int bottom(int systemBottom, int captionBottom, int keyboardBottom) {
    return Math.max(0, Math.max(systemBottom, Math.max(captionBottom, keyboardBottom)));
  }

  /**
   * Returns {start, end}. Example: width 100, no side insets, one cutout {40,60}, minimum 30 gives
   * the free gaps {0,40} and {60,100}. The last gap is 40 wide, at least 30, so {60,100} is
   * returned.
   */
  static int[] statusRange(int width, int left, int right, List<int[]> cutouts, int minimum) {
    int safeLeft = Math.min(Math.max(0, left), Math.max(0, width));
    int safeRight = Math.max(safeLeft, width - Math.max(0, right));
    List<int[]> blocked = new ArrayList<>();
    for (int[] cutout : cutouts) {
      // Skips pairs that are malformed, empty, or wholly outside the span between the insets. The
      // rest are clipped to that span.
      if (cutout.length < 2 || cutout[1] <= cutout[0] || cutout[1] <= safeLeft || cutout[0] >= safeRight)
        continue;
      blocked.add(new int[] {Math.max(safeLeft, cutout[0]), Math.min(safeRight, cutout[1])});
    }
    // The sweep below needs the intervals in start order.
    blocked.sort(Comparator.comparingInt(value -> value[0]));
    List<int[]> free = new ArrayList<>();
    int cursor = safeLeft;
    for (int[] cutout : blocked) {
      if (cutout[0] > cursor)
        free.add(new int[] {cursor, cutout[0]});
      // Taking the max lets overlapping or nested cutouts merge instead of moving the cursor
      // backwards.
      cursor = Math.max(cursor, cutout[1]);
    }
    if (cursor < safeRight)
      free.add(new int[] {cursor, safeRight});
    if (free.isEmpty())
      return new int[] {safeLeft, safeLeft};
    int[] lastGap = free.get(free.size() - 1);
    // The rightmost gap wins if it is wide enough. Otherwise the widest gap wins, and on a tie the
    // rightmost gap is kept.
    if (lastGap[1] - lastGap[0] >= minimum)
      return lastGap;
    int[] best = lastGap;
    for (int[] gap : free) {
      if (gap[1] - gap[0] > best[1] - best[0])
        best = gap;
    }
    return best;
  }
}
