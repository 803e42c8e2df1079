/*
 * Checks how the app handles INSTALL_REFERRER broadcasts, using a local HTTPS server that records
 * each hit. Before each test, a first launch stores site 7 and token tok, and its hit is consumed.
 * Each test then broadcasts one URL-encoded referrer, reads the goal and postback hits the server
 * took, and checks the stored preferences.
 */
package co.melvavio.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private TrackerServer server;
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = new TrackerServer(443);
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
		// Site 7 and token tok are stored here, and later goal hits must carry them.
		Hits.send(() -> VisitApp.isFirstLaunch(context, 7, "tok"));
		// Taking the launch hit now means the hits each test reads come only from its own
		// broadcast.
		server.next("/piwik.php");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void referrer(String referrer) throws Exception {
		String encoded = URLEncoder.encode(referrer, "UTF-8");
		// Hits.send waits for the new hit threads, so stored values and queued hits can be checked
		// right after.
		Hits.send(() -> context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", encoded)));
	}

	private Map<String, String> hit(String path) throws InterruptedException {
		// Waits up to ten seconds for the oldest hit on that path and removes it, so each call
		// reads the next one.
		TrackerServer.Hit hit = server.next(path);
		assertTrue("no hit on "+path, hit != null);
		return hit.params;
	}

	@Test
	public void guidReferrerStoresCampaignSendsGoalAndPostback() throws Exception {
		// The keys map to preferences as pid to camp_id, cid to cid, affid to affilate and guid to
		// ref. The empty sub2 must not break parsing.
		referrer("guid=G1&affid=A1&pid=P1&cid=C1&cpm=M1&c1=X1&sub2=");
		assertEquals("P1", prefs.getString("camp_id", ""));
		assertEquals("C1", prefs.getString("cid", ""));
		assertEquals("A1", prefs.getString("affilate", ""));
		assertEquals("G1", prefs.getString("ref", ""));
		assertTrue(prefs.getBoolean("converted", false));

		Map<String, String> goal = hit("/piwik.php");
		assertEquals("2", goal.get("idgoal"));
		assertEquals("G1", goal.get("_rcn"));
		assertEquals("P1", goal.get("_rck"));
		assertEquals("7", goal.get("idsite"));
		assertEquals("tok", goal.get("token_auth"));

		// The postback renames the fields: cid to subid, guid to reffer, pid to banner and cpm to
		// af_id.
		Map<String, String> postback = hit("/postback");
		assertEquals("C1", postback.get("subid"));
		assertEquals("G1", postback.get("reffer"));
		assertEquals("P1", postback.get("banner"));
		assertEquals("A1", postback.get("affilate"));
		assertEquals("M1", postback.get("af_id"));
		assertEquals("X1", postback.get("c1"));
		assertEquals("OK", prefs.getString("sended", ""));
	}

	@Test
	public void guidReferrerWithTestAlsoSendsTheTestGoal() throws Exception {
		referrer("guid=G1&pid=P1&cid=C1&test=1");
		boolean credited = false;
		// The three goal hits may arrive in any order, so the test passes if any of them credits
		// visitor C1 with campaign G1.
		for (int i = 0; i < 3; i++) {
			Map<String, String> goal = hit("/piwik.php");
			credited |= "C1".equals(goal.get("_id")) && "G1".equals(goal.get("_rcn"));
		}
		assertTrue(credited);
	}

	@Test
	public void testReferrerSendsTestGoalWithStoredToken() throws Exception {
		// utm_term has no "=", and the parse must still succeed; utm_content becomes the visitor
		// id.
		referrer("test=T1&utm_medium=M1&utm_content=U1&utm_term");
		Map<String, String> goal = hit("/piwik.php");
		assertEquals("2", goal.get("idgoal"));
		assertEquals("U1", goal.get("_id"));
		assertEquals("tok", goal.get("token_auth"));
		assertEquals("7", goal.get("idsite"));
	}

	@Test
	public void otherReferrerChangesNothing() throws Exception {
		Map<String, ?> before = prefs.getAll();
		referrer("utm_source=S1&utm_medium=M1");
		assertEquals(before, prefs.getAll());
		// pending counts unread hits on both paths, so 0 means this referrer sent nothing.
		assertEquals(0, server.pending());
	}
}
