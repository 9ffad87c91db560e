/*
 * Tests whether an expected value is in a result collection, or, with testContain false, whether
 * it is absent; TryTask uses this as its success check.
 */
package org.dranovex.p2p.tasks;

import java.util.Collection;

public class TaskResult {
	
	private final Collection<?> results;
	private final Object expect;
	public boolean testContain = true;
	
	public TaskResult(Collection<?> results, Object anExpectedResult) {
		this(results, anExpectedResult, true);
	}
	
	public TaskResult(Collection<?> results, Object anExpectedResult, boolean testContain) {
		this.results = results;
		this.expect = anExpectedResult;
		this.testContain = testContain;
	}
	
	public boolean isSuccess() {
		return testContain ? results.contains(expect) : !results.contains(expect);
	}
}
