package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A message box: an AlertDialog with a title, a message and an OK button, shown on the main
 * thread. show() only posts it, so the calling game thread never waits for the main thread.
 * Style 0 is information, 1 warning, 2 error (the dialog's icon).
 */
public class MessageBox {
	private final int style;
	private final String title;
	private String message = "";

	public MessageBox(int style, String title) {
		this.style = style;
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** Posts the box to the main thread; while it is open the application does not finish. */
	public void show() {
		final IApplication app = IApplication.getInstance();
		// The message is taken now; a setMessage() after show() does not change the posted box.
		final String m = message;
		app.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Once the activity is ending, no box is shown and none is counted.
				if (app.isFinishing() || app.isDestroyed()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(app);
				builder.setTitle(title);
				builder.setMessage(m);
				// Any style other than 0 gets the alert icon.
				builder.setIcon(style == 0 ? android.R.drawable.ic_dialog_info
						: android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						app.dialogClosed();
					}
				});
				// Counted before showing; the dismiss listener uncounts it, which lets a pending
				// exitGame() finish.
				app.dialogOpened();
				dialog.show();
			}
		});
	}
}
