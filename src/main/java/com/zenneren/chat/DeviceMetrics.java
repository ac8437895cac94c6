/*
 * Pure helpers that turn raw battery and network flags into display values.
 */
package com.zenneren.chat;

final class DeviceMetrics {
    enum Connection { OFFLINE, VPN, WIFI, MOBILE, ETHERNET, BLUETOOTH, OTHER }
    static int batteryPercent(int level, int scale, boolean present) {
        if (!present || scale <= 0 || level < 0 || level > scale) return -1;
        // Rounds to the nearest percent; e.g. level 37, scale 50 gives (3700 + 25) / 50 = 74.
        return (int) ((level * 100L + scale / 2) / scale);
    }
    static Connection connection(boolean active, boolean vpn, boolean wifi, boolean cellular, boolean ethernet, boolean bluetooth) {
        // Checks run in priority order, so a VPN over Wi-Fi reports VPN.
        if (!active) return Connection.OFFLINE;
        if (vpn) return Connection.VPN;
        if (wifi) return Connection.WIFI;
        if (cellular) return Connection.MOBILE;
        if (ethernet) return Connection.ETHERNET;
        if (bluetooth) return Connection.BLUETOOTH;
        return Connection.OTHER;
    }
}
