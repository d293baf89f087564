package com.dortanex.infrastructure.jini.space.soa;

import com.dortanex.util.creation.contextual.ContextuallySet;

import java.util.Calendar;

import net.jini.core.entry.Entry;

/**
 * The state of a process in the space. Created in the context of the request T that starts it,
 * the process takes that request's id as its own and keeps the request in startedBy; its expiry is
 * copied from the request.
 */
public abstract class ProcessEntry<T extends ServiceRequestEntry> implements Entry {
	private static final long serialVersionUID = 1L;

	public String id;
	public Calendar createdAt;
	public T startedBy;
	public ProcessState state;
	/**
	 * The component that owns the process; requests created from it carry it, and their responses
	 * are addressed to it.
	 */
	public String ownerComponent;

	@ContextuallySet
	public Calendar expireAt;

	/**
	 * Milliseconds counted from createdAt.
	 */
	@ContextuallySet
	public Long expireAfter;

	@ContextuallySet
	public String traceId;

	@Override
	public String toString() {
		return String.format(" [id=%s, createdAt=%tc, state=%s, ownerComponent=%s, expireAt=%tc, expireAfter=%s, traceId=%s]",
				id, createdAt, state, ownerComponent, expireAt, expireAfter, traceId);
	}
}
