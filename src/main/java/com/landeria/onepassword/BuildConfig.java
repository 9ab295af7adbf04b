package com.landeria.onepassword;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.landeria.onepassword";
  public static final String BUILD_TYPE = "release";
  public static final String FILE_PROVIDER_AUTHORITY = "com.landeria.onepassword.fileprovider";
  public static final int VERSION_CODE = 70904004;
  public static final String VERSION_NAME = "7.9.4";
  public static final boolean WHATS_NEW_SINGLE_FEATURE = true;
  public static final int WHATS_NEW_VERSION = 70900001;
  public static final int GBOARD_STICKER_VERSION = 1;
}
