/*
 * Integer math helpers: a power of two by doubling, an integer square root refined by Newton
 * steps, rectangle tests with and without edges, and a table-based sine scaled by 10000.
 */
package ralrarex.android.math2;

import ralrarex.android.math.Vector3;

/**
 * 수학 관련 유틸리티 제공 커스텀 클래스.
 */
public final class MathUtils
{
    private static int[] intBuffer = new int[2];
    private static float[] floatBuffer = new float[3];
    private static Vector3 itemA = new Vector3( (byte) 0 );
    private static Vector3 itemB = new Vector3();
    private static Vector3[] itemArray = { new Vector3(), new Vector3() };
    /** 0~90도의 사인 값에 10000을 곱한 표. */
    private static final int[] SIN_TABLE = {
        0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079,
        2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067,
        4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878,
        6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431,
        7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660,
        8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511,
        9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945,
        9962, 9976, 9986, 9994, 9998, 10000
    };

    public static final int powerOfTwo ( int power )
    {
        int i, result;

        // Starting at 2 for positive powers leaves power-1 doublings, e.g. power 3 gives 2, 4, 8;
        // zero or negative powers give 1.
        if ( power > 0 )
            result = 2;
        else
            result = 1;

        for ( i = 1; i < power; ++i )
            result *= 2;

        return ( result );
    }

    public static final long sqrt ( long s )
    {
        long result = 0, i;

        if ( s != 0 )
        {
            // Counts up to the first value whose square reaches s, e.g. 4 for s 10, then averaging
            // with s/result turns 4 into 3, which stays 3.
            do
            {
                ++result;
            }

            while ( result * result < s ) ;

            for ( i = 0; i < 10; ++i )
                result = ( result + s / result ) / 2;
        }

        return ( result );
    }

    public static final boolean isInsideExclusive ( int x, int y, int sx, int sy, int sw, int sh )
    {
        // Edges are excluded, so x equal to sx or sx+sw is outside.
        if ( sx < x && x < sx + sw && sy < y && y < sy + sh )
            return ( true );

        return ( false );
    }
    
	/**
	 * 각도(도 단위)의 사인 값을 10000배 한 정수로 반환.
	 */
	public static int sin ( int degree )
	{
		if ( degree < 0 )
		{
			// Adds whole turns to make a negative angle positive, e.g. -30 becomes 330.
			degree = ( -degree / 360 + 1 ) * 360 + degree;
		}

		int table = degree / 180;
		int offset = degree - table * 180;

		// Folds offsets past 90 back onto 0..90, e.g. 330 gives table 1, offset 150, folded to 30,
		// so the result is -5000.
		if ( offset > 90 )
		{
			offset = 90 - ( offset - 90 );
		}

		if ( table % 2 == 0 )
		{
			return SIN_TABLE[ offset ];
		}

		if ( table % 2 == 1 )
		{
			return -SIN_TABLE[ offset ];
		}

		return 0;
	}

    public static boolean isInsideInclusive ( int x, int y, int sx, int sy, int sw, int sh )
    {
        // Edges count as inside here, so x equal to sx+sw passes.
        if ( sx <= x && x <= sx + sw && sy <= y && y <= sy + sh )
            return ( true );

        return ( false );
    }
}
