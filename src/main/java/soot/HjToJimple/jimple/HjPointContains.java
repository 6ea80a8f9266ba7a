/*
 * Point operator on HjAbstractPointOper; clone returns a freshly constructed HjPointContains, not
 * a copy.
 */
package soot.HjToJimple.jimple;

public class HjPointContains extends HjAbstractPointOper implements HjPointOper {
    public HjPointContains() {}
    @Override
    public Object clone() {
        return new HjPointContains();
    }
}
