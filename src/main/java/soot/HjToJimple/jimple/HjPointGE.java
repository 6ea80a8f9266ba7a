/*
 * Point operator on HjAbstractPointOper; clone returns a freshly constructed HjPointGE.
 */
package soot.HjToJimple.jimple;

public class HjPointGE extends HjAbstractPointOper implements HjPointOper {
    public HjPointGE() {}

    @Override
    public Object clone() {
        return new HjPointGE();
    }
}
