package hj.array;

import hj.lang.point;

/**
 * Operators on HJ arrays.
 */
public class Operator
{
	/** Gives each element of a new array its first value. */
	public interface Pointwise
	{
		/**
		 * The factory casts the result to Number, Boolean or Character by element type.
		 */
		Object apply(point p);
	}
}
