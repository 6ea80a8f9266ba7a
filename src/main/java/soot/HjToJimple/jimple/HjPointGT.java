/*
 * Point operator on HjAbstractPointOper; clone returns a freshly constructed HjPointGT.
 */
package soot.HjToJimple.jimple;

public class HjPointGT extends HjAbstractPointOper implements HjPointOper {
    public HjPointGT() {}

    @Override
    public Object clone() {
        return new HjPointGT();
    }
}
