package hj.lang;

import java.util.Arrays;

/**
 * A point of a region: one index per dimension.
 */
public final class point
{
	private final int[] coords;

	public point(final int... coords)
	{
		// Cloned, so later writes to the caller's array do not change the point.
		this.coords = coords.clone();
	}

	/** The index in dimension k, counted from 0. */
	public int get(final int k)
	{
		// k outside 0..rank-1 throws ArrayIndexOutOfBoundsException.
		return coords[k];
	}

	public int rank()
	{
		return coords.length;
	}

	@Override
	public String toString()
	{
		return Arrays.toString(coords);
	}
}
