package com.ebay.redlaser.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.ebay.redlaser.location.PlatformSpecificImplementationFactory;
import com.ebay.redlaser.location.base.ILastLocationFinder;
import com.ebay.redlaser.network.EbayIdentity;
import com.ebay.redlaser.network.SerializedNVP;
import com.ebay.redlaser.settings.SettingsActivity;
import com.ebay.redlaser.tasks.NetworkTaskParameters;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Util {
  protected static final String TAG = Util.class.getSimpleName();
  
  protected static final int DEBUG_SIGNATURE_HASH =-1248009928;
  
  /**
   * Returns the full printed stack trace of t, including causes, as a string.
   */
  public static String getStackTrace(Throwable t) {
    final StringWriter sw = new StringWriter();
    
    // nested to true does an implicit flush of the PrintWriter.  Don't need to do it manually
    final PrintWriter pw = new PrintWriter(sw, true);
    t.printStackTrace(pw);
    pw.flush();
    sw.flush();
    
    return sw.toString();
  }

  // samples /proc/stat twice and returns the busy fraction of the CPU in between
  private static float readUsage() {
    float f = 0;
    try {
          RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
          String load = reader.readLine();

          // The first /proc/stat line is "cpu" followed by two spaces, so split(" ") leaves an
          // empty token at index 1 and the counters start at index 2. Index 5 is idle time, and
          // the other summed fields count as busy time.
          String[] toks = load.split(" ");

          long idle1 = Long.parseLong(toks[5]);
          long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                + Long.parseLong(toks[8]);

          try {
                // Sets the sampling window. The calling thread blocks for at least 360 ms.
                Thread.sleep(360);
          } catch (Exception e) {
                // do nothing
          }

          // Rewinds so the second sample is read from the same open file.
          reader.seek(0);
          load = reader.readLine();
          reader.close();

          toks = load.split(" ");

          long idle2 = Long.parseLong(toks[5]);
          long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                + Long.parseLong(toks[8]);

          // Fraction of elapsed ticks that were busy. With busy 1000 to 1030 and idle 4000 to
          // 4070, this gives 30 / 100 = 0.3.
          f = (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

    } catch (IOException ex) {
          ex.printStackTrace();
    }

    return f;
  }
  
  public static long getAvailableMemoryMB(Context context)
  {
    final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    // 0x100000 is 1,048,576 bytes, so 524,288,000 available bytes gives 500 MB. Integer division
    // drops the remainder.
    final long availableMegs = mi.availMem / 0x100000L;
  
    float ratio = readUsage();    
    return (availableMegs) - (long)ratio;
  }
  
  /**
   * Maps the default locale's country to a site number, with 0 for any country not listed. Belgium
   * and Canada also depend on the language.
   */
  public static int getEbaySiteId() {
    Locale locale = Locale.getDefault();    
    String country = locale.getCountry(); // e.g. 'US'
    String language = locale.getLanguage(); // e.g. 'en'

    // default to 0 (US site)
    int siteId = 0;
    
    // if locale (e.g. 'en_AU'), set site from constants.
    if (country.equals("AU")) siteId = 15;
    else if (country.equals("AT")) siteId = 16;
    else if (country.equals("BE")) {
      // In Belgium, French gets one site and every other language gets the other.
      if (language.equals("fr")) siteId = 23;
      else siteId = 123;
    }
    else if (country.equals("CA")) {
      if (language.equals("fr")) siteId = 71;
      else siteId = 2;
    }
    else if (country.equals("FR")) siteId = 71;
    else if (country.equals("DE")) siteId = 77;
    else if (country.equals("HK")) siteId = 201;
    else if (country.equals("IE")) siteId = 205;
    else if (country.equals("IN")) siteId = 203;
    else if (country.equals("IT")) siteId = 101;
    else if (country.equals("MY")) siteId = 207;
    else if (country.equals("NL")) siteId = 146;
    else if (country.equals("PH")) siteId = 211;
    else if (country.equals("PL")) siteId = 212;
    else if (country.equals("SG")) siteId = 216;
    else if (country.equals("ES")) siteId = 186;
    else if (country.equals("CH")) siteId = 193;
    else if (country.equals("GB")) siteId = 3;
    
    return siteId;
  } // getEbaySiteId
  
  public static String getLocale(Context context) {   
    String locale = null;    
    
    // Without a context no preferences can be read, so the JVM default locale is used, e.g.
    // "en_US".
    if (context==null) {
      locale = Locale.getDefault().toString();
    }
    else {
      try {
        locale = getLocaleStr(context);  
      }
      catch (ClassCastException e) {
        // If reading the country preference fails on a type mismatch, rewrite it as an ordinal and
        // read it once more.
        normalizeLanguageSetting(context);
        locale = getLocaleStr(context);
      }
    }

    // locale is e.g. "en_US"
    return locale;        
  }
  
  private static String getLocaleStr (Context context) throws ClassCastException {
    String locale;
    SharedPreferences sp = context.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
    
    int prefCountry = -1;
    try {
      prefCountry = sp.getInt("pref_country", -1);
    } catch (ClassCastException e) {
      // sp ClassCastException case -- recover from setting values that weren't properly downcast to Int.
	  e.printStackTrace();
      Log.e("GetLocaleStr", "class cast exception -- defaulting to phone setting");
    }
    
    // -1 means no country has been chosen, or the stored value could not be read as an int. In
    // both cases the device locale is used.
    if (prefCountry == -1) // default
    {
      locale = Locale.getDefault().toString();
    }
    else 
    {
      // The stored int is a Country ordinal written by normalizeLanguageSetting, so reordering or
      // inserting enum constants changes what saved preferences mean. The value must stay within
      // the range of Country.values().
      SettingsActivity.Country country = SettingsActivity.Country.values()[prefCountry];
      switch (country)
      {
        case UNITED_STATES:
          locale = "en_US";
          break;
        case UNITED_KINGDOM:
          locale = "en_GB";
          break;
        case GERMANY:
          locale = "de_DE";
          break;
        case FRANCE:
          locale = "fr_FR";
          break;
        case ITALY:
          locale = "it_IT";
          break;
        case SPAIN:
          locale = "es_ES";
          break;
        default:
          Log.d("Util", "Getting default locale");
          locale =  Locale.getDefault().toString();         
      } // switch
    } // else 
    return locale;
  } // getLocaleStr
  
  public static void normalizeLanguageSetting(Context context) {     
    SharedPreferences sp = context.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
    
    // This is a one-time migration. Once the flag is true, the stored value is never reinterpreted
    // again.
    boolean countryFixed = sp.getBoolean("com.ebay.redlaser.pref_settings_countrylang_fixed", false);
    if (countryFixed) 
      return; // no migration needed
    

    String savedCountryStr = null;
    try {
      // try to get the string set by base release
      savedCountryStr = sp.getString("pref_country", null);
    } catch (ClassCastException e) {
      // sp ClassCastException case -- recover from setting values that weren't properly downcast to Int.
	  e.printStackTrace();
      Log.e("GetLocaleStr", "class cast exception -- defaulting to phone setting");
    }
    
      
    if (savedCountryStr != null) {
      
      SettingsActivity.Country country = null;
    
      // get base rl resource strings for all languages -- ordering here matches SettingsActivity.Country -- i.e. DEFAULT first
      final String[][] countryOptionsArray = {{"Default: Phone Setting", "United States", "United Kingdom", "Germany", "France", "Italy", "Spain"},
                                              {"Standard: Telefoneinstellung", "Vereinigte Staaten von Amerika", "Gro\u00dfbritannien", "Deutschland", "Frankreich", "Italien", "Spanien"},
                                              {"Default: phone setting", "United States", "United Kingdom", "Germany", "France", "Italy", "Spain"},
                                              {"Predet.: Ajustes del tel\u00e9fono", "Estados Unidos", "Reino Unido", "Alemania", "Francia", "Italia", "Espa\u00f1a"},
                                              {"D\u00e9faut\u00a0: param\u00e8tres de l'appareil", "Etats-Unis", "Royaume-Uni", "Allemagne", "France", "Italie", "Espagne"},
                                              {"Predefinito: impostazioni telefono", "Stati Uniti", "Regno Unito", "Germania", "Francia", "Italia", "Spagna"},
                                              {"Padr\u00e3o: configura\u00e7\u00e3o de telefone", "EUA", "Reino Unido", "Alemanha", "Fran\u00e7a", "It\u00e1lia", "Espanha"}};

      boolean matchFound = false;
      for (int i=0; i<countryOptionsArray.length; i++) {
        String[] optionsStrArray = countryOptionsArray[i];
        
        String defaultStr = optionsStrArray[0];
        String usStr      = optionsStrArray[1];
        String ukStr      = optionsStrArray[2];
        String germanyStr = optionsStrArray[3];
        String franceStr  = optionsStrArray[4];
        String italyStr   = optionsStrArray[5];
        String spainStr   = optionsStrArray[6];
        
        // find which country the (base language) strings are for
        matchFound = true;
        if      (savedCountryStr.equals(defaultStr))   country = SettingsActivity.Country.DEFAULT;
        else if (savedCountryStr.equals(usStr))        country = SettingsActivity.Country.UNITED_STATES;
        else if (savedCountryStr.equals(ukStr))        country = SettingsActivity.Country.UNITED_KINGDOM;
        else if (savedCountryStr.equals(germanyStr))   country = SettingsActivity.Country.GERMANY;
        else if (savedCountryStr.equals(franceStr))    country = SettingsActivity.Country.FRANCE;
        else if (savedCountryStr.equals(italyStr))     country = SettingsActivity.Country.ITALY;
        else if (savedCountryStr.equals(spainStr))     country = SettingsActivity.Country.SPAIN;
        else matchFound = false; // message not found in this array (try next)
        
        // push the saved country str to the proper ordinal
        if (matchFound && country != null) {
          SharedPreferences.Editor ed = sp.edit();
          ed.putInt("pref_country", country.ordinal());
          ed.putBoolean("com.ebay.redlaser.pref_settings_countrylang_fixed", true);
          ed.commit();
          return;
        }
      } // for
        
    } // if saved pref

    // no pref found, or no match in any language -- set to default
    SharedPreferences.Editor ed = sp.edit();
    ed.putInt("pref_country", SettingsActivity.Country.DEFAULT.ordinal());
    ed.putBoolean("com.ebay.redlaser.pref_settings_countrylang_fixed", true);
    ed.commit();
  }
  
  /** Quick single method to get the API URL with proper protocol and endpoint.*/
  private static String getAPIUrl(Context context)
  {
    boolean useSSL = getUseSSL(context);
    String apiEndPoint = getApiEndpoint(context);
    
    //construct the URL to use
    String url = (useSSL ? "https://"  : "http://");    
    
    // Only these two exact endpoint strings, including the trailing slash, select a non-production
    // host. Any other stored value goes to production.
    if (apiEndPoint.equals("api.staging.redlaser.com/"))
      url += "api.staging.redlaser.com/";
    else if (apiEndPoint.equals("dev1.redlaser.com/"))
      url += "dev1.redlaser.com/";
    else 
      url += "api.redlaser.com/"; //default to the real thing      
    
    return url;
    
  }
  
  public static boolean isDebuggable(Context context)
  {
    // True only when the installed app has FLAG_DEBUGGABLE set in its ApplicationInfo.
    return ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) );
  }
  
  /** Quick single method to get the Mocha URL with proper protocol and endpoint.*/
  public static String getMochaURL(Context context)
  {
    boolean useSSL = getUseSSL(context);
    String apiEndPoint = getApiEndpoint(context);
    
    //construct the URL to use
    String url = (useSSL ? "https://"  : "http://");  
    
    // Staging and dev1 share one Mocha test host.
    if (apiEndPoint.equals("api.staging.redlaser.com/"))
        url += "mochatestapi.ebay.com/mocha/transaction_api/v2/";
    else if (apiEndPoint.equals("dev1.redlaser.com/"))
        url += "mochatestapi.ebay.com/mocha/transaction_api/v2/";
    else
        url += "mocha.redlaser.com/transaction_api/v2/";
    
    return url;
    
  }
  
  public static boolean getUseSSL(Context context)
  {
    boolean useSSL;
    SharedPreferences sp = context.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
    
    // Debuggable builds default to plain http and release builds to https. An explicit preference
    // overrides either default.
    if(isDebuggable(context))
    {
      //If this is a debug build, default to http, and let people who care turn it on
      useSSL = sp.getBoolean("pref_api_use_ssl", false);
    }
    else
    {
      //Use SSL
      useSSL = sp.getBoolean("pref_api_use_ssl", true);
    }
    
    return useSSL;
  }
  
  public static long getTrackingInterval(Context context) {
	    long trackingInterval;
	    SharedPreferences sp = context.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
	    
	    //10min default
	    trackingInterval = sp.getLong("pref_tracking_interval", 10*60*1000);
	    
	    return trackingInterval;
  }
  
  public static String getApiEndpoint(Context context)
  {
    String endPoint;
    SharedPreferences sp = context.getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
    
    // Debuggable builds default to staging and release builds to production, unless the preference
    // is set.
    if(isDebuggable(context))
    {
      //If this is a debug build, default to staging, and let people who care change it
      endPoint = sp.getString("pref_api_type","api.staging.redlaser.com/");
    }
    else
    {
      //Use real API
      endPoint = sp.getString("pref_api_type","api.redlaser.com/");
    }
    
    return endPoint;
  }
  
  private static void addSSLCertificateToHttpRequest()
  {
    SSLContext sslctx = null;
    try
    {
      // use the platform's default trust managers
      sslctx = SSLContext.getInstance("TLS");
      sslctx.init(null, null, null);
    } catch (NoSuchAlgorithmException e1)
    {
      e1.printStackTrace();
    } catch (Exception e1)
    {
      e1.printStackTrace();
    }
      
    try
    {
      // Sets the process-wide default for every HttpsURLConnection created afterwards.
      HttpsURLConnection.setDefaultSSLSocketFactory(sslctx.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
      
  }
  
  /**
   * Returns null if the keystore cannot be created or loaded, so callers must handle a missing
   * client.
   */
  public static DefaultHttpClient getSecureHttpClient()
  {
    try
    {
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);
 
      SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
      socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");
 
      // Set connection timeout and socket timeout parameters
      HttpConnectionParams.setConnectionTimeout(params, 10000);
      HttpConnectionParams.setSoTimeout(params, 20000);
 
      // Register the HTTP and HTTPS Protocols
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", socketFactory, 443));
 
      // A thread-safe connection manager allows one client to serve requests from several threads.
      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
 
      return new DefaultHttpClient(ccm, params);
    }
    catch (KeyStoreException e)
    {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    } catch (CertificateException e)
    {
      e.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    
    return null;
  }
  
  /** Method to get the Search API host and path (without protocol) for the current endpoint. */
  public static String getSearchAPIUrl(Context context)
  {
    String apiEndPoint = getApiEndpoint(context);
    
    // Returns host and path without a protocol. The caller adds http or https.
    if (apiEndPoint.equals("api.staging.redlaser.com/"))
      return "api3.redlaser.com/staging/search/3/products";
    if (apiEndPoint.equals("dev1.redlaser.com/"))
      return "api3.redlaser.com/staging/search/3/products";
    else
      return "api.search.redlaser.com/";      
  }
  
  public static String getCommonParams(final Context activity)
  {
    String params = "";
    
    if(activity != null)
    {
      //Key
      String key = activity.getPackageName();
      
      //Platform
      String platform = "android";
        
      String platformVer = Build.VERSION.RELEASE;
    
      //UDID
      String udid = EbayIdentity.getDeviceIdString(activity);
      
      // get options for override localization setting
      final String locale = getLocale(activity);      
      // When true, the stored custom coordinates are sent instead of device location.
      final boolean useCustomLoc = SettingsActivity.getBooleanPref(activity, "com.ebay.redlaser.pref_custom_location"); 
         
        
      //Application Version
      String appver = "";
      try {
        appver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(TAG, "Error getting app version");              
      }
        
      //Put them all together
      params = "?key="+key
                +"&platform="+platform
                +"&udid="+udid
                +"&locale=" + locale 
                +"&appver="+appver
                +"&os="+platformVer;
                
      // add location if overriding localization 
      if (useCustomLoc) {
        String lat = SettingsActivity.getStringPref(activity, "com.ebay.redlaser.pref_custom_location_lat");
        String lon = SettingsActivity.getStringPref(activity, "com.ebay.redlaser.pref_custom_location_lon");
        // Custom coordinates are sent as the stored strings "lat,lon", with no accuracy value.
        params += "&loc=" + lat + "," + lon;    
      }
    }  
    
    return params;
    
  }
  
  /**
   * Creates a set of key value pairs for use in POST requests.
   * 
   * @param context App or Activity context
   * @param location Location parameters, if available.
   * 
   * @return Basic set of params in proper list format.
   */
  public static List<SerializedNVP> getCommonParamsKVP(final Context context, Location location)
  {
    // Fields are added in a fixed order: key, platform, udid, locale, appver, os, then loc only
    // when a location is given.
    List<SerializedNVP>  nameValuePairs = null;
    
    //Key
    String key = context.getPackageName();
    
    //Platform
    String platform = "android";
      
    String platformVer = Build.VERSION.RELEASE;
  
    //UDID
    String udid = EbayIdentity.getDeviceIdString(context);
      
    // get options for override localization setting
    final String locale = getLocale(context);          
        
    //Application Version
    String appver = "";
    try {
      appver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Error getting app version");              
    }
      
    //Put them all together
    nameValuePairs = new ArrayList<SerializedNVP> ();
    nameValuePairs.add(new SerializedNVP("key", key));
    nameValuePairs.add(new SerializedNVP("platform", platform));
    nameValuePairs.add(new SerializedNVP("udid", udid));
    nameValuePairs.add(new SerializedNVP("locale", locale));
    nameValuePairs.add(new SerializedNVP("appver", appver));
    nameValuePairs.add(new SerializedNVP("os", platformVer));
      
    // add location if available
    if (location != null)
    {
      // The order is latitude, longitude, accuracy, matching the "loc" value added to GET URLs.
      String locStr = location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy();
      nameValuePairs.add(new SerializedNVP("loc", locStr));
    }

    
    return nameValuePairs;
  }

  /**
   * Generates the base URL for RedLaser API calls.
   * 
   * @param apiName The endpoint for the specific API.
   * @param context An Activity or App context for general app settings
   * @return The fully formed URL including protocl, host, endpoint and common params. 
   */
  public static String getAPICommonParams(String apiName, Context context)
  {
    String url = Util.getAPIUrl(context);
    // When apiName is null, this concatenation is discarded below and the URL is rebuilt from the
    // search host.
    url += apiName;
    
    //Special case for search
    if(apiName == null) 
    {
      //Switch to search URL
      if (Util.getUseSSL(context))
        url="https://";
      else 
        url="http://";
      
      url += Util.getSearchAPIUrl(context);          
    }
    else if(apiName.equals("data.redlaser.com/b/"))
    {
      //Switch to data URL
      if (Util.getUseSSL(context))
        url="https://";
      else 
        url="http://";
      
      url += apiName;
      
      //This bypasses the common params as they confuse the data layer
      return url;
    }
    
    url += Util.getCommonParams(context);
    
    return url;
  }
  
  /**
   * Adds common location param to the search request, unless a custom location is in use.
   */
  public static NetworkTaskParameters setAPILocationParam(Location location, Context context, NetworkTaskParameters params)
  {
    // get options for override localization setting
    final boolean useCustomLoc = SettingsActivity.getBooleanPref(context, "com.ebay.redlaser.pref_custom_location");
    
    // only check loc params, if not using custom location
    if (!useCustomLoc) {    
      ILastLocationFinder lastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(context); 
          
      // add location if available
      if (location != null) {
        
        try
        {
          // The location is appended with "&", so params.url must already carry a query string,
          // such as one built by getAPICommonParams. The order is latitude, longitude, accuracy.
          params.url = new URL(params.url.toExternalForm() + "&loc=" + location.getLatitude() + 
                                "," + location.getLongitude() + "," + location.getAccuracy());
          
          Log.d("LegacyLocationService", "added location to url: " + params.url);
           
        }
        catch (MalformedURLException e) {
          e.printStackTrace();
        }                                          
      }
      
      lastLocationFinder.cancel();
    }
    
    return params;
  }
  
  /**
   * Throws RuntimeException instead of returning a value if the package lookup fails.
   */
  public static int getAppVersion(Context context) {
    try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
        // should never happen
        throw new RuntimeException("Could not get package name: " + e);
    }
}
  
  
}
