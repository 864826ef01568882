/*
 * Animates a rectangle that collapses to a point or line and expands back to full size, in one of
 * five modes chosen at construction. The constructor fixes the full geometry and the per-call
 * amounts, then runs the collapse to its end so the object starts collapsed. open() and close()
 * pick a direction, and each update() call moves the frame one step that way. getState() reports
 * progress and getRect() exposes the frame. Modes 0 and 3 work in two stages, height then width on
 * collapse and width then height on expand, while modes 1, 2 and 4 change only the width.
 */
package ralrarex.android.anim;

import ralrarex.android.geom.Point;
import ralrarex.android.geom.Rect2;

public final class SpriteAnimation {
	
	/**
	 * rect gives the full-size frame and point the per-call amounts. After the mode block, advance
	 * is called until it returns true, so for modes 0 to 4 a new object starts fully collapsed
	 * with status 5.
	 */
	public SpriteAnimation(final Rect2 rect, final Point point, final int mode) {
		this.mode = mode;
		
		if (this.mode == 0) {
			originX = frame.x = rect.x;
			originY = frame.y = rect.y;

			width  = frame.width  = rect.width;
			height = frame.height = rect.height;
			
			// With rect x 100 and width 40, the expanded frame runs from minX 80 to 120, centred
			// on originX.
			minX  = originX - width / 2;
			minY = originY - height / 2;
			
			stepX = point.x;
			stepY = point.y;
			
			// Speed is twice the step, so while the near edge moves by step the far edge moves the
			// same amount the other way, and the frame stays centred on the origin.
			speedX = 2 * stepX;
			speedY = 2 * stepY;
			
			maxX = width / 2;
			maxY = height / 2;
			
			// The offsets start at their maximum to match the collapsed frame, and expanding
			// lowers them to 0.
			offsetX = maxX;
			offsetY = maxY;
		}
		else if (this.mode == 1) {
			originX = frame.x = rect.x;
			originY = frame.y = rect.y;
			
			width  = frame.width  = rect.width;
			height = frame.height = rect.height;
			
			minX = width;
			minY = height;
			
			stepX = 0;
			stepY = 0;
			
			speedX = point.x;
			speedY = point.y;
			
			maxX = width;
			maxY = height;
			
			offsetX = 0;
			offsetY = 0;
		}
		else if (this.mode == 2) {
			originX = frame.x = rect.x;
			originY = frame.y = rect.y;
			
			width  = frame.width  = rect.width;
			height = frame.height = rect.height;
			
			minX = width;
			minY = height;
			
			stepX = point.x;
			stepY = point.y;
			
			speedX = point.x;
			speedY = point.y;
			
			maxX = width;
			maxY = height;
			
			offsetX = 0;
			offsetY = 0;
		}
		else if (this.mode == 3) {
			originX = frame.x = rect.x;
			originY = frame.y = rect.y;
			
			width  = frame.width  = rect.width;
			height = frame.height = rect.height;
			
			minX = width;
			minY = height;
			
			stepX = 0;
			stepY = 0;
			
			speedX = point.x;
			speedY = point.y;
			
			maxX = width;
			maxY = height;
			
			offsetX = 0;
			offsetY = 0;
		}
		else if (this.mode == 4) {
			// Mode 4 puts the origin's x at rect.width, not rect.x. Expanding moves frame.x from
			// there down to 0 while the width grows, so the right edge stays fixed and the frame
			// grows leftward.
			originX = frame.x = rect.width;
			originY = frame.y = rect.y;
			
			width  = frame.width  = rect.width;
			height = frame.height = rect.height;
			
			minX = width;
			minY = height;
			
			stepX = point.x;
			stepY = point.y;
			
			speedX = point.x;
			speedY = point.y;

			maxX = width;
			maxY = height;

			offsetX = rect.width;
			offsetY = 0;
		}

		while (!advance());
	}
	
