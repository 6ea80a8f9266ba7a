/*
 * Configures a Polyglot extension for .hj sources whose scheduler runs the HJ front-end passes but
 * whose code-generation goal writes no output. Each finished job is kept by source so later code
 * can fetch it through getCompletedJob. createScheduler stores the scheduler in a field, and
 * getCompletedJob casts that field and reads its completed-job map, so createScheduler must run
 * first. Reaching the code-generation goal requires the type, qualification, boxing, casting,
 * expansion and property checks, and the work-stealing check when that runtime is selected.
 */
package soot.HjToJimple.jj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import polyglot.ast.NodeFactory;
import polyglot.frontend.EmptyPass;
import polyglot.frontend.FileSource;
import polyglot.frontend.Job;
import polyglot.frontend.Pass;
import polyglot.frontend.Scheduler;
import polyglot.frontend.goals.CodeGenerated;
import polyglot.frontend.goals.Goal;
import polyglot.frontend.goals.VisitorGoal;
import polyglot.main.Report;
import polyglot.types.TypeSystem;

import soot.HjToJimple.jimple.TargetedHjRuntime;
import soot.HjToJimple.jj.ast.HjToJimpleNodeFactory_c;
import soot.HjToJimple.jj.types.HjToJimpleTypeSystem_c;
import soot.HjToJimple.jj.visit.HjToJimpleCaster;

public class ExtensionInfo extends polyglot.ext.hj.ExtensionInfo {
    
    @Override
    public String defaultFileExtension() {
	return "hj";
    }
    
    @Override
    public String compilerName() {
	return "hjc";
    }
    
    public static class HjToJimpleScheduler extends HjScheduler {
	/**
	 * Maps each job's source to its Job; it is filled only by completeJob and never cleared here,
	 * so every finished Job stays reachable.
	 */
	private HashMap completedJobs = new HashMap();

	HjToJimpleScheduler(ExtensionInfo extInfo) {
	    super(extInfo);
	}
	
	@Override
	public Goal HjCasted(Job job) {
	    return HjToJimpleCasted.create(this, job, extInfo.typeSystem(),
		    extInfo.nodeFactory());
	}
	
	@Override
	public Goal CodeGenerated(Job job) {
	    return HjToJimpleCodeGenerated.create(this, job);
	}
	
	// recorded the completed job.
	@Override
	protected void completeJob(Job job) {
	    // A null job is ignored; otherwise the source is marked completed in the inherited jobs
	    // map and the Job itself is also kept for lookup.
	    if (job != null) {
		jobs.put(job.source(), COMPLETED_JOB);
		
		if (Report.should_report("frontend", 1)) {
		    Report.report(1, "Completed job " + job);
		}
		this.completedJobs.put(job.source(), job);
	    }
	}
	
	public Map getCompletedJobs() {
	    return this.completedJobs;
	}
    }
    
    static class HjToJimpleCasted extends VisitorGoal {
	public static Goal create(Scheduler scheduler, Job job, TypeSystem ts,
		NodeFactory nf) {
	    // Interning through the scheduler lets repeated requests for the same job share one goal.
	    return scheduler.internGoal(new HjToJimpleCasted(job, ts, nf));
	}

	private HjToJimpleCasted(Job job, TypeSystem ts, NodeFactory nf) {
	    super(job, new HjToJimpleCaster(job, ts, nf));
	}
	
	@Override
	public Collection prerequisiteGoals(Scheduler scheduler)
	{
	    // Type checking, constant checking and boxing must finish before the caster visits the
	    // AST; the cast is needed because HjBoxed is not declared on the base Scheduler.
	    List l = new ArrayList();
	    l.add(scheduler.TypeChecked(job));
	    l.add(scheduler.ConstantsChecked(job));
	    l.add(((ExtensionInfo.HjScheduler)scheduler).HjBoxed(job));

	    l.addAll(super.prerequisiteGoals(scheduler));
	    return l;
	}
	
	@Override
	public Pass createPass(polyglot.frontend.ExtensionInfo extInfo) {
	    return super.createPass(extInfo);
	}
    }
    
    static class HjToJimpleCodeGenerated extends CodeGenerated {
	public static Goal create(Scheduler scheduler, Job job) {
	    return scheduler.internGoal(new HjToJimpleCodeGenerated(job));
	}

	private HjToJimpleCodeGenerated(Job job) {
	    super(job);
	}
	@Override
	public Collection prerequisiteGoals(Scheduler scheduler)
	{
	    // The cast holds because createScheduler always installs an HjToJimpleScheduler.
	    HjToJimpleScheduler hjSched = (HjToJimpleScheduler)scheduler;
	    List l = new ArrayList();
	    l.add(hjSched.TypeElaborated(job));
	    l.add(hjSched.HjQualified(job));
	    l.add(hjSched.HjBoxed(job));
	    
	    l.add(hjSched.HjCasted(job));

	    l.add(hjSched.HjComplexCasted(job));

	    // The work-stealing limitation check joins the prerequisites only when that runtime is
	    // targeted; otherwise it is skipped entirely.
	    if (TargetedHjRuntime.isRuntimeWorkStealing())
		l.add(((ExtensionInfo.HjScheduler) scheduler).HjWstLimitationChecked(job));

	    l.add(hjSched.HjExpanded(job));

	    l.add(hjSched.PropertyAssignmentsChecked(job));
	    l.addAll(super.prerequisiteGoals(scheduler));
	    return l;
	}

	/**
	 * The empty pass lets the goal complete without emitting files, leaving the processed AST
	 * inside the job.
	 */
	@Override
	public Pass createPass(polyglot.frontend.ExtensionInfo extInfo) {
	    // Do not actually generate code!
	    return new EmptyPass(this);
	}
    }
    
    @Override
    protected NodeFactory createNodeFactory() {
	return new HjToJimpleNodeFactory_c(this);
    }

    /**
     * Null until createScheduler runs.
     */
    private Scheduler scheduler;
    public Scheduler getScheduler() {
	return scheduler;
    }
    
    @Override
    protected Scheduler createScheduler() {
	scheduler = new HjToJimpleScheduler(this);
	return scheduler;
    }
	
    @Override
    protected TypeSystem createTypeSystem() {
	return new HjToJimpleTypeSystem_c();
    }

    public Job getCompletedJob(FileSource source){
	// Returns null when no job for that source has completed.
	Object localObject = ((HjToJimpleScheduler)scheduler).getCompletedJobs().get(source);
	if (null == localObject)
	    return null;
	return (Job)localObject;
    }
    
}
