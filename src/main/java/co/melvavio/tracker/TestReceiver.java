/*
 * Handles a broadcast whose "referrer" extra contains test, parsing it the same way as
 * ReferrerReceiver and forwarding three of its values to VisitApp.TestReffer when a network is
 * available. Nothing is written to preferences here; the file is only read for trackId and uid.
 */
package co.melvavio.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/*
 * Process referring by this receiver
 */

public class TestReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
		try {
		// The substring check runs on the encoded text, so test anywhere in it, as key or value,
		// passes.
		String referrer = bundle.getString("referrer");
        
		if(( referrer == null )||( referrer.equals("") )||(!referrer.contains("test"))){
				Log.i("TestReceiver","Referrer is null.");
				return;
		     }
			 
        Map<String, String> myMap = new HashMap<String, String>();
        referrer = URLDecoder.decode(referrer, "UTF-8");
		
        String[] data = referrer.split("&");
                for (String param : data) {
                    String[] parameters = param.split("=");
                    myMap.put(parameters[0], parameters.length > 1 ? parameters[1] : "");
                }
                
            
                         
		// Absent keys give null, which is passed on unchanged; for "test=1&utm_medium=m" utm is
		// null.
		String test = myMap.get("test");
        String reffer = myMap.get("utm_medium");
        String utm = myMap.get("utm_content");
	
		// The arguments land in the slots ReferrerReceiver fills with guid, pid and cid, so test
		// takes the place of guid, utm_medium of pid and utm_content of cid.
		colData(context, test, reffer, utm);

			Log.i("Test App@ Receiver", test + "-"+ reffer +"-"+referrer);

        } catch (Exception e) {
            Log.e("TestReceiver", "Error: "+e.getMessage());
        }
    }
	
	 /**
	  * Returns false when the service is missing or the lookup throws, so colData just skips its
	  * call.
	  */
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
            Log.e("TestReceiver", "Internet connection not available");
            return false;
        }
    }
	
	private static void colData(Context context, String source, String medium, String content){
			
        if (!isConnected(context))
                return;
				
			SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
			int track_id = prefs.getInt("trackId", 0);
			String api = prefs.getString("uid","");
			VisitApp.TestReffer(context, source, medium, content, track_id, api);
				
	}
	
}
