/*
 * On the positive button, saves the edit box text into the input item and stores the positive item
 * with index 1, which the next show call delivers.
 */
package ralrarex.android.dialog;

import android.content.DialogInterface;

/**
 * 긍정 버튼을 눌렀을때 동작할 이벤트 연결.
 */
final class PositiveListener implements DialogInterface.OnClickListener
{
	final ShowDialogTask task;

	PositiveListener ( ShowDialogTask t )
	{
		this.task = t;
	}

	@Override
	public final void onClick ( DialogInterface arg0, int arg1 )
	{
		task.dialog.input.text = task.dialog.editText
				.getText ().toString ();
		task.dialog.pendingResult = new Object[] { task.dialog.positive, 1 };
	}
}
