/*
 * Writes each callback's outcome into the owning LicenseChecker. Three of the callbacks set status
 * 1 with result 1, 0 or 2, while a(int) only stores the error code and leaves status unchanged.
 */
package ralrarex.android.license;

import com.android.vending.licensing.k;
import com.android.vending.licensing.l;

final class LicenseCallback implements k {

	final LicenseChecker owner;
	
	LicenseCallback(final LicenseChecker owner) {
		this.owner = owner;
	}

	@Override
	public final void a() {
		owner.status = 1;
		owner.result = 1;		
	}

	@Override
	public final void a(l response) {
		owner.status = 1;
		owner.result = 0;
		owner.reason = response.toString();
	}

	@Override
	public final void a(int errorCode) {
		owner.errorCode = errorCode;
	}

	@Override
	public final void b() {
		owner.status = 1;
		owner.result = 2;
	}
}
