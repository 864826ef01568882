package app.data;

import ralrarex.android.io.StringUtil;

/**
 * IDと値の列を持つデータ。
 */
public final class Pattern {

    public  int   id;
    public  int[] values;

    /**
     * インスタンス生成(CSVから)。
     */
    public static Pattern load(final String line) {
        Pattern pattern = new Pattern();
        StringUtil.setTokens(line);

        pattern.id = StringUtil.nextInt();
        // A count token comes first and that many values follow; a count of zero gives an empty
        // array.
        pattern.values = new int[StringUtil.nextInt()];
        for (int i = 0; i < pattern.values.length; i++)
            pattern.values[i] = StringUtil.nextInt();
        return pattern;
    }
}
