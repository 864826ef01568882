/*
 * Parses a CSV line into an id followed by a count and that many integers.
 */
package app.data;

import ralrarex.android.io.StringUtil;

/**
 * IDと値の列を持つデータ。
 */
public final class Pattern {

    public  int   id;
    public  int[] animationIds;

    /**
     * インスタンス生成(CSVから)。
     */
    public static Pattern parse(final String line) {
        Pattern pattern = new Pattern();
        StringUtil.setTokens(line);

        pattern.id = StringUtil.nextInt();
        // The count token sizes the array before its values are read; a count of 0 gives an empty
        // array.
        pattern.animationIds = new int[StringUtil.nextInt()];
        for (int i = 0; i < pattern.animationIds.length; i++)
            pattern.animationIds[i] = StringUtil.nextInt();
        return pattern;
    }
}
