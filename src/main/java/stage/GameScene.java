/*
 * Runs the single game scene, which holds an input panel and a side panel, lays them out for the
 * current orientation and size, and paints active effects over them. initialize must run first: it
 * creates the instance once, records the starting orientation in flipped, loads panel resources
 * from system.dat and adds both panels; any later call returns early. updateLayout sizes the
 * panels, picks the side panel's view type from the free space, toggles the bar and clears effects
 * bound to a resized panel. draw fills black, draws the controls, renders each active particle by
 * kind and then removes the expired ones.
 */
package stage;

import android.graphics.Matrix;

import app.combat.Human;
import game.core.GameState;
import ralrarex.android.asset.AssetLoader;
import ralrarex.android.engine.Entity;
import ralrarex.android.io.ResourceFile;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import app.research.EngineManager;

public final class GameScene extends Scene
{
	protected static GameScene instance;
	
	public static InputPanel mainPanel;
	
	public static SidePanel sidePanel;
	
	protected boolean flipped;
	
	private GameScene()
	{
		super();
	}
	
	/**
	 * 初期化を行う。
	 */
	public static void initialize()
	{
		if (instance == null)
		{
			instance = new GameScene();
		}
		else
		{
			return;
		}
		
		IApplication app = IApplication.getInstance();
		if (!app.isRotated())
		{
			// flipped is true when the app is unrotated yet wider than tall, or rotated yet taller
			// than wide, so updateLayout can compare the current orientation against this starting
			// one.
			instance.flipped = (app.getWidth() > app.getHeight());
		}
		else
		{
			instance.flipped = (app.getWidth() < app.getHeight());
		}
		
		Display disply = Display.getInstance();
		disply.setScene(instance);
		
		// コントロールを生成
		ResourceFile res = null;
		// A failure while reading system.dat is swallowed, so the panels are still created below
		// with whatever resources loaded; finally closes the file in either case.
		try
		{
			res = new ResourceFile(AssetLoader.resolve("system.dat"));
			InputPanel.loadResources(res);
			SidePanel.loadResources(res);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (res != null)
			{
				res.close();
			}
		}
		
		instance.controls.add(mainPanel = InputPanel.create());
		instance.controls.add(sidePanel = SidePanel.create());
	}
	
