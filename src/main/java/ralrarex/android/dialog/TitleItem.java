package ralrarex.android.dialog;

import ralrarex.android.io.StringUtils;

/**
 * 알림창 제목.
 */
public final class TitleItem extends ralrarex.android.dialog.DialogItem
{
	/** 제목 문자열. */
	public String text;

	/**
	 * 디폴트 생성자.
	 */
	public TitleItem ()
	{
		// An empty title, so the dialog title is never null.
		this.text = "";
	}

	/**
	 * 제목 문자열 지정.
	 */
	public TitleItem ( String in )
	{
		this.text = StringUtils.toDisplayText ( in );
	}
}
