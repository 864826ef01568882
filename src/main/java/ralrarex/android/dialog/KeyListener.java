package ralrarex.android.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 키 입력 이벤트 연결. The Enter key confirms the input like the positive button.
 */
final class KeyListener implements DialogInterface.OnKeyListener
{
	final ShowDialogTask task;

	KeyListener ( ShowDialogTask t )
	{
		this.task = t;
	}

	/**
	 * Releasing Enter (or the centre key) copies the edited text, records the positive button as
	 * the result and closes the dialog; other keys go on to the dialog.
	 */
	@Override
	public final boolean onKey ( DialogInterface dialog, int keyCode, KeyEvent event )
	{
		if ( keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER )
		{
			// False lets the dialog handle every other key.
			return false;
		}
		// Only the release acts. The press is still consumed, so it never reaches the dialog.
		if ( event.getAction () == KeyEvent.ACTION_UP )
		{
			task.dialog.input.text = task.dialog.editText
					.getText ().toString ();
			// The result pairs the positive button with 1.
			task.dialog.pendingResult = new Object[] { task.dialog.positive, 1 };
			dialog.dismiss ();
		}
		return true;
	}
}
