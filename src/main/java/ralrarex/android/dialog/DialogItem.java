package ralrarex.android.dialog;

/**
 * 알림창의 명령 항목을 정의하기 위한 클래스.
 */
public class DialogItem
{
	/**
	 * DialogItem을 생성합니다.
	 */
	public DialogItem()
	{
	}
}
