package co.melvavio.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/*
 * Runs what an app does, then waits until the hit threads it started have ended
 */

class Hits {

	static void send(Runnable call) throws InterruptedException {
		// Snapshot taken before the call, so only threads started by it are joined. "Thread-" is
		// the default name of an unnamed Thread, and each join waits at most 10 s.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		call.run();
		// Runs main-looper work such as broadcast delivery, which starts the hit threads that the
		// loop below joins.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
				thread.join(10000);
		}
	}
}
