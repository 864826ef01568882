package ralrarex.android.geom;

import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.io.DataStreams;

public final class Point {
	public int x;
	public int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** A point from an {x, y} pair. */
	public Point(int[] xy) {
		this(xy[0], xy[1]);
	}

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** A point written by write, or null where none was. */
	public static Point read(InputStream in) {
		// The flag byte 0 stands for a null point, matching write.
		if (DataStreams.readByte(in) == 0) {
			return null;
		}
		// x is read first because write puts x before y.
		int x = DataStreams.readInt(in);
		return new Point(x, DataStreams.readInt(in));
	}

	public static void write(OutputStream out, Point p) {
		// A null point costs one byte and a present one costs nine.
		DataStreams.writeByte(out, (byte) (p == null ? 0 : 1));
		if (p != null) {
			DataStreams.writeInt(out, p.x);
			DataStreams.writeInt(out, p.y);
		}
	}
}
