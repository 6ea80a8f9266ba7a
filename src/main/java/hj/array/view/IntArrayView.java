/*
 * Reads and writes int elements of a shared array laid out over a region, using overloads that
 * take a point or one to five int indices. Each overload turns its indices into offset plus the
 * region's ordinal and indexes baseArray there. restriction returns a narrower view over the same
 * array and offset, so writes through one view show in the other.
 */
package hj.array.view;

import hj.lang.ArrayView;
import hj.lang.point;
import hj.lang.region;

public final class IntArrayView extends ArrayView
{
	/**
	 * Kept without copying and shared with the creator of the array.
	 */
	public final int[] baseArray;

	public IntArrayView(final int[] baseArray, final int offset, final region bounds)
	{
		super(offset, bounds);
		this.baseArray = baseArray;
	}

	public final int get(final point p)
	{
		// Example: offset 5 and ordinal 0 read baseArray[5], the first element of the view's
		// storage.
		return baseArray[offset + region.ordinal(p)];
	}

	public final int get(final int i)
	{
		return baseArray[offset + region.ordinal(i)];
	}

	public final int get(final int i, final int j)
	{
		return baseArray[offset + region.ordinal(i, j)];
	}

	public final int get(final int i, final int j, final int k)
	{
		return baseArray[offset + region.ordinal(i, j, k)];
	}

	public final int get(final int i, final int j, final int k, final int l)
	{
		return baseArray[offset + region.ordinal(i, j, k, l)];
	}

	public final int get(final int i, final int j, final int k, final int l, final int m)
	{
		return baseArray[offset + region.ordinal(i, j, k, l, m)];
	}

	public final void set(final int value, final int i)
	{
		// A sum outside baseArray throws ArrayIndexOutOfBoundsException.
		baseArray[offset + region.ordinal(i)] = value;
	}

	public final void set(final int value, final point p)
	{
		baseArray[offset + region.ordinal(p)] = value;
	}

	public final void set(final int value, final int i, final int j)
	{
		baseArray[offset + region.ordinal(i, j)] = value;
	}

	public final void set(final int value, final int i, final int j, final int k)
	{
		baseArray[offset + region.ordinal(i, j, k)] = value;
	}

	public final void set(final int value, final int i, final int j, final int k, final int l)
	{
		baseArray[offset + region.ordinal(i, j, k, l)] = value;
	}

	public final void set(final int value, final int i, final int j, final int k, final int l, final int m)
	{
		baseArray[offset + region.ordinal(i, j, k, l, m)] = value;
	}

	/** The elements of this view whose points are in r, sharing its array. */
	public final IntArrayView restriction(final region r)
	{
		// Passes offset unchanged, so only the region differs from this view.
		return new IntArrayView(baseArray, offset, region.restriction(r));
	}

	/**
	 * Returns the same array the view uses, not a copy.
	 */
	public int[] getBackingArray()
	{
		return baseArray;
	}
}
