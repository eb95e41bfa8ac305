/*
 * Runs the app under Robolectric from system properties: an optional userinfo row via logOn, the
 * named activity, then clicks by id name, with settle after each step. settle idles the main
 * looper, builds each activity the top one starts and unwinds finished ones through the open
 * stack, printing the screen it ends on. start then renders last to a PNG.
 */
package com.solvovex.rsmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app with Robolectric as its host: -Dstart.id=<ID card number> logs that person on,
 * -Dstart.activity opens an activity (StartActivity by default), -Dstart.taps=id,id taps views.
 * Prints each screen and saves the last one as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private final Deque<ActivityController<? extends Activity>> open = new ArrayDeque<>();
	/**
	 * Set by settle, even to a finished activity once open empties, so the final screen can still
	 * be drawn.
	 */
	private Activity last;

	@Test
	public void start() throws Exception {
		String id = System.getProperty("start.id", "");
		if (!id.isEmpty()) {
			PlatformTestBase.logOn(id);
		}
		String name = System.getProperty("start.activity", "StartActivity");
		// The name is relative to com.solvovex.rsmc, so ResultActivity loads
		// com.solvovex.rsmc.ResultActivity; asSubclass throws for a class that is not an Activity.
		open.push(Robolectric.buildActivity(Class.forName("com.solvovex.rsmc." + name).asSubclass(Activity.class)).setup());
		settle();
		// An empty property splits to one empty string, which the isEmpty check skips, as it skips
		// taps once every activity has closed.
		for (String tap : System.getProperty("start.taps", "").split(",")) {
			if (!tap.isEmpty() && !open.isEmpty()) {
				Activity top = open.peek().get();
				System.out.println("> tap " + tap);
				top.findViewById(top.getResources().getIdentifier(tap, "id", top.getPackageName())).performClick();
				settle();
			}
		}
		View screen = last.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** lets replies arrive, opens what the app starts and goes back where one finishes */
	private void settle() throws Exception {
		// Up to 30 rounds with 100 ms sleeps, about 3 s, for background replies; a newly started
		// activity resets the count so it gets the full wait.
		for (int i = 0; i < 30 && !open.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(open.peek().get()).getNextStartedActivity();
			if (next != null) {
				open.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup());
				i = 0;
			}
			// A finished activity is paused, stopped and destroyed so the one beneath becomes the
			// top; popping the last one ends the loop.
			while (!open.isEmpty() && open.peek().get().isFinishing()) {
				last = open.pop().pause().stop().destroy().get();
			}
			Thread.sleep(100);
		}
		if (!open.isEmpty()) {
			last = open.peek().get();
		}
		// A fixed 1080x1920 layout gives the decor view the size that start uses for its bitmap.
		View screen = last.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		System.out.println("== " + last.getLocalClassName() + (last.isFinishing() ? " (closed)" : ""));
		print(screen);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
	}

	/**
	 * Prints the text of every shown, non-empty TextView depth first; buttons print too, being
	 * TextViews.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
