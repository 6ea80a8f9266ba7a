/*
 * Unit of work a Worker runs or steals; its finish scope receives counter updates.
 */
package hj.runtime.wst.adaptive;

public interface WorkerExecutable {
    FinishTreeNode getFinishScope();
    void execute(Worker w) throws WorkerException;
}
