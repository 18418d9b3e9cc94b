package ru.miletor.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background;

    private color() {}

    static {
      ic_launcher_background = 2131034211;
    }
  }

  public static final class drawable {
    public static int ic_launcher_background;
    public static int ic_launcher_foreground;
    public static int ic_push_notification;
    public static int splash;

    private drawable() {}

    static {
      ic_launcher_background = 2131165295;
      ic_launcher_foreground = 2131165296;
      ic_push_notification = 2131165304;
      splash = 2131165348;
    }
  }

  public static final class layout {
    public static int activity_main;

    private layout() {}

    static {
      activity_main = 2131427356;
    }
  }

  public static final class mipmap {
    public static int ic_launcher;
    public static int ic_launcher_background;
    public static int ic_launcher_foreground;
    public static int ic_launcher_round;

    private mipmap() {}

    static {
      ic_launcher = 2131492864;
      ic_launcher_background = 2131492865;
      ic_launcher_foreground = 2131492866;
      ic_launcher_round = 2131492867;
    }
  }

  public static final class string {
    public static int app_name;
    public static int custom_url_scheme;
    public static int package_name;
    public static int push_channel_description;
    public static int push_channel_id;
    public static int push_channel_name;
    public static int sms_channel_description;
    public static int sms_channel_id;
    public static int sms_channel_name;
    public static int sms_notification_text;
    public static int sms_notification_title;
    public static int title_activity_main;

    private string() {}

    static {
      app_name = 2131689500;
      custom_url_scheme = 2131689516;
      package_name = 2131689598;
      push_channel_description = 2131689604;
      push_channel_id = 2131689605;
      push_channel_name = 2131689606;
      sms_channel_description = 2131689627;
      sms_channel_id = 2131689628;
      sms_channel_name = 2131689629;
      sms_notification_text = 2131689630;
      sms_notification_title = 2131689631;
      title_activity_main = 2131689633;
    }
  }

  public static final class style {
    public static int AppTheme;
    public static int AppTheme_NoActionBar;
    public static int AppTheme_NoActionBarLaunch;

    private style() {}

    static {
      AppTheme = 2131755016;
      AppTheme_NoActionBar = 2131755017;
      AppTheme_NoActionBarLaunch = 2131755018;
    }
  }

  public static final class xml {
    public static int config;
    public static int data_extraction_rules;
    public static int file_paths;

    private xml() {}

    static {
      config = 2131886080;
      data_extraction_rules = 2131886081;
      file_paths = 2131886082;
    }
  }
}
