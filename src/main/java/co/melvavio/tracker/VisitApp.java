/*
 * Gathers device, network, screen, locale and clock details on the caller's thread and sends them
 * through a fresh AppatTracker on a new background thread, so each entry point returns as soon as
 * its worker starts. All reporters share one private preferences file, "appat-analytics", which
 * holds the site id, uid, first and last visit times, a visit count and the firstrun and converted
 * flags. isFirstLaunch and Referer write the site id and uid there; the page, action, search and
 * event reporters read them back, falling back to 0 and an empty string. Most reports raise count
 * and move lastVisit only after the tracker call returns. The static net_type and sub_type are
 * shared by every thread and refreshed only by isFirstLaunch, Referer and TestReffer.
 */
package co.melvavio.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Locale;

/**
 * Has only static members; every entry point takes a Context and returns right after starting its
 * worker thread, so callers get no result or error back.
 */
public class VisitApp {
	
	/**
	 * Build and os.version values are read once, when the class is first initialized, and do not
	 * change while the process lives.
	 */
	protected static String manufacturer = Build.MANUFACTURER;
	protected static String product = Build.PRODUCT;
	protected static String myDeviceModel = Build.MODEL;
	protected static String idos = Build.VERSION.RELEASE;
	protected static String versionOs = System.getProperty("os.version");
	/**
	 * Type and subtype names of the last network seen connected. They stay null until a refresh
	 * finds a connected Wi-Fi or mobile network. A later refresh that finds neither connected
	 * leaves the old names in place.
	 */
	protected static String net_type;
	protected static String sub_type;
 

