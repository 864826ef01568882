/*
 * Counts calls and reports each time a period has passed, optionally flipping an on/off flag on
 * each firing.
 */
package ralrarex.android.anim;

public final class ToggleTimer {

	private boolean on;
	
	private int period;
	
	private int increment;
	private int threshold;
	
	private int counter;
	private int step;

	private int ticks;
	private int toggles;
	
	private boolean enabled;
	
	private ToggleTimer() {
		on = false;
	}
	
	public ToggleTimer(final int period) {
		this.period    = period;
		
		increment      = 1;
		threshold      = period;

		counter = 0;
		ticks   = 0;
		
		enabled = true;
		
		step           = 1;
	}
	
	private void advance() {
		ticks += increment;
	}
	
	/**
	 * With period 3, the 4th call fires and sets threshold to 7, so the 8th fires next: one firing
	 * every period + 1 calls.
	 */
	public final boolean tick() {
		if (enabled) {
			counter += step;
			if (threshold < counter) {
				threshold = counter + period;
				advance();
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A firing here adds 2 to ticks and flips on, and toggles counts only real changes.
	 */
	public final boolean toggle() {
		final boolean oldState = on;
		
		if (enabled) {
			if (tick()) {
				advance();
				
				if (on)
					on = false;
				else
					on = true;
			}
		}
		
		if (oldState != on)
			toggles++;
		
		return on;
	}
	
	public final int getTicks() { return ticks; }
	
	public final int getToggles() { return toggles; }

	/**
	 * The new period takes effect at the next firing or reset.
	 */
	public final void setPeriod() { period = 6; }
	
	public final boolean isOn() { return on; };
	
	public final void turnOff() { on = false; }
	
	public final void reset() {
		on = false;

		ticks = 0;
		threshold = period;
		counter = 0;
		  
		on = false;
	}
}
