/*
 * Holds string helpers: left padding by byte length, "<i>" placeholder filling, a charset-guessing
 * byte decoder, delimiter splitting and reading a ResourceFile entry as lines. It also keeps a
 * static token cursor shared by all callers. setTokens must run before nextInt or nextString, and
 * clearTokens drops the tokens. fillPlaceholders and all split variants funnel into the
 * four-argument split.
 */
package ralrarex.android.io;

import java.io.InputStream;

public final class StringUtil {
	public static String padLeft(String name) {
		return padLeft(name, 2, ' ');
	}

	public static String padLeft(String str, int padLen, char padChar) {
		String padding = "";
		// Padding is measured in default-charset bytes, not chars. Each pad char counts as its
		// encoded size.
		int padCharSize = String.valueOf(padChar).getBytes().length;
		// For "7", a width of 2 and ' ', n is 1 and one space gives " 7". A string already at the
		// width gets no padding.
		for (int i = 0, n = padLen - str.getBytes().length; i < n; i += padCharSize) {
			padding += padChar;
		}
		return padding + str;
	}

	public static String fillPlaceholders(String s, String tabbedValues) {
		// Value i replaces every "<i>" in order.
		String[] values = split(tabbedValues, "\t", false, false);
		for (int i = 0; i < values.length; i++) {
			String target = "<" + i + ">";
			String tag = values[i];
			// Each pass scans the whole current string. A value that itself contains "<j>" for a
			// later j is therefore replaced again when j comes up.
			s = replaceAll(s, target, tag);
		}
		return s;
	}

	/**
	 * Scans on after each inserted tag, so a tag that contains target stays as it is; an empty
	 * target loops forever.
	 */
	public static String replaceAll(String s, String target, String tag) {
		int from = 0;
		while (true) {
			int sIndex = s.indexOf(target, from);
			if (sIndex == -1) {
				break;
			}
			s = s.substring(0, sIndex) + tag + s.substring(sIndex + target.length());
			// Resuming after the tag skips what was just inserted. Replacing "a" with "aa" in
			// "aXa" gives "aaXaa" and stops.
			from = sIndex + tag.length();
		}
		return s;
	}

	public static String decode(byte[] bytes) {
		String enc = null;
		int len = bytes.length;
		int i = 0;
		boolean isBinary = false;
		// In the first pass, a 0 byte followed by a byte of at most 127 selects "Unicode" at once.
		// Other control-range bytes only set isBinary, which leaves enc null and falls back to the
		// default charset.
		for (; i < len; i++) {
			int c1 = bytes[i] & 0xFF;
			if (c1 <= 6 || c1 == 127 || c1 == 255) {
				isBinary = true;
				if (c1 == 0 && i < len - 1) {
					if ((bytes[i + 1] & 0xFF) <= 127) {
						enc = "Unicode";
						break;
					}
				}
			}
		}
		if (!isBinary) {
			// In this branch isBinary is reused. It stays true only when no byte is 27 or at least
			// 128, which selects "ASCII".
			isBinary = true;
			for (i = 0; i < len; i++) {
				int u = bytes[i] & 0xFF;
				if (u == 27 || 128 <= u) {
					isBinary = false;
					break;
				}
			}
			if (isBinary) {
				enc = "ASCII";
			} else {
				byte code = 0;
				// Byte 27 followed by any of the listed sequences sets code, and code outranks
				// every score below.
				for (i = 0; i < len - 2; i++) {
					int c1 = bytes[i] & 0xFF;
					int c2 = bytes[i + 1] & 0xFF;
					int c3 = bytes[i + 2] & 0xFF;
					if (c1 == 27) {
						if (c2 == 36 && c3 == 64) {
							code = 1;
							break;
						} else if (c2 == 36 && c3 == 66) {
							code = 1;
							break;
						} else if (c2 == 40 && (c3 == 66 || c3 == 74)) {
							code = 1;
							break;
						} else if (c2 == 40 && c3 == 73) {
							code = 1;
							break;
						} else if (i < len - 3) {
							int c4 = bytes[i + 3] & 0xFF;
							if (c2 == 36 && (c3 == 40) && c4 == 68) {
								code = 1;
								break;
							} else if (i < len - 5 && c2 == 38 && c3 == 64 && c4 == 27 && (bytes[i + 4] & 0xFF) == 36 && (bytes[i + 5] & 0xFF) == 66) {
								code = 1;
								break;
							}
						}
					}
				}
				// Each of the three scans adds the bytes of every lead/trail unit that fits its
				// ranges, then skips past that unit.
				int sjis = 0;
				i = 0;
				while (i < len - 1) {
					int c1 = bytes[i] & 0xFF;
					int c2 = bytes[i + 1] & 0xFF;
					if ((129 <= c1 && c1 <= 159) || (224 <= c1 && c1 <= 252)) {
						if ((64 <= c2 && c2 <= 126) || (128 <= c2 && c2 <= 252)) {
							sjis += 2;
							i++;
						}
					}
					i++;
				}
				int euc = 0;
				i = 0;
				while (i < len - 1) {
					int c1 = bytes[i] & 0xFF;
					int c2 = bytes[i + 1] & 0xFF;
					if ((161 <= c1 && c1 <= 254 && 161 <= c2 && c2 <= 254) || c1 == 142 && (161 <= c2 && c2 <= 223)) {
						euc += 2;
						i++;
					} else if (i < len - 2) {
						int c3 = bytes[i + 2] & 0xFF;
						if (c1 == 143 && (161 <= c2 && c2 <= 254) && (161 <= c3 && c3 <= 254)) {
							euc += 3;
							i += 2;
						}
					}
					i++;
				}
				int utf8 = 0;
				i = 0;
				while (i < len - 1) {
					int c1 = bytes[i] & 0xFF;
					int c2 = bytes[i + 1] & 0xFF;
					if ((192 <= c1 && c1 <= 223) && (128 <= c2 && c2 <= 191)) {
						utf8 += 2;
						i++;
					} else if (i < len - 2) {
						int c3 = bytes[i + 2] & 0xFF;
						if ((224 <= c1 && c1 <= 239) && (128 <= c2 && c2 <= 191) && (128 <= c3 && c3 <= 191)) {
							utf8 += 3;
							i += 2;
						}
					}
					i++;
				}
				// Only a strict winner is chosen. Bytes 195 169 score 2 for both EUC and UTF-8, so
				// no name is set and the default charset is used.
				if (code == 1) {
					enc = "JIS";
				} else if ((euc > sjis) && (euc > utf8)) {
					enc = "EUC";
				} else if ((sjis > euc) && (sjis > utf8)) {
					enc = "Shift_JIS";
				} else if ((utf8 > euc) && (utf8 > sjis)) {
					enc = "UTF-8";
				}
			}
		}
		if (enc != null) {
			try {
				return new String(bytes, enc);
			} catch (Exception ex) {
			}
		}
		return new String(bytes);
	}

