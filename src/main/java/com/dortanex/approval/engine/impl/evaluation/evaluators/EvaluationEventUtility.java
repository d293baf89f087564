package com.dortanex.approval.engine.impl.evaluation.evaluators;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluationFailed;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.approval.engine.evaluation.EvaluationRefused;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.approval.engine.evaluation.EvaluatorUnassigned;

import java.util.Collection;
import java.util.HashSet;

/**
 * Provide services related to evaluation events (history).
 */
public class EvaluationEventUtility {

	/**
	 * Return true if there is any events of an event type from the specified
	 * collection present in the specified evaluation history for the specified
	 * evaluator.
	 * 
	 * @param evaluator
	 *            the evaluator
	 * @param evaluationHistory
	 *            an evaluation history
	 * @param eventTypes the types to look for in the evaluation history for this
	 *            evaluator.
	 * @return true if such an event is present
	 */
	public static boolean hasAnyEventFor(final EvaluatorInfo evaluator,
			final Collection<? extends EvaluationEvent> evaluationHistory,
			final Collection<Class<? extends EvaluationEvent>> eventTypes) {
		return getLastEventFor(evaluator, evaluationHistory, eventTypes) != null;
	}
	
	/**
	 * Find the last event (evaluation history) matching one of a collection of
	 * event types for the specified evaluator. If none of the event types from
	 * the specified collection are present in the event history for the
	 * specified evaluator then return null.
	 * 
	 * @param evaluator
	 *            the evaluator
	 * @param evaluationHistory
	 *            an evaluation history
	 * @param eventTypes
	 *            a collection of types
	 * @return the last matching event, or null
	 */
	public static EvaluationEvent getLastEventFor(
			final EvaluatorInfo evaluator,
			final Collection<? extends EvaluationEvent> evaluationHistory,
			final Collection<Class<? extends EvaluationEvent>> eventTypes) {
		// Null or empty inputs give null rather than an exception, so hasAnyEventFor then returns
		// false.
		if (evaluator == null || evaluationHistory == null
				|| evaluationHistory.isEmpty() || eventTypes == null
				|| eventTypes.isEmpty()) {
			return null;
		}
		EvaluationEvent last = null;
		// No early exit: each match overwrites the previous one, so the match latest in iteration
		// order wins. For an ordered history that is the last matching event.
		for (final EvaluationEvent event : evaluationHistory) {
			if (instanceOfAny(eventTypes, event)
					&& sameEvaluator(event.getEvaluator(), evaluator)) {
				last = event;
			}
		}
		return last;
	}
	
	private static boolean sameEvaluator(
			final EvaluatorInfo evaluator1, final EvaluatorInfo evaluator2) {
		// This reference check also covers both being null.
		if (evaluator1 == evaluator2) {
			return true;
		}
		if ((evaluator1 == null && evaluator2 != null)
				|| (evaluator1 != null && evaluator2 == null)) {
			return false;
		}
		// Compare URIs
		if (evaluator1.getPersonalInfo() != null
				&& evaluator2.getPersonalInfo() != null) {
			if (evaluator1.getPersonalInfo().getUri() != null
					&& evaluator2.getPersonalInfo().getUri() != null) {
				if (evaluator1.getPersonalInfo().getUri().equals(
						evaluator2.getPersonalInfo().getUri())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests the instanceOf relationship of Java language for the specified
	 * object instance and one of the specified types.
	 * 
	 * @param types
	 *            the types to check for
	 * @param o
	 *            the object instance to check
	 * @return true if o is an instance of one of the specified types
	 */
	static boolean instanceOfAny(Collection<? extends Class<?>> types, Object o) {
		if (types == null || types.isEmpty()) {
			return false;
		}
		if (o == null) {
			return false;
		}
		for (Class<?> testType : types) {
			// isAssignableFrom lets subclasses of a listed type match too, not just the exact
			// class.
			if (testType.isAssignableFrom(o.getClass())) {
				return true;
			}
		}
		return false;
			
	}

	/**
	 * Because matching is by subtype, subclasses of these four event types also count as
	 * terminating.
	 */
	public static final Collection<Class<? extends EvaluationEvent>> EVALUATOR_TERMINATING_TYPES = new HashSet<Class<? extends EvaluationEvent>>() {
		{
			add(EvaluatorUnassigned.class);
			add(EvaluationRefused.class);
			add(EvaluationFailed.class);
			add(EvaluationProvided.class);
		}
	};
	
}
