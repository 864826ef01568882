/*
 * Pools Particle objects behind a lazily created singleton. A pooled particle that is not in the
 * active list is reused before a new one is allocated. GameScene draws the active list and drops
 * expired entries from it on each draw, and removeBySprite discards effects tied to a panel whose
 * size changed.
 */
package stage;

import ralrarex.android.io.StringList;
import ralrarex.android.scene.Sprite;
import ralrarex.android.scene.Timer;

/**
 * エフェクトを管理する。
 */
public final class EffectManager
{
	protected static EffectManager instance;
	
	public StringList active;
	
	private StringList pool;
	
	private EffectManager()
	{
		this.active = new StringList();
		this.pool = new StringList();
	}
	
	// インスタンスを取得する。
	public static EffectManager getInstance()
	{
		if (instance != null)
		{
			return instance;
		}
		
		instance = new EffectManager();
		return instance;
	}
	
	/**
	 * エフェクトを割り当てる。
	 */
	public final Particle spawn(Sprite sprite, int kind, float x, float y, Timer dt, Object payload)
	{
		Particle ps = null;
		// Each contains call searches the active list, so one spawn can cost pool size times
		// active size comparisons; a new particle is allocated only when every pooled one is
		// active.
		for (int i = 0; i < this.pool.size; i++)
		{
			ps = (Particle)this.pool.items[i];
			if (!this.active.contains(ps))
			{
				break;
			}
			else
			{
				ps = null;
			}
		}
		
		if (ps == null)
		{
			ps = new Particle();
			this.pool.add(ps);
		}
		ps.start(sprite, kind, x, y, dt, payload);
		this.active.add(ps);
		
		return ps;
	}
	
	/**
	 * 指定されたスプライトを含むエフェクトを削除する。
	 */
	public final void removeBySprite(Sprite sprite)
	{
		Particle ps;
		
		// Walking from the end keeps the indices of entries not yet visited valid after removeAt
		// shifts the later items down.
		for (int i = this.active.size - 1; i >= 0; i--)
		{
			ps = (Particle)this.active.items[i];
			if (ps.sprite == sprite)
			{
				this.active.removeAt(i);
			}
		}
	}
}
