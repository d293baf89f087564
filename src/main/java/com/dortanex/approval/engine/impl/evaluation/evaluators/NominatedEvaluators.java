package com.dortanex.approval.engine.impl.evaluation.evaluators;

import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorPreCondition;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorRequest;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorResponse;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorResult;
import com.dortanex.approval.engine.impl.evaluation.evaluators.util.IsEvaluatorInfoValidVisitor;
import com.dortanex.approval.engine.impl.evaluation.evaluators.util.NextEvaluatorVisitor;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Components that take the role of determining which evaluator should handle
 * the next evaluation of an approval request.
 * 
 * <p>The evaluator being determined is enclosed in the response entry
 * returned upon completion of the work. The incoming request contains the
 * following attributes:</p>
 * 
 * <ul>
 * <li>routing: to place the update on the proper approval assignment</li>
 * <li>approvalRequest: the approval request that generates this update</li>
 * <li>evaluationHistory: a list of evaluation events.</li>
 * </ul>
 */
public class NominatedEvaluators {
	
	/**
	 * Extract the next in the sequence of nominated evaluators.
	 * 
	 * @param determineNextEvaluatorRequest
	 *            the incoming request
	 * @return the next entry with the processing results
	 */
	public Entry determineNextEvaluator(@Take(bind = "routing=$parameters.routing") DetermineNextEvaluatorRequest determineNextEvaluatorRequest)
	
	{
		logger.debug("Received a DetermineNextEvaluatorRequest: "
				+ determineNextEvaluatorRequest);
		// The response is built from the request before the try. Every exit path but
		// rescheduling hands back this same response object.
		final DetermineNextEvaluatorResponse determineNextEvaluatorResponse = Contextually
				.create(DetermineNextEvaluatorResponse.class,
						determineNextEvaluatorRequest);
		
		try {
			// Validate the request and make sure this is a request that
			// will be handled
			validateDetermineNextEvaluatorRequest(determineNextEvaluatorRequest);
			
			EvaluatorNomination evaluatorNomination = null;
			// Validation has already refused a null nomination and any other strategy type. So a
			// set strategy here is always NominatedEvaluators, and the strategy takes precedence
			// over nominatedEvaluator.
			if (determineNextEvaluatorRequest.approvalRequest.evaluationStrategy instanceof com.dortanex.approval.engine.evaluation.strategy.NominatedEvaluators) {
				evaluatorNomination = ((com.dortanex.approval.engine.evaluation.strategy.NominatedEvaluators) determineNextEvaluatorRequest.approvalRequest.evaluationStrategy)
						.getEvaluatorNomination();
			} else {
				// Reached only when evaluationStrategy is null; nominatedEvaluator is then the
				// sole source of the nomination.
				if (determineNextEvaluatorRequest.approvalRequest.nominatedEvaluator != null) {
					evaluatorNomination = determineNextEvaluatorRequest.approvalRequest.nominatedEvaluator;
				} else {
					throw new RequestMustBeRefusedException(
							"Request must specify a non-null instance of " +
							"NominatedEvaluators as evaluation strategy",
							DetermineNextEvaluatorPreCondition.ValidRequest);
				}
			}
			
			// The visitor walks the nomination against the evaluation history.
			final NextEvaluatorVisitor.NextEvaluatorResult nextEval = 
					evaluatorNomination.acceptVisitor(
							new NextEvaluatorVisitor(
									determineNextEvaluatorRequest.evaluationHistory));
			
			final DetermineNextEvaluatorResult determineNextEvaluatorResult = new DetermineNextEvaluatorResult(
					nextEval.getNextEvaluator());
			determineNextEvaluatorResponse.succeededWith(
					determineNextEvaluatorResult);
			
		} catch (RequestMustBeRefusedException e) {
			// The refusal message is optional; without it only the precondition reasons are
			// reported.
			if (e.getRefusalMessage() != null) {
				determineNextEvaluatorResponse.refusedWith(e.getRefusalMessage(), e
						.getRefusalReasons());
			} else {
				determineNextEvaluatorResponse.refusedWith(e.getRefusalReasons());
			}
		} catch (RequestMustFailException e) {
			determineNextEvaluatorResponse.failedWith(e.getFailureReason());
		} catch (Exception e) {
			// Any other exception neither refuses nor fails the request. The request is wrapped to
			// be written again after retryInterval ms (60000 by default), to be tried once more.
			logger.error("Unexpected error (rescheduling)", e);
			PublishLaterRequestEntry publishLaterRequestEntry = 
					Contextually.create(PublishLaterRequestEntry.class);
			publishLaterRequestEntry.entry = determineNextEvaluatorRequest;
			publishLaterRequestEntry.writeAfterMS = retryInterval;
			return publishLaterRequestEntry;
		}
		
		
		return determineNextEvaluatorResponse;
		
	}
	
