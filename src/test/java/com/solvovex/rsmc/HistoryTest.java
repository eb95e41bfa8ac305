/*
 * Checks the history screens against PlatformServer. Two recognitions must be listed newest first
 * with the right texts and colours, no records must bring up a dialog, and an unknown ID card must
 * show the platform's login error. StartHisActivity runs only until it starts HisActivity, which
 * is then built from that intent.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends PlatformTestBase {

	private static void assertCell(View row, int id, String text, int color) {
		TextView cell = row.findViewById(id);
		assertEquals(text, cell.getText().toString());
		assertEquals(color, cell.getCurrentTextColor());
	}

	/**
	 * Returns the latest AlertDialog once there is one; waitUntil fails the test after its
	 * timeout.
	 */
	private static AlertDialog dialog() throws InterruptedException {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void recordsShowNewestFirst() throws Exception {
		logOn(ID);
		ResultActivityTest.recognize(capture(FACE));
		waitUntil(() -> platform.records(ID).size() == 1);
		// Moves the looper clock on a minute between the recognitions so their times differ and
		// the newest-first order is decided by time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		ResultActivityTest.recognize(capture(OTHER));
		waitUntil(() -> platform.records(ID).size() == 2);

		StartHisActivity start = Robolectric.buildActivity(StartHisActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// Polled until StartHisActivity has started something; the one-slot array lets the lambda
		// keep that intent for building HisActivity.
		waitUntil(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
		HisActivity his = Robolectric.buildActivity(HisActivity.class, next[0]).setup().get();

		ListView list = his.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Row 0 is the later OTHER recognition, records.get(1), and row 1 the FACE one,
		// records.get(0), since records keeps insertion order.
		View failed = list.getAdapter().getView(0, null, list);
		assertEquals(format.format(new Date(platform.records(ID).get(1).getLongValue("identifyTime"))),
				((TextView) failed.findViewById(R.id.rzsj)).getText().toString());
		assertCell(failed, R.id.rzjg, "失败", Color.RED);
		assertCell(failed, R.id.bdjg, "失败", Color.RED);
		assertCell(failed, R.id.htjg, "成功", Color.GREEN);
		View passed = list.getAdapter().getView(1, null, list);
		assertEquals(format.format(new Date(platform.records(ID).get(0).getLongValue("identifyTime"))),
				((TextView) passed.findViewById(R.id.rzsj)).getText().toString());
		assertCell(passed, R.id.rzjg, "成功", Color.GREEN);
		assertCell(passed, R.id.bdjg, "成功", Color.GREEN);
	}

	@Test
	public void noRecordsShowsDialog() throws Exception {
		logOn(ID);
		Robolectric.buildActivity(StartHisActivity.class).setup();
		assertEquals("您还没有没有认证历史记录", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void refusedLoginShowsPlatformMessage() throws Exception {
		// This ID card is never added to PlatformServer, so userLogin fails with its unknown-user
		// message, which the dialog must show.
		logOn("110101199001019999");
		Robolectric.buildActivity(StartHisActivity.class).setup();
		assertEquals("用户不存在", shadowOf(dialog()).getMessage().toString());
	}
}
