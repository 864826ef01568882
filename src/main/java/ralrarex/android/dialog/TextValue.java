package ralrarex.android.dialog;

import ralrarex.android.io.StringUtils;

/**
 * Text Value가 어떤 것인지 정의.
 */
public final class TextValue extends DialogItem
{
	/** 문자열. */
	public String value;

	/**
	 * 생성자, Text Value가 어떤 텍스트로 이루어져 있는지 지정.
	 * @param text Text Value.
	 */
	public TextValue (String text)
	{
		// The label form assigned next is the value that is kept.
		this.value = StringUtils.toDisplayText(text);
		
		this.value = StringUtils.toLabelText(text);
	}
}