	@Override
	public final void updateLayout()
	{
		GameState state = GameState.getInstance();
		Display disply = Display.getInstance();
		EffectManager effect = EffectManager.getInstance();
		EngineManager engineManager = EngineManager.getInstance();
		Entity current = engineManager.getEntity(0);
		
		// バーの高さと画面サイズを計測
		if (!disply.isBarMeasured())
		{
			disply.getBarHeight();
		}
		if (!disply.isScreenMeasured())
		{
			disply.measureScreen();
		}
		
		IApplication app = IApplication.getInstance();
		int dispWidth = app.getWidth();
		int dispHeight = app.getHeight();
		int screenWidth = Display.getScreenWidth();
		int panelHeight = disply.getScreenHeight();
		// 以降 dispWidth をレイアウト方向の長さとして使う
		if ((!flipped && ((!app.isRotated() && dispWidth > dispHeight) || (app.isRotated() && dispWidth < dispHeight))) || (flipped && ((!app.isRotated() && dispWidth < dispHeight) || (app.isRotated() && dispWidth > dispHeight))))
		{
			panelHeight = screenWidth;
		}
		else
		{
			dispWidth = dispHeight;
		}
		
		int uiScale = app.getUiScale();	// [%]
		// The side scale below works out to about 75% of uiScale after integer truncation: uiScale
		// 100 gives panelScale 240 and a side scale of 75.
		int panelScale = uiScale * 240 / 100;
		
		// サイドパネルのサイズを決める
		mainPanel.setScale(uiScale);
		sidePanel.setScale(panelScale * 100 / 320);
		
		int oldmw = mainPanel.getWidth();
		int oldmh = mainPanel.getHeight();
		int oldsw = sidePanel.getWidth();
		int oldsh = sidePanel.getHeight();
		// メインパネルとサイドパネルの配置
		int bh = mainPanel.getScale();
		int sh = sidePanel.getScale();
		int mainW, mainH;
		// Both sides are 240% of the scale mainPanel reports, e.g. 240 by 240 at scale 100.
		mainW = bh * 240 / 100;
		mainH = bh * 240 / 100;
		mainPanel.setSize(mainW, mainH);
		sidePanel.setSize(mainPanel.getWidth(), panelHeight);
		
		// サイドパネルの高さと表示形式を空き容量から決める
		int limitHeight1, limitHeight2, limitHeight3;
		// At side scale 75 these thresholds are 120, 67 and 30.
		limitHeight1 = sh * 160 / 100;
		limitHeight2 = sh * 90 / 100;
		limitHeight3 = sh * 40 / 100;
		
		int freeSpace = dispWidth - mainPanel.getHeight();
		int viewType;
		sidePanel.getViewType();
		// Free space below limitHeight3 forces type 2 and below limitHeight1 forces type 1;
		// otherwise the saved preference in saveData.ints[19] is used when present, else 0. With
		// the thresholds 120 and 30, free space 50 picks type 1.
		if (freeSpace < limitHeight3)
		{
			viewType = 2;
		}
		else if (freeSpace < limitHeight1)
		{
			viewType = 1;
		}
		else if (state.saveData != null && state.saveData.ints != null)
		{
			viewType = state.saveData.ints[19];
		}
		else
		{
			viewType = 0;
		}
		if (viewType != sidePanel.getViewType())
		{
			sidePanel.setViewType(viewType);
		}
		// Type 0 keeps limitHeight1, type 1 takes the free space minus the bar height capped at
		// limitHeight2, and any other type gets height 0; e.g. free space 100 with a 20-pixel bar
		// gives 80, capped to 67.
		int sideHeight = limitHeight1;
		if (viewType == 1)
		{
			sideHeight = freeSpace - disply.getBarHeight();
			if (sideHeight >= limitHeight2)
			{
				sideHeight = limitHeight2;
			}
		}
		else if (viewType != 0)
		{
			sideHeight = 0;
		}
		sidePanel.setHeight(sideHeight);
		
		// コントロールの表示をチェック
		boolean visibleS = (viewType == 2) || (mainPanel.getHeight() + sideHeight + disply.getBarHeight() > dispWidth);
		if (engineManager.isRunning())
		{
			visibleS = true;
		}
		if ((visibleS) != disply.isBarVisible())
		{
			disply.setBarVisible(visibleS);
		}
		
		// パネルの位置を確定
		int realWidth = Display.getScreenWidth();
		int realHeight = disply.getScreenHeight();
		// Type 2 gives mainPanel the whole screen at the origin; otherwise it is centred
		// horizontally right above the side panel, in the height the side panel leaves.
		if (viewType == 2)
		{
			mainPanel.setSize(realWidth, realHeight);
			mainPanel.setPosition(0, 0);
		}
		else
		{
			// At main scale 100 the cap is 310 pixels.
			int maxHeight = bh * 310 / 100;
			mainPanel.setHeight(realHeight - sideHeight);
			// The height cap of 310% of the main scale is skipped when the current screen's mode is 2,
			// letting the panel fill the remaining height.
			if (current.mode != 2)
			{
				if (mainPanel.getHeight() > maxHeight)
				{
					mainPanel.setHeight(maxHeight);
				}
			}
			mainPanel.setPosition((realWidth - mainPanel.getWidth()) / 2, realHeight - (sideHeight + mainPanel.getHeight()));
		}
		sidePanel.setSize(realWidth, sideHeight);
		sidePanel.setPosition((realWidth - sidePanel.getWidth()) / 2, realHeight - sideHeight);
		
		// If the side panel plus main panel are taller than the screen, the computed y is
		// negative, so the panel is pinned to the top edge.
		if (mainPanel.getY() < 0)
		{
			mainPanel.setPosition(mainPanel.getX(), 0);
		}
		
		// パーティクルを削除
		mainW = mainPanel.getWidth();
		mainH = mainPanel.getHeight();
		// Effects are placed and scaled from their sprite's position and scale, so a panel whose
		// size changed loses its effects instead of showing them out of place.
		if ((oldsw != sidePanel.getWidth()) || (oldsh != sidePanel.getHeight()))
		{
			effect.removeBySprite(sidePanel);
		}
		if ((oldmw != mainW) || (oldmh != mainH))
		{
			effect.removeBySprite(mainPanel);
		}
	}
	
