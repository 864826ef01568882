package ralrarex.android.dialog;

import android.widget.EditText;

import ralrarex.android.ui.IApplication;

/**
 * 알림창과 버튼 별로 행동할 코드를 지정할 수 있도록 정의한 확장 알림창.
 */
public abstract class InputDialog
{
	/** 알림창에 표시될 제목. */
	TitleItem title;

	/** 알림창 표시 요청 여부. */
	private boolean shown;

	/** 알림창 이벤트 결과. */
	Object[] pendingResult;

	/** 알림창에 사용되는 에디트텍스트. */
	EditText editText;

	/** 알림창에 표시될 버튼 이름. */
	TextValue positive, negative;

	/** 알림창 입력 항목. */
	InputItem input;

	/**
	 * 알림창 버튼이 눌려졌을때 동작할 코드.
	 */
	public abstract void onResult ( DialogItem p, int index );

	/**
	 * 대기 중인 결과가 있으면 전달하고, 없으면 새 알림창을 표시.
	 */
	public final void show ()
	{
		// Meant to be called repeatedly; a result recorded by a listener is delivered on the next
		// call, which then clears the shown state.
		if ( pendingResult != null )
		{
			this.onResult ( (DialogItem) pendingResult[ 0 ], ( (Integer) pendingResult[ 1 ] )
					.intValue () );
			this.pendingResult = null;
			shown = false;
		}
		else
		{
			// The shown flag stops repeated calls from posting a second dialog while one is still
			// open.
			if ( !shown )
			{
				shown = true;
				IApplication.getInstance ().getHandler ().post ( new ShowDialogTask ( this ) );
			}
		}
	}

	/**
	 * 새 알림창에 항목 추가. 가능한 항목은 TitleItem / InputItem / TextValue(Positive), TextValue(Negative)이다.
	 * 
	 * @param item
	 *            추가할 알림창 항목.
	 */
	public final void addItem ( DialogItem item )
	{
		// Each call replaces any earlier item of the same kind.
		if ( item instanceof TitleItem ) this.title = (TitleItem) item;
		if ( item instanceof InputItem ) this.input = (InputItem) item;
		if ( item instanceof TextValue )
		{
			// The first TextValue becomes the positive button and every later one replaces the
			// negative button.
			if ( positive == null )
				this.positive = (TextValue) item;
			else
				this.negative = (TextValue) item;
		}
	}
}