	/**
	 * Steps the collapse once. Returns true only on the call after collapseStage has reached 101.
	 * status is 3 while shrinking, 4 between the two stages and 5 when collapsed.
	 */
	private boolean advance() {
		// Clearing expandStage here means an expand cut short by close restarts from its first
		// stage on the next open.
		expandStage = 0;
		
		if (mode == 0) {
			if (collapseStage == 101) {
				status = 5;
				
				return true;
			}

			status = 3;

			// Height bottoms out at 1, not 0, so the frame is a one-pixel line when stage 1
			// begins. Because these are two separate ifs, stage 1 starts in the same call.
			if (collapseStage == 0) {
				offsetY    += stepY;
				frame.y    += stepY;
				frame.height -= speedY;
				
				if (offsetY >= maxY)
					offsetY = maxY;
				
				if (frame.y >= originY)
					frame.y = originY;
				
				if (frame.height <= 0)
					frame.height = 1;
				
				if (frame.y == originY && frame.height == 1) {
					status = 4;
					collapseStage++;
				}
			}
			
			if (collapseStage == 1) {
				offsetX   += stepX;
				frame.x   += stepX;
				frame.width -= speedX;
				
				if (offsetX >= maxX)
					offsetX = maxX;
				
				if (frame.x >= originX)
					frame.x = originX;
				
				if (frame.width <= 0)
					frame.width = 0;
				
				if (frame.x == originX && frame.width == 0) {
					// Height is zeroed only at the very end, leaving both width and height at 0.
					frame.height = 0;
					collapseStage = 101;
				}
			}
		}
		else if (this.mode == 1) {
			if (collapseStage == 101) {
				status = 5;
				
				return true;
			}

			status = 3;

			frame.width -= speedX;
			if (frame.width <= 0)
				frame.width = 0;
			
			if (frame.width == 0)
				collapseStage = 101;
		}
		else if (mode == 2) {
			if (collapseStage == 101) {
				status = 5;
				
				return true;
			}

			status = 3;

			// x slides right by the same amount the width shrinks, so the right edge stays put.
			// Once width is 0 and x has reached the stored width, x and offsetX snap back to 0,
			// and expand regrows the width from there.
			offsetX += speedX;
			frame.x += speedX;
			frame.width -= speedX;
			if (frame.width <= 0)
				frame.width = 0;
			
			if (frame.x >= width)
				frame.x = width;
			
			if (offsetX >= maxX)
				offsetX = maxX;
			
			if (frame.width == 0 && frame.x == width) {
				frame.x = 0;
				offsetX = 0;
				collapseStage = 101;
			}
		}
		else if (mode == 3) {
			if (collapseStage == 101) {
				status = 5;
				
				return true;
			}

			status = 3;

			// Unlike mode 0, these stages are else-if, so the call that reaches height 1 does not
			// also start shrinking the width.
			if (collapseStage == 0) {
				frame.height -= speedY;
				if (frame.height <= 0)
					frame.height = 1;
				
				if (frame.height == 1) {
					status = 4;
					collapseStage++;
				}
			}
			else if (collapseStage == 1) {
				frame.width -= speedX;
				if (frame.width <= 0)
					frame.width = 0;
				
				if (frame.width == 0)
					collapseStage = 101;
			}
		}
		else if (mode == 4) {
			if (collapseStage == 101) {
				status = 5;
				
				return true;
			}

			status = 3;
			
			frame.width -= speedX;
			if (frame.width <= 0)
				frame.width = 0;

			if (frame.width == 0) {
				collapseStage = 101;
				// Setting x to the full width is the point from which mode 4's expand moves left.
				frame.x = width;
			}
		}
		
		return false;
	}

	/**
	 * 0 means expanding, 1 an expand stage change and 2 fully expanded; 3 means collapsing, 4 a
	 * collapse stage change and 5 collapsed.
	 */
	public final int getState() {
		return status;
	}
	
	/**
	 * Status is set to 0 at once, before the first expand step.
	 */
	public final void open() {
		if (active == true)
			active = false;
		
		running = true;
		
		status = 0;
	}

	public final void close() {
		if (running == true)
			running = false;
		
		active = true;

		status = 3;
	}

