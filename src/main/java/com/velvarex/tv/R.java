package com.velvarex.tv;

public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 0x7f050001;


    public static int home_bg = 0x7f050053;


    public static int movies_bg = 0x7f0500a6;


    public static int tv_bg = 0x7f0500b4;


    private drawable() {}
  }

  public static final class layout {
    public static int home_preview = 0x7f09000b;


    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0001;


    private string() {}
  }

  public static final class style {
    public static int Theme_VelvaRex = 0x7f0c002f;


    private style() {}
  }
}
