package ralrarex.android.math;

public final class Vector3 {
	public Vector3() {
		z = y = x = 0.0F;
	}
	
	public Vector3(byte b) {
		set(0.0F, 0.0F, 0.0F);
	}

	public final void add(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Public fields, written in place by add and set.
	 */
	public float x;
	public float y;
	public float z;
}
