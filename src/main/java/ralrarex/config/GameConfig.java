/*
 * Holds shared static settings and loop counters for the game, and builds the remote service URLs
 * from a fixed jar location. init stamps startTime and lastTime with one clock reading, zeroes
 * counter and then calls initUrls, so the URL fields stay null until init or initUrls has run.
 * tick is meant to be called once per main-loop pass to advance counter and refresh lastTime.
 * Every field is public static, so all callers share and can overwrite the same values.
 */
package ralrarex.config;

import ralrarex.android.io.StringUtil;
import ralrarex.android.io.StringUtils;

public final class GameConfig
{
	/**
	 * 実行状態フラグ。
	 */
	public static boolean active = true;
	
	public static int mode = 0;
	
	/**
	 * キャリア ID を指定する。
	 */
	public static String carrierId = "NULLGWDOCOMO";
	
	public static boolean debug = false;			// デバッグモード

    public static boolean flags[] = {
    		false, false, false, false, false, false, false, false, false, false, false,
        };
	private static boolean cachedFlags[] = null;

	public static void reset()
	{
	}

	/**
	 * 起動時の初期化。
	 */
	public static void init()
	{
		// The chained assignment gives both timestamps the same millisecond reading, so lastTime
		// minus startTime starts at zero.
		startTime = lastTime = System.currentTimeMillis();
		counter = 0;
		// Every call to init rebuilds all the URL fields.
		initUrls();
	}

	/**
	 * メインループ 1 回ごとの更新。
	 */
	public static void tick()
	{
		counter++;
		// lastTime holds the wall-clock time of the most recent tick, not of the end of a loop
		// pass.
		lastTime = System.currentTimeMillis();
	}

	/* リソースパスの変換処理("*.gif"=>"*.png", "*.mld"=>"*.ogg") */
	public static String convertAssetName(String name)
	{
		String ret = StringUtil.replaceAll(name, ".gif", ".png");
		ret = StringUtil.replaceAll(ret, ".mld", ".ogg");
		return ret;
	}

	/**
	 * メインループの実行回数。
	 */
	public static int counter = 0;
	
	/**
	 * メインループの開始時刻。
	 */
	public static long startTime = 0;
	
	/**
	 * メインループの終了時刻。
	 */
	public static long lastTime = 0;
	
	/**
	 * アプリがバックグラウンドに行ったかどうか。
	 */
	public static boolean paused = false;
	
	/**
	 * リモートスコアアクセス用のURLを初期化する。
	 */
	public static void initUrls()
    {
		// パッケージ名からサブドメインを生成
		String baseName = "stargame_android_ja";
		String subDomainName = baseName;
		int i = baseName.indexOf('_');
		if (i != -1)
		{
			subDomainName = baseName.substring(0, i);
		}
		
		jarUrl = "http://games.example/j7hjT4ua/gm49/stargame_android_ja.jar";
		
    	// base keeps everything up to and including the last slash, i.e. the directory that holds
    	// the jar, so the PHP endpoints below sit next to it.
    	String base = jarUrl.substring(0, jarUrl.lastIndexOf('/') + 1);
    	String services = base.substring(0, base.indexOf("/", 7)) + "/";
        
        String l = "";
        l += base;
        registUrl = l + "regist.php?uid=1&sid=PL91&pid=49";
        rankingUrl = l + "ranking.php?uid=1&sid=PL91&pid=49";
        registScoreUrl = l + "regist_score.php?uid=1&sid=PL91&pid=49";
        getScoreUrl = l + "get_score.php?uid=1&sid=PL91&pid=49";
       	itemUrl = base + "903/";
    	topUrl = services + "?uid=1&sid=PL91&from=gm49";
        saveUrl = base + "save.php?uid=1&sid=PL91&pid=49";
        jarUrl = "http://games.example/j7hjT4ua/gm49/stargame_android_ja.jar";
        
        // Replaces the services-based topUrl built above with a fixed page chosen by
        // StringUtils.isJapanese().
        topUrl = StringUtils.isJapanese() ? ("http://games.example/android/?pid=49&from=on50") : ("http://games.example/android/en/?pid=49&from=on50");
        // ユニット要求の宛先は設定 (システムプロパティ gameServer) で決まる。
        apiUrl = System.getProperty("gameServer", "http://localhost:8049/") + "unit.php?uid=1&sid=PL91&pid=49";
    }
	
	public static String registUrl;
	public static String rankingUrl;
	public static String registScoreUrl;
	public static String getScoreUrl;
	public static String itemUrl;
	public static String topUrl;
	public static String saveUrl;
	public static String jarUrl;
	public static String apiUrl;

	public static int versionCode;
}
