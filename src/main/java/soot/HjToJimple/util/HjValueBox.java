package soot.HjToJimple.util;

import soot.AbstractValueBox;
import soot.Value;

/**
 * A value box that holds any value, so HJ passes can rewrite the values of region and operator
 * expressions in place.
 */
public class HjValueBox extends AbstractValueBox
{
    public HjValueBox(Value value)
    {
        this.value = value;
    }

    /**
     * Accepts any value, so HJ passes can store any value here.
     */
    public boolean canContainValue(Value value)
    {
        return true;
    }
}
