package hj.lang;

/**
 * A set of points of one rank. ordinal gives the position of a point inside the region, counted
 * row-major from 0.
 */
public abstract class region
{
	public final int rank;

	protected region(final int rank)
	{
		this.rank = rank;
	}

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
}
