/*
 * Routes each message from HttpConnectionUtils by its what code. DID_SUCCEED passes obj as the
 * reply string to succeed, and any other code passes the whole message to connectError; subclasses
 * override these empty hooks.
 */
package com.solvovex.rsmc.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Gets the outcome of an HttpConnectionUtils request on the main thread.
 */
public class HttpHandler extends Handler {
	public static final int DID_SUCCEED = 0;
	public static final int DID_ERROR = 1;

	/** made while the activity is built, before its context is attached */
	public HttpHandler(Context context) {
		// Bound to the main looper, not the calling thread's, so replies from background threads
		// run on the UI thread; context is unused.
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == DID_SUCCEED) {
			succeed((String) msg.obj);
		} else {
			connectError(msg);
		}
	}

	/** the reply body */
	protected void succeed(String response) {
	}

	/** no reply: msg.obj is the failure */
	protected void connectError(Message msg) {
	}
}
