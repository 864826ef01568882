/*
 * Starts a license check and exposes its outcome through getters; status stays 0 until
 * LicenseCallback sets it to 1.
 */
package ralrarex.android.license;

import android.app.Activity;

import com.android.vending.licensing.g;
import com.android.vending.licensing.k;
import com.android.vending.licensing.r;

public final class LicenseChecker {
	public LicenseChecker(Activity activity) {
		this.checker = new g(activity, new r(), PUBLIC_KEY);
	}

	/**
	 * The outcome is reset before the callback is handed over, so status 0, result 2 and errorCode
	 * Integer.MAX_VALUE mean no reply yet. reason is not cleared.
	 */
	public final void check() {
		status    = 0;
		result    = 2;
		errorCode = Integer.MAX_VALUE;
		checker.a(callback);
	}

	public final int getStatus() {
		return status;
	}

	public final int getResult() {
		return result;
	}
	
	public final String getReason() {
		return reason;
	}
	
	public final int getErrorCode() {
		return errorCode;
	}

	private k callback = new LicenseCallback(this);
	
	private g checker;

	int status = 0;
	int result = 2;
	String reason;
	int errorCode;

	private static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
}