	public static String[] split(String s, String delimiter, boolean doTrim, boolean skipNullOrEmpty) {
		String[] ret = new String[0];
		// Null or empty input returns a zero-length array, never null.
		if (s != null && s.length() != 0) {
			StringList lst = new StringList();
			int start = 0;
			int pos;
			String token;
			// The do-while also emits the text after the last delimiter. Without skipping, "a,b,"
			// yields "a", "b" and "".
			do {
				pos = s.indexOf(delimiter, start);
				if (pos == -1) {
					token = "" + s.substring(start);
				} else {
					token = "" + s.substring(start, pos);
					start = pos + delimiter.length();
				}
				if (doTrim) {
					token = token.trim();
				}
				if (!skipNullOrEmpty || (token.length() > 0)) {
					lst.add(token);
				}
			} while (pos != -1);
			ret = new String[lst.size];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = (String) lst.items[i];
			}
		}
		return ret;
	}

	public static String[] readLines(ResourceFile dataFile, String fileName) {
		return readLines(dataFile, fileName, false);
	}

	public static String[] readLines(ResourceFile dataFile, String fileName, boolean skipEmpty) {
		try {
			String[] ret = null;
			InputStream in = null;
			try {
				in = dataFile.openStream(fileName);
				// A null stream from openStream makes the method return null instead of an empty
				// array.
				if (in != null) {
					byte[] bytes = DataStreams.readAll(in);
					// This uses the default charset, not decode, and splits only on "\n", so CR
					// characters stay at the ends of lines.
					String s = new String(bytes);
					ret = split(s, "\n", false, skipEmpty);
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
			return ret;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * Static and shared: one setTokens call resets the cursor for every caller.
	 */
	private static String[] tokens = null;
	private static int tokenIndex;

	public static int nextInt() {
		// Throws NumberFormatException for a non-integer token. Past the last token, or after
		// clearTokens, the array access fails.
		return Integer.parseInt(tokens[tokenIndex++]);
	}

	public static String nextString() {
		return tokens[tokenIndex++];
	}

	public static void setTokens(String csv) {
		tokens = split(csv, ",", false, false);
		tokenIndex = 0;
	}

	public static String[] splitTrimmed(String s, String delimiter) {
		return split(s, delimiter, true, false);
	}

	public static void clearTokens() {
		tokens = null;
	}

	public static String[] split(String s, String delimiter) {
		// Unlike splitTrimmed, this also drops empty tokens.
		return split(s, delimiter, true, true);
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
