package com.allevel.ai;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060037;
    public static int colorPrimaryDark = 0x7f060038;
    public static int iconBackground = 0x7f06007c;
    public static int splashscreen_background = 0x7f060268;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800d8;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080101;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080102;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080103;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080104;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080105;
    public static int rn_edit_text_material = 0x7f080117;
    public static int splashscreen_logo = 0x7f080119;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0037;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
    public static int expo_splash_screen_resize_mode = 0x7f11009e;
    public static int expo_splash_screen_status_bar_translucent = 0x7f11009f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000a;
    public static int ResetEditText = 0x7f120164;
    public static int Theme_App_SplashScreen = 0x7f120233;
  }
}
