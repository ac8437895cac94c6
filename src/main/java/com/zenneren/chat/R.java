package com.zenneren.chat;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int zenneren_accent = 0x7f020015;

    public static int zenneren_bg = 0x7f020016;

    public static int zenneren_text = 0x7f020017;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f04001b;

    public static int ic_launcher_monochrome = 0x7f04001c;

    public static int ic_notification = 0x7f04001d;

    public static int zenneren_background = 0x7f04002b;
  }

  public static final class id {
    private id() {}

    public static int batteryStatus = 0x7f05002a;

    public static int connectionStatus = 0x7f050032;

    public static int contentHost = 0x7f050033;

    public static int deviceStatusBar = 0x7f050035;

    public static int errorPanel = 0x7f050038;

    public static int errorText = 0x7f050039;

    public static int fullscreenContainer = 0x7f05003b;

    public static int progressBar = 0x7f05004a;

    public static int retryButton = 0x7f05004c;

    public static int root = 0x7f05004f;

    public static int webContainer = 0x7f050066;

    public static int webView = 0x7f050067;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f070000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_legacy = 0x7f080001;

    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int device_battery_charging = 0x7f0a001c;

    public static int device_battery_description = 0x7f0a001d;

    public static int device_battery_percent = 0x7f0a001e;

    public static int device_bluetooth = 0x7f0a001f;

    public static int device_ethernet = 0x7f0a0020;

    public static int device_mobile = 0x7f0a0021;

    public static int device_network = 0x7f0a0022;

    public static int device_network_description = 0x7f0a0023;

    public static int device_network_unvalidated = 0x7f0a0024;

    public static int device_offline = 0x7f0a0025;

    public static int device_unknown = 0x7f0a0026;

    public static int device_vpn = 0x7f0a0027;

    public static int device_wifi = 0x7f0a0028;

    public static int gcm_defaultSenderId = 0x7f0a0036;

    public static int google_api_key = 0x7f0a0037;

    public static int google_app_id = 0x7f0a0038;

    public static int google_crash_reporting_api_key = 0x7f0a0039;

    public static int google_storage_bucket = 0x7f0a003a;

    public static int home_url = 0x7f0a003b;

    public static int network_error = 0x7f0a003c;

    public static int project_id = 0x7f0a003d;

    public static int push_android_permission = 0x7f0a003e;

    public static int retry = 0x7f0a003f;
  }

  public static final class style {
    private style() {}

    public static int Theme_Zenneren = 0x7f0b0005;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;
  }
}
