/*
 * Stand-in for the licensing library's callback (com.android.vending.licensing, obfuscated as k):
 * a() allow, a(l) refuse with a reason, a(int) application error, b() no answer.
 */
package com.android.vending.licensing;

public interface k {
	void a();

	void a(l response);

	void a(int errorCode);

	void b();
}
