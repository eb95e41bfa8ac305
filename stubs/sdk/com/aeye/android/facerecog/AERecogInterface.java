/*
 * Stand-in for the face SDK's listener interface (the vendor's SDK is served by no registry).
 */
package com.aeye.android.facerecog;

import android.graphics.Rect;

public interface AERecogInterface {
	/** data: {"image":{"0":"<Base64 picture>"}} */
	void onSnapFinish(int value, String data, Rect faceRect);

	/** value 0: the liveness check passed; data: its message */
	void onRecogFinish(int value, String data);
}
