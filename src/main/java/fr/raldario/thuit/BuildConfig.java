package fr.raldario.thuit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.raldario.thuit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String VERSION_DISPLAY = "";
  public static final String URL = "https://%1$s.homesampling.example";
  public static final String API = "/cxf/4.4/";
  public static final String LOGIN = "";
  public static final String PASSWORD = "";
  public static final String LABORATORY = "";
}
