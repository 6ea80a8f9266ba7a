/*
 * Represents one statement as a node of a control-flow graph and rewrites two-armed IfStmt
 * branches for region processing. Each direction keeps a single neighbour field, which turns into
 * a list once a second distinct neighbour arrives. Neighbours are told apart by their statement
 * reference, not by node identity. For a branch node, rebuildBranch needs the merge node set and
 * the outs held in the list. It reads the forward preds of the merge and the forward succs of the
 * branch from the finder's inverse graph, inserts nop end labels, and pairs each out node with an
 * (arm entry, arm end) statement pair. collectRSTNodes then gathers region tree nodes lying
 * between the branch and its merge.
 */
package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.Body;
import soot.HjToJimple.jimple.ForEachRegionExpr;
import soot.HjToJimple.jimple.LoopRegionExpr;
import soot.HjToJimple.jimple.NextRegionExpr;
import soot.HjToJimple.jimple.RegionEntry;
import soot.HjToJimple.jimple.RegionStmt;
import soot.Unit;
import soot.jimple.GotoStmt;
import soot.jimple.IfStmt;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.toolkits.graph.InverseGraph;
import soot.toolkits.graph.MHGPostDominatorsFinder;
import soot.toolkits.scalar.Pair;

public class CFGNode_c implements CFGNode {
	/**
	 * Single-neighbour slots; once the matching list is non-null, the counts and getOut read only
	 * the list.
	 */
	private CFGNode inNode, outNode;
	private ArrayList<CFGNode> inNodeList, outNodeList;
	/**
	 * Join point of a branch node; buildPreds, rebuildBranch and the branch case of
	 * collectRSTNodes dereference it, so it must be set before they run.
	 */
	private CFGNode mergeNode;
	/**
	 * Filled only by buildPreds and buildSuccs: the forward preds of the merge stmt and the
	 * forward succs of this stmt.
	 */
	private ArrayList<Stmt> predList, succList;
	/**
	 * Result of rebuildBranch: each out node paired with the (arm entry, arm end) pair whose entry
	 * the finder reports it dominates.
	 */
	private ArrayList<Pair<CFGNode, Pair<Stmt, Stmt>>> branchExecPairs;
	private Stmt nodeStmt;
	
	public CFGNode_c(){
		
	}
	
	public CFGNode_c(Stmt nodeStmt){
		this.nodeStmt = nodeStmt;
	}
	
	public CFGNode_c(Stmt nodeStmt, CFGNode inNode, CFGNode outNode){
		this.nodeStmt = nodeStmt;
		this.inNode = inNode;
		this.outNode = outNode;
	}
	
	public Stmt getNodeStmt() {
		return this.nodeStmt;
	}

	public void setNodeStmt(Stmt stmt) {
		this.nodeStmt = stmt;
	}

	public CFGNode getIn() {
		return this.inNode;
	}

	/**
	 * The list takes precedence, as in getNumOfOuts: after addOuts or the removal of the first
	 * out, a single out is held only there.
	 */
	public CFGNode getOut() {
		if(outNodeList != null && outNodeList.size() == 1)
			return outNodeList.get(0);
		return this.outNode;
	}
	
	/**
	 * A list that exists is counted even when empty; otherwise a set single field counts as 1.
	 */
	public int getNumOfIns(){
		if(inNodeList != null){
			return inNodeList.size();
		}else if(inNode != null){
			return 1;
		}else
			return 0;
	}
	
	public int getNumOfOuts(){
		if(outNodeList != null){
			return outNodeList.size();
		}else if(outNode != null){
			return 1;
		}else
			return 0;
	}

	/**
	 * Null until a second distinct in arrives or addIns runs; a lone in is available only through
	 * getIn.
	 */
	public List<CFGNode> getIns() {
		return this.inNodeList;
	}

	public List<CFGNode> getOuts() {
		return this.outNodeList;
	}
	
	public void clearIns(){
		// dropped, not emptied: an empty list would still count as the ins
		if(inNodeList != null)
			inNodeList = null;
		if(inNode != null)
			inNode = null;
	}
	
