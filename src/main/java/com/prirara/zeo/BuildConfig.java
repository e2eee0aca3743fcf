package com.prirara.zeo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.app.dial";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.15";
  public static final String ipinfo = "wPu92cq9ybp5ybm5Wawl2LvoDc0RHa";
  public static final String amazonMyIp = "=8SbvNmLwlmehhmbhNWauQjdwl2LvoDc0RHa";
  public static final String gdomain = "https://dns.google/resolve?name=";
  public static final String cfdomainm = "https://1.1.1.1/dns-query?name=";
  public static final String bgdomain = "files.example";
  public static final String dnsUrl = ".lookup.example&type=CNAME";
  public static final String sessionLogIp = "logs.example";
  public static final Boolean log=BuildConfig.DEBUG;
  public static final Short[] shortK = new Short[]{(short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0};
  public static final String smDns = "{-3,-43,-68,-109,-39,68,5,17,-81,-53,114,29,0,61,-102,19,-82,5,105,111,-7,-79,-57,-25,46,8,-28,-94,-19,33,-118,103,-128,61,69,-55,71,-121,-123,-124,54,-24,89,70,-104,-94,125,-31,73,47,-123,3,72,5,-69,25,-52,-65,-120,-33,34,13,-95,59,99,-91,38,-13,-62,112,-73,113,-70,-111,-33,68,-10,67,-24,-5}";
  public static final String smFetchOut = "{-18,-46,-95,-10,101,33,-126,60,-96,123,-82,109,0,37,-10,27,-92,27,98,-110,-126,24,91,-76,-97,-51,96,25,-96,-89,62,113,-43,41,-89,-70,-79,-95,-32,14,124,-29,11,26,-77,85,109,-78,-4,-60,-10,109,-99,-70,-111,30,-18,-94,59,-98,3,19,37,-106}";
  public static final String seck = "g729.class";
  public static final String secU = "codec";
}
