package ralrarex.android.ui;

import java.util.ArrayList;

/**
 * Plays the sounds, with a volume (0-255) and a mute switch per channel: channel 0 is music,
 * channel 1 sound effects. A change of volume or mute reaches the sounds already playing.
 */
public final class ScreenManager {
	private static ScreenManager instance;

	private final int[] volumes = { 255, 255 };
	private final boolean[] muted = new boolean[2];
	/** Sounds played so far, whose volume follows their channel. */
	private final ArrayList<Sound> played = new ArrayList<Sound>();

	private ScreenManager() {
	}

	public static synchronized ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	/**
	 * channel must be 0 or 1. The new volume reaches every sound played on that channel so far,
	 * not only later ones.
	 */
	public synchronized void setVolume(int channel, int volume) {
		volumes[channel] = volume;
		apply(channel);
	}

	public synchronized void setMuted(int channel, boolean mute) {
		muted[channel] = mute;
		apply(channel);
	}

	/** Plays the sound from its start on its channel, at the channel's volume. */
	public synchronized void play(Sound sound) {
		sound.play(level(sound.channel));
		// A sound is listed once however often it plays, so apply sets each sound's volume once.
		if (!played.contains(sound)) {
			played.add(sound);
		}
	}

	private int level(int channel) {
		// Muting keeps the stored volume, so unmuting brings back the level set before.
		return muted[channel] ? 0 : volumes[channel];
	}

	private void apply(int channel) {
		for (int i = 0; i < played.size(); i++) {
			Sound s = played.get(i);
			if (s.channel == channel) {
				s.setVolume(level(channel));
			}
		}
	}
}
