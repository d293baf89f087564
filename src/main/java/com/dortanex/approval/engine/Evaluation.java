/*
 * Two-valued verdict with a parser that maps listed synonyms to Approved or Rejected and returns
 * null for anything else.
 */
package com.dortanex.approval.engine;

public enum Evaluation {
	Approved, Rejected;
	
	public static final String[] APPROVED_SYNONYMS = {"approved", "approve", "yes", "affirmative", "ok", "allowed"};
	public static final String[] REJECTED_SYNONYMS = {"rejected", "reject", "no", "denied"};
	
	public static Evaluation fromString(String value) {
		if (value == null || value.length() == 0)
			return null;
		
		// Input is trimmed and lowercased, so " Yes " yields Approved, while whitespace-only input
		// matches nothing and gives null.
		String trimmedVal = value.trim().toLowerCase();
		
		for (String appr : APPROVED_SYNONYMS) {
			if (appr.equals(trimmedVal)) {
				return Approved;
			}
		}
		
		for (String rej : REJECTED_SYNONYMS) {
			if (rej.equalsIgnoreCase(trimmedVal)) {
				return Rejected;
			}
		}
		
		return null;
	}
}
