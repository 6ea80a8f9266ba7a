/*
 * Point operator on HjAbstractPointOper; clone returns a freshly constructed HjPointRank.
 */
package soot.HjToJimple.jimple;

public class HjPointRank extends HjAbstractPointOper implements HjPointOper {
    public HjPointRank() {}

    @Override
    public Object clone() {
        return new HjPointRank();
    }
}