	/**
	 * Steps the expand once, only while running. expandStage 100 means full size and gives status 2;
	 * status 1 marks the change of stage.
	 */
	public final void update() {
		// collapseStage is reset on every expand step, so a later close restarts the collapse from
		// its first stage.
		if (running) {
			collapseStage = 0;
			
			if (mode == 0) {
				if (expandStage == 100) {
					status = 2;
				}
				else {
					status = 0;
					
					// Height stays at 1 while x moves left by step and width grows by twice step.
					// For example, with width 40 and step 2 it takes 10 calls to reach x minX and
					// width 40, and then stage 1 runs in the same call.
					if (expandStage == 0) {
						offsetX -= stepX;
						frame.x -= stepX;
						
						frame.width += speedX;
						frame.height = 1;

						if (offsetX < 0)
							offsetX = 0;
						
						if (frame.x <= minX)
							frame.x = minX;
						
						if (frame.width >= width)
							frame.width = width;
						
						if (frame.x == minX && frame.width == width) {
							expandStage++;
							status = 1;
						}
					}
					
					if (expandStage == 1) {
						offsetY -= stepY;
						frame.y -= stepY;
						
						frame.height += speedY;
						
						if (offsetY < 0)
							offsetY = 0;
						
						if (frame.y <= minY)
							frame.y = minY;
						
						if (frame.height >= height)
							frame.height = height;
						
						// expandStage 100 is set on the step that finishes, and status 2 appears
						// only on the following update.
						if (frame.y == minY && frame.height == height)
							expandStage = 100;
					}
				}
			}
			else if (mode == 1) {
				if (expandStage == 100) {
					status = 2;
				}
				else {
					status = 0;
					frame.width += speedX;
					
					if (frame.width >= width)
						frame.width = width;

					if (frame.width == width)
						expandStage = 100;
				}
			}
			else if (mode == 2) {
				if (expandStage == 100) {
					status = 2;
				}
				else {
					status = 0;
					frame.width += speedX;
					
					if (frame.width >= width)
						frame.width = width;

					if (frame.width == width)
						expandStage = 100;
				}
			}
			else if (mode == 3) {
				if (expandStage == 100) {
					status = 2;
				}
				else {
					status = 0;
					
					if (expandStage == 0) {
						frame.width += speedX;
						frame.height = 1;
						
						if (frame.width >= width)
							frame.width = width;
						
						if (frame.width == width) {
							status = 1;
							expandStage++;
						}
					}
					else if (expandStage == 1) {
						frame.height += speedY;
						if (frame.height >= height)
							frame.height = height;
						
						if (frame.height == height)
							expandStage = 100;
					}
				}
			}
			else if (mode == 4) {
				if (expandStage == 100) {
					status = 2;
				}
				else {
					status = 0;
					offsetX -= speedX;
					
					frame.width += speedX;
					frame.x -= stepX;

					if (frame.width >= width)
						frame.width = width;
					
					if (frame.x <= 0)
						frame.x = 0;
					
					if (offsetX <= 0)
						offsetX = 0;

					if (frame.width == width && frame.x == 0)
						expandStage = 100;
				}
			}
		}

		// open and close keep running and active exclusive, so only one direction moves the frame
		// per call. Before the first open or close both are false and update changes nothing.
		if (active)
			advance();
	}

	/**
	 * One array is allocated on the first call and overwritten by every later call. It holds
	 * originX, originY, then the frame's x, y, width and height, so copy it to keep a snapshot.
	 */
	public final int[] getRect() {
		if (coord == null)
			coord = new int[6];

		coord[0] = originX;
		coord[1] = originY;
	
		coord[2] = frame.x;
		coord[3] = frame.y;
		coord[4] = frame.width;
		coord[5] = frame.height;

		return coord;
	}

	//
	// Members
	//

	private Rect2 frame = new Rect2();
	/**
	 * Clamped to the range 0 to maxX or maxY by the steps; getRect does not return them.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Stages 0 and 1 are the collapse stages and 101 means done; expandStage uses 0, 1 and 100 the
	 * same way.
	 */
	private int collapseStage = 0;
	
	private int expandStage = 0;
	
	private int originX;
	private int originY;
	
	private int width;
	private int height;

	private int minX;
	private int minY;
	
	private int stepX;
	private int stepY;
	
	private int speedX;
	private int speedY;

	private int maxX;
	private int maxY;
	
	/**
	 * running makes update expand and active makes it collapse.
	 */
	private boolean running = false;
	private boolean active  = false;

	private int[] coord = null;
	/**
	 * Holds -1 only until the constructor's collapse loop sets it.
	 */
	private int status = -1;

	private int mode = 0;

}
