/*
 * Runs LicenseChecker on a Robolectric activity, where the check is expected to settle before
 * check returns, with status 1, result 0 and a NOT_LICENSED reason.
 */
package ralrarex.android.license;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
	@Test
	public void theCheckIsRefused() {
		LicenseChecker lc = new LicenseChecker(Robolectric.buildActivity(Activity.class).setup().get());
		lc.check();
		assertEquals(1, lc.getStatus());
		assertEquals(0, lc.getResult());
		assertTrue(lc.getReason(), lc.getReason().startsWith("NOT_LICENSED"));
	}
}
