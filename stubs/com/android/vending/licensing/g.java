/*
 * Stand-in for the licensing library's checker (com.android.vending.licensing, obfuscated as g).
 * The real library cannot be had; this one asks no server and refuses every check.
 */
package com.android.vending.licensing;

import android.content.Context;

public class g {
	/**
	 * All arguments are ignored, unlike the library's checker, which keeps them.
	 */
	public g(Context context, r policy, String publicKey) {
	}

	/** Checks the licence: always refused, answered at once through k.a(l). */
	public synchronized void a(k callback) {
		callback.a(new l("NOT_LICENSED: licensing library stand-in, no licence can be granted"));
	}
}