	public void clearOuts(){
		if(outNodeList != null)
			outNodeList = null;
		if(outNode != null)
			outNode = null;
	}

	@SuppressWarnings("unchecked")
	public void addIn(CFGNode in) {
		// Matches by identical statement here and in hasIn and hasOut. A node that ends up as both
		// an in and an out is still added, and then an Error aborts the call.
		if(this.getNodeStmt() == in.getNodeStmt()){
			// don't connect to itself
			return;
		}
		if(inNode == null)
			inNode = in;
		else if(inNodeList == null){
			// On the second distinct in, the single field and the new node both move into a list.
			// The field stays set but is no longer counted.
			if(inNode != null && inNode.getNodeStmt()==in.getNodeStmt())
				return;
			inNodeList = new ArrayList();
			inNodeList.add(inNode);
			inNodeList.add(in);
		} else {
			Iterator<CFGNode> nodeIter = inNodeList.iterator();
			while(nodeIter.hasNext()){
				if(nodeIter.next().getNodeStmt()==in.getNodeStmt())
					return;
			}
			inNodeList.add(in);
		}
		// check
		if(hasOut(in))
			throw new Error("wrong connect: " + this +" --> " + in);
	}
	
	public boolean hasIn(CFGNode in){
		if(inNodeList != null){
			Iterator<CFGNode> nodeIter = inNodeList.iterator();
			while(nodeIter.hasNext()){
				if(nodeIter.next().getNodeStmt()==in.getNodeStmt())
					return true;
			}
		} else if(inNode != null)
			return inNode.getNodeStmt() == in.getNodeStmt();
		return false;
	}

	@SuppressWarnings("unchecked")
	public void addOut(CFGNode out) {
		if(this.getNodeStmt() == out.getNodeStmt()){
			// don't connect to itself
			return;
		}
		if(outNode == null)
			outNode = out;
		else if(outNodeList == null){
			if(outNode != null && outNode.getNodeStmt()==out.getNodeStmt())
				return;
			outNodeList = new ArrayList();
			outNodeList.add(outNode);
			outNodeList.add(out);
		} else {
			Iterator<CFGNode> nodeIter = outNodeList.iterator();
			while(nodeIter.hasNext()){
				if(nodeIter.next().getNodeStmt()==out.getNodeStmt())
					return;
			}
			outNodeList.add(out);
		}
		// check
		if(hasIn(out))
			throw new RuntimeException("wrong connect: " + this +" --> " + out);
	}
	
	public boolean hasOut(CFGNode out){
		if(outNodeList != null){
			Iterator<CFGNode> nodeIter = outNodeList.iterator();
			while(nodeIter.hasNext()){
				if(nodeIter.next().getNodeStmt()==out.getNodeStmt())
					return true;
			}
		} else if(outNode != null)
			return outNode.getNodeStmt() == out.getNodeStmt();
		return false;
	}

	/**
	 * Appends without the self, duplicate or in/out checks of addIn. An existing single inNode is
	 * not copied in, so from now on only the list counts.
	 */
	public void addIns(List<CFGNode> nodeList) {
		if(inNodeList == null)
			inNodeList = new ArrayList<CFGNode>();
		inNodeList.addAll(nodeList);
	}

	/**
	 * Same as addIns: no checks, and a lone outNode is left out of the new list.
	 */
	public void addOuts(List<CFGNode> nodeList) {
		if(outNodeList == null)
			outNodeList = new ArrayList<CFGNode>();
		outNodeList.addAll(nodeList);
	}

	/**
	 * Matches by object (== and List.remove), not by statement as the adders do. Clearing the
	 * single field does not promote a list entry.
	 */
	public void removeIn(CFGNode node) {
		if(inNode == node)
			inNode = null;
		if(inNodeList != null)
			inNodeList.remove(node);
	}

	public void removeOut(CFGNode node) {
		if(outNode == node)
			outNode = null;
		if(outNodeList != null)
			outNodeList.remove(node);
	}

	public boolean isRegionNode() {
		return nodeStmt instanceof RegionStmt;
	}
	
