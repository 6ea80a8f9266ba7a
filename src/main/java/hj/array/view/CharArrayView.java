/*
 * Maps points, or one to five int indices, of a region onto positions in a char array that may be
 * shared with other views. Every get and set adds the view's offset to the region's ordinal for
 * the given indices and then accesses baseArray directly. restriction narrows the region but keeps
 * the array and offset, so both views read and write the same storage.
 */
package hj.array.view;

import hj.lang.ArrayView;
import hj.lang.point;
import hj.lang.region;

public final class CharArrayView extends ArrayView
{
	/**
	 * The caller's array, stored without copying; final fixes the reference, not the contents.
	 */
	public final char[] baseArray;

	public CharArrayView(final char[] baseArray, final int offset, final region bounds)
	{
		super(offset, bounds);
		this.baseArray = baseArray;
	}

	public final char get(final point p)
	{
		// Example: offset 0 and ordinal 5 read baseArray[5]; a negative or too large sum throws
		// ArrayIndexOutOfBoundsException.
		return baseArray[offset + region.ordinal(p)];
	}

	public final char get(final int i)
	{
		return baseArray[offset + region.ordinal(i)];
	}

	public final char get(final int i, final int j)
	{
		return baseArray[offset + region.ordinal(i, j)];
	}

	public final char get(final int i, final int j, final int k)
	{
		return baseArray[offset + region.ordinal(i, j, k)];
	}

	public final char get(final int i, final int j, final int k, final int l)
	{
		return baseArray[offset + region.ordinal(i, j, k, l)];
	}

	public final char get(final int i, final int j, final int k, final int l, final int m)
	{
		return baseArray[offset + region.ordinal(i, j, k, l, m)];
	}

	public final void set(final char value, final int i)
	{
		baseArray[offset + region.ordinal(i)] = value;
	}

	public final void set(final char value, final point p)
	{
		baseArray[offset + region.ordinal(p)] = value;
	}

	public final void set(final char value, final int i, final int j)
	{
		baseArray[offset + region.ordinal(i, j)] = value;
	}

	public final void set(final char value, final int i, final int j, final int k)
	{
		baseArray[offset + region.ordinal(i, j, k)] = value;
	}

	public final void set(final char value, final int i, final int j, final int k, final int l)
	{
		baseArray[offset + region.ordinal(i, j, k, l)] = value;
	}

	public final void set(final char value, final int i, final int j, final int k, final int l, final int m)
	{
		baseArray[offset + region.ordinal(i, j, k, l, m)] = value;
	}

	/** The elements of this view whose points are in r, sharing its array. */
	public final CharArrayView restriction(final region r)
	{
		// The offset is passed unchanged, so positions in the new view are counted from the same
		// base as in this one.
		return new CharArrayView(baseArray, offset, region.restriction(r));
	}

	public char[] getBackingArray()
	{
		return baseArray;
	}
}
