package se.norsaria.fotbollskampen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.norsaria.fotbollskampen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Fotbollskampen";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "2.1.6";
  public static final String Flavor = "Fotbollskampen";
  public static final String comscoreID = "";
  public static final String comscorePWD = "";
  public static final String serverUrl = System.getProperty("fk.serverUrl", "https://sessions.quizgame.example/");
  public static final String rootURL = System.getProperty("fk.rootURL", "https://api.quizgame.example/");
  public static final String Market = "market://details?id=se.norsaria.fotbollskampen";
  public static final String link = "http://link.quizgame.example/app";
  public static final boolean hasTeam = true;
  public static final boolean ignoreUnknownProperties = true;
}
