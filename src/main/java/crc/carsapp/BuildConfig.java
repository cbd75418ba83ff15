package crc.carsapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "crc.carsapp.ne";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ne";
  public static final int VERSION_CODE = 2005040822;
  public static final String VERSION_NAME = "4.7.9";
}
