/*
 * Checks server recognition on the result screen. A matching picture passes and another fails,
 * each leaving one record with the expected identifyResult and liveResult. An unknown ID card
 * shows the platform's login error, and a stopped server shows the connection-failure text.
 * HistoryTest and UploadIdTest reuse recognize.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest extends PlatformTestBase {

	/** taps btRecog and waits for the platform's answer */
	static String recognize(ResultActivity result) throws InterruptedException {
		TextView msgRecog = result.findViewById(R.id.msgRecog);
		result.findViewById(R.id.btRecog).performClick();
		// Done once msgRecog no longer holds the waiting text shown during the request; an answer
		// that kept that text would time out.
		waitUntil(() -> !msgRecog.getText().toString().equals("网络连接中"));
		return msgRecog.getText().toString();
	}

	/** recognizes the picture as the known person: the answer shows and the platform records it */
	private void assertIdentified(String picture, String message, int icon, int identifyResult) throws Exception {
		logOn(ID);
		ResultActivity result = capture(picture);

		assertEquals(message, recognize(result));
		ImageView iconRecog = result.findViewById(R.id.iconRecog);
		assertEquals(icon, shadowOf(iconRecog.getDrawable()).getCreatedFromResId());
		// PlatformServer writes the record only on completeIdentify, so it is waited for apart
		// from the on-screen answer.
		waitUntil(() -> platform.records(ID).size() == 1);
		JSONObject record = platform.records(ID).get(0);
		assertEquals(identifyResult, record.getIntValue("identifyResult"));
		assertEquals(1, record.getIntValue("liveResult"));
	}

	@Test
	public void samePicturePassesAndIsRecorded() throws Exception {
		assertIdentified(FACE, "通过", R.drawable.check_mark, 1);
	}

	@Test
	public void otherPictureFails() throws Exception {
		assertIdentified(OTHER, "不通过", R.drawable.cancel_button, 0);
	}

	@Test
	public void unknownIdCardShowsPlatformMessage() throws Exception {
		logOn("110101199001019999");
		assertEquals("用户不存在", recognize(capture(FACE)));
	}

	@Test
	public void noServerShowsConnectionFailure() throws Exception {
		logOn(ID);
		// Stopped before capture, so the port is closed and the recognition request cannot
		// connect.
		platform.stop();
		assertEquals("网络连接失败", recognize(capture(FACE)));
	}
}
