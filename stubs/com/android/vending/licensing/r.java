/*
 * Stand-in for the licensing library's policy (com.android.vending.licensing, obfuscated as r).
 * The stand-in checker refuses whatever the policy, so it holds nothing.
 */
package com.android.vending.licensing;

public class r {
	public r() {
	}
}
