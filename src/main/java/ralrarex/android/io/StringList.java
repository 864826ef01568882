/*
 * Keeps objects in insertion order and doubles the backing array when it is full; contains
 * compares by identity, not equals.
 */
package ralrarex.android.io;

/**
 * 伸長する配列。items[0..size) が有効な要素。
 */
public final class StringList {
	public Object[] items = new Object[8];
	public int size;

	public void add(Object o) {
		insertAt(o, size);
	}

	public void insertAt(Object o, int index) {
		if (size == items.length) {
			Object[] grown = new Object[items.length * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		// Shifts items[index..size) one place to the right; index must lie within 0..size.
		System.arraycopy(items, index, items, index + 1, size - index);
		items[index] = o;
		size++;
	}

	public void removeAt(int index) {
		size--;
		System.arraycopy(items, index + 1, items, index, size - index);
		// Clears the vacated last slot so the array no longer holds the removed object.
		items[size] = null;
	}

	public boolean contains(Object o) {
		for (int i = 0; i < size; i++) {
			if (items[i] == o) {
				return true;
			}
		}
		return false;
	}

	public Object lastElement() {
		return items[size - 1];
	}

	public void clear() {
		for (int i = 0; i < size; i++) {
			items[i] = null;
		}
		size = 0;
	}
}
