package hj.array;

/**
 * The one-dimensional region lo..hi, both ends included.
 */
public class ContiguousRange extends RegionRectangular
{
	public ContiguousRange(final int lo, final int hi)
	{
		// hi below lo gives length 0, an empty range; 3..5 has length 3.
		super(new int[] { lo }, new int[] { Math.max(0, hi - lo + 1) });
	}
}
