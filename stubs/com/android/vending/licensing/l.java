/*
 * Stand-in for the licensing library's refusal answer (com.android.vending.licensing, obfuscated
 * as l): it carries the reason of the refusal.
 */
package com.android.vending.licensing;

public class l {
	private final String reason;

	public l(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		return reason;
	}
}
