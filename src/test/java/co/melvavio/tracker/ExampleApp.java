package co.melvavio.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * Plays a host app once against a tracking server already listening on this machine:
 *   java stubs/TrackerServer.java            (one terminal, prints each hit)
 *   mvn -B -ntp test -Dtest=ExampleApp       (another)
 */

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/**
	 * Each Hits.send waits for that call's hit threads, so hits reach the server in this order.
	 */
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// VisitApp builds action names from the package and this versionName, e.g.
		// "<package>/1.0/first_launch".
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
		// Runs first because it stores the site id and token that the later hits reuse.
		Hits.send(() -> VisitApp.isFirstLaunch(context, 1, "token"));
		Hits.send(() -> VisitApp.isPageView(context, "home"));
		Hits.send(() -> VisitApp.isActionView(context, "brochure.pdf", "download"));
		Hits.send(() -> VisitApp.isSearch(context, "shop", "shoes", 3));
		Hits.send(() -> VisitApp.doEvent(context, "video", "play", "intro", 30));
		Hits.send(() -> VisitApp.doEventName(context, "video", "pause", "intro"));
		// Encoded so the whole query, with its & and =, travels as the one referrer extra.
		String referrer = URLEncoder.encode("guid=spring&affid=12&pid=news&cid=34&cpm=5&c1=home", "UTF-8");
		Hits.send(() -> context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", referrer)));
	}
}
