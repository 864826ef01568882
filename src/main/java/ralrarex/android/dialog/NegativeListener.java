/*
 * On the negative button, saves the edit box text into the input item and stores the negative item
 * with index 1 as the pending result.
 */
package ralrarex.android.dialog;

import android.content.DialogInterface;

/**
 * 부정 버튼을 눌렀을때 동작할 이벤트 연결.
 */
final class NegativeListener implements DialogInterface.OnClickListener
{
	final ShowDialogTask task;

	NegativeListener ( ShowDialogTask t )
	{
		this.task = t;
	}

	@Override
	public final void onClick ( DialogInterface arg0, int arg1 )
	{
		task.dialog.input.text = task.dialog.editText
				.getText ().toString ();
		task.dialog.pendingResult = new Object[] { task.dialog.negative, 1 };
	}
}
