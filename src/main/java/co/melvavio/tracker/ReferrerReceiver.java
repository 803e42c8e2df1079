/*
 * Handles a broadcast whose "referrer" extra carries an ampersand-separated query string
 * containing guid. It decodes that string into a key-to-value map and stores selected values and a
 * converted flag in the private "appat-analytics" preferences. It then passes them to
 * VisitApp.Referer and to a background HTTP form post that also carries device and carrier
 * identifiers. The preferences are committed before any network step, so they are set even when no
 * network is available.
 */
package co.melvavio.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/*
 * Process referring by this receiver
 */

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
	   try {
             // The gate is a plain substring test on the still-encoded string, so "guid" appearing
             // anywhere, even inside another value, lets it through.
             String referrer = bundle.getString("referrer");

             if(( referrer == null )||( referrer.equals("") )||(!referrer.contains("guid"))){

                 Log.i("AppatTracker-ReferrerReceiver","Referrer is null.");
                 return;
             }

            Map<String, String> myMap = new HashMap<String, String>();
            // The whole string is decoded before splitting, so encoded separators become real
            // ones; "guid%3Dab%26pid%3D7" becomes the map guid=ab, pid=7.
            referrer = URLDecoder.decode(referrer, "UTF-8");
            String[] data = referrer.split("&");
                    for (String param : data) {
                        String[] parameters = param.split("=");
                        // A piece without "=" maps to an empty string, a repeated key keeps its
                        // last value, and for "c1=a=b" only "a" is kept because split yields three
                        // parts.
                        myMap.put(parameters[0], parameters.length > 1 ? parameters[1] : "");
                    }

            String reffer = myMap.get("guid");
            String banner = myMap.get("affid");
            String ai = myMap.get("pid");
            String subid = myMap.get("cid");
            String affilate = myMap.get("cpm");
            String c1 = myMap.get("c1");
            String test = myMap.get("test");

            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Keys are renamed on the way in: pid goes to camp_id, affid to affilate and guid to
            // ref; the single commit at the end writes all six entries together.
            SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
            Editor edit = prefs.edit();
            edit.putBoolean("firstrun", false);
            edit.putBoolean("converted", true);
            edit.putString("camp_id", ai);
            edit.putString("cid", subid);
            edit.putString("affilate", banner);
            edit.putString("ref", reffer).commit();

            colData(context, reffer, ai, subid);
            // The post runs on its own thread, so this returns at once and testData may run before
            // the post finishes.
            postback(context, reffer, ai, subid, android_id, banner, affilate, c1);

            // Any test key triggers the extra call, even one with an empty value.
            if(test!=null)
                testData(context, reffer, ai, subid);

            Log.i("AppatTracker-ReferrerReceiver", "complete "+subid);

        } catch (Exception e) {
            // Failures on this thread in parsing, storing or the calls above end here; only the
            // message is logged.
            Log.e("AppatTracker-ReferrerReceiver", "Error: "+e.getMessage());
        }
    }


    private static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;

            // without an active network this throws and is reported below
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo.isConnected())
                return true;
            else
                return false;
        } catch (Exception e) {
           Log.e("AppatTracker-ReferrerReceiver", "Internet connection not available");
            return false;
        }
    }

    /**
     * Skipped when offline; otherwise it passes the stored trackId (default 0) and uid (default
     * empty), plus guid, pid and cid, to VisitApp.Referer.
     */
    private static void colData(Context context, String reffer, String AppId, String utm){
        if (!isConnected(context))
            return;

            SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
            int track_id = prefs.getInt("trackId", 0);
            String apikey = prefs.getString("uid","");
            VisitApp.Referer(context, reffer, AppId, utm, track_id, apikey);

    }

    /**
     * Unlike colData it does not check connectivity first; an offline device fails the post and
     * the exception is absorbed inside the thread.
     */
    public void postback(Context context, String reffer, String AppId, String utm, String android_id, String banner, String af_id, String c1){

        String app = context.getPackageName();

        // These reads run on the receiver's thread before the worker starts.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String imei = telephonyManager.getDeviceId();
        String carrierName = telephonyManager.getSimOperatorName();

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://tracker.example/postback");
                try {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(14);
                    // Server field names differ from the parsed keys: banner receives pid,
                    // affilate receives affid and af_id receives cpm, while subid and reffer carry
                    // cid and guid.
                    pairs.add(new BasicNameValuePair("subid", utm));
                    pairs.add(new BasicNameValuePair("reffer", reffer));
					pairs.add(new BasicNameValuePair("banner", AppId));
                    pairs.add(new BasicNameValuePair("brand", Build.MANUFACTURER));
                    pairs.add(new BasicNameValuePair("model", Build.MODEL+" "+Build.PRODUCT));
                    pairs.add(new BasicNameValuePair("model_code", Build.MODEL));
                    pairs.add(new BasicNameValuePair("os", "Andriod "+Build.VERSION.RELEASE));
                    pairs.add(new BasicNameValuePair("ai", android_id));
                    pairs.add(new BasicNameValuePair("imei", imei));
                    pairs.add(new BasicNameValuePair("app", app));
                    pairs.add(new BasicNameValuePair("operator", carrierName));
                    pairs.add(new BasicNameValuePair("affilate", banner));
                    pairs.add(new BasicNameValuePair("af_id", af_id));
                    pairs.add(new BasicNameValuePair("c1", c1));
                    httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                    httpClient.execute(httpPost);
                    // Reached only when execute returns without an exception; the response status
                    // is not read, so any HTTP reply sets sended to OK.
                    SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
                    Editor edit = prefs.edit();
                    edit.putString("sended", "OK").commit();

                    }  catch (ClientProtocolException e) {


                } catch (IOException e) {

                }
                httpClient.getConnectionManager().shutdown();
            }
        });
        thread.start();
    }

    /**
     * Same connectivity gate and preference reads as colData, but the values go to
     * VisitApp.TestReffer.
     */
    private static void testData(Context context, String reffer, String AppId, String utm){
        if (!isConnected(context))
            return;

            SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
            int track_id = prefs.getInt("trackId", 0);
            String api = prefs.getString("uid","");
            VisitApp.TestReffer(context, reffer, AppId, utm, track_id, api);

    }

}
