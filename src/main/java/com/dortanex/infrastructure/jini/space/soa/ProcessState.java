package com.dortanex.infrastructure.jini.space.soa;

/**
 * The state of a ProcessEntry. The names match com.dortanex.approval.engine.ProcessState, which
 * they are mapped to by name.
 */
public enum ProcessState {
	Active, Completed, Cancelled
}
