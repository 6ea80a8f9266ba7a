package hj.lang;

/**
 * A place: where activities run.
 */
public class place
{
}
