/*
 * Stand-in for the face SDK's manager (camera and liveness check), which no registry serves.
 * Its camera takes the picture file named by the system property aeye.picture; its liveness
 * answer follows the parameter biotype_algversion_det_switch.
 */
package com.aeye.android.facerecog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AERecogManager {
	private static final AERecogManager instance = new AERecogManager();
	private AERecogInterface listener;
	private Bundle parameter = new Bundle();

	public static AERecogManager getAERecogManager() {
		return instance;
	}

	public void AEYE_Init(Context context) {
	}

	public void AEYE_SetListener(AERecogInterface listener) {
		this.listener = listener;
	}

	public void AEYE_SetParameter(Bundle parameter) {
		this.parameter = parameter;
	}

	public void AEYE_BeginRecog(Context context) {
		String file = System.getProperty("aeye.picture");
		byte[] picture;
		try {
			picture = Files.readAllBytes(Paths.get(file));
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("no picture: set aeye.picture to a picture file", e);
		}
		JSONObject image = new JSONObject();
		image.put("0", Base64.encodeToString(picture, Base64.NO_WRAP));
		JSONObject snap = new JSONObject();
		snap.put("image", image);
		listener.onSnapFinish(0, snap.toString(), new Rect());
		if (parameter.getInt("biotype_algversion_det_switch") == 1) {
			listener.onRecogFinish(0, "活体检测通过");
		} else {
			listener.onRecogFinish(1, "未做活体检测");
		}
	}
}
