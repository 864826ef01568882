package ralrarex.android.ui;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * 音。SpriteSet.sounds[] が持ち、ScreenManager が鳴らす。android.media.MediaPlayer で再生する。
 * Channel 0 is music, which loops; channel 1 is sound effects, which play once.
 */
public final class Sound {
	private static final int READY = 1;
	private static final int PLAYING = 2;

	public final int channel;
	private final byte[] data;
	private MediaPlayer player;

	public Sound(byte[] data, int channel) {
		this.data = data;
		this.channel = channel;
	}

	/** 2 while playing, otherwise 1. */
	public int getState() {
		return player != null && player.isPlaying() ? PLAYING : READY;
	}

	/** Readies the media, which play otherwise does at the first play. */
	public void prepare() {
		if (player == null) {
			player = new MediaPlayer();
			try {
				player.setDataSource(new MediaDataSource() {
					public int readAt(long position, byte[] buffer, int offset, int size) {
						if (position >= data.length) {
							return -1;
						}
						// A read stops at the end of data: with 100 bytes, a read of 64 at
						// position 80 copies 20.
						int n = (int) Math.min(size, data.length - position);
						System.arraycopy(data, (int) position, buffer, offset, n);
						return n;
					}

					public long getSize() {
						return data.length;
					}

					public void close() {
					}
				});
				player.prepare();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// Only music loops. Effects stop at their end and start again only through play.
			player.setLooping(channel == 0);
		}
	}

	/** Plays from the start at volume 0-255. */
	public void play(int volume) {
		prepare();
		setVolume(volume);
		// Rewinding first makes a sound that is already playing restart from its beginning.
		player.seekTo(0);
		player.start();
	}

	public void setVolume(int volume) {
		if (player != null) {
			// Both sides get the same gain: 255 is full, and 128 is about half (0.502).
			player.setVolume(volume / 255.0F, volume / 255.0F);
		}
	}

	public void stop() {
		if (player != null && player.isPlaying()) {
			// The player is paused and rewound rather than released, so the next play reuses it
			// without preparing again.
			player.pause();
			player.seekTo(0);
		}
	}
}