	/**
	 * Obtain configuration value.
	 * 
	 * @return the routing to which the evaluating instances is watching
	 */
	public String getRouting() {
		return routing;
	}
	
	/**
	 * Configuration.
	 * 
	 * @param routing
	 *            the routing to watch in the space
	 */
	@Parameter(required = true)
	public void setRouting(String routing) {
		logger.debug("Routing set to: " + routing);
		this.routing = routing;
	}
	
	/**
	 * Provide string representation of this instance, include its routing of
	 * operation for identification.
	 * 
	 * @return the string representation for this instance
	 */
	@Override
	public String toString() {
		return "Nominated Evaluators Worker, serving " + getRouting();
	}
	
	/**
	 * Obtain configuration value.
	 * 
	 * @return the retryInterval in ms
	 */
	public Long getRetryInterval() {
		return retryInterval;
	}
	
	/**
	 * Configuration.
	 * 
	 * @param retryInterval
	 *            the retry interval in ms set in the instance
	 */
	@Parameter
	public void setRetryInterval(Long retryInterval) {
		this.retryInterval = retryInterval;
	}
	
	/**
	 * Validate the incoming determine next evaluator request : make sure the
	 * request is valid and comes for the right routing. Any violation to the
	 * rules, including an unsupported evaluation strategy, results in a
	 * RequestMustBeRefusedException.
	 * 
	 * @param determineNextEvaluatorRequest
	 *            the incoming request
	 * @throws RequestMustBeRefusedException
	 *             if the request is malformated or not supported
	 * @throws RequestMustFailException
	 *             if the request must fail
	 */
	private void validateDetermineNextEvaluatorRequest(
			DetermineNextEvaluatorRequest determineNextEvaluatorRequest)
			throws RequestMustBeRefusedException,
			RequestMustFailException {
		
		// Bean validation runs first, so constraint violations are reported before any routing or
		// strategy check.
		final Set<ConstraintViolation<DetermineNextEvaluatorRequest>> constraintViolations = validatorFactory
				.getValidator().validate(determineNextEvaluatorRequest);
		
		// count only numbers the log lines; the decision below rests on the set being empty.
		int count = 0;
		for (ConstraintViolation<DetermineNextEvaluatorRequest> constraintViolation : constraintViolations) {
			count++;
			logger.debug("Constraint violation " + count + ". = "
					+ constraintViolation);
		}
		
		if (!constraintViolations.isEmpty()) {
			logger.debug("Refusing processing of: "
					+ determineNextEvaluatorRequest + " (Constraints have been "
					+ "violated).");
			throw new RequestMustBeRefusedException(
					"Constraints have been violated. " + constraintViolations,
					DetermineNextEvaluatorPreCondition.ValidRequest);
		}
		
		// A request for another routing is answered with a refusal rather than skipped.
		if (!determineNextEvaluatorRequest.routing.equals(routing)) {
			logger.debug("Refusing processing of: "
					+ determineNextEvaluatorRequest + " (Routing does "
					+ "not match the routing configured for this component)."
					);
			throw new RequestMustBeRefusedException(
					"Routing does " + "not match the routing configured for " +
					"this component.",
					DetermineNextEvaluatorPreCondition.ValidRequest);
		}
		
		// Extract the evaluator nomination from the request. In case there is
		// an evaluation strategy in the request,  it must be the nominated
		// strategy.
		EvaluatorNomination evaluatorNomination = null;
		// With no strategy, the nominatedEvaluator field is used. With a strategy, it must be
		// NominatedEvaluators, and nominatedEvaluator is then ignored.
		if (determineNextEvaluatorRequest.approvalRequest.evaluationStrategy == null) {
			evaluatorNomination = 
					determineNextEvaluatorRequest.approvalRequest.
					nominatedEvaluator;
		} else {
			if (!(determineNextEvaluatorRequest.approvalRequest.
					evaluationStrategy instanceof com.dortanex.approval.engine.evaluation.strategy.NominatedEvaluators)) {
				logger.debug("Refusing processing of: "
					+ determineNextEvaluatorRequest + " (Only nominated " +
					"evaluators " + "evaluation strategies are supported)."
					);
				throw new RequestMustBeRefusedException(
						"Only nominated " +
						"evaluators evaluation strategies are supported.",
						DetermineNextEvaluatorPreCondition.ValidRequest);
			}
			com.dortanex.approval.engine.evaluation.strategy.NominatedEvaluators strategy = 
					(com.dortanex.approval.engine.evaluation.strategy.NominatedEvaluators) determineNextEvaluatorRequest.approvalRequest.evaluationStrategy;
			if (strategy.getEvaluatorNomination() == null) {
				logger.debug("Refusing processing of: "
						+ determineNextEvaluatorRequest + " (An evaluation " +
								"nomination  "
						+ "must be specified)."
						);
				throw new RequestMustBeRefusedException(
						"An evaluation" +
						" nomination must be specified.",
						DetermineNextEvaluatorPreCondition.ValidRequest);
			}
			evaluatorNomination = strategy.getEvaluatorNomination();
		}
		
		// Catches the case of a null strategy together with a null nominatedEvaluator.
		if (evaluatorNomination == null) {
			logger.debug("Refusing processing of: "
					+ determineNextEvaluatorRequest + " (An evaluation " +
							"nomination  "
					+ "must be specified)."
					);
			throw new RequestMustBeRefusedException(
					"An evaluation" +
					" nomination must be specified.",
					DetermineNextEvaluatorPreCondition.ValidRequest);
		}
		// The visitor result is unboxed. A false result for any part of the nomination refuses the
		// whole request.
		if (!evaluatorNomination.
				acceptVisitor(new IsEvaluatorInfoValidVisitor())) {
			throw new RequestMustBeRefusedException("All nominated evaluat" +
					"ors must be identifiable (URI), and have at least " +
					"one contact channel", DetermineNextEvaluatorPreCondition.
					ValidRequest);
		}
		
		// Requests are valid.
		
	}
	
