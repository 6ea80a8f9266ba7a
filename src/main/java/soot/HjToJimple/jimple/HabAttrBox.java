/*
 * Mutable record of transformation data for one method: the original method, its fast and slow
 * clones, a frame class with its constructor, and a worker local and a frame local for each clone.
 * It also keeps a list of continuation statements, a static map from a statement to its
 * continuation point, a counter and two flags. Callers fill it through setters and read the values
 * back. No getter checks that its value was set, so each returns null until then.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import soot.Local;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.Stmt;

public class HabAttrBox {
    protected SootMethod origMethod;
    protected SootMethod fcMethod;
    protected SootMethod scMethod;
    protected SootClass frameClass;
    protected SootMethod frameConMethod;
    protected Local fcWorkerLocal;
    protected Local fcFrameLocal;
    protected Local scWorkerLocal;
    protected Local scFrameLocal;
    protected List<Stmt> contList;
    /**
     * Static, so one map is shared by every instance. It is created lazily on the first
     * addCallCont.
     */
    protected static HashMap<Stmt, Stmt> callContMap;
    /**
     * Starts at 0, and getCounter hands out 0, 1, 2 in turn.
     */
    protected int localCounter;
    protected boolean isExecMethod;
    protected boolean isTransformed;

    /**
     * With this constructor isExecMethod stays false.
     */
    public HabAttrBox() {
        contList = new ArrayList<Stmt>();
        localCounter = 0;
        isTransformed = false;
    }

    public HabAttrBox(boolean isExecMethod) {
        this.isExecMethod = isExecMethod;
        contList = new ArrayList<Stmt>();
        localCounter = 0;
        isTransformed = false;
    }

    public SootMethod getOrigMethod() {
        return origMethod;
    }

    public void setOrigMethod(SootMethod orig) {
        origMethod = orig;
    }

    public SootMethod getFastClone() {
        return fcMethod;
    }

    public void setFastClone(SootMethod fc) {
        fcMethod = fc;
    }

    public SootMethod getSlowClone() {
        return scMethod;
    }

    public void setSlowClone(SootMethod sc) {
        scMethod = sc;
    }

    public SootClass getFrameClass() {
        return frameClass;
    }

    public void setFrameClass(SootClass frame) {
        frameClass = frame;
    }

    public SootMethod getFrameCon() {
        return frameConMethod;
    }

    public void setFrameCon(SootMethod frameCon) {
        frameConMethod = frameCon;
    }

    public Local getFCWorker() {
        return fcWorkerLocal;
    }

    public void setFCWorker(Local fcWorker) {
        fcWorkerLocal = fcWorker;
    }

    public Local getSCWorker() {
        return scWorkerLocal;
    }

    public void setFCFrame(Local frame) {
        fcFrameLocal = frame;
    }

    public Local getFCFrame() {
        return fcFrameLocal;
    }

    public void setSCWorker(Local scWorker) {
        scWorkerLocal = scWorker;
    }

    public Local getSCFrame() {
        return scFrameLocal;
    }

    public void setSCFrame(Local frame) {
        scFrameLocal = frame;
    }

    public List<Stmt> getContList() {
        return contList;
    }

    public void addCont(Stmt cont) {
        contList.add(cont);
    }

    public void addConts(List<Stmt> conts) {
        contList.addAll(conts);
    }

    /**
     * A repeated contStmt replaces the earlier continuation point, as HashMap.put does.
     */
    public void addCallCont(Stmt contStmt, Stmt contPoint) {
        if (callContMap == null)
            callContMap = new HashMap<Stmt, Stmt>();
        callContMap.put(contStmt, contPoint);
    }

    public Stmt getCallCont(Stmt contStmt) {
        // A lookup made before any addCallCont returns null instead of failing.
        if (callContMap == null)
            return null;
        return callContMap.get(contStmt);
    }

    /**
     * Replaces the list object itself, so later addCont calls write into the caller's list.
     */
    public void setContList(List<Stmt> contList) {
        this.contList = contList;
    }

    /**
     * Post-increment returns the current value and then advances it, so the first call yields 0.
     */
    public int getCounter() {
        return localCounter++;
    }

    /**
     * One-way flag that nothing in this class resets.
     */
    public void setTransformed() {
        isTransformed = true;
    }

    public boolean isTransformed() {
        return isTransformed;
    }

    public boolean isExecMethod() {
        return isExecMethod;
    }
}
