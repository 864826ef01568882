package ralrarex.android.dialog;

import ralrarex.android.io.StringUtil;

/**
 * 알림창 입력 항목.
 */
public final class InputItem extends ralrarex.android.dialog.DialogItem
{
    /**
     * (읽기 쓰기 사용) 알림창에 표시될 텍스트 버퍼.
     */
    public String text;

    /**
     * (읽기 쓰기 사용) 입력 최대 길이.
     */
    public int maxLength;

    /**
     * 초기 텍스트를 지정하는 생성자. 백스페이스 문자는 제거된다.
     */
    public InputItem ( String in )
    {
        // Backspace characters are removed so they do not reach the edit box.
        text = StringUtil.replaceAll ( in, "\b", "" );
        // Default input length limit.
        maxLength = 20;
    }
}
