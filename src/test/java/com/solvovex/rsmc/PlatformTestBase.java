/*
 * Each test gets a fresh PlatformServer that knows one person, ID with the FACE picture, and is
 * stopped after the test. logOn writes the login row, capture takes a picture through
 * StartActivity, and waitUntil pumps the main looper until background replies land. Tests build on
 * these shared steps.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvovex.sixxcx.Util.PubInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/** Starts the platform stand-in on a free loopback port and points the app at it. */
public abstract class PlatformTestBase {
	static final String ID = "110101199001011234";
	static final String FACE = "stubs/pictures/face.png";
	static final String OTHER = "stubs/pictures/other.png";

	PlatformServer platform;
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startPlatform() throws Exception {
		// Port 0 lets the system choose a free port; port() reads back the one bound.
		platform = new PlatformServer(0);
		platform.addPerson(ID, Files.readAllBytes(Paths.get(FACE)));
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("serverAddr", "localhost:" + platform.port()).commit();
		// PubInfo.URL is a static field, so it keeps this test's port until the next startPlatform
		// overwrites it.
		PubInfo.URL = "http://localhost:" + platform.port();
	}

	@After
	public void stopPlatform() {
		platform.stop();
	}

	/** what the larger app's login leaves behind */
	static void logOn(String idCard) {
		// Rows accumulate across logOn calls within one test; the helper is closed right after the
		// insert.
		MyDatabaseHelper helper = new MyDatabaseHelper(RuntimeEnvironment.getApplication(), "sixxcx.db3", 1);
		helper.getWritableDatabase().execSQL(
				"insert into userinfo (username, rqlb, logontime) values (?, ?, ?)",
				new Object[] { idCard, "1", System.currentTimeMillis() });
		helper.close();
	}

	/** takes the picture through StartActivity and opens the result screen it starts */
	static ResultActivity capture(String picture) {
		// AERecogManager.AEYE_BeginRecog reads this file as the camera's picture; a path that
		// cannot be read makes it throw IllegalStateException.
		System.setProperty("aeye.picture", picture);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.serverRecog).performClick();
		return Robolectric.buildActivity(ResultActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().get();
	}

	/** lets background replies arrive until the condition holds */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s, before fail; each round first runs queued
		// main-thread messages, which is where HttpHandler delivers replies.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
