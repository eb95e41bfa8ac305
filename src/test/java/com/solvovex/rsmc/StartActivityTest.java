/*
 * Checks what capture leaves on ResultActivity with the default settings and with liveness off.
 * Both picture views must get the captured bitmap, and the liveness text and icon must follow the
 * alive preference. No PlatformServer is started, as capture only runs the local camera step.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void captureShowsPictureAndLiveness() {
		ResultActivity result = PlatformTestBase.capture(PlatformTestBase.FACE);

		ImageView display = result.findViewById(R.id.imgDisplay);
		ImageView recog = result.findViewById(R.id.imgRecog);
		// 96 is the width FACE decodes to, so both views must hold the captured picture itself.
		assertEquals(96, ((BitmapDrawable) display.getDrawable()).getBitmap().getWidth());
		assertEquals(96, ((BitmapDrawable) recog.getDrawable()).getBitmap().getWidth());
		assertEquals("活体检测通过", ((TextView) result.findViewById(R.id.msgAlive)).getText().toString());
		ImageView icon = result.findViewById(R.id.iconAlive);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(R.drawable.check_mark, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void livenessOffShowsNoLiveness() {
		// Saved before capture; the first test sees the default alive true, since Robolectric
		// starts each test with empty preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("alive", false).commit();

		ResultActivity result = PlatformTestBase.capture(PlatformTestBase.FACE);

		assertEquals("无活体", ((TextView) result.findViewById(R.id.msgAlive)).getText().toString());
		// INVISIBLE rather than GONE, so the icon's space stays in the layout.
		assertEquals(View.INVISIBLE, result.findViewById(R.id.iconAlive).getVisibility());
	}
}
