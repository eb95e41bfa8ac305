package com.solvovex.sixxcx.Util;

/**
 * Shared settings of the larger app.
 */
public class PubInfo {
	/** base URL of the server that pictures are uploaded to */
	public static String URL = "http://localhost:8080";
}
