package com.rallatia;

public final class R {
  private R() {
    // This is a class with only static members.
  }

  public static final class color {
    private color() {
      // This is a class with only static members.
    }

    public static int church_launcher_background = 2131034157;
  }

  public static final class drawable {
    private drawable() {
      // This is a class with only static members.
    }

    public static int assets_chatfaithdark = 2131165263;

    public static int assets_chatfaithlight = 2131165264;

    public static int ic_church = 2131165301;

    public static int ic_church_foreground = 2131165302;

    public static int ic_notification_cross = 2131165303;

    public static int rn_edit_text_material = 2131165323;
  }

  public static final class integer {
    private integer() {
      // This is a class with only static members.
    }

    public static int react_native_dev_server_port = 2131296261;
  }

  public static final class mipmap {
    private mipmap() {
      // This is a class with only static members.
    }

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class raw {
    private raw() {
      // This is a class with only static members.
    }

    public static int keep = 2131558401;
  }

  public static final class string {
    private string() {
      // This is a class with only static members.
    }

    public static int app_name = 2131623965;

    public static int gcm_defaultSenderId = 2131624030;

    public static int google_api_key = 2131624031;

    public static int google_app_id = 2131624032;

    public static int project_id = 2131624041;

    public static int react_native_dev_server_ip = 2131624043;
  }

  public static final class style {
    private style() {
      // This is a class with only static members.
    }

    public static int AppTheme = 2131689479;

    public static int AppThemeDark = 2131689480;
  }

  public static final class xml {
    private xml() {
      // This is a class with only static members.
    }

    public static int update_paths = 2131820545;
  }
}
