package hj.lang;

import java.util.Iterator;

import hj.array.ContiguousRange;
import hj.array.RegionRectangular;

/**
 * A distribution: a region whose points are mapped to places. The work-sharing runtime has one
 * place, so a dist maps all its points to the place it was made at.
 */
public class dist
{
	public final region region;
	private final place place;

	/** Makes dists. */
	public static final factory factory = new factory();

	public static class factory
	{
		/** The dist of r with every point here. */
		public dist constant(final region r)
		{
			// Runtime.here() is read when the dist is made, and every point maps to that place.
			return new dist(r, Runtime.here());
		}
	}

	private dist(final region r, final place p)
	{
		this.region = r;
		this.place = p;
	}

	/** The points, in order. */
	public Iterator<point> iterator()
	{
		return region.iterator();
	}

	/** The place of a point. */
	public place get(final point p)
	{
		// Returns that place for any p, including a point outside the region.
		return place;
	}

	/** The points of this dist that are in r, at their places. */
	public dist restriction(final region r)
	{
		// region must be a RegionRectangular; the result keeps this dist's layout.
		return new dist(((RegionRectangular) region).restriction(r), place);
	}

	/** The points of this dist at p. */
	public dist restriction(final place p)
	{
		// Places are compared by identity, so a different place object gives no points even if its
		// id is the same.
		if (p == place)
			return this;
		final region[] none = new region[region.rank];
		for (int d = 0; d < none.length; d++)
			none[d] = new ContiguousRange(0, -1);
		return restriction(new RegionRectangular(none));
	}
}
