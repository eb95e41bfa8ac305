/*
 * Holds one shared set of settings in plain fields that stay at Java defaults (null, 0, false)
 * until updateData copies them from the default SharedPreferences, with a fallback for each absent
 * key. Getters return only what the last updateData saw, so a value saved afterwards takes effect
 * at the next updateData.
 */
package com.solvovex.rsmc.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, read from its default SharedPreferences by updateData, which every
 * caller runs before reading them.
 */
public class SettingData {
	private static final SettingData instance = new SettingData();

	private String serverAddr;
	private float threshold;
	private float nativeThreshold;
	private boolean alive;
	private int timeout;
	private int poseNum;
	private int aliveLevel;
	private boolean voice;

	public static SettingData getInstance() {
		return instance;
	}

	public void updateData(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		serverAddr = sp.getString("serverAddr", "localhost:8080");
		// getFloat, getInt and getBoolean throw ClassCastException when the key was stored as
		// another type, for example a threshold saved as a string.
		threshold = sp.getFloat("threshold", 0.8f);
		nativeThreshold = sp.getFloat("nativeThreshold", 0.8f);
		alive = sp.getBoolean("alive", true);
		timeout = sp.getInt("timeout", 30);
		poseNum = sp.getInt("poseNum", 3);
		aliveLevel = sp.getInt("aliveLevel", 1);
		voice = sp.getBoolean("voice", true);
	}

	/** host:port of the biometric platform */
	public String getServerAddr() {
		return serverAddr;
	}

	public float getThreshold() {
		return threshold;
	}

	public float getNativeThreshold() {
		return nativeThreshold;
	}

	public boolean isAlive() {
		return alive;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getPoseNum() {
		return poseNum;
	}

	public int getAliveLevel() {
		return aliveLevel;
	}

	public boolean isVoice() {
		return voice;
	}
}
