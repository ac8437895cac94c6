package com.zenneren.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenneren.chat.DeviceMetrics.Connection;

import java.util.List;

import org.junit.Test;

public class DeviceRulesTest {
    @Test public void batteryPercentRoundsAndRejectsImpossibleReadings() {
        assertEquals(74, DeviceMetrics.batteryPercent(37, 50, true));
        assertEquals(33, DeviceMetrics.batteryPercent(1, 3, true));
        assertEquals(-1, DeviceMetrics.batteryPercent(50, 100, false));
        assertEquals(-1, DeviceMetrics.batteryPercent(50, 0, true));
        assertEquals(-1, DeviceMetrics.batteryPercent(-1, 100, true));
        assertEquals(-1, DeviceMetrics.batteryPercent(101, 100, true));
    }

    @Test public void connectionFollowsTransportPriority() {
        assertEquals(Connection.OFFLINE, DeviceMetrics.connection(false, true, true, true, true, true));
        assertEquals(Connection.VPN, DeviceMetrics.connection(true, true, true, false, false, false));
        assertEquals(Connection.WIFI, DeviceMetrics.connection(true, false, true, true, false, false));
        assertEquals(Connection.MOBILE, DeviceMetrics.connection(true, false, false, true, true, false));
        assertEquals(Connection.ETHERNET, DeviceMetrics.connection(true, false, false, false, true, true));
        assertEquals(Connection.BLUETOOTH, DeviceMetrics.connection(true, false, false, false, false, true));
        assertEquals(Connection.OTHER, DeviceMetrics.connection(true, false, false, false, false, false));
    }

    @Test public void statusRangeAvoidsCutoutsInsideTheSafeArea() {
        assertArrayEquals(new int[]{10, 1070}, ScreenGeometry.statusRange(1080, 10, 10, List.of(), 150));
        // The last gap wins while it is wide enough, the widest otherwise.
        assertArrayEquals(new int[]{600, 1080}, ScreenGeometry.statusRange(1080, 0, 0, List.of(new int[]{480, 600}), 150));
        assertArrayEquals(new int[]{0, 900}, ScreenGeometry.statusRange(1080, 0, 0, List.of(new int[]{900, 1000}), 150));
        // Overlapping cutouts merge, and those outside the safe area or empty are ignored.
        assertArrayEquals(new int[]{0, 300}, ScreenGeometry.statusRange(1080, 0, 100,
            List.of(new int[]{500, 700}, new int[]{300, 600}, new int[]{1000, 1080}, new int[]{800, 800}, new int[]{900}), 400));
        assertArrayEquals(new int[]{0, 0}, ScreenGeometry.statusRange(1080, 0, 0, List.of(new int[]{-5, 2000}), 150));
    }

    @Test public void bottomTakesTheTallestBar() {
        assertEquals(300, ScreenGeometry.bottom(48, 0, 300));
        assertEquals(64, ScreenGeometry.bottom(48, 64, 0));
        assertEquals(0, ScreenGeometry.bottom(-1, -2, -3));
    }
}
