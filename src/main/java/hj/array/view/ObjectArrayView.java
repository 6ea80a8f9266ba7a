/*
 * Reads and writes object references held in a shared array, addressed by a point or one to five
 * int indices over a region. Each overload computes offset plus the region's ordinal and accesses
 * baseArray at that position. restriction gives a narrower view over the same array and offset, so
 * stores through any view are visible in all of them.
 */
package hj.array.view;

import hj.lang.ArrayView;
import hj.lang.point;
import hj.lang.region;

public final class ObjectArrayView extends ArrayView
{
	/**
	 * Declared as Object[], but its runtime type can be a narrower array type that the caller
	 * passed in.
	 */
	public final Object[] baseArray;

	public ObjectArrayView(final Object[] baseArray, final int offset, final region bounds)
	{
		super(offset, bounds);
		this.baseArray = baseArray;
	}

	public final Object get(final point p)
	{
		// Example: offset 1 and ordinal 2 read baseArray[3]; an element never set reads as null.
		return baseArray[offset + region.ordinal(p)];
	}

	public final Object get(final int i)
	{
		return baseArray[offset + region.ordinal(i)];
	}

	public final Object get(final int i, final int j)
	{
		return baseArray[offset + region.ordinal(i, j)];
	}

	public final Object get(final int i, final int j, final int k)
	{
		return baseArray[offset + region.ordinal(i, j, k)];
	}

	public final Object get(final int i, final int j, final int k, final int l)
	{
		return baseArray[offset + region.ordinal(i, j, k, l)];
	}

	public final Object get(final int i, final int j, final int k, final int l, final int m)
	{
		return baseArray[offset + region.ordinal(i, j, k, l, m)];
	}

	public final void set(final Object value, final int i)
	{
		// If baseArray's runtime type is narrower than the value's type, Java throws
		// ArrayStoreException; a sum out of range throws ArrayIndexOutOfBoundsException.
		baseArray[offset + region.ordinal(i)] = value;
	}

	public final void set(final Object value, final point p)
	{
		baseArray[offset + region.ordinal(p)] = value;
	}

	public final void set(final Object value, final int i, final int j)
	{
		baseArray[offset + region.ordinal(i, j)] = value;
	}

	public final void set(final Object value, final int i, final int j, final int k)
	{
		baseArray[offset + region.ordinal(i, j, k)] = value;
	}

	public final void set(final Object value, final int i, final int j, final int k, final int l)
	{
		baseArray[offset + region.ordinal(i, j, k, l)] = value;
	}

	public final void set(final Object value, final int i, final int j, final int k, final int l, final int m)
	{
		baseArray[offset + region.ordinal(i, j, k, l, m)] = value;
	}

	/** The elements of this view whose points are in r, sharing its array. */
	public final ObjectArrayView restriction(final region r)
	{
		// Passes offset unchanged, so positions are still counted from the same base.
		return new ObjectArrayView(baseArray, offset, region.restriction(r));
	}

	/**
	 * Returns the array itself, not a copy.
	 */
	public Object[] getBackingArray()
	{
		return baseArray;
	}

}
