/*
 * On cancel, saves the typed text into the input item and queues the negative item with index 1
 * for the next show call.
 */
package ralrarex.android.dialog;

import android.content.DialogInterface;

/**
 * 취소 일때 동작할 이벤트 연결.
 */
final class CancelListener implements DialogInterface.OnCancelListener
{
	final ShowDialogTask task;

	CancelListener ( ShowDialogTask t )
	{
		this.task = t;
	}

	@Override
	public final void onCancel ( DialogInterface arg0 )
	{
		task.dialog.input.text = task.dialog.editText
				.getText ().toString ();
		task.dialog.pendingResult = new Object[] { task.dialog.negative, 1 };
	}
}
