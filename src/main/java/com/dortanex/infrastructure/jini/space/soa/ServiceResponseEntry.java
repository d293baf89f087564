package com.dortanex.infrastructure.jini.space.soa;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.jini.core.entry.Entry;

/**
 * The answer to a ServiceRequestEntry: R is what a success carries, P the type of the
 * preconditions a refusal names. Created in the context of its request, it carries the request
 * (responseTo, responseToId) and is addressed to the request's sourceProcess and sourceComponent.
 */
public abstract class ServiceResponseEntry<R, P> implements Entry {
	private static final long serialVersionUID = 1L;

	public String id;
	public Calendar createdAt;
	public String destinationProcess;
	public String destinationComponent;
	public ServiceRequestEntry responseTo;
	public String responseToId;
	public String traceId;

	public ResponseClassifier classifier;
	public R result;
	public Set<P> refusalReasons;
	public String refusalMessage;
	public String failureReason;

	public void succeededWith(R result) {
		this.classifier = ResponseClassifier.Success;
		this.result = result;
	}

	public void failedWith(String reason) {
		this.classifier = ResponseClassifier.Failed;
		this.failureReason = reason;
	}

	public void refusedWith(Collection<? extends P> reasons) {
		refusedWith(null, reasons);
	}

	public void refusedWith(String message, Collection<? extends P> reasons) {
		this.classifier = ResponseClassifier.Refused;
		this.refusalMessage = message;
		this.refusalReasons = new HashSet<P>(reasons);
	}

	@SafeVarargs
	public final void refusedWith(P... reasons) {
		refusedWith(null, Arrays.asList(reasons));
	}

	@SafeVarargs
	public final void refusedWith(String message, P... reasons) {
		refusedWith(message, Arrays.asList(reasons));
	}

	/**
	 * True when one of the refusal reasons is an instance of the given type.
	 */
	public boolean isRefusedWith(Class<?> type) {
		if (refusalReasons != null) {
			for (P reason : refusalReasons) {
				if (type.isInstance(reason)) return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return String.format(" [id=%s, createdAt=%tc, responseToId=%s, destinationProcess=%s, destinationComponent=%s, classifier=%s, result=%s, refusalReasons=%s, refusalMessage=%s, failureReason=%s, traceId=%s]",
				id, createdAt, responseToId, destinationProcess, destinationComponent, classifier, result, refusalReasons, refusalMessage, failureReason, traceId);
	}
}
