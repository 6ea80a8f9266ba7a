package hj.lang;

import hj.array.RegionRectangular;

/**
 * Base of the typed views: a flat array seen through a region, starting at offset.
 */
public abstract class ArrayView
{
	public final int offset;
	public final RegionRectangular region;

	protected ArrayView(final int offset, final region bounds)
	{
		this.offset = offset;
		// bounds must be a RegionRectangular; any other region fails the cast.
		this.region = (RegionRectangular) bounds;
	}

	/** Position of the first element of row i, not counting offset. */
	public int getRowOffset(final int i)
	{
		// With lows 0,0 and lengths 4,5, row 2 starts at position 10.
		return region.ordinal(i, region.low_J);
	}

	public int getRowOffset(final int i, final int j)
	{
		return region.ordinal(i, j, region.low_K);
	}

	/** Number of indices in dimension dim, counted from 1. */
	public int getDimensionSize(final int dim)
	{
		// dim 1 is the first dimension; past the rank the length is 1.
		return region.length(dim - 1);
	}
}
