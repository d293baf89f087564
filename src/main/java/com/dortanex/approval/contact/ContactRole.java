/*
 * Enumerates two contact roles, Work and Personal, with no other state.
 */
package com.dortanex.approval.contact;

public enum ContactRole {
	Work, Personal;
}
