/*
 * Static helpers for device checks, stored preferences and version logic. isNetwork and isGPS ask
 * system services about connectivity and the GPS provider, and getAppVersion reads the installed
 * versionName, which getVersionCheckResult can compare with another dotted version. The
 * registration id, the last saved version and five push flags are each read and written under a
 * fixed key in the default SharedPreferences, with every setter committing at once. isValidatedUrl
 * tests a URL against an http or https pattern and logs why a URL was rejected.
 */
package net.sylavel.klpga.common.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigUtil {
	
	/**
	 * Keys into the default SharedPreferences; renaming one leaves values saved under the old name
	 * unreachable.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_APP_PUSH_MESSAGE = "push_message";
    public static final String PROPERTY_APP_NORMAL_MESSAGE = "push_normal";
    public static final String PROPERTY_APP_CONVENTION_DATA = "convention_data";
    public static final String PROPERTY_APP_EVENT = "event";
    public static final String PROPERTY_APP_ALERT = "alert";

	public static boolean isNetwork(Context con) {
		
		boolean bIsWifi = true;
		
    	ConnectivityManager cm = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    	// The result is true when either the mobile or the wifi network is connected, and the
    	// initial true above is overwritten on every path. When the device reports no mobile
    	// network info, only wifi is checked.
    	if (mobile != null) {
	    	if (mobile.isConnected() || wifi.isConnected()) {
	    		bIsWifi = true;
	    	}else {
	    		bIsWifi = false;
	    	}
    	}else{
    		if (wifi.isConnected()) {
    			bIsWifi = true;
    		}else {
    			bIsWifi = false;
			}
    	}
    	
    	return bIsWifi;
    }
	
	public static boolean isGPS(Context con) {
		LocationManager lm = (LocationManager)con.getSystemService(Context.LOCATION_SERVICE);
		boolean bColValue = false;

		// This reports only whether the GPS provider is switched on, not whether a position fix
		// exists.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) bColValue = true;
		  
		return bColValue;
	}
	
	/**
	 * This falls back to "" when the lookup throws NameNotFoundException. Passing that "" to
	 * getVersionCheckResult as curVersion makes Integer.valueOf("") throw NumberFormatException.
	 */
	public static String getAppVersion(Context context) {
		String appVersion = "";
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        appVersion = packageInfo.versionName;
	    } catch (NameNotFoundException e) {
	    }
	    return appVersion;
	}
	
	/**
	 * Compares dotted numeric versions part by part and returns true when newVersion is higher.
	 * For example, "1.2.3" against "1.3.0" returns true at the second part, and "1.4.0" against
	 * "1.3.9" returns false there. Equal versions return false. curVersion needs at least as many
	 * parts as newVersion, and every part must parse as an int, or this throws.
	 */
	public static boolean getVersionCheckResult(String curVersion, String newVersion) {
		// A null newVersion gives false, while a null curVersion throws at the split below.
		if (newVersion == null) return false;
		
		String vals1[] = curVersion.split("\\.");
		String vals2[] = newVersion.split("\\.");
		
		boolean bNext = true;
		
		// The loop walks only newVersion's parts, so extra curVersion parts are ignored: "1.2.5"
		// against "1.2" matches both parts, clears bNext at the last one and returns false.
		for (int i = 0; i < vals2.length; i++ ) {
			int VersionVal = Integer.valueOf(vals1[i]);
			int NewVersionVal = Integer.valueOf(vals2[i]);
			
			if (VersionVal < NewVersionVal && bNext == true) {
				return true;
			}
			
			if (VersionVal == NewVersionVal) {
				// An equal last part clears bNext, so an exact match such as "1.2" against "1.2"
				// returns false.
				if (i == vals2.length - 1) {
					bNext = false;
				} else {
					bNext = true;
				}
			} else if (VersionVal > NewVersionVal) {
				return false;
			}
			
		}
		
		return bNext;
	}

	/**
	 * This returns "" when no id has been stored yet.
	 */
	public static String getRegId(Context context) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getString(PROPERTY_REG_ID, "");
	}
	
	public static void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    final Editor editor = prefs.edit();
	    
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.commit();
	}
	
	public static String getLastSaveAppVersion(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getString(PROPERTY_APP_VERSION, "");
	}
	
	public static void storelastSaveAppVersion(Context context, String appVersion) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    final Editor editor = prefs.edit();
	    
	    editor.putString(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}

	/**
	 * An unset value defaults to true, so push messages read as on until setPushSettingAllMsg
	 * stores otherwise. The Settings screen loads and saves this flag.
	 */
	public static Boolean getPushSettingAllMsg(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PROPERTY_APP_PUSH_MESSAGE, true);
	}
	
	/**
	 * commit writes to storage before returning, and its boolean result is ignored here and in the
	 * other setters.
	 */
	public static void setPushSettingAllMsg(Context context, Boolean b) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    final Editor editor = prefs.edit();
	    
	    editor.putBoolean(PROPERTY_APP_PUSH_MESSAGE, b);
	    editor.commit();
	}
	
	/**
	 * Like every push flag in this class, an unset value reads as true.
	 */
	public static Boolean getPushSettingNormalMsg(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PROPERTY_APP_NORMAL_MESSAGE, true);
	}
	
	public static void setPushSettingNormalMsg(Context context, Boolean b) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    final Editor editor = prefs.edit();
	    
	    editor.putBoolean(PROPERTY_APP_NORMAL_MESSAGE, b);
	    editor.commit();
	}
	
	public static Boolean getPushSettingConventionMsg(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PROPERTY_APP_CONVENTION_DATA, true);
	}
	
	public static void setPushSettingConventionMsg(Context context, Boolean b) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    final Editor editor = prefs.edit();
	    
	    editor.putBoolean(PROPERTY_APP_CONVENTION_DATA, b);
	    editor.commit();
	}
	
	public static Boolean getPushSettingEventMsg(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PROPERTY_APP_EVENT, true);
	}
	
	public static void setPushSettingEventMsg(Context context, Boolean b) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    final Editor editor = prefs.edit();
	    
	    editor.putBoolean(PROPERTY_APP_EVENT, b);
	    editor.commit();
	}
	
	public static Boolean getPushSettingshowAlert(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PROPERTY_APP_ALERT, true);
	}
	
	public static void setPushSettingshowAlert(Context context, Boolean b) {
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    final Editor editor = prefs.edit();
	    
	    editor.putBoolean(PROPERTY_APP_ALERT, b);
	    editor.commit();
	}
	
	public static boolean isValidatedUrl(String url, String classname) {
		if (TextUtils.isEmpty(url)) {
			// The message is logged under the caller's classname tag, so the log shows which class
			// passed the URL.
			MLog.i(classname, "URL이 비어있습니다.");
			return false;
		}
		
		Pattern urlPattern = Pattern.compile("^(https?):\\/\\/([^:\\/\\s]+)(:([^\\/]*))?((\\/[^\\s/\\/]+)*)?\\/([^#\\s\\?]*)(\\?([^#\\s]*))?(#(\\w*))?$");
		Matcher matcher = urlPattern.matcher(url);
		if (matcher.matches() == false) {
			MLog.i(classname, "요청된 " + url + "는(은) 유효한 URL 패턴이 아닙니다.");
			return false;
		}
		return true;
	}
	
	
}
