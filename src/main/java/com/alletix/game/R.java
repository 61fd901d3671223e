package com.alletix.game;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_firebase_crashlytics_build_ids_arch=0x7f010000;

    public static int com_google_firebase_crashlytics_build_ids_build_id=0x7f010001;

    public static int com_google_firebase_crashlytics_build_ids_lib=0x7f010002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f090000;

    public static int ic_launcher_background=0x7f090001;

    public static int ic_launcher_foreground=0x7f090002;

    public static int ic_launcher_monochrome=0x7f090003;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0b0001;

    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0b0009;

    public static int com_google_firebase_crashlytics_version_control_info=0x7f0b000a;

    public static int gcm_defaultSenderId=0x7f0b000c;

    public static int google_api_key=0x7f0b000d;

    public static int google_app_id=0x7f0b000e;

    public static int google_crash_reporting_api_key=0x7f0b000f;

    public static int google_storage_bucket=0x7f0b0010;

    public static int project_id=0x7f0b0011;

    public static int update_url=0x7f0b0013;
  }

  public static final class style {
    private style() {}

    public static int LongJuTheme=0x7f0c0000;
  }
}
