/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj;

import polyglot.ast.NodeFactory;
import polyglot.ext.hj.ast.HjNodeFactory_c;
import polyglot.ext.hj.types.HjTypeSystem_c;
import polyglot.frontend.AbstractExtensionInfo;
import polyglot.frontend.Job;
import polyglot.frontend.Scheduler;
import polyglot.frontend.goals.Goal;
import polyglot.types.TypeSystem;

/** The HJ language extension. */
public class ExtensionInfo extends AbstractExtensionInfo {
    public String defaultFileExtension() {
        return "hj";
    }

    public String compilerName() {
        return "hjc";
    }

    protected NodeFactory createNodeFactory() {
        // The factory returned here builds no nodes: each of its methods throws, unlike the HJ
        // node factory.
        return new HjNodeFactory_c(this);
    }

    protected TypeSystem createTypeSystem() {
        return new HjTypeSystem_c();
    }

    protected Scheduler createScheduler() {
        return new HjScheduler(this);
    }

    /** The goals of the HJ passes. */
    public static class HjScheduler extends Scheduler {
        public HjScheduler(ExtensionInfo extInfo) {
            super(extInfo);
        }

        /**
         * These goals carry no pass, and attemptGoal throws for any of them, unlike HJ, whose
         * goals run its passes.
         */
        public Goal HjCasted(Job job) {
            return milestone(job, "HjCasted");
        }

        public Goal HjBoxed(Job job) {
            return milestone(job, "HjBoxed");
        }

        public Goal HjQualified(Job job) {
            return milestone(job, "HjQualified");
        }

        public Goal TypeElaborated(Job job) {
            return milestone(job, "TypeElaborated");
        }

        public Goal HjExpanded(Job job) {
            return milestone(job, "HjExpanded");
        }

        public Goal PropertyAssignmentsChecked(Job job) {
            return milestone(job, "PropertyAssignmentsChecked");
        }

        public Goal HjComplexCasted(Job job) {
            return milestone(job, "HjComplexCasted");
        }

        public Goal HjWstLimitationChecked(Job job) {
            return milestone(job, "HjWstLimitationChecked");
        }

        public Goal HjCanonicalized(Job job) {
            return milestone(job, "HjCanonicalized");
        }

        public Goal HjPointRankTypeAnalyzed(Job job) {
            return milestone(job, "HjPointRankTypeAnalyzed");
        }

        public Goal HjProcToFormalsMapped(Job job) {
            return milestone(job, "HjProcToFormalsMapped");
        }
    }
}
