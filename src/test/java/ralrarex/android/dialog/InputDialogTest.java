/*
 * Each test builds an InputDialog with a title, a text box and two choice items, shows it, then
 * acts on the shown AlertDialog. The tests then call show again, because they expect a closed
 * dialog's result to reach onResult at that next show, not when it closes. The fields got, text
 * and results record what onResult received.
 */
package ralrarex.android.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ralrarex.android.ui.IdleApp;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {
	private final TextValue ok = new TextValue("OK");
	private final TextValue no = new TextValue("やめる");
	private DialogItem got;
	private String text;
	private int results;
	private InputDialog d;
	private AlertDialog dlg;

	/**
	 * Runs the main looper's pending work so that shows and dismissals take effect before the
	 * asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows the dialog; the result of the last one comes first. */
	private void show() {
		d.show();
		idle();
		// Taken after each show, so dlg is whichever dialog is now on screen, including the same
		// one when none new was made.
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Before
	public void open() {
		Robolectric.buildActivity(IdleApp.class).setup();
		d = new InputDialog() {
			@Override
			public void onResult(DialogItem p, int index) {
				got = p;
				// The text is copied inside the callback, so later edits to the box cannot change
				// what the test checks.
				text = input.text;
				results++;
			}
		};
		d.addItem(new TitleItem("名前"));
		d.addItem(new InputItem("abc"));
		d.addItem(ok);
		d.addItem(no);
		show();
	}

	@Test
	public void okHandsTheTypedTextBackOnTheNextShow() {
		show(); // while it is open, no second dialog
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(dlg.isShowing());
		assertEquals("名前", shadowOf(dlg).getTitle().toString());
		assertEquals("abc", d.editText.getText().toString());
		// the box takes no more than the item's maxLength (20)
		d.editText.setText("abcdefghijklmnopqrstuvwxyz");
		assertEquals("abcdefghijklmnopqrst", d.editText.getText().toString());
		d.editText.setText("xyz");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dlg.isShowing());
		// Closing alone calls nothing back; the count moves only on the following show.
		assertEquals(0, results);
		show();
		assertEquals(1, results);
		assertSame(ok, got);
		assertEquals("xyz", text);
		show(); // the result taken, the next call asks again
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("xyz", d.editText.getText().toString());
	}

	@Test
	public void enterConfirmsLikeOkAndAnEmptyEntryComesBackEmpty() {
		d.editText.setText("");
		dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Key down alone leaves the dialog open; enter confirms on key up.
		assertTrue(dlg.isShowing());
		dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
		assertFalse(dlg.isShowing());
		show();
		assertSame(ok, got);
		assertEquals("", text);
	}

	@Test
	public void cancelAndTheOtherButtonComeBackAsNo() {
		d.editText.setText("c");
		// Cancelling, like the negative button below, is reported as the second choice item and
		// still carries the box's text.
		dlg.cancel();
		idle();
		show();
		assertSame(no, got);
		assertEquals("c", text);
		show();
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		show();
		assertEquals(2, results);
		assertSame(no, got);
	}
}
