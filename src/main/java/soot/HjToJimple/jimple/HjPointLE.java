/*
 * Point operator on HjAbstractPointOper; clone returns a freshly constructed HjPointLE.
 */
package soot.HjToJimple.jimple;

public class HjPointLE extends HjAbstractPointOper implements HjPointOper {
    public HjPointLE() {}

    @Override
    public Object clone() {
        return new HjPointLE();
    }
}