	/**
	 * Reports an app start. On the first run it seeds the preferences from trackId, uid and the
	 * app version and sends a first_launch page view. On later runs it ignores the trackId and uid
	 * arguments, uses the stored ones and sends an application_start view. Both flags are read
	 * here, before the worker starts, so the branch reflects the stored state at call time.
	 */
	public static void isFirstLaunch (Context context, int trackId, String uid){
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
		boolean isFirstrun = prefs.getBoolean("firstrun", true);
		// Defaults to false. Only Referer sets it true, and only on its non-first-run path, so
		// until then both branches use the plain URLs without campaign parameters.
		boolean isConverted = prefs.getBoolean("converted", false);
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		// Looks up this app's own package for versionName. That value goes into the stored version
		// and into every URL and title built below.
		try {
			info = manager.getPackageInfo(
			    context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		final String appVersion = info.versionName;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is checked first and mobile second, so when both report connected the mobile names
		// overwrite the Wi-Fi ones.
		NetworkInfo wifiNetwork = connectivityManager
		  .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
		  net_type = wifiNetwork.getTypeName();
		  sub_type = wifiNetwork.getSubtypeName();
		}

		NetworkInfo mobileNetwork = connectivityManager
		  .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			net_type = mobileNetwork.getTypeName();
			sub_type = mobileNetwork.getSubtypeName();
		}
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		// The telephony device id is sent as the tracker's user id on both paths.
		final String imei = telephonyManager.getDeviceId();
		//device display metrics and resolution - 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The default display's size is read in pixels; setResolution later receives width first,
		// then height.
		display.getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
			 
		//application package name an ID - 
		final String packageName = context.getPackageName();
		// The Android id becomes the tracker's visitor id on both paths.
		final  String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		//System Data collector - 
		Calendar c = Calendar.getInstance();
		int seconds = c.get(Calendar.SECOND);
		int minutes = c.get(Calendar.MINUTE);
		// The parts are not zero padded. At 15:05:09 the time string becomes "15:5:9".
		int hours = c.get(Calendar.HOUR_OF_DAY);
		// Captured on the caller's thread, so firstVisit and lastVisit record the moment of the
		// call, not when the worker happens to run.
		final long tsLong = System.currentTimeMillis() ;
		final String time = hours+":"+minutes+":"+seconds;
		final String language = Locale.getDefault().toString();
		
		if (isFirstrun) {
			// Preferences are committed before the tracker is configured. firstrun therefore
			// becomes false even if the page view below throws, and the next call takes the
			// application_start path.
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					AppatTracker tracker = new AppatTracker();
					try {
												
						SharedPreferences.Editor editor = prefs.edit();						
						editor.putBoolean("firstrun", false);
						editor.putLong("firstVisit", tsLong);
						editor.putString("packageName", packageName);
						editor.putLong("lastVisit", tsLong);
						editor.putInt("trackId", trackId);
						editor.putString("uid", uid);
						editor.putString("version", appVersion);						
						// count starts at 1 here, and commit writes the whole batch synchronously
						// on this worker thread.
						editor.putInt("count", 1).commit();
						
						// set parameters and url for first launch 
						tracker.setIdSite(trackId);	
						tracker.setTokenAuth(uid);
						tracker.setUserId(imei);
						tracker.setLocalTime(time);
						tracker.setAcceptLanguage(language);
						
						if (isConverted) {
							String partner = prefs.getString("camp_id", "");
							String banner= prefs.getString("ref", "");
							String urlReferer= "http://"+packageName+"/first_launch/?pk_campaign=" + banner + "&pk_kwd=" + partner;
						    tracker.setCampain(banner);
						    tracker.setMaterial(partner);
						    tracker.setUrl(urlReferer);
							tracker.setUrlReferer(urlReferer);
							// partner goes before banner here, the same order Referer uses for
							// medium and source.
							tracker.setNetwork(1, net_type, sub_type, "converted", partner,banner);
						} else {
							tracker.setNetwork(1, net_type, sub_type);
							tracker.setUrl("http://"+packageName+"/"+appVersion+"/first_launch");
						}
						tracker.setResolution(width, height);
						tracker.setVisitorId(androidId);
						// The title always includes the version, as package/version/first_launch,
						// whichever URL was chosen above.
						tracker.doTrackPageView(packageName+"/"+appVersion+"/first_launch");	 					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		} else {
			// The trackId and uid arguments are unused on this path; the values stored on the
			// first run are sent instead.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AppatTracker tracker = new AppatTracker();
					try {				
						long firstTime  = prefs.getLong("firstVisit", 0);
						long lastTime = prefs.getLong("lastVisit", 0);
						int trackIds = prefs.getInt("trackId", 0);
						String uid = prefs.getString("uid", "");
						// Defaults to 1 if no count was stored, so a missing key reports as the
						// first visit.
						int count = prefs.getInt("count", 1);
						// set parameters and url for normal app start for 2,3 ... launches 
						tracker.setIdSite(trackIds);	
						tracker.setTokenAuth(uid);
						tracker.setFirstTime(firstTime);
						tracker.setLastTime(lastTime);
						tracker.setAcceptLanguage(language);
						tracker.setUserId(imei);
						tracker.setCountVisit(count);
						tracker.setVisitorId(androidId);
						if (isConverted) {
							String partner = prefs.getString("camp_id", "");
							String banner= prefs.getString("ref", "");
							String urlReferer= "http://"+packageName+"/"+appVersion+"/application_start/?pk_campaign=" + banner + "&pk_kwd=" + partner;
							tracker.setCampain(banner);
							tracker.setMaterial(partner);
							tracker.setNetwork(1, net_type, sub_type, "converted", partner,banner);
							tracker.setUrl(urlReferer);
							tracker.setUrlReferer(urlReferer);
						} else {
							tracker.setNetwork(1, net_type, sub_type);
							tracker.setUrl("http://"+packageName+"/"+appVersion+"/application_start");
						}						
						tracker.setLocalTime(time);
						tracker.setResolution(width, height);
						// Preferences are written only after this call returns. If it throws,
						// lastVisit and count stay as they were for this start.
						tracker.doTrackPageView(packageName+"/"+appVersion+"/application_start");
						// save parameters for every app start	
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("lastVisit", tsLong);
						editor.putString("packageName", packageName);
						// The count read before the send is the one reported, and the stored value
						// is one higher. For example, 3 is reported and 4 is saved.
						count++;
						editor.putInt("count", count).commit();
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
		
	}
	
	public static void isPageView ( Context context, String PageName){
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		String packageName = context.getPackageName();
		final String documentTitle = packageName + "/"+ PageName;
		final String PageUrl = "http://"+packageName+"/"+PageName;
		Calendar c = Calendar.getInstance();
		int seconds = c.get(Calendar.SECOND);
		int minutes = c.get(Calendar.MINUTE);
		int hours = c.get(Calendar.HOUR_OF_DAY);
		//device display metrics and resolution - 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		final String imei = telephonyManager.getDeviceId();
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final String time = hours+":"+minutes+":"+seconds;
		final String language = Locale.getDefault().toString();
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
		// trackId and uid are read on the caller's thread, but the visit times and count are read
		// inside the worker. If no launch has stored them yet, the report carries site id 0, an
		// empty uid, times of 0 and a count of 1.
		final int trackIds = prefs.getInt("trackId", 0);
		final String uid = prefs.getString("uid", "");
		final long tsLong = System.currentTimeMillis() ;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AppatTracker tracker = new AppatTracker();
				try {
					long firstTime = prefs.getLong("firstVisit", 0);
					long lastTime = prefs.getLong("lastVisit", 0);
					int count = prefs.getInt("count", 1);
					tracker.setIdSite(trackIds);	
					tracker.setTokenAuth(uid);
					tracker.setFirstTime(firstTime);
					tracker.setLastTime(lastTime);
					tracker.setAcceptLanguage(language);
					tracker.setCountVisit(count);
					tracker.setUserId(imei);
					tracker.setVisitorId(androidId);
					tracker.setLocalTime(time);
					tracker.setResolution(width, height);	
					tracker.setUrl(PageUrl);
					tracker.doTrackPageView(documentTitle);
					
					// save prefs result //
					SharedPreferences.Editor editor = prefs.edit();
					// lastVisit becomes the time captured at the call, not the time the send
					// finished.
					editor.putLong("lastVisit", tsLong);
					count++;
					editor.putInt("count", count).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
				
			});
			thread.start();
	}
	
	public static void isActionView ( Context context, String ActionName, String actionType) {
		
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		String packageName = context.getPackageName();
	
					// Action view == download, link, 
		
		// set parameters and url //
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		final String imei = telephonyManager.getDeviceId();
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final String PageUrl = "http://"+packageName+"/"+ActionName;
		Calendar c = Calendar.getInstance();
		int seconds = c.get(Calendar.SECOND);
		int minutes = c.get(Calendar.MINUTE);
		int hours = c.get(Calendar.HOUR_OF_DAY);
		
		final String time = hours+":"+minutes+":"+seconds;
		final String language = Locale.getDefault().toString();
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
		final int trackIds  = prefs.getInt("trackId", 0);
		final String uid = prefs.getString("uid", "");

		final long tsLong = System.currentTimeMillis() ;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AppatTracker tracker = new AppatTracker();
				try {				
					long firstTime = prefs.getLong("firstVisit", 0);
					long  lastTime = prefs.getLong("lastVisit", 0);
					int count = prefs.getInt("count", 1);
					tracker.setIdSite(trackIds);	
					tracker.setTokenAuth(uid);
					tracker.setFirstTime(firstTime);
					tracker.setLastTime(lastTime);
					tracker.setAcceptLanguage(language);
					tracker.setCountVisit(count);
					tracker.setUserId(imei);
					tracker.setVisitorId(androidId);
					tracker.setLocalTime(time);
					tracker.setResolution(width, height);	
					tracker.setUrl(PageUrl);
					// After this returns, count and lastVisit are updated exactly as for a page
					// view, so actions and page views share one visit counter.
					tracker.doTrackAction(  PageUrl, actionType);
					
					// save prefs result //
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastVisit", tsLong);
				
					count++;
					editor.putInt("count", count).commit();
				} catch (Exception e) {
					e.printStackTrace();
					}
				}
			});
				thread.start();
					
	}
	/**
	 * Reports a search through setConn and a page view titled "package/conn". searchKwd and
	 * searchCount go only to setConn.
	 */
	public static void isSearch ( Context context,String conn, String searchKwd, int searchCount){
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		final String imei = telephonyManager.getDeviceId();
		final String packageName = context.getPackageName();
		//Dashboard - Visitor Engagement - Search keywords - 
	
		// set parameters and url //
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final String PageUrl = "http://"+packageName+"/"+conn;
		final String Search = packageName+"/"+conn;
		Calendar c = Calendar.getInstance();
		int seconds = c.get(Calendar.SECOND);
		int minutes = c.get(Calendar.MINUTE);
		int hours = c.get(Calendar.HOUR_OF_DAY);
		
		final String time = hours+":"+minutes+":"+seconds;
	    final String language = Locale.getDefault().toString();
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
		final int trackIds  = prefs.getInt("trackId", 0);
		final String uid = prefs.getString("uid", "");

		final long tsLong = System.currentTimeMillis() ;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AppatTracker tracker = new AppatTracker();
				try {	
					long firstTime  = prefs.getLong("firstVisit", 0);
					long lastTime = prefs.getLong("lastVisit", 0);
					int count = prefs.getInt("count", 1);
					tracker.setIdSite(trackIds);	
					tracker.setTokenAuth(uid);
					tracker.setFirstTime(firstTime);
					tracker.setLastTime(lastTime);
					tracker.setAcceptLanguage(language);
					tracker.setConn(conn, searchKwd, searchCount);
					tracker.setCountVisit(count);
					tracker.setUserId(imei);
					tracker.setVisitorId(androidId);
					tracker.setLocalTime(time);
					tracker.setResolution(width, height);
					tracker.setUrl(PageUrl);
					// Counts as a visit like any other report; count and lastVisit advance only if
					// this call and setConn above do not throw.
					tracker.doTrackPageView(Search);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastVisit", tsLong);
					count++;
					editor.putInt("count", count).commit();

				} catch (Exception e) {
					e.printStackTrace();
					}
			}
		});
			thread.start();
	}
	
	/**
	 * Sends an event with category, action, name and an integer value through doTrackEvent. No URL
	 * or network is set on the tracker, and the stored site id and uid are used as in the page
	 * reporters.
	 */
	public static void doEvent (final Context context,final String ev_cat,final String ev_act,final String ev_name, final int ev_val ){
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		final String imei = telephonyManager.getDeviceId();
		
		Calendar c = Calendar.getInstance();
		int seconds = c.get(Calendar.SECOND);
		int minutes = c.get(Calendar.MINUTE);
		int hours = c.get(Calendar.HOUR_OF_DAY);
		final long tsLong = System.currentTimeMillis() ;
		final String time = hours+":"+minutes+":"+seconds;
		final String language = Locale.getDefault().toString();
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
		final int trackIds = prefs.getInt("trackId", 0);
		final String uid = prefs.getString("uid", "");
	
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AppatTracker tracker = new AppatTracker();
				try {
					long firstTime  = prefs.getLong("firstVisit", 0);
					long lastTime = prefs.getLong("lastVisit", 0);
					int count = prefs.getInt("count", 1);
					tracker.setIdSite(trackIds);	
					tracker.setTokenAuth(uid);
					tracker.setFirstTime(firstTime);
					tracker.setLastTime(lastTime);
					tracker.setAcceptLanguage(language);
					tracker.setCountVisit(count);
					tracker.setUserId(imei);
					tracker.setVisitorId(androidId);
					tracker.setLocalTime(time);
					tracker.setResolution(width, height);
					
					// The four event arguments are passed straight through. Only after the event
					// call returns are lastVisit and count updated below.
					tracker.doTrackEvent(ev_cat, ev_act, ev_name, ev_val);
					// save prefs result //
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastVisit", tsLong);
					count++;
					editor.putInt("count", count).commit();

				} catch (Exception e) {
					e.printStackTrace();
					}
			}
		});
		thread.start();

	}
		/**
		 * Same as doEvent but without a value, ending in doTrackEventName; the visit count still
		 * advances on success.
		 */
		public static void doEventName (final Context context, final String ev_cat, final String ev_act, final String ev_name){
			final String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			final int height = displayMetrics.heightPixels;
			final int width = displayMetrics.widthPixels;
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			final String imei = telephonyManager.getDeviceId();
			
			Calendar c = Calendar.getInstance();
			int seconds = c.get(Calendar.SECOND);
			int minutes = c.get(Calendar.MINUTE);
			int hours = c.get(Calendar.HOUR_OF_DAY);
			final long tsLong = System.currentTimeMillis() ;
			final String time = hours+":"+minutes+":"+seconds;
			final String language = Locale.getDefault().toString();
			final SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
			final int trackIds = prefs.getInt("trackId", 0);
			final String uid = prefs.getString("uid", "");
		
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AppatTracker tracker = new AppatTracker();
					try {
						long firstTime  = prefs.getLong("firstVisit", 0);
						long lastTime = prefs.getLong("lastVisit", 0);
						int count = prefs.getInt("count", 1);
						tracker.setIdSite(trackIds);	
						tracker.setTokenAuth(uid);
						tracker.setFirstTime(firstTime);
						tracker.setLastTime(lastTime);
						tracker.setAcceptLanguage(language);
						tracker.setCountVisit(count);
						tracker.setUserId(imei);
						tracker.setVisitorId(androidId);
						tracker.setLocalTime(time);
						tracker.setResolution(width, height);
						
						tracker.doTrackEventName(ev_cat, ev_act, ev_name);
						// save prefs result //
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("lastVisit", tsLong);
						count++;
						editor.putInt("count", count).commit();

					} catch (Exception e) {
						e.printStackTrace();
						}
				}
			});
			thread.start();

		}
	
	/**
	 * Reports a campaign goal built from source and medium. While firstrun is unset or true, it
	 * seeds the preferences with the trackId and uid arguments and sends the goal with them.
	 * Otherwise it uses the stored values and then sets converted, which switches isFirstLaunch to
	 * its campaign URLs on later starts.
	 */
	public static void Referer (final Context context, final String source, final String medium, final String content, final int trackId, final String uid ){
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
		// Defaults to true, so on a fresh install the seeding branch below is taken.
		boolean isFirstrun = prefs.getBoolean("firstrun", true);
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		final String imei = telephonyManager.getDeviceId();

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connectivityManager
		  .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
		  net_type = wifiNetwork.getTypeName();
		  sub_type = wifiNetwork.getSubtypeName();
		}

		NetworkInfo mobileNetwork = connectivityManager
		  .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			net_type = mobileNetwork.getTypeName();
			sub_type = mobileNetwork.getSubtypeName();
		}
		//device display metrics and resolution - 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
			
		//application package name an ID - 
		final String packageName = context.getPackageName();
		final  String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		//System Data collector -  
		Calendar c = Calendar.getInstance();
		int seconds = c.get(Calendar.SECOND);
		int minutes = c.get(Calendar.MINUTE);
		int hours = c.get(Calendar.HOUR_OF_DAY);
		final long tsLong = System.currentTimeMillis() ;
		// Fixed goal id and revenue strings passed to doTrackGoal by both branches here and by
		// TestReffer.
		final String idgoal="2";
		final String revenue="1";
		final String time = hours+":"+minutes+":"+seconds;
		final String language = Locale.getDefault().toString();
		
		final  String urlReferer="http://"+packageName+"?pk_campaign="+source+"&pk_kwd="+medium;
		if (isFirstrun) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AppatTracker tracker = new AppatTracker();
					try {	
						
						// save prefs			
								
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("firstVisit", tsLong);
						editor.putString("packageName", packageName);
						editor.putLong("lastVisit", tsLong);
						editor.putInt("trackId", trackId);
						editor.putString("uid", uid);
						// firstrun is written back as true, so a later isFirstLaunch still takes
						// its first-run path. converted is not set on this path, so isFirstLaunch
						// sends its plain first_launch URL.
						editor.putBoolean("firstrun", true);
						editor.putString("id", androidId);
						// Seeds count at 1 and also stores the Android id under the key id.
						editor.putInt("count", 1).commit();

						// tracking  goal - 
							
					    tracker.setUrl(urlReferer);
					    tracker.setVisitorId(androidId);
						tracker.setUrlReferer(urlReferer);
						// medium goes before source, matching the partner-then-banner order that
						// isFirstLaunch uses for camp_id and ref.
						tracker.setNetwork(1, net_type, sub_type, "converted", medium,source);
						tracker.setCampain(source);
						tracker.setUserId(imei);
						tracker.setMaterial(medium);
						tracker.setIdSite(trackId);	
						tracker.setTokenAuth(uid);
						tracker.setLocalTime(time);
						tracker.setAcceptLanguage(language);
						tracker.setResolution(width, height);	
						tracker.doTrackGoal(idgoal, revenue);
						// content appears only in this log line; nothing is sent to the tracker
						// from it on this path.
						Log.i("AppatTracker", "tracking complete! id : ref:"+source+" ad:"+medium+"user:"+content);
					 
					}
					catch (Exception e) {
						Log.e("ReferrerReceiver", "Error");
						e.printStackTrace();
					}
				}
		   });
		   thread.start();
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AppatTracker tracker = new AppatTracker();
					try {	
						
							// The stored site id and uid are used here; the trackId and uid
							// arguments only matter on the first-run path.
							long firstTime  = prefs.getLong("firstVisit", 0);
							long lastTime = prefs.getLong("lastVisit", 0);
							int trackIds = prefs.getInt("trackId", 0);
							String uid = prefs.getString("uid", "");
							int count = prefs.getInt("count", 1);
							// tracking goal -
							tracker.setUrl(urlReferer);
							tracker.setUserId(imei);
							tracker.setVisitorId(androidId);
							tracker.setUrlReferer(urlReferer);
							tracker.setCampain(source);
							tracker.setMaterial(medium);
							tracker.setIdSite(trackIds);	
							tracker.setTokenAuth(uid);
							tracker.setFirstTime(firstTime);
							tracker.setNetwork(1, net_type, sub_type, "converted", medium, source);
							tracker.setLastTime(lastTime);
							tracker.setAcceptLanguage(language);
							tracker.setCountVisit(count);
							tracker.setLocalTime(time);
							tracker.setResolution(width, height);	
							tracker.doTrackGoal(idgoal, revenue);
							Log.i("AppatTracker", "tracking complete! id : ref:"+source+" ad:"+medium+"user:"+content);
							// save prefs result //
							SharedPreferences.Editor editor = prefs.edit();
							// Written only after the goal call returns. Once true, isFirstLaunch's
							// later reports take their converted branch and add the stored ref and
							// camp_id values.
							editor.putBoolean("converted", true);
							editor.putLong("lastVisit", tsLong);
							editor.putString("packageName", packageName);
							count++;
							editor.putInt("count", count).commit();
					}
					catch (Exception e) {
						Log.e("ReferrerReceiver", "Error");
						e.printStackTrace();
					}
				}
		   });
		   thread.start();
		}
	}
	
	/**
	 * Sends the same goal as Referer, but never reads or writes preferences. It uses content as
	 * the visitor id and sets no user id. It still refreshes net_type and sub_type, which every
	 * later report then sees.
	 */
	public static void TestReffer (final Context context, final String source, final String medium, final String content, final int trackId, final String uid ){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connectivityManager
		  .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
		  net_type = wifiNetwork.getTypeName();
		  sub_type = wifiNetwork.getSubtypeName();
		}

		NetworkInfo mobileNetwork = connectivityManager
		  .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			net_type = mobileNetwork.getTypeName();
			sub_type = mobileNetwork.getSubtypeName();
		}
		//device display metrics and resolution - 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
			
		//application package name - 
		final String packageName = context.getPackageName();
		//System Data collector -  
		Calendar c = Calendar.getInstance();
		int seconds = c.get(Calendar.SECOND);
		int minutes = c.get(Calendar.MINUTE);
		int hours = c.get(Calendar.HOUR_OF_DAY);
		final String idgoal="2";
		final String revenue="1";
		
		final String time = hours+":"+minutes+":"+seconds;
		final String language = Locale.getDefault().toString();
		final  String urlReferer="http://"+packageName+"?pk_campaign="+source+"&pk_kwd="+medium;
			// Unlike Referer, this tracker gets no first or last visit times or count, and no
			// preference update follows the send.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AppatTracker tracker = new AppatTracker();
					try {	
						
							// tracking goal with the given id as visitor -
							tracker.setUrl(urlReferer);
							tracker.setVisitorId(content);
							tracker.setUrlReferer(urlReferer);
							tracker.setNetwork(1, net_type, sub_type, "converted", medium, source);
							tracker.setCampain(source);
							tracker.setMaterial(medium);
							tracker.setIdSite(trackId);	
							tracker.setTokenAuth(uid);
							tracker.setLocalTime(time);
							tracker.setAcceptLanguage(language);
							tracker.setResolution(width, height);	
							tracker.doTrackGoal(idgoal, revenue);
							Log.i("TestReceiver", "test complete! id : ref:"+source+" ad:"+medium+"id:"+content);
						
					}
					catch (Exception e) {
						Log.e("ReferrerReceiver", "Error");
						e.printStackTrace();
					}
				}
		   });
		   thread.start();
	}
}