	public boolean isForEachNode(){
		if(nodeStmt instanceof RegionStmt){
			RegionEntry regionEntry = (RegionEntry)((RegionStmt)nodeStmt).getRegionExpr();
			return regionEntry instanceof ForEachRegionExpr;
		}
		return false;
	}
	
	public boolean isForLoopNode(){
		if(nodeStmt instanceof RegionStmt){
			RegionEntry regionEntry = (RegionEntry)((RegionStmt)nodeStmt).getRegionExpr();
			return regionEntry instanceof LoopRegionExpr;
		}
		return false;
	}
	
	public boolean isNextNode(){
		if(nodeStmt instanceof RegionStmt){
			RegionEntry regionEntry = (RegionEntry)((RegionStmt)nodeStmt).getRegionExpr();
			return regionEntry instanceof NextRegionExpr;
		}
		return false;
	}

	public CFGNode getMergeNode() {
		return mergeNode;
	}

	public void setMergeNode(CFGNode node) {
		mergeNode = node;
	}

	public boolean isBranchNode() {
		return nodeStmt instanceof IfStmt;
	}

	public List<Stmt> getPreds() {
		return predList;
	}

	public List<Stmt> getSuccs() {
		return succList;
	}
	
	@SuppressWarnings("unchecked")
	public void buildPreds(InverseGraph graph){
		if(predList != null)
			predList.clear();
		else
			predList = new ArrayList<Stmt>();
		Iterator<Unit> unitIter = graph.getSuccsOf(this.getMergeNode().getNodeStmt()).iterator();
		while(unitIter.hasNext()){
			Stmt stmt = (Stmt) unitIter.next();
			predList.add(stmt);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void buildSuccs(InverseGraph graph){
		if(succList != null)
			succList.clear();
		else
			succList = new ArrayList<Stmt>();
		Iterator<Unit> unitIter = graph.getPredsOf(this.nodeStmt).iterator();
		while(unitIter.hasNext()){
			Stmt stmt = (Stmt) unitIter.next();
			succList.add(stmt);
		}
	}

	/**
	 * Needs a finder whose graph is an InverseGraph, mergeNode set, and the two out nodes in
	 * outNodeList. A node that is not a branch is left unchanged.
	 */
	@SuppressWarnings("unchecked")
	public void rebuildBranch(Body body, MHGPostDominatorsFinder dominator) {
		if(!isBranchNode())
			return;
		InverseGraph graph = (InverseGraph)dominator.getGraph();
		// build preds and succs nodes
		buildPreds(graph);
		buildSuccs(graph);
		// match
		if(succList.size() != 2)
			throw new RuntimeException("The number of branch entries is not 2?");
		// Each pair is (first stmt of an arm, stmt marking where that arm ends) in the body's unit
		// chain.
		ArrayList<Pair<Stmt,Stmt>> branchPairs = new ArrayList<Pair<Stmt,Stmt>>();
		Stmt succStmt0 = succList.get(0);
		Stmt succStmt1 = succList.get(1);
		// trivial case
		if(predList.size() != succList.size()){
			// Pred and succ counts differ: only the first pred that matches an arm is handled. The
			// other arm gets a new nop just before the merge stmt as its end.
			for(int i = 0; i < predList.size(); i++){
				Stmt predStmt = predList.get(i);
				Stmt succStmt = null, nextSuccStmt = null;
				// The finder reports succStmt0 as dominated by predStmt, so predStmt is taken as
				// the end of the arm entered at succStmt0; otherwise succStmt1 is tried.
				if(dominator.isDominatedBy(succStmt0, predStmt)){
					succStmt = succStmt0;
					nextSuccStmt = succStmt1;
				} else if(dominator.isDominatedBy(succStmt1, predStmt)){
					succStmt = succStmt1;
					nextSuccStmt = succStmt0;
				}
				if(succStmt != null){
					Stmt end1Label = Jimple.v().newNopStmt();
					// Soot's patching chain redirects jumps aimed at the merge stmt to the newly
					// inserted nop. This is why the goto or if below is pointed back at the merge
					// stmt.
					body.getUnits().insertBefore(end1Label, mergeNode.getNodeStmt());
					if(predStmt instanceof GotoStmt){
						Stmt end0Label = Jimple.v().newNopStmt();
						// The goto stays outside the arm; the nop placed before it marks the arm's
						// end.
						body.getUnits().insertBefore(end0Label, predStmt);
						branchPairs.add(new Pair(succStmt, end0Label));
						((GotoStmt) predStmt).setTarget(mergeNode.getNodeStmt());
					} else if(predStmt instanceof IfStmt && succStmt == predStmt){
						((IfStmt) succStmt).setTarget(mergeNode.getNodeStmt());
					} else 
						throw new RuntimeException("Unsupported succ stmt: " + succStmt);
					// The opposite arm runs until end1Label, just ahead of the merge stmt.
					branchPairs.add(new Pair(nextSuccStmt, end1Label));
					break;
				}
			}
		} else {
			// Equal counts (two each): the first matching pred ends one arm and the other pred
			// ends the other arm. A pred that is this branch itself, or that is the arm's entry
			// IfStmt, yields no pair.
			for(int i = 0; i < predList.size(); i++){
				Stmt predStmt = predList.get(i);
				Stmt succStmt = null, nextSuccStmt = null;
				if(dominator.isDominatedBy(succStmt0, predStmt)){
					succStmt = succStmt0;
					nextSuccStmt = succStmt1;
				} else if(dominator.isDominatedBy(succStmt1, predStmt)){
					succStmt = succStmt1;
					nextSuccStmt = succStmt0;
				}
				if(succStmt != null){
					if(predStmt instanceof GotoStmt){
						Stmt end0Label = Jimple.v().newNopStmt();
						body.getUnits().insertBefore(end0Label, predStmt);
						branchPairs.add(new Pair(succStmt, end0Label));
					} else if((predStmt instanceof IfStmt && succStmt == predStmt) 
							|| (predStmt == this.getNodeStmt())){
						// we do nothing here
					} else 
						branchPairs.add(new Pair(succStmt, predStmt));
					// find nextPredStmt
					Stmt nextPredStmt = null;
					// Assumes exactly two preds, so the other pred is at index 1 or 0.
					if(i == 0)
						nextPredStmt = predList.get(1);
					else
						nextPredStmt = predList.get(0);
					if(nextPredStmt instanceof GotoStmt){
						Stmt end0Label = Jimple.v().newNopStmt();
						body.getUnits().insertBefore(end0Label, nextPredStmt);
						branchPairs.add(new Pair(nextSuccStmt, end0Label));
						break;
					} else if((nextPredStmt instanceof IfStmt && nextSuccStmt == nextPredStmt)
								|| (nextPredStmt == this.getNodeStmt())){
						break;
					} else {
						// Any other kind of pred is itself the arm's last stmt.
						branchPairs.add(new Pair(nextSuccStmt, nextPredStmt));
						break;
					}
				}
			}
		}
		// match each succ node with the branch pair it dominates
		branchExecPairs = new ArrayList<Pair<CFGNode, Pair<Stmt, Stmt>>>();
		// Reads the out list directly; with the outs held only in outNode, this list is null and
		// the loop throws.
		List<CFGNode> succNodes = outNodeList;
		for(int i = 0; i < succNodes.size(); i++){
			CFGNode succNode = succNodes.get(i);
			Pair<Stmt, Stmt> branchPair = null;
			// An out that is the merge node itself gets no pair.
			if(succNode.getNodeStmt() != this.getMergeNode().getNodeStmt()){
				Iterator<Pair<Stmt,Stmt>> pairIter = branchPairs.iterator();
				while(pairIter.hasNext()){
					branchPair = pairIter.next();
					Stmt entryStmt = branchPair.getO1();
					// The first pair whose entry this out node dominates, per the finder, belongs
					// to this out.
					if(dominator.isDominatedBy(entryStmt, succNode.getNodeStmt())){
						branchExecPairs.add(new Pair<CFGNode, Pair<Stmt,Stmt>>(succNode, branchPair));
						break;
					}
					// Reset so the check below can tell that the loop ended without a match.
					branchPair = null;
				}
				// An out that matches no pair takes none.
				if(branchPair == null)
					continue;
				// Whatever pair remains goes to the other out node, and then both outs have theirs.
				branchPairs.remove(branchPair);
				// Two-out assumption: index 1 or 0 is the other out, which takes the one leftover
				// pair, and then the loop stops.
				if(branchPairs.size() > 0){
					if(i == 0)
						branchExecPairs.add(new Pair<CFGNode, Pair<Stmt,Stmt>>(succNodes.get(1), branchPairs.get(0)));
					else
						branchExecPairs.add(new Pair<CFGNode, Pair<Stmt,Stmt>>(succNodes.get(0), branchPairs.get(0)));
					break;
				}
			}
		}
	}

	public List<Pair<CFGNode, Pair<Stmt, Stmt>>> getBranchPairs() {
		return branchExecPairs;
	}

	public boolean hasBranchSuccStmt() {
		// succList stays null until buildSuccs runs, which gives false here.
		if(succList != null){
			Iterator<Stmt> stmtIter = succList.iterator();
			while(stmtIter.hasNext()){
				if(stmtIter.next() instanceof IfStmt)
					return true;
			}
		}
		return false;
	}

	public List<Stmt> getBranchSuccStmt() {
		ArrayList<Stmt> stmtList = new ArrayList<Stmt>();
		if(succList != null){
			Iterator<Stmt> stmtIter = succList.iterator();
			while(stmtIter.hasNext()){
				Stmt stmt = stmtIter.next();
				if(stmt instanceof IfStmt)
					stmtList.add(stmt);
			}
		}
		return stmtList;
	}

	public boolean hasBranchSuccNode() {
		if(outNodeList != null){
			Iterator<CFGNode> nodeIter = outNodeList.iterator();
			while(nodeIter.hasNext()){
				if(nodeIter.next().isBranchNode())
					return true;
			}
		} else if(outNode != null){
			return outNode.isBranchNode();
		}
		return false;
	}

	public List<CFGNode> getBranchSuccNode() {
		ArrayList<CFGNode> nodeList = new ArrayList<CFGNode>();
		if(outNodeList != null){
			Iterator<CFGNode> nodeIter = outNodeList.iterator();
			while(nodeIter.hasNext()){
				CFGNode node = nodeIter.next();
				if(node.isBranchNode())
					nodeList.add(node);
			}
		} else if(outNode != null){
			if(outNode.isBranchNode())
				nodeList.add(outNode);
		}
		return nodeList;
	}

	/**
	 * A region node yields its own RST node. A branch node yields those found on every path from
	 * its outs to its merge. Any other node yields an empty list.
	 */
	public List<RSTNode> collectRSTNodes() {
		ArrayList<RSTNode> rstNodeList = new ArrayList<RSTNode>();
		if(this.isRegionNode()){
			rstNodeList.add(((RegionStmt)getNodeStmt()).getRSTNode());
		} else if(this.isBranchNode()){
			Iterator<CFGNode> nodeIter = this.getOuts().iterator();
			while(nodeIter.hasNext()){
				collectRSTNodes(nodeIter.next(), this.mergeNode, rstNodeList);
			}
		}
		return rstNodeList;
	}
	
	public void collectRSTNodes(CFGNode startNode, CFGNode mergeNode, List<RSTNode> rstNodeList) {
		// Recursion stops at the merge stmt or at a node with no outs; there is no visited set, so
		// every path must reach one of these.
		if(startNode.getNodeStmt() == mergeNode.getNodeStmt())
			return;
		if(startNode.isRegionNode()){
			rstNodeList.add((((RegionStmt)startNode.getNodeStmt()).getRSTNode()));
		}
		if(startNode.getNumOfOuts() == 0)
			return;
		if(startNode.getNumOfOuts() == 1){
			collectRSTNodes(startNode.getOut(), mergeNode, rstNodeList);
		} else {
			Iterator<CFGNode> nodeIter = startNode.getOuts().iterator();
			while(nodeIter.hasNext()){
				collectRSTNodes(nodeIter.next(), mergeNode, rstNodeList);
			}
		}
	}

	@Override
	public String toString()
	{
		return "CFG Node: " + nodeStmt;
	}
}