	/**
	 * Exception signalling that the request should be published again later.
	 */
	@SuppressWarnings("unused")
	private class RequestMustBePublishLaterException extends Exception  {
		/** Auto generated. */
		private static final long serialVersionUID = -1025385694178380116L;
	}
	
	/**
	 * Exception to throw to force the request to be refused. This means that
	 * this request cannot be serviced because one or more pre-condition to the
	 * work being performed was not satisfied.
	 */
	private class RequestMustBeRefusedException extends Exception {
		/** Auto generated. */
		private static final long serialVersionUID = 957545702963538829L;
		private String refusalMessage;
		
		public RequestMustBeRefusedException(String refusalMessage,
				DetermineNextEvaluatorPreCondition... refusalReasons) {
			this.refusalMessage = refusalMessage;
			// The reasons go into a set, so duplicates collapse and order is not kept.
			for (DetermineNextEvaluatorPreCondition refusalReason : refusalReasons) {
				this.refusalReasons.add(refusalReason);
			}
			
		}
		
		public String getRefusalMessage() {
			return refusalMessage;
		}
		
		public Set<DetermineNextEvaluatorPreCondition> getRefusalReasons() {
			return refusalReasons;
		}
		
		private Set<DetermineNextEvaluatorPreCondition> refusalReasons = new HashSet<DetermineNextEvaluatorPreCondition>();
	}
	
	/**
	 * Exception to throw to force the request to fail. This means that the
	 * work will not be performed at all.
	 */
	private class RequestMustFailException extends Exception {
		/** Auto generated. */
		private static final long serialVersionUID = -5391699072076539183L;
		
		private String failureReason;
		
		public RequestMustFailException(String failureReason) {
			this.failureReason = failureReason;
		}
		
		public String getFailureReason() {
			return failureReason;
		}
	}
	
	// Logger for this class
	private static final Logger logger = LoggerFactory.getLogger(
			NominatedEvaluators.class);
	
	 // Bean validation -- Reusable Validator
	private static final ValidatorFactory validatorFactory = Validation
			.buildDefaultValidatorFactory();
	
	// The routing configured for this instance
	private String routing;
	
	/**
	 * Default used when setRetryInterval is never called; 60000 ms is one minute.
	 */
	private Long retryInterval = 60000L;  // Retry after one minute
	
}
