package ee.melvenia.travelmm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "ee.melvenia.travelmm.wiscreen";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "wiscreen";
  public final static int VERSION_CODE = 5205;
  public final static String VERSION_NAME = "5.205";

  public final static String CMSURL = "https://cms.example";
  public final static String HOST = "https://host.example/Handler.aspx";
  public final static String HOSTDOWNLOAD = "https://host.example/travelmm";

  public final static Boolean CACHEMODEDEFAULT = true;
  public final static Boolean CACHEMODEVISIBLE = false;
  public final static Integer DEFAULTMODE = 1;
}
