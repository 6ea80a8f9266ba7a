/*
 * Reads and writes double elements of a shared array through a multi-dimensional region. Each get
 * or set takes a point or one to five int indices, asks the region for their ordinal, adds offset
 * and accesses baseArray there. restriction builds a smaller view over the same array and offset,
 * so changes made through either view appear in both.
 */
package hj.array.view;

import hj.lang.ArrayView;
import hj.lang.point;
import hj.lang.region;

public final class DoubleArrayView extends ArrayView
{
	/**
	 * Not copied; the view and whoever created the array modify the same elements.
	 */
	public final double[] baseArray;

	public DoubleArrayView(final double[] baseArray, final int offset, final region bounds)
	{
		super(offset, bounds);
		this.baseArray = baseArray;
	}

	public final double get(final point p)
	{
		// Example: offset 8 and ordinal 3 read baseArray[11]; a sum past the array end throws
		// ArrayIndexOutOfBoundsException.
		return baseArray[offset + region.ordinal(p)];
	}

	public final double get(final int i)
	{
		return baseArray[offset + region.ordinal(i)];
	}

	public final double get(final int i, final int j)
	{
		return baseArray[offset + region.ordinal(i, j)];
	}

	public final double get(final int i, final int j, final int k)
	{
		return baseArray[offset + region.ordinal(i, j, k)];
	}

	public final double get(final int i, final int j, final int k, final int l)
	{
		return baseArray[offset + region.ordinal(i, j, k, l)];
	}

	public final double get(final int i, final int j, final int k, final int l, final int m)
	{
		return baseArray[offset + region.ordinal(i, j, k, l, m)];
	}

	public final void set(final double value, final int i)
	{
		baseArray[offset + region.ordinal(i)] = value;
	}

	public final void set(final double value, final point p)
	{
		baseArray[offset + region.ordinal(p)] = value;
	}

	public final void set(final double value, final int i, final int j)
	{
		baseArray[offset + region.ordinal(i, j)] = value;
	}

	public final void set(final double value, final int i, final int j, final int k)
	{
		baseArray[offset + region.ordinal(i, j, k)] = value;
	}

	public final void set(final double value, final int i, final int j, final int k, final int l)
	{
		baseArray[offset + region.ordinal(i, j, k, l)] = value;
	}

	public final void set(final double value, final int i, final int j, final int k, final int l, final int m)
	{
		baseArray[offset + region.ordinal(i, j, k, l, m)] = value;
	}

	/** The elements of this view whose points are in r, sharing its array. */
	public final DoubleArrayView restriction(final region r)
	{
		// Keeps offset as it is, so only the region changes while positions are still counted from
		// the same base.
		return new DoubleArrayView(baseArray, offset, region.restriction(r));
	}

	/**
	 * Returns the array itself, not a copy.
	 */
	public double[] getBackingArray()
	{
		return baseArray;
	}
}
