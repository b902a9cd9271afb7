/*
 * Hooks the JUnit Platform end-of-plan callback to run AccessFlowTeardown.finalizeReports after
 * all tests, logging any thrown exception so it is not passed to the launcher.
 */
package com.alrovo.accessflow;

import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestPlan;

/**
 * AccessFlowTestListener - JUnit 5 test execution listener
 * Automatically finalizes reports after test plan execution
 */
public class AccessFlowTestListener implements TestExecutionListener {
    
    @Override
    public void testPlanExecutionFinished(TestPlan testPlan) {
        System.out.println("[AccessFlow SDK] Test plan execution finished - finalizing reports...");
        try {
            // Uses the default ./test-results directory, and a repeat call in the same JVM is
            // skipped by the teardown's finalized flag.
            AccessFlowTeardown.finalizeReports();
            System.out.println("[AccessFlow SDK] Reports finalized successfully");
        } catch (Exception e) {
            System.err.println("[AccessFlow SDK] Failed to finalize reports: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
