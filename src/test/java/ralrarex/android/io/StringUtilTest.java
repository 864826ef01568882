/*
 * Exercises StringUtil's splitting, its shared token reader, placeholder filling and charset
 * guessing, and line reading from an in-memory zip through ResourceFile. It also covers the
 * StringUtils text tables.
 */
package ralrarex.android.io;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class StringUtilTest {
	/**
	 * Builds a one-entry zip in memory, so ResourceFile needs no file on disk.
	 */
	static byte[] zip(String name, byte[] data) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		z.closeEntry();
		z.close();
		return b.toByteArray();
	}

	@Test
	public void splitKeepsOrDropsEmptyTokens() {
		assertArrayEquals(new String[] { "a", "b", "" }, StringUtil.split("a,b,", ",", false, false));
		// " a ", "", "b\r" and "" are expected to be trimmed, with the empty pieces dropped.
		assertArrayEquals(new String[] { "a", "b" }, StringUtil.split(" a \n\nb\r\n", "\n"));
		assertArrayEquals(new String[] { "a", "b" }, StringUtil.splitTrimmed(" a | b", "|"));
		assertEquals(0, StringUtil.split(null, ",", false, false).length);
	}

	@Test(timeout = 10000)
	public void tokensAndPlaceholders() {
		// setTokens holds state that nextInt and nextString consume one comma-separated token at a
		// time.
		StringUtil.setTokens("12,-3,名前");
		assertEquals(12, StringUtil.nextInt());
		assertEquals(-3, StringUtil.nextInt());
		assertEquals("名前", StringUtil.nextString());
		// The values are split on tabs, and value i replaces marker <i>.
		assertEquals("森に3人", StringUtil.fillPlaceholders("<0>に<1>人", "森\t3"));
		// a value holding its own marker is put in once
		assertEquals("<0>の<0>", StringUtil.fillPlaceholders("<0>", "<0>の<0>"));
	}

	@Test
	public void decodeGuessesTheCharset() throws Exception {
		assertEquals("依頼書が届きました", StringUtil.decode("依頼書が届きました".getBytes("UTF-8")));
		assertEquals("依頼書が届きました", StringUtil.decode("依頼書が届きました".getBytes("Shift_JIS")));
	}

	@Test
	public void readLinesFromAnArchive() throws Exception {
		ResourceFile f = new ResourceFile(zip("text.txt", "決定\tOK\n\n戻る\tBack".getBytes()));
		// With true, the empty middle line is dropped; without it, all three lines come back.
		assertArrayEquals(new String[] { "決定\tOK", "戻る\tBack" }, StringUtil.readLines(f, "text.txt", true));
		assertEquals(3, StringUtil.readLines(f, "text.txt").length);
		assertNull(StringUtil.readLines(f, "missing.txt"));
		assertNull(f.getEntry("missing.txt"));
		f.close();
	}

	@Test
	public void textTablesLocalizeAndFallBack() {
		StringUtils.loadTexts(new String[][] { { "戻る", "Back" } });
		StringUtils.loadSoftKeys(new String[][] { { "決定", "OK" } });
		assertEquals("Back", StringUtils.localize("戻る"));
		assertEquals("はい", StringUtils.localize("はい"));
		assertEquals("OK", StringUtils.toLabelText("決定"));
		assertEquals("Back", StringUtils.toLabelText("戻る"));
	}
}
