/*
 * Records, for each procedure declaration, the local instances of its formals in declaration
 * order, in a static table that HjPointRankTypeAnalyzer reads to bind call arguments to formals.
 * Entries are written when a declaration is left, and a later declaration with the same procedure
 * instance replaces the earlier list.
 */
package polyglot.objinl.hj.visit;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import polyglot.ast.Formal;
import polyglot.ast.Node;
import polyglot.ast.ProcedureDecl;
import polyglot.ext.hj.ExtensionInfo;
import polyglot.frontend.Job;
import polyglot.frontend.goals.Goal;
import polyglot.types.LocalInstance;
import polyglot.types.ProcedureInstance;
import polyglot.visit.NodeVisitor;

public class HjProcToFormalsMapper extends NodeVisitor {
	/**
	 * Keyed by procedure instance; list position i holds the i-th formal, matching the order of
	 * the call's arguments.
	 */
	public static Hashtable<ProcedureInstance, LinkedList<LocalInstance>> procToProcFormalsTable =
			new Hashtable<ProcedureInstance, LinkedList<LocalInstance>>();
	
	public static boolean ranAllJobs = false;
	Job job;
	Collection jobs;
	ExtensionInfo.HjScheduler sched;
	
	public HjProcToFormalsMapper(Job job, Collection jobs, ExtensionInfo.HjScheduler sched) {
		this.job = job;
		this.jobs = jobs;
		this.sched = sched;
	}
	@Override
	public Node leave(Node old, Node n, NodeVisitor v){
		if(n instanceof ProcedureDecl) {
			ProcedureDecl pd = (ProcedureDecl) n;
			ProcedureInstance pi = pd.procedureInstance();
			Iterator<Formal> formals_it = pd.formals().iterator();
			LinkedList<LocalInstance> formals_ids = new LinkedList<LocalInstance>(); 
			while(formals_it.hasNext()) {
				formals_ids.add(formals_it.next().localInstance());
			}
			procToProcFormalsTable.put(pi, formals_ids);
		}
		
		return n;
	}
	
	private void runAllJobs(){
		//Run all the other jobs in the worklist with out running this one
		if(!ranAllJobs){
			ranAllJobs = true;
			Iterator jobsIt = jobs.iterator();
			while (jobsIt.hasNext()) {
				Job j = (Job) jobsIt.next();
				if (!j.equals(job)) {
					Goal goal = sched.HjProcToFormalsMapped(j);
					sched.attemptGoal(goal);
					
			
				}
			}
		}
	}

}
