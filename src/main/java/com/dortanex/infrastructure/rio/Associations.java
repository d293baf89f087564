package com.dortanex.infrastructure.rio;

import org.rioproject.associations.Association;

public final class Associations {

	private Associations() {
	}

	/**
	 * True when every association is set and has its service.
	 */
	public static boolean usable(Association<?>... associations) {
		for (Association<?> association : associations) {
			if (association == null || association.getService() == null) return false;
		}
		return true;
	}
}
