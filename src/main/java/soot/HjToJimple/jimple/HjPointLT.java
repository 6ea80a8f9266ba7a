/*
 * Point operator on HjAbstractPointOper; clone returns a freshly constructed HjPointLT.
 */
package soot.HjToJimple.jimple;

public class HjPointLT extends HjAbstractPointOper implements HjPointOper {
    public HjPointLT() {}

    @Override
    public Object clone() {
        return new HjPointLT();
    }
}