	@Override
	public final void draw(Colors g)
	{
		Display disply = Display.getInstance();
		boolean antiAliased = false;
		Particle particle = null;
		EffectManager effect = EffectManager.getInstance();
		
		g.setColor(0, 0, 0);
		g.fillRect(0.0f, 0.0f, disply.getWidth(), disply.getHeight());
		
		super.draw(g);
		
		// エフェクト
		for (int i = 0; i < effect.active.size; i++)
		{
			// An exception from one particle, such as a payload of the wrong type, is swallowed so
			// the remaining particles still draw.
			try
			{
				particle = (Particle)effect.active.items[i];
				
				// r is the sprite scale as a fraction (75 gives 0.75), and dt counts 50 ms steps
				// since the particle started.
				float r = particle.sprite.getScale() / 100.0f;
				int dt = (int)(System.currentTimeMillis() - particle.startTime) / 50;
				
				switch (particle.kind)
				{
					case 0:
					{
						Object[] params = (Object[])particle.payload;
						Image src = (Image)params[0];
						float[] array = (float[])params[1];
						// Kind 0 expects an Object[] payload of an image and a float array: [0]
						// and [1] hold the size, [2] to [5] the source rectangle, rounded to the
						// nearest integer. Alpha starts at 160 and drops 18 per step (dt 7 gives
						// 34), while the drawn area grows by 2.5 pixels per step times r, shifted
						// back by half that growth so it widens evenly on both sides.
						int a = 160 - (18 * dt);
						
						if (a > 0)
						{
							int sx1 = (int)(array[2] + 0.5f);
							int sy1 = (int)(array[3] + 0.5f);
							int sx2 = (int)(array[4] + 0.5f);
							int sy2 = (int)(array[5] + 0.5f);
							float w = array[0] * r;
							float h = array[1] * r;
							float d = 2.5f * dt * r;
							float dx = particle.sprite.getX() + (particle.startX * r) - (d / 2.0f);
							float dy = particle.sprite.getY() + (particle.startY * r) - (d / 2.0f);
							g.setBlend(1, a, 255 - a);
							g.drawRegionScaled(src, dx, dy, w + d, h + d, sx1, sy1, sx2, sy2);
							// Blend is set back to 0, 255, 0 after each effect so later drawing is
							// unaffected.
							g.setBlend(0, 255, 0);
						}
					}
					break;
					
					case 2:
					{
						GameState state = GameState.getInstance();
						Human obj = (Human)particle.payload;
						
						// A human no longer in state.humans is skipped, and its fading copy stops
						// showing.
						if (state.humans.indexOf(obj) == -1)
						{
							break;
						}
						// Alpha starts at 128 and drops 15 per step; sp grows from 1.5 by 0.42 per
						// step.
						int a = ((128 - (15 * dt)));

						if (a <= 0)
						{
							break;
						}
						
						Matrix origMtx = g.getMatrix();
						
						antiAliased = g.isAntiAlias();
						
						try
						{
							// 時間とともに拡大する
							float sp = 1.5f + (0.42f * dt);
							
							// 表示倍率
							float sz = state.gameForm.zoom / 100.0f;
							// 基準座標(ドット単位)
							int cx = (state.gameForm.cameraPos.x / 4096);
							int cy = (state.gameForm.cameraPos.y / 4096);
							float x1 = obj.getDisplayX() - cx;
							float y1 = obj.getDisplayY() - cy;
							
							// Scales by r, moves to the sprite origin, scales by sp about the
							// human's on-screen point so it swells in place, then applies the game
							// zoom about the sprite origin and shifts down by screenRect.y times
							// (1 - sz) times r.
							Matrix mtxMove = new Matrix();
							mtxMove.postScale(r, r);
							mtxMove.postTranslate(particle.sprite.getX(), particle.sprite.getY());
							mtxMove.postScale(sp, sp, (int)(x1 * r) + particle.sprite.getX(), (int)(y1 * r) + particle.sprite.getY());
							mtxMove.postScale(sz, sz, particle.sprite.getX(), particle.sprite.getY());
							mtxMove.postTranslate(0, state.gameForm.screenRect.y * (1 - sz) * r);
							
							g.setMatrix(mtxMove);
							g.setBlend(1, a, 255 - a);
							g.setAntiAlias(true);
							obj.draw(g, -cx, -cy);
							g.setBlend(0, 255, 0);
						}
						finally
						{
							// The finally block puts back the anti-alias setting and the matrix
							// even if obj.draw throws.
							g.setAntiAlias(antiAliased);
							g.setMatrix(origMtx);
						}
					}
					break;
				}
			}
			catch (Exception ex)
			{
			}
		}
		
		// The expiry pass runs after drawing and walks backwards so removeAt does not skip
		// entries; each isExpired call also advances that particle's motion.
		for (int i = effect.active.size - 1; i >= 0; i--)
		{
			particle = (Particle)effect.active.items[i];
			
			if (particle.isExpired())
			{
				effect.active.removeAt(i);
			}
		}
	}
	
	@Override
	public final void drawOverlay(Colors g)
	{
		// The overlay is drawn only while the side panel is visible and at least one panel is
		// active.
		if (sidePanel.visible)
		{
			if (sidePanel.isActive() || mainPanel.isActive())
			{
				super.drawOverlay(g);
			}
		}
	}
}
