package at.anext.xtouch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
