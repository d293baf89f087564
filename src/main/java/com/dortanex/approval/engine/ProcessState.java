package com.dortanex.approval.engine;

/**
 * An enumeration describing the overall state of an approval process
 */
public enum ProcessState {
	/**
	 * Constants are serialized by name. Renaming one breaks stored values.
	 */
	Active, Completed, Cancelled;
}
