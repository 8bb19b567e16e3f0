package com.pelravo.chmarket;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seahorse.xmb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "AppHome";
  public static final String VENDOR = "hmxmb_sf";
  public static final int VERSION_CODE = 1836;
  public static final String VERSION_NAME = "2.836.1014";
    /**
     * 营销码
     */
  public static final String MARKETCODE = "7007";
  public static final String DEFAULT_MINIAPP_URL = "jsvappid://APPID_hmxmb_sf_514";

  public static final String ACCOUNT_PAY_CLASS_NAME = "com.solvetra.accountpay.stub.StubAccountPay";
  public static final String UMENG_KEY = "YOUR_UMENG_APP_KEY";
}
