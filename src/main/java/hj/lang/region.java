package hj.lang;

import java.util.Iterator;

import hj.array.ContiguousRange;
import hj.array.RegionRectangular;

/**
 * A set of points of one rank. ordinal gives the position of a point inside the region, counted
 * row-major from 0.
 */
public abstract class region
{
	/**
	 * The int overloads of ordinal take exactly this many indices.
	 */
	public final int rank;

	/** Makes regions. */
	public static final factory factory = new factory();

	public static class factory
	{
		/** The one-dimensional region lo..hi. */
		public region region(final int lo, final int hi)
		{
			// lo above hi gives an empty region.
			return new ContiguousRange(lo, hi);
		}

		/** The cross product of one-dimensional regions, one per dimension. */
		public region region(final region r1)
		{
			// Only low() and high() of each argument are read, so a multi-dimensional argument
			// contributes its first dimension.
			return new RegionRectangular(new region[] { r1 });
		}

		public region region(final region r1, final region r2)
		{
			return new RegionRectangular(new region[] { r1, r2 });
		}

		public region region(final region r1, final region r2, final region r3)
		{
			return new RegionRectangular(new region[] { r1, r2, r3 });
		}

		public region region(final region r1, final region r2, final region r3, final region r4)
		{
			return new RegionRectangular(new region[] { r1, r2, r3, r4 });
		}

		public region region(final region r1, final region r2, final region r3, final region r4, final region r5)
		{
			return new RegionRectangular(new region[] { r1, r2, r3, r4, r5 });
		}
	}

	protected region(final int rank)
	{
		this.rank = rank;
	}

	/**
	 * For a restriction, positions follow the layout of the region it was restricted from, so they
	 * need not run 0..size-1.
	 */
	public abstract int ordinal(point p);

	public abstract int ordinal(int i);

	public abstract int ordinal(int i, int j);

	public abstract int ordinal(int i, int j, int k);

	public abstract int ordinal(int i, int j, int k, int l);

	public abstract int ordinal(int i, int j, int k, int l, int m);

	/** Lowest index of a one-dimensional region. */
	public abstract int low();

	/** Highest index of a one-dimensional region. */
	public abstract int high();

	/** The number of points. */
	public abstract int size();

	/** The one-dimensional region of dimension d, counted from 0. */
	public abstract region rank(int d);

	/** The points, in order. */
	public abstract Iterator<point> iterator();
}
