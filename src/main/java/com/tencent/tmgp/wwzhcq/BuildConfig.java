package com.tencent.tmgp.wwzhcq;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tencent.tmgp.sl.zjxj";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wwbzsczf";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
