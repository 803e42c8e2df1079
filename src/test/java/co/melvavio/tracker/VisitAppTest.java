/*
 * Tests the app-facing tracking calls against a local HTTPS server that records each posted hit.
 * Each test drives the calls through Hits.send, which waits for their hit threads. It then reads
 * the hits in arrival order and checks both the sent parameters and the visit state kept in the
 * shared preferences file.
 */
package co.melvavio.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisitAppTest {

	private TrackerServer server;
	private Context context;
	private SharedPreferences prefs;
	private String pkg;

	@Before
	public void setUp() throws Exception {
		server = new TrackerServer(443);
		context = RuntimeEnvironment.getApplication();
		pkg = context.getPackageName();
		// With version 1.2, launch action names read pkg/1.2/first_launch and
		// pkg/1.2/application_start.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = "1.2";
		prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Map<String, String> hit() throws InterruptedException {
		// Waits up to ten seconds for the oldest unread piwik.php hit and removes it, so each call
		// returns the next one.
		TrackerServer.Hit hit = server.next("/piwik.php");
		assertTrue("no hit came", hit != null);
		return hit.params;
	}

	private void launch(int trackId, String uid) throws InterruptedException {
		Hits.send(() -> VisitApp.isFirstLaunch(context, trackId, uid));
	}

	@Test
	public void launchSendsFirstLaunchThenApplicationStart() throws Exception {
		launch(7, "tok");
		Map<String, String> first = hit();
		assertEquals(pkg+"/1.2/first_launch", first.get("action_name"));
		assertEquals("http://"+pkg+"/1.2/first_launch", first.get("url"));
		assertEquals("7", first.get("idsite"));
		assertEquals("tok", first.get("token_auth"));
		assertEquals("1", first.get("rec"));
		// Custom variables start at slot 1 with the network pair.
		assertTrue(first.get("_cvar").startsWith("{\"1\":[\"network\","));
		assertEquals(7, prefs.getInt("trackId", 0));
		assertEquals("tok", prefs.getString("uid", ""));
		// getBoolean defaults to true here, so false proves the launch wrote firstrun.
		assertFalse(prefs.getBoolean("firstrun", true));
		assertEquals(1, prefs.getInt("count", 0));

		// This launch passes 9 and other, but the hit still carries 7 and tok, so the values
		// stored at the first launch take precedence.
		launch(9, "other");
		Map<String, String> start = hit();
		assertEquals(pkg+"/1.2/application_start", start.get("action_name"));
		assertEquals("7", start.get("idsite"));
		assertEquals("tok", start.get("token_auth"));
		// _idvc is 1 while count is now 2, so the hit reports the count from before this launch.
		assertEquals("1", start.get("_idvc"));
		// _idts is the stored firstVisit milliseconds divided by 1000, as setFirstTime sends it.
		assertEquals(""+prefs.getLong("firstVisit", 0) / 1000, start.get("_idts"));
		assertEquals(2, prefs.getInt("count", 0));
	}

	@Test
	public void convertedLaunchCarriesTheStoredCampaign() throws Exception {
		launch(7, "tok");
		hit();
		// Writing these preferences directly gives the same state a converting referrer would
		// leave.
		prefs.edit().putBoolean("converted", true).putString("ref", "src").putString("camp_id", "med").commit();
		launch(7, "tok");
		Map<String, String> start = hit();
		assertEquals("src", start.get("_rcn"));
		assertEquals("med", start.get("_rck"));
		// urlref is the launch url with pk_campaign taken from ref and pk_kwd taken from camp_id.
		assertEquals("http://"+pkg+"/1.2/application_start/?pk_campaign=src&pk_kwd=med", start.get("urlref"));
		// With conversion, slots 3 to 5 hold status, then camp_id as partner and ref as banner,
		// after network and subtype in slots 1 and 2.
		assertTrue(start.get("_cvar").endsWith("\"3\":[\"status\",\"converted\"],\"4\":[\"partner\",\"med\"],\"5\":[\"banner\",\"src\"]}"));
	}

	@Test
	public void pageView() throws Exception {
		launch(7, "tok");
		hit();
		// an afternoon hour, whatever the hour is here
		TimeZone zone = TimeZone.getDefault();
		// The offset moves local time to about 15:00. With a UTC hour of 3, (15 - 3 + 12) % 24 -
		// 12 gives -12, so local time is 15; with 20, it gives -5, again 15. The dividend stays
		// between 4 and 27, so % is never negative.
		int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12) % 24 - 12;
		TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "afternoon"));
		try {
			Hits.send(() -> VisitApp.isPageView(context, "home"));
		} finally {
			// The zone is restored even if the call throws, so later tests keep the machine's own
			// zone.
			TimeZone.setDefault(zone);
		}
		Map<String, String> page = hit();
		assertTrue(Integer.parseInt(page.get("h")) >= 12);
		assertEquals(pkg+"/home", page.get("action_name"));
		assertEquals("http://"+pkg+"/home", page.get("url"));
		assertEquals("7", page.get("idsite"));
		// A page view also counts toward the visit count, which goes from 1 to 2.
		assertEquals(2, prefs.getInt("count", 0));
	}

	@Test
	public void actionViewSendsDownloadAndLink() throws Exception {
		Hits.send(() -> VisitApp.isActionView(context, "file.zip", "download"));
		assertEquals("http://"+pkg+"/file.zip", hit().get("download"));
		Hits.send(() -> VisitApp.isActionView(context, "site", "link"));
		assertEquals("http://"+pkg+"/site", hit().get("link"));
	}

	@Test
	public void search() throws Exception {
		Hits.send(() -> VisitApp.isSearch(context, "shop", "shoes", 12));
		Map<String, String> search = hit();
		assertEquals("shoes", search.get("search"));
		assertEquals("shop", search.get("search_cat"));
		assertEquals("12", search.get("search_count"));
		assertEquals(pkg+"/shop", search.get("action_name"));
	}

	@Test
	public void eventWithAndWithoutValue() throws Exception {
		Hits.send(() -> VisitApp.doEvent(context, "cat", "act", "name", 5));
		Map<String, String> event = hit();
		assertEquals("cat", event.get("e_c"));
		assertEquals("act", event.get("e_a"));
		assertEquals("name", event.get("e_n"));
		assertEquals("5", event.get("e_v"));

		Hits.send(() -> VisitApp.doEventName(context, "cat", "act", "name"));
		event = hit();
		assertEquals("name", event.get("e_n"));
		// No e_v in the second hit shows that each call starts from fresh parameters.
		assertFalse(event.containsKey("e_v"));
	}

	@Test
	public void refererBeforeLaunchStoresTheVisit() throws Exception {
		Hits.send(() -> VisitApp.Referer(context, "source", "medium", "content", 3, "key"));
		Map<String, String> goal = hit();
		assertEquals("2", goal.get("idgoal"));
		assertEquals("1", goal.get("revenue"));
		assertEquals("source", goal.get("_rcn"));
		assertEquals("medium", goal.get("_rck"));
		assertEquals("3", goal.get("idsite"));
		assertEquals(3, prefs.getInt("trackId", 0));
		assertEquals("key", prefs.getString("uid", ""));
		// getBoolean defaults to false here, so true means Referer stored firstrun before any
		// launch.
		assertTrue(prefs.getBoolean("firstrun", false));
		assertFalse(prefs.getBoolean("converted", false));
	}

	@Test
	public void refererAfterLaunchMarksConverted() throws Exception {
		launch(7, "tok");
		hit();
		Hits.send(() -> VisitApp.Referer(context, "source", "medium", "content", 3, "key"));
		Map<String, String> goal = hit();
		assertEquals("2", goal.get("idgoal"));
		assertEquals("source", goal.get("_rcn"));
		assertEquals("medium", goal.get("_rck"));
		// After a launch, the stored site 7 and token tok are used, not the 3 and key passed in.
		assertEquals("7", goal.get("idsite"));
		assertEquals("tok", goal.get("token_auth"));
		assertTrue(prefs.getBoolean("converted", false));
		assertEquals(2, prefs.getInt("count", 0));
	}

	@Test
	public void testRefferCreditsContentAndTouchesNoPreference() throws Exception {
		Hits.send(() -> VisitApp.TestReffer(context, "source", "medium", "content", 3, "key"));
		Map<String, String> goal = hit();
		assertEquals("2", goal.get("idgoal"));
		assertEquals("1", goal.get("revenue"));
		assertEquals("content", goal.get("_id"));
		assertEquals("3", goal.get("idsite"));
		assertEquals("key", goal.get("token_auth"));
		// TestReffer only sends the goal; the preferences file stays empty.
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test(expected = IOException.class)
	public void hitTheServerRefusesThrows() throws Exception {
		// With no idsite or rec set, the server answers 400, which makes send throw IOException.
		new AppatTracker().doTrackGoal("2", "1");
	}

	@Test
	public void failedHitLeavesCountAndLastVisit() throws Exception {
		launch(7, "tok");
		hit();
		long lastVisit = prefs.getLong("lastVisit", 0);
		server.stop();
		// The short sleep makes any new timestamp differ from lastVisit, so an update would show
		// up.
		Thread.sleep(5);
		Hits.send(() -> VisitApp.isPageView(context, "home"));
		launch(7, "tok");
		// Neither the failed page view nor the failed launch changed count or lastVisit.
		assertEquals(1, prefs.getInt("count", 0));
		assertEquals(lastVisit, prefs.getLong("lastVisit", 0));
	}
}
