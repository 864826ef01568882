package ralrarex.android.scene;

import android.graphics.Matrix;

import ralrarex.android.io.StringList;
import ralrarex.android.ui.Colors;

/**
 * シーン: コントロール (Sprite) の集まり。Display が大きさの変わったときに updateLayout を、
 * 毎フレーム draw と drawOverlay を呼ぶ。
 */
public abstract class Scene {
	public StringList controls = new StringList();

	/** Places the controls for the current screen size. */
	public abstract void updateLayout();

	public void draw(Colors g) {
		for (int i = 0; i < controls.size; i++) {
			// Every control must be a Sprite, or the cast throws.
			Sprite c = (Sprite) controls.items[i];
			if (c.visible) {
				// The saved matrix is put back after each control, so no control's transform
				// carries into the next.
				Matrix m = enter(g, c);
				c.draw(g);
				g.setMatrix(m);
			}
		}
	}

	public void drawOverlay(Colors g) {
		for (int i = 0; i < controls.size; i++) {
			Sprite c = (Sprite) controls.items[i];
			if (c.visible) {
				Matrix m = enter(g, c);
				c.drawOverlay(g);
				g.setMatrix(m);
			}
		}
	}

	/** Moves g into the control's coordinates; returns the matrix to restore. */
	private static Matrix enter(Colors g, Sprite c) {
		Matrix saved = g.getMatrix();
		Matrix m = new Matrix(saved);
		m.preTranslate(c.getX(), c.getY());
		// The scale is applied after the move, so it grows from the control's corner. 100 percent
		// is 1.0.
		m.preScale(c.getScale() / 100.0F, c.getScale() / 100.0F);
		g.setMatrix(m);
		return saved;
	}
}
