package uk.co.galnorio.thermaq;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.thermoworks.thermaqapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "thermoworks";
  public static final int VERSION_CODE = 2001406;
  public static final String VERSION_NAME = "2.0.14.6";
}
