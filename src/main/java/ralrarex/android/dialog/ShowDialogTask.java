/*
 * Posted by show to the application handler, this builds the alert dialog on that thread and wires
 * listeners that write the pending result back into the owning dialog.
 */
package ralrarex.android.dialog;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;

import ralrarex.android.ui.IApplication;

/**
 * UI 스레드에서 알림창을 표시하는 작업.
 */
final class ShowDialogTask implements Runnable
{
	/** 알림창. */
	final InputDialog dialog;

	/**
	 * 알림창을 지정.
	 * 
	 * @param d
	 *            표시될 알림창.
	 */
	ShowDialogTask ( InputDialog d )
	{
		this.dialog = d;
	}

	/**
	 * 알림창 표시.
	 */
	@Override
	public final void run ()
	{
		IApplication application = IApplication.getInstance ();
		dialog.editText = new EditText ( application );
		// Limits typing to the input item's maxLength, which is 20 unless changed.
		dialog.editText.setFilters ( new InputFilter[] { new InputFilter.LengthFilter ( dialog.input.maxLength ) } );
		dialog.editText.setText ( dialog.input.text );

		AlertDialog.Builder builder = new AlertDialog.Builder ( application );
		// Title, input and both buttons must be added before show, since each is dereferenced
		// here.
		builder.setTitle ( dialog.title.text );
		builder.setView ( dialog.editText );
		builder.setPositiveButton ( dialog.positive.value, new PositiveListener ( this ) );
		builder.setNegativeButton ( dialog.negative.value, new NegativeListener ( this ) );
		builder.setOnCancelListener ( new CancelListener ( this ) );
		builder.setOnKeyListener ( new KeyListener ( this ) );
		builder.show ();
	}
}
