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

	/**
	 * Cancelling is recorded the same way as the negative button, with the edited text kept.
	 */
	@Override
	public final void onCancel ( DialogInterface arg0 )
	{
		( (InputDialog) task.dialog ).input.text = ( (InputDialog) task.dialog ).editText
				.getText ().toString ();
		( (InputDialog) task.dialog ).pendingResult = new Object[] {
				( (InputDialog) task.dialog ).negative, 1 };
	}
}
