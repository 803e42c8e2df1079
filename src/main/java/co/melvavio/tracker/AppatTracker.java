/*
 * Builds the form parameters of one tracking hit in an insertion-ordered map and posts them to the
 * tracking server's piwik.php endpoint. The set methods only store values under short parameter
 * names. Each doTrack method adds its own action fields and then calls send, which appends rec and
 * apiv and makes the request. The map is never cleared, so a later hit from the same instance
 * repeats every parameter set before it unless that key is overwritten.
 */
package co.melvavio.tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Collects the parameters of one hit and sends it to the tracking server
 */

public class AppatTracker {

	/**
	 * Insertion order is kept, so the form body lists parameters in the order they were first set;
	 * putting a key again replaces its value but keeps its first position.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void setIdSite(int idSite) {
		params.put("idsite", ""+idSite);
	}

	public void setTokenAuth(String tokenAuth) {
		params.put("token_auth", tokenAuth);
	}

	public void setUserId(String userId) {
		params.put("uid", userId);
	}

	public void setVisitorId(String visitorId) {
		params.put("_id", visitorId);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setUrlReferer(String urlReferer) {
		params.put("urlref", urlReferer);
	}

	public void setCampain(String campaign) {
		params.put("_rcn", campaign);
	}

	public void setMaterial(String material) {
		params.put("_rck", material);
	}

	public void setAcceptLanguage(String language) {
		params.put("lang", language);
	}

	public void setCountVisit(int count) {
		params.put("_idvc", ""+count);
	}

	public void setResolution(int width, int height) {
		// Width comes first, e.g. 480 and 800 give "480x800".
		params.put("res", width+"x"+height);
	}

	// time as "h:m:s"
	public void setLocalTime(String time) {
		// Parts are taken in order and extra parts are ignored; with fewer than two colons this
		// throws ArrayIndexOutOfBoundsException partway, e.g. "15" stores h and then fails.
		String[] parts = time.split(":");
		params.put("h", parts[0]);
		params.put("m", parts[1]);
		params.put("s", parts[2]);
	}

	// times in milliseconds, sent in seconds
	public void setFirstTime(long firstTime) {
		// Division binds before the string concatenation and truncates, so 1500 ms gives "1" and
		// 999 ms gives "0".
		params.put("_idts", ""+firstTime / 1000);
	}

	public void setLastTime(long lastTime) {
		params.put("_viewts", ""+lastTime / 1000);
	}

	public void setConn(String conn, String searchKwd, int searchCount) {
		// The keyword goes to search and conn goes to search_cat, the reverse of the argument
		// order.
		params.put("search", searchKwd);
		params.put("search_cat", conn);
		params.put("search_count", ""+searchCount);
	}

	// custom variables of the visit, one slot a value from index on
	public void setNetwork(int index, String type, String subtype) throws JSONException {
		setNetwork(index, new String[][] {{"network", type}, {"subtype", subtype}});
	}

	public void setNetwork(int index, String type, String subtype, String status, String partner, String banner) throws JSONException {
		setNetwork(index, new String[][] {{"network", type}, {"subtype", subtype}, {"status", status}, {"partner", partner}, {"banner", banner}});
	}

	private void setNetwork(int index, String[][] vars) throws JSONException {
		JSONObject cvar = new JSONObject();
		for (String[] var : vars) {
			// Each pair takes the next slot number, so index 1 with network and subtype fills
			// slots "1" and "2", each a two-element array of name and value.
			cvar.put(""+index++, new JSONArray().put(var[0]).put(var[1]));
		}
		// The whole _cvar value is replaced on each call, not merged with slots from an earlier
		// call.
		params.put("_cvar", cvar.toString());
	}

	public void doTrackPageView(String title) throws IOException {
		params.put("action_name", title);
		send();
	}

	// actionType is "download" or "link"
	public void doTrackAction(String url, String actionType) throws IOException {
		// The action type itself becomes the parameter name, so "download" sends download=url.
		params.put(actionType, url);
		send();
	}

	public void doTrackEvent(String category, String action, String name, int value) throws IOException {
		// e_v is stored before the shared event fields and the send, so doTrackEventName alone
		// sends no e_v unless an earlier call on this instance set it.
		params.put("e_v", ""+value);
		doTrackEventName(category, action, name);
	}

	public void doTrackEventName(String category, String action, String name) throws IOException {
		params.put("e_c", category);
		params.put("e_a", action);
		params.put("e_n", name);
		send();
	}

	public void doTrackGoal(String idgoal, String revenue) throws IOException {
		params.put("idgoal", idgoal);
		params.put("revenue", revenue);
		send();
	}

	// returns once the server answered 2xx
	private void send() throws IOException {
		// Added at send time, so every hit carries rec=1 and apiv=1 whatever the caller set.
		params.put("rec", "1");
		params.put("apiv", "1");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(params.size());
		for (Map.Entry<String, String> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		// A new client is made for each hit, and its connection manager is shut down in finally
		// after a success, a non-2xx answer or an exception.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("https://tracker.example/piwik.php");
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			// Any status outside 200 to 299 fails the hit, e.g. 400 or 302, with the same
			// IOException type a network error gives.
			if (status < 200 || status > 299)
				throw new IOException("Tracking server answered "+status);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
