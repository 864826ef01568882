package app.research;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import game.core.GameState;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.ResourceFile;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import stage.InputPanel;
import stage.SidePanel;

/**
 * The shipped sprite sets load as Task loads them, and every sprite id (with the frames) that a
 * line of the code draws exists in its set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteSetsTest {
	/** Per set: the resource group's record, then {id, frames} of the sprites the code draws. */
	private static final int[][][] DRAWN = {
		// uiSprites: cursors, title bar, banner, icon grids, popups, emotes, fonts, gauges, arrows, bars, corners
		{ { 0 }, { 0, 1 }, { 1, 1 }, { 3, 1 }, { 4, 1 }, { 6, 1 }, { 10, 1 }, { 11, 1 }, { 19, 1 }, { 20, 1 }, { 22, 1 },
			{ 23, 70 }, { 25, 13 }, { 29, 13 }, { 30, 13 }, { 32, 13 }, { 33, 1 }, { 38, 13 }, { 39, 13 }, { 40, 2 },
			{ 43, 1 }, { 52, 1 }, { 53, 1 }, { 54, 4 }, { 55, 13 }, { 56, 4 }, { 65, 1 }, { 66, 1 }, { 72, 1 },
			{ 79, 13 }, { 81, 1 }, { 96, 4 } },
		// figureSprites: figure animations up to 84; 11 runs to frame 30; the harvest (41) 12 frames past its -99
		{ { 1 }, { 11, 31 }, { 41, 17 }, { 84, 1 } },
		// portraitSprites: portraits
		{ { 2 }, { 0, 1 }, { 1, 1 } },
		// enemySprites: enemy animations named by the patterns
		{ { 4 }, { 15, 1 } },
		// backgroundSprites: the town background strip
		{ { 6 }, { 0, 2 } },
		// effectSprites: effects and the notice; 11 is drawn up to frame 22
		{ { 8 }, { 1, 1 }, { 2, 1 }, { 4, 1 }, { 5, 1 }, { 7, 1 }, { 9, 1 }, { 11, 23 }, { 12, 1 }, { 13, 1 } },
		// iconSprites: board effects, markers, hud icons
		{ { 10 }, { 1, 3 }, { 4, 2 }, { 5, 2 }, { 6, 1 }, { 7, 1 }, { 8, 1 }, { 9, 1 }, { 10, 16 }, { 17, 1 }, { 22, 1 },
			{ 25, 14 }, { 26, 1 }, { 30, 1 }, { 31, 3 }, { 32, 1 }, { 33, 1 }, { 34, 3 }, { 35, 1 }, { 36, 2 },
			{ 37, 1 }, { 38, 3 }, { 41, 5 }, { 42, 2 }, { 44, 1 }, { 46, 1 }, { 47, 2 }, { 48, 2 }, { 49, 1 },
			{ 50, 1 }, { 51, 1 }, { 52, 2 }, { 58, 1 }, { 68, 6 }, { 72, 1 }, { 83, 1 }, { 87, 1 } },
		// spaceSprites: town marks and the map panel marker
		{ { 11 }, { 2, 16 }, { 12, 1 } },
		// statusSprites: stepped with the enemies' frames
		{ { 12 }, { 3, 8 }, { 4, 8 }, { 10, 8 } },
		// mapSprites: world map, board chips of building kinds 0-10, trigger and map animations
		{ { 15 }, { 2, 16 }, { 3, 1 }, { 6, 1 }, { 8, 16 }, { 9, 1 }, { 10, 1 }, { 11, 1 }, { 13, 2 }, { 14, 1 },
			{ 15, 1 }, { 30, 8 }, { 39, 4 } },
		// vehicleSprites: vehicle animations 0-2
		{ { 17 }, { 2, 1 } },
	};

	/**
	 * Reads the whole asset into memory; the stream closes even when reading fails.
	 */
	private static byte[] asset(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			return DataStreams.readAll(in);
		}
	}

	/** The set of store 1 record n, read as Task reads it. */
	private static SpriteSet load(int n) throws Exception {
		// The group name from row 1 of RESOURCE_GROUPS names both the asset file and, with ".txt"
		// added, the set's description inside it.
		String group = GameState.RESOURCE_GROUPS[1][n];
		return SpriteSet.load(new ResourceFile(asset(group)), group + ".txt");
	}

	private static boolean hasMarker(Sprite s, int part, int marker) {
		for (int f = 0; f < s.getFrameCount(); f++) {
			// A frame with too few parts is skipped, not indexed. Element 1 of a part holds the
			// value compared with the marker.
			if (s.getParts(f).length > part && s.getPart(f, part)[1] == marker) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void everyDrawnIdExists() throws Exception {
		for (int[][] set : DRAWN) {
			// Row 0 of each DRAWN entry holds the record number, not a sprite id, so the sprite
			// rows below start at k = 1.
			SpriteSet s = load(set[0][0]);
			for (int i = 0; i < s.images.length; i++) {
				// Every image of the set must have a non-zero width, not only the images the
				// listed sprites use.
				assertTrue(set[0][0] + " image " + i, s.images[i].getWidth() > 0);
			}
			for (int k = 1; k < set.length; k++) {
				String at = GameState.RESOURCE_GROUPS[1][set[0][0]] + " sprite " + set[k][0];
				assertTrue(at, set[k][0] < s.sprites.length);
				// The frame count must be at least the listed number: {11, 31} needs frames 0 to
				// 30.
				assertTrue(at, s.sprites[set[k][0]].getFrameCount() >= set[k][1]);
			}
		}
	}

	@Test
	public void markersAndDigitsWhereTheCodeLooksForThem() throws Exception {
		SpriteSet figures = load(1);
		for (int id = 0; id < figures.sprites.length; id++) {
			// Every figure sprite must carry -99 in part 0 of some frame, not just the sprites
			// listed in DRAWN.
			assertTrue("hit frame of figure " + id, hasMarker(figures.sprites[id], 0, -99));
		}
		assertTrue(hasMarker(figures.sprites[11], 0, -9));
		assertTrue(hasMarker(figures.sprites[82], 3, -9));
		SpriteSet enemies = load(4);
		for (int id = 0; id < enemies.sprites.length; id++) {
			assertTrue("hit frame of enemy " + id, hasMarker(enemies.sprites[id], 0, -99));
			// Frame 0 of every enemy needs at least three parts.
			assertTrue(enemies.sprites[id].getParts(0).length >= 3);
		}
		assertTrue(hasMarker(load(10).sprites[31], 0, -99));
		assertTrue(hasMarker(load(12).sprites[10], 0, -9));
		SpriteSet ui = load(0);
		for (int font : new int[] { 25, 29, 30, 32, 38, 39, 55, 79 }) {
			// Frames 0-12 make the 13 frames that DRAWN lists for each of these fonts. Part 0 must
			// not hold a negative marker in any of them.
			for (int f = 0; f <= 12; f++) {
				assertTrue(ui.sprites[font].getPart(f, 0)[1] >= 0);
			}
		}
	}

	@Test
	public void soundsAndPanelResources() throws Exception {
		SpriteSet sounds = load(14);
		assertEquals(38, sounds.sounds.length);
		for (int i = 0; i < sounds.sounds.length; i++) {
			// Sounds 0-6 are on channel 0 and sounds 7-37 on channel 1.
			assertEquals("channel of sound " + i, i < 7 ? 0 : 1, sounds.sounds[i].channel);
		}
		ResourceFile system = new ResourceFile(asset("system.dat"));
		InputPanel.loadResources(system);
		SidePanel.loadResources(system);
		// More than 23 sprites means id 23 exists in the panel set.
		assertTrue(SpriteSet.load(system, "panel.txt").sprites.length > 23);
	}
}
