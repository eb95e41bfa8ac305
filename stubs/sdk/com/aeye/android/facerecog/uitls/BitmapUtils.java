/*
 * Stand-in for the face SDK's bitmap helper (the vendor's SDK is served by no registry).
 */
package com.aeye.android.facerecog.uitls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtils {

	/** Decodes a Base64 picture. */
	public static Bitmap convertStringToBitmap(String str) {
		byte[] bytes = Base64.decode(str, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
