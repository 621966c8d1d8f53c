package fr.raldario.passerelle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.raldario.passerellebio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 85;
  public static final String VERSION_NAME = "4.5.7";
  public static final String VERSION_DISPLAY = "4.5.7";
  public static final String URL = "https://%1$s.gateway.example";
  public static final String API = "/cxf/4.5/";
  public static final String LOGIN = "";
  public static final String PASSWORD = "";
  public static final String LABORATORY = "";
}
