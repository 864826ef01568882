/*
 * Checks both of ResourceLocator's stores. Store 0 keeps save records as files under the app's
 * files directory, below the root that ResourceRoot sets. Store 1 loads records from assets by the
 * names passed to setNames.
 */
package ralrarex.android.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.IdleApp;

@RunWith(RobolectricTestRunner.class)
public class ResourceLocatorTest {
	private IdleApp app;

	@Before
	public void start() {
		app = Robolectric.buildActivity(IdleApp.class).setup().get();
		// Reset before each test so that every test starts from the rms root.
		ResourceLocator.init();
		ResourceRoot.setRoot("rms");
	}

	@Test
	public void saveRecordsAreFilesOfStore0() throws Exception {
		ResourceLocator store = ResourceLocator.open(0);
		assertEquals(0, store.recordCount());
		store.writeRecord(2, new byte[] { 1, 2, 3 });
		store.writeRecord(4, new byte[] { 4 });
		// Writing record 2 again replaces it, so the count stays 2 and the record reads back as 5
		// alone.
		store.writeRecord(2, new byte[] { 5 });
		assertEquals(2, store.recordCount());
		assertArrayEquals(new byte[] { 5 }, ResourceLocator.loadRecord(0, 2));
		File file = new File(app.getFilesDir(), "rms/store0/4");
		assertArrayEquals(new byte[] { 4 }, Files.readAllBytes(file.toPath()));
		store.deleteRecord(2);
		assertEquals(1, store.recordCount());
		assertThrows(UncheckedIOException.class, () -> store.read(2));
	}

	@Test
	public void resourceRecordsOfStore1AreAssets() {
		// an asset of the platform's: the game's own come with its data
		ResourceLocator.setNames(new String[] { "absent", "images/clock_font.png" });
		// Record 1 is the name at index 1; its first four bytes are the PNG signature.
		byte[] png = ResourceLocator.loadRecord(1, 1);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		// Index 0 names an absent asset, which loadRecord reports as UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> ResourceLocator.loadRecord(1, 0));
	}
}
