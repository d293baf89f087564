package com.dortanex.approval.engine;

/**
 * If the Approval Process has finished, completionType indicates whether it completed
 * successfully or not
 */
public enum ProcessCompletionType {
	/**
	 * Constants are serialized by name. Renaming one breaks stored values.
	 */
	Successful, Refused, Failed;
}
