/*
 * Reads and writes boolean elements of a shared array through a multi-dimensional region. Each
 * overload turns a point or one to five int indices into offset plus the ordinal the region gives,
 * then indexes baseArray at that sum. The constructor passes offset and region to ArrayView and
 * keeps the caller's array as is. As a result, this view, any view built by restriction and every
 * holder of the array see one another's writes.
 */
package hj.array.view;

import hj.lang.ArrayView;
import hj.lang.point;
import hj.lang.region;

public final class BooleanArrayView extends ArrayView
{
	/**
	 * Held by reference and never copied; final stops the field from being reassigned but not the
	 * elements from changing.
	 */
	public final boolean[] baseArray;

	public BooleanArrayView(final boolean[] baseArray, final int offset, final region bounds)
	{
		super(offset, bounds);
		this.baseArray = baseArray;
	}

	public final boolean get(final point p)
	{
		// Example: offset 4 and an ordinal of 3 read baseArray[7]; a sum outside the array throws
		// ArrayIndexOutOfBoundsException.
		return baseArray[offset + region.ordinal(p)];
	}

	public final boolean get(final int i)
	{
		return baseArray[offset + region.ordinal(i)];
	}

	public final boolean get(final int i, final int j)
	{
		return baseArray[offset + region.ordinal(i, j)];
	}

	public final boolean get(final int i, final int j, final int k)
	{
		return baseArray[offset + region.ordinal(i, j, k)];
	}

	public final boolean get(final int i, final int j, final int k, final int l)
	{
		return baseArray[offset + region.ordinal(i, j, k, l)];
	}

	public final boolean get(final int i, final int j, final int k, final int l, final int m)
	{
		return baseArray[offset + region.ordinal(i, j, k, l, m)];
	}

	public final void set(final boolean value, final int i)
	{
		baseArray[offset + region.ordinal(i)] = value;
	}

	public final void set(final boolean value, final point p)
	{
		baseArray[offset + region.ordinal(p)] = value;
	}

	public final void set(final boolean value, final int i, final int j)
	{
		baseArray[offset + region.ordinal(i, j)] = value;
	}

	public final void set(final boolean value, final int i, final int j, final int k)
	{
		baseArray[offset + region.ordinal(i, j, k)] = value;
	}

	public final void set(final boolean value, final int i, final int j, final int k, final int l)
	{
		baseArray[offset + region.ordinal(i, j, k, l)] = value;
	}

	public final void set(final boolean value, final int i, final int j, final int k, final int l, final int m)
	{
		baseArray[offset + region.ordinal(i, j, k, l, m)] = value;
	}

	/** The elements of this view whose points are in r, sharing its array. */
	public final BooleanArrayView restriction(final region r)
	{
		return new BooleanArrayView(baseArray, offset, region.restriction(r));
	}

	/**
	 * Returns the live array, so writes made through it show up in this view.
	 */
	public boolean[] getBackingArray()
	{
		return baseArray;
	}
}
