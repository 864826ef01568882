/*
 * Carries one effect: the sprite it is drawn against, its kind, start offset, payload and timing,
 * plus velocity and acceleration. start resets every field so EffectManager can reuse pooled
 * instances. isExpired, which GameScene polls after each draw, ends the effect after eight 50 ms
 * steps and integrates its motion on each earlier call.
 */
package stage;

import ralrarex.android.scene.Sprite;
import ralrarex.android.scene.Timer;

/**
 * エフェクトのパーティクル。
 */
public final class Particle
{
	/**
	 * スプライト。
	 */
	public Sprite sprite;

	/**
	 * 種類。
	 */
	public int kind;
	
	/**
	 * 開始位置 X のピクセル座標。
	 */
	public float startX;
	/**
	 * 開始位置 Y のピクセル座標。
	 */
	public float startY;

	/**
	 * params。
	 */
	public Object payload;

	/**
	 * 開始時刻。
	 */
	public long startTime;

	/**
	 * 継続時間。
	 */
	public long lifeTime;

	/**
	 * 移動速度 X。[dot/sec]
	 */
	public float velocityX;

	/**
	 * 移動速度 Y。[dot/sec]
	 */
	public float velocityY;

	/**
	 * 加速度 X。[dot/sec^2]
	 */
	public float accelX;

	/**
	 * 加速度 Y。[dot/sec^2]
	 */
	public float accelY;

	/**
	 * 前回更新時刻。
	 */
	protected long lastUpdate;
	
	public final void start(Sprite sprite, int kind, float x, float y, Timer dt, Object payload)
	{
		this.sprite = sprite;
		this.kind = kind;
		this.startX = x;
		this.startY = y;
		// startTime and lastUpdate share one reading, so the first motion step is measured from
		// the start.
		this.startTime = lastUpdate = System.currentTimeMillis();
		this.payload = payload;
		
		// lifeTime stays 0 when no Timer is passed.
		this.lifeTime = 0;
		if (dt != null)
		{
			this.lifeTime = dt.getDuration();
		}
		
		this.velocityX = velocityY = accelX = accelY = 0.0f;
	}
	
	/**
	 * フェードしたかどうかを判定する。
	 */
	public final boolean isExpired()
	{
		// Eight 50 ms steps means the particle expires 400 ms after start.
		int transition = (int)(System.currentTimeMillis() - startTime) / 50;
		if (transition >= 8)
		{
			return true;
		}
		
		float oldX = this.velocityX;
		float oldY = this.velocityY;
		double elapsed = (System.currentTimeMillis() - this.lastUpdate) / 1000.0;
		
		// Position moves by the old velocity and velocity then moves by acceleration, each times
		// the seconds since lastUpdate; e.g. velocity 100 over 0.05 s moves 5 dots.
		this.startX += this.velocityX * elapsed;
		this.startY += this.velocityY * elapsed;
		this.velocityX += this.accelX * elapsed;
		this.velocityY += this.accelY * elapsed;
		
		// 正負の入れ替わりをチェック
		if ((oldX >= 0) && (this.velocityX < 0) || (this.velocityX >= 0) && (oldX < 0))
		{
			this.velocityX = 0;
		}
		if ((oldY >= 0) && (this.velocityY < 0) || (this.velocityY >= 0) && (oldY < 0))
		{
			this.velocityY = 0;
		}
		
		this.lastUpdate = System.currentTimeMillis();
		
		return false;
	}
}
