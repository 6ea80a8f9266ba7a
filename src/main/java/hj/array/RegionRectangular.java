package hj.array;

import java.util.Iterator;
import java.util.NoSuchElementException;

import hj.lang.point;
import hj.lang.region;

/**
 * The cross product of one-dimensional ranges. Dimensions 1 to 5 are also given as fields: low_X
 * is the lowest index and lg_X the number of indices. ordinal counts row-major in the layout of
 * the region it was made from, so a restriction keeps the positions of its points.
 */
public class RegionRectangular extends region
{
	/**
	 * Past the rank these hold low 0 and length 1, so code written for five dimensions works on
	 * fewer.
	 */
	public final int low_I, lg_I, low_J, lg_J, low_K, lg_K, low_L, lg_L, low_M, lg_M;

	private final int[] low, lg;
	/** The layout: position of point x is the sum over d of (x[d] - origin[d]) * stride[d]. */
	private final int[] origin, stride;

	public RegionRectangular(final region[] dims)
	{
		this(lows(dims), lengths(dims));
	}

	protected RegionRectangular(final int[] low, final int[] lg)
	{
		// A freshly made region is its own layout: origin is its lows and strides are row-major
		// over its lengths.
		this(low, lg, low, strides(lg));
	}

	private RegionRectangular(final int[] low, final int[] lg, final int[] origin, final int[] stride)
	{
		super(low.length);
		this.low = low;
		this.lg = lg;
		this.origin = origin;
		this.stride = stride;
		// low(d) and length(d) read rank and the arrays, so these must follow super and the
		// assignments above.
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

	private static int[] strides(final int[] lg)
	{
		final int[] stride = new int[lg.length];
		int s = 1;
		// The last dimension varies fastest: lengths 2, 3, 4 give strides 12, 4, 1.
		for (int d = lg.length - 1; d >= 0; d--)
		{
			stride[d] = s;
			s *= lg[d];
		}
		return stride;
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

	@Override
	public int size()
	{
		int size = 1;
		// Any empty dimension makes the size 0.
		for (int d = 0; d < rank; d++)
			size *= lg[d];
		return size;
	}

	@Override
	public region rank(final int d)
	{
		// A dimension of length 0 gives low..low-1, again an empty range.
		return new ContiguousRange(low[d], low[d] + lg[d] - 1);
	}

	/** The points in row-major order. */
	@Override
	public Iterator<point> iterator()
	{
		return new Iterator<point>()
		{
			private int next = 0;

			public boolean hasNext()
			{
				return next < size();
			}

			public point next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				final int[] idx = new int[rank];
				// Splits the running count into indices, last dimension fastest: with lows 0,0 and
				// lengths 2,3, count 4 gives (1,1).
				int rest = next++;
				for (int d = rank - 1; d >= 0; d--)
				{
					idx[d] = low[d] + rest % lg[d];
					rest /= lg[d];
				}
				return new point(idx);
			}
		};
	}

	/** The points of this region that are in r, laid out as in this region. */
	public RegionRectangular restriction(final region r)
	{
		// r must be a RegionRectangular with at least this rank; any other region fails the cast.
		final RegionRectangular other = (RegionRectangular) r;
		final int[] newLow = new int[rank], newLg = new int[rank];
		for (int d = 0; d < rank; d++)
		{
			newLow[d] = Math.max(low[d], other.low[d]);
			// The overlap of the two ranges, with its length clamped at 0: 0..9 and 5..14 give low
			// 5, length 5.
			newLg[d] = Math.max(0, Math.min(low[d] + lg[d], other.low[d] + other.lg[d]) - newLow[d]);
		}
		// Keeps this region's origin and stride, so a point's ordinal in the restriction is its
		// ordinal here and indexes the same flat array.
		return new RegionRectangular(newLow, newLg, origin, stride);
	}

	/**
	 * Reads exactly rank indices, so fewer than rank throws ArrayIndexOutOfBoundsException and
	 * extra ones are ignored. Indices are not checked against the region's bounds.
	 */
	private int ordinalOf(final int... idx)
	{
		int ord = 0;
		for (int d = 0; d < rank; d++)
			ord += (idx[d] - origin[d]) * stride[d];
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
