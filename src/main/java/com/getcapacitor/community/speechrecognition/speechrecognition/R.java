package com.getcapacitor.community.speechrecognition.speechrecognition;

public final class R {
  public static final class layout {
    public static int bridge_layout_main = 2131492894;

    private layout() {}
  }
  public static final class string {
    public static int my_string = 2131820739;

    private string() {}
  }
  public static final class id {
    public static int webview = 2131296774;

    private id() {}
  }

  private R() {}
}
