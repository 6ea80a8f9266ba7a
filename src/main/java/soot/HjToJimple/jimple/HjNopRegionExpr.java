/*
 * Region entry expression for a no-op region that carries an optional title and an optional value.
 * Only the value is reported as used, and the text form is built from the title, else the value,
 * else the bare word.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.RefType;
import soot.Type;
import soot.Value;

public class HjNopRegionExpr extends HjRegionEntry implements NopRegionExpr 
{
    private String nopTitle;
    private Value nopValue;
    
    public HjNopRegionExpr() {}

    public HjNopRegionExpr( Value value ) {
        this.nopValue = value;
    }

    public HjNopRegionExpr( String title ) {
        this.nopTitle = title;
    }

    public HjNopRegionExpr( String title, Value value ) {
        this.nopTitle = title;
        this.nopValue = value;
    }

    public Value getNopValue() {
        return nopValue;
    }
    
    public void setNopValue( Value nopValue ) {
        this.nopValue = nopValue;
    }
    
    public Type getType() {
        return RefType.v();
    }
    
    /**
     * The copy gets only the title and the value.
     */
    public Object clone() {
        return new HjNopRegionExpr(nopTitle, nopValue);
    }
    
    /**
     * Reports a box for the value itself followed by the boxes of everything the value uses, so
     * analyses see both. With no value the list is empty.
     */
    public List getUseBoxes() {
        ArrayList useBoxesList = new ArrayList();
        if( nopValue != null ) {
            useBoxesList.add( new HjValueBox( nopValue ) );
            useBoxesList.addAll( nopValue.getUseBoxes() );
        }
        return useBoxesList;
    }
    
    public String toString( ) {
        // regionExit is inherited, and when it is set the text gains the "Region Entry" suffix.
        if( regionExit != null ) {
            return (entryType() + "Region Entry");
        }
        return entryType();
    }
    
    public String entryType() {
        // The title takes precedence: with both set, a title of x gives "Nop x " and the value is
        // not shown.
        if( nopTitle != null ) {
            return ("Nop " + nopTitle + " ");
        }
        if( nopValue != null ) {
            return ("Nop " + nopValue);
        }
        return "Nop";
    }
}
