package hj.lang;

/**
 * An HJ activity, as the language sees it. The work-sharing runtime's activities
 * (hj.runtime.wsh.Activity) are activities.
 */
public abstract class activity
{
}
