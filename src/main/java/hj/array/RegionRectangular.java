package hj.array;

import hj.lang.point;
import hj.lang.region;

/**
 * The cross product of one-dimensional ranges. Dimensions 1 to 5 are also given as fields: low_X
 * is the lowest index and lg_X the number of indices.
 */
public class RegionRectangular extends region
{
	public final int low_I, lg_I, low_J, lg_J, low_K, lg_K, low_L, lg_L, low_M, lg_M;

	private final int[] low, lg;

	public RegionRectangular(final region[] dims)
	{
		this(lows(dims), lengths(dims));
	}

	protected RegionRectangular(final int[] low, final int[] lg)
	{
		super(low.length);
		this.low = low;
		this.lg = lg;
		low_I = low(0);
		lg_I = length(0);
		low_J = low(1);
		lg_J = length(1);
		low_K = low(2);
		lg_K = length(2);
		low_L = low(3);
		lg_L = length(3);
		low_M = low(4);
		lg_M = length(4);
	}

	private static int[] lows(final region[] dims)
	{
		final int[] low = new int[dims.length];
		for (int d = 0; d < dims.length; d++)
			low[d] = dims[d].low();
		return low;
	}

	private static int[] lengths(final region[] dims)
	{
		final int[] lg = new int[dims.length];
		for (int d = 0; d < dims.length; d++)
			lg[d] = Math.max(0, dims[d].high() - dims[d].low() + 1);
		return lg;
	}

	/** Lowest index of dimension d, counted from 0; 0 past the rank. */
	public int low(final int d)
	{
		return d < rank ? low[d] : 0;
	}

	/** Number of indices of dimension d, counted from 0; 1 past the rank. */
	public int length(final int d)
	{
		return d < rank ? lg[d] : 1;
	}

	@Override
	public int low()
	{
		return low[0];
	}

	@Override
	public int high()
	{
		return low[0] + lg[0] - 1;
	}

	private int ordinalOf(final int... idx)
	{
		int ord = 0;
		for (int d = 0; d < rank; d++)
			ord = ord * lg[d] + idx[d] - low[d];
		return ord;
	}

	@Override
	public int ordinal(final point p)
	{
		final int[] idx = new int[rank];
		for (int d = 0; d < rank; d++)
			idx[d] = p.get(d);
		return ordinalOf(idx);
	}

	@Override
	public int ordinal(final int i)
	{
		return ordinalOf(i);
	}

	@Override
	public int ordinal(final int i, final int j)
	{
		return ordinalOf(i, j);
	}

	@Override
	public int ordinal(final int i, final int j, final int k)
	{
		return ordinalOf(i, j, k);
	}

	@Override
	public int ordinal(final int i, final int j, final int k, final int l)
	{
		return ordinalOf(i, j, k, l);
	}

	@Override
	public int ordinal(final int i, final int j, final int k, final int l, final int m)
	{
		return ordinalOf(i, j, k, l, m);
	}
}
