/*
 * Checks MathUtils' integer sine, its two point-in-rectangle tests and its integer square root.
 */
package ralrarex.android.math2;

import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilsTest {
	@Test
	public void sineInAllQuarters() {
		assertEquals(0, MathUtils.sin(0));
		// sin(90) is 10000, so results are scaled by 10000; the lines below check symmetry across
		// quarters and negative angles.
		assertEquals(10000, MathUtils.sin(90));
		assertEquals(MathUtils.sin(30), MathUtils.sin(150));
		assertEquals(-MathUtils.sin(20), MathUtils.sin(200));
		assertEquals(MathUtils.sin(330), MathUtils.sin(-30));
	}

	@Test
	public void insideTestsDifferOnEdges() {
		assertFalse(MathUtils.isInsideExclusive(10, 5, 10, 0, 20, 20));
		assertTrue(MathUtils.isInsideInclusive(10, 5, 10, 0, 20, 20));
		assertTrue(MathUtils.isInsideInclusive(30, 20, 10, 0, 20, 20));
		assertTrue(MathUtils.isInsideExclusive(11, 1, 10, 0, 20, 20));
	}

	@Test
	public void integerSquareRoot() {
		// sqrt rounds down: 10 gives 3.
		assertEquals(3, MathUtils.sqrt(10));
		assertEquals(12, MathUtils.sqrt(144));
		assertEquals(0, MathUtils.sqrt(0));
	}
}
