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
		waitUntil(() -> !msgRecog.getText().toString().equals("网络连接中"));
		return msgRecog.getText().toString();
	}

	@Test
	public void samePicturePassesAndIsRecorded() throws Exception {
		logOn(ID);
		ResultActivity result = capture(FACE);

		assertEquals("通过", recognize(result));
		ImageView icon = result.findViewById(R.id.iconRecog);
		assertEquals(R.drawable.check_mark, shadowOf(icon.getDrawable()).getCreatedFromResId());
		waitUntil(() -> platform.records(ID).size() == 1);
		JSONObject record = platform.records(ID).get(0);
		assertEquals(1, record.getIntValue("identifyResult"));
		assertEquals(1, record.getIntValue("liveResult"));
	}

	@Test
	public void otherPictureFails() throws Exception {
		logOn(ID);
		ResultActivity result = capture(OTHER);

		assertEquals("不通过", recognize(result));
		ImageView icon = result.findViewById(R.id.iconRecog);
		assertEquals(R.drawable.cancel_button, shadowOf(icon.getDrawable()).getCreatedFromResId());
		waitUntil(() -> platform.records(ID).size() == 1);
		assertEquals(0, platform.records(ID).get(0).getIntValue("identifyResult"));
	}

	@Test
	public void unknownIdCardShowsPlatformMessage() throws Exception {
		logOn("110101199001019999");
		assertEquals("用户不存在", recognize(capture(FACE)));
	}

	@Test
	public void noServerShowsConnectionFailure() throws Exception {
		logOn(ID);
		platform.stop();
		assertEquals("网络连接失败", recognize(capture(FACE)));
	}
}
