/*
 * Starts face capture through AERecogManager and opens ResultActivity once both of its callbacks
 * have reported. startRecog builds a new Intent and parameter Bundle, registers this activity as
 * the listener, and begins recognition. onSnapFinish and onRecogFinish each add their data to that
 * Intent and set one bit of finish. showResult starts the activity only when both bits are set,
 * whichever callback arrives first.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.aeye.android.facerecog.AERecogInterface;
import com.aeye.android.facerecog.AERecogManager;
import com.solvovex.rsmc.setting.SettingData;

public class StartActivity extends Activity implements View.OnClickListener,
		AERecogInterface {
	private Button btSetting, serverRecog;
	private String rqlb = "1";
	/**
	 * Bit mask of finished callbacks: 1 for recognition and 2 for the snap, so 3 means both are
	 * done.
	 */
	private int finish = 0;
	private Intent intent = null;

	/**
	 * Create the UI.
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		intent = this.getIntent();
		
		/**
		 * Add the listener on the buttons.
		 */
		serverRecog = (Button) findViewById(R.id.serverRecog);
		serverRecog.setOnClickListener(StartActivity.this);
		btSetting = (Button) findViewById(R.id.btSetting);
		btSetting.setOnClickListener(StartActivity.this);

		/**
		 * Get the Recog Manager Instance and initiate.
		 */
		AERecogManager.getAERecogManager().AEYE_Init(this);
	}

	/**
	 * Operations needed to do when pressed on the buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.serverRecog:
			startRecog();
			break;
		case R.id.btSetting:
			// The settings button only closes this screen.
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onSnapFinish(int value, String data, Rect faceRect) {
		Log.e("ZDX", new StringBuilder("onSnapFinish").append(data).toString());
		intent.putExtra("rqlb", rqlb);
		intent.putExtra("SNAP_DATA", data);
		// The OR keeps the recognition bit if that callback came first: 1 | 2 = 3, which lets
		// showResult launch.
		finish = finish | 2;
		showResult();
	}

	@Override
	public void onRecogFinish(int value, String data) {
		Log.e("ZDX", new StringBuilder("onRecogFinish").append(data).toString());
		intent.putExtra("VALUE", value);
		intent.putExtra("DATA", data);
		finish = finish | 1;
		showResult();
	}
	
	// Opens the result once both the snap and the recognition have finished.
	private void showResult() {
		if (finish == 3) {
			startActivity(intent);
		}
	}

	/**
	 * Start to recognize the face.
	 */
	private void startRecog() {
		// Reset so that a new run waits for both callbacks again; the new Intent also drops extras
		// left from an earlier run.
		finish = 0;
		
		intent = new Intent(this, ResultActivity.class);
		
		SettingData setting = SettingData.getInstance();
		setting.updateData(this);
		Bundle paraBundle = new Bundle();
		paraBundle.putInt("biotype_algversion_time_perdetmotion", 8);// 检测间隔
		paraBundle.putString("timemark", "2015040512345098779900");
		// The timeout and detection frame count come from the settings that updateData just
		// refreshed.
		paraBundle.putInt("recogtime", setting.getTimeout());
		paraBundle.putInt("biotype_algversion_det_times", setting.getPoseNum());// 检测帧数
		paraBundle.putString("random", "2132131231");
		paraBundle.putInt("bottombackgroundcolor", 0000);// 背景色
		paraBundle.putInt("topbackgroundcolor", 0xee222222);// 背景色
		paraBundle.putInt("showbackbtn", 1);
		paraBundle.putInt("AliveLevel", setting.getAliveLevel());
		paraBundle.putInt("biotype_algversion_det_switch",
				setting.isAlive() ? 1 : 0);
		paraBundle.putInt("voiceoff", setting.isVoice() ? 0 : 1);//0:open,1:close
		paraBundle.putInt("biotype_algversion_recogmaxfeatnum", 1);
		paraBundle.putInt("displayOri", 90);
		paraBundle.putInt("captureOri", -90);
		// The listener is registered and the parameters set before BeginRecog, so this run's
		// callbacks reach this activity and use these settings.
		AERecogManager.getAERecogManager().AEYE_SetListener(this);
		AERecogManager.getAERecogManager().AEYE_SetParameter(paraBundle);
		AERecogManager.getAERecogManager().AEYE_BeginRecog(this);
	}
}
