/*
 * Decides whether an approval request can be concluded from the evaluations its nominated
 * evaluators have given so far. The handler validates the request and its nomination tree, then
 * folds the evaluation history into one outcome per evaluator. It walks the nomination tree
 * recursively: individual nominations match their evaluator by URI, and any-of and all-of groups
 * combine the results of their children. An approved or rejected result becomes a successful
 * response, and an undecided tree is refused with an estimate of the evaluations still needed.
 * Private exceptions carry refusals and failures from the helpers back to the handler, which also
 * reads the routing and retry interval set through the parameter setters.
 */
package com.dortanex.approval.engine.impl.conclusion;

import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.conclusion.ConclusionIsPossible;
import com.dortanex.approval.engine.conclusion.DetermineConclusionPreCondition;
import com.dortanex.approval.engine.conclusion.DetermineConclusionRequest;
import com.dortanex.approval.engine.conclusion.DetermineConclusionResponse;
import com.dortanex.approval.engine.conclusion.DetermineConclusionResult;
import com.dortanex.approval.engine.conclusion.SufficientIndividualEvaluations;
import com.dortanex.approval.engine.conclusion.ValidRequest;
import com.dortanex.approval.engine.evaluation.AllOfNominations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluationFailed;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.approval.engine.evaluation.ListOfNominations;
import com.dortanex.approval.engine.evaluation.strategy.NominatedEvaluators;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state; each call works only on its argument plus the configured routing and
 * retry interval.
 */
public class NominatedConclusionDeterminer {

	public Entry handleDetermineConclusionRequest(@Take(bind = "routing=$parameters.routing") DetermineConclusionRequest determineConclusionRequest) {
		logger.debug("Received a DetermineConclusionRequest : " + determineConclusionRequest);

		// The response is created before the try, so every branch, including each catch but the
		// last, fills and returns the same response.
		DetermineConclusionResponse determineConclusionResponse = Contextually.create(DetermineConclusionResponse.class,
				determineConclusionRequest);

		try
		{
			// Must run first, because the steps below cast the strategy and read the nomination
			// without checking them again; any problem found here leaves through one of the first
			// two catches.
			validateDetermineConclusionRequest(determineConclusionRequest);

			// Get a nominated evaluators evaluation strategy
			EvaluatorNomination evaluatorNomination = null;

			// Validation has already refused any non-null strategy that is not
			// NominatedEvaluators, so this cast holds; without a strategy, the request's directly
			// nominated evaluator is used.
			if (determineConclusionRequest.approvalRequest.evaluationStrategy != null)
				evaluatorNomination = ((NominatedEvaluators)determineConclusionRequest.approvalRequest.evaluationStrategy).getEvaluatorNomination(); 
			else
				evaluatorNomination = determineConclusionRequest.approvalRequest.nominatedEvaluator;
			
			// The same map feeds both the outcome check and the outstanding-evaluation estimate,
			// so the history is scanned only once per request.
			Map<EvaluatorInfo, EvaluationOutcome> evaluationOutcomesByEvaluatorInfo = createEvaluationOutcomesByEvaluatorInfo(determineConclusionRequest.evaluationHistory);
			// A null result means not yet decidable; FAILED falls through to the final else branch
			// below.
			EvaluationOutcome evaluationOutcome = determineOverallEvaluationOutcome(evaluatorNomination, evaluationOutcomesByEvaluatorInfo);
			logger.debug("Final evaluation outcome: " + evaluationOutcome);

			// If the evaluation outcome can not be currently determined and
			// if there are still possible evaluators that could positively or
			// negatively impact the evaluation outcome?
			if (evaluationOutcome == null) // yes
				throw new RequestMustBeRefusedException(new SufficientIndividualEvaluations(estimateNumberOfOutstandingEvaluations(evaluatorNomination, evaluationOutcomesByEvaluatorInfo)));			
			else if (evaluationOutcome.equals(EvaluationOutcome.APPROVED)) // every possible evaluator has an outcome which can be approved
			{
				// The internal outcome is mapped back to the public Evaluation value that the
				// caller sees.
				DetermineConclusionResult determineConclusionResult = new DetermineConclusionResult();
				determineConclusionResult.setConclusion(Evaluation.Approved);

				determineConclusionResponse.succeededWith(determineConclusionResult);
			}
			else if (evaluationOutcome.equals(EvaluationOutcome.REJECTED)) // at least one possible evaluator has an outcome which can be rejected
			{
				DetermineConclusionResult determineConclusionResult = new DetermineConclusionResult();
				determineConclusionResult.setConclusion(Evaluation.Rejected);
				
				determineConclusionResponse.succeededWith(determineConclusionResult);
			}
			else
			{
				// Reached only for FAILED, the one remaining enum value; that outcome is answered
				// as a refusal carrying ConclusionIsPossible rather than as a conclusion.
				throw new RequestMustBeRefusedException(new ConclusionIsPossible());			
			}

			return determineConclusionResponse;
		}
		catch (RequestMustBeRefusedException rmbre)
		{
			// Only exceptions built with a message, such as those from validation, carry a text;
			// the undecided-outcome refusal has reasons only.
			if (rmbre.getRefusalMessage() != null)
				determineConclusionResponse.refusedWith(rmbre.getRefusalMessage(), rmbre.getRefusalReasons());
			else
				determineConclusionResponse.refusedWith(rmbre.getRefusalReasons());

			return determineConclusionResponse;
		}
		catch (RequestMustFailException rmfe)
		{
			// No code shown in this class throws this exception, so this branch is reached only if
			// the declared validation path ever does.
			determineConclusionResponse.failedWith(rmfe.getFailureReason());

			return determineConclusionResponse;
		}
		catch (Exception ex)
		{
			logger.error("Failed", ex);

			// Any other exception is not answered now. The request is written again later, after
			// retryInterval milliseconds, to be tried once more.
			PublishLaterRequestEntry publishLaterRequestEntry =	 Contextually.create(PublishLaterRequestEntry.class);
			publishLaterRequestEntry.entry = determineConclusionRequest;
			publishLaterRequestEntry.writeAfterMS = retryInterval;

			return publishLaterRequestEntry;			
		}		
	}

	/**
	 * Carries the refusal preconditions and an optional message from a helper up to the handler,
	 * which copies them into the response.
	 */
	private class RequestMustBeRefusedException extends Exception
	{
		private static final long serialVersionUID = 957545702963538829L;

		/**
		 * A Set is used, so passing the same precondition twice keeps a single reason; with no
		 * arguments, the set stays empty.
		 */
		public RequestMustBeRefusedException(DetermineConclusionPreCondition ... refusalReasons)
		{
			for (DetermineConclusionPreCondition refusalReason: refusalReasons)
				this.refusalReasons.add(refusalReason);
		}

		public RequestMustBeRefusedException(String refusalMessage, DetermineConclusionPreCondition ... refusalReasons)
		{
			this.refusalMessage = refusalMessage;

			for (DetermineConclusionPreCondition refusalReason: refusalReasons)
				this.refusalReasons.add(refusalReason);
		}

		public String getRefusalMessage()
		{
			return refusalMessage;
		}
		public Set<DetermineConclusionPreCondition> getRefusalReasons()
		{
			return refusalReasons;
		}

		private String refusalMessage;
		/**
		 * Initialised at declaration, so both constructors can add to it directly.
		 */
		private Set<DetermineConclusionPreCondition> refusalReasons = new HashSet<DetermineConclusionPreCondition>();			
	}

	/**
	 * Carries a single failure text that the handler passes to failedWith.
	 */
	private class RequestMustFailException extends Exception
	{
		private static final long serialVersionUID = -5391699072076539183L;

		public RequestMustFailException(String failureReason)
		{
			this.failureReason = failureReason;
		}

		public String getFailureReason()
		{
			return failureReason;
		}

		private String failureReason;
	}

	private class RequestMustBePublishLaterException extends Exception
	{
		private static final long serialVersionUID = -1025385694178380116L;
	}

	/**
	 * Checks run in a fixed order: bean constraints, then routing, then strategy type, then the
	 * nomination tree. The first one that fails throws, so later checks never see a request that
	 * an earlier one rejected.
	 */
	private void validateDetermineConclusionRequest(DetermineConclusionRequest determineConclusionRequest) throws RequestMustBeRefusedException, RequestMustFailException
	{
		// The factory is shared by the class; a validator is taken from it on each call.
		Set<ConstraintViolation<DetermineConclusionRequest>> constraintViolations = validatorFactory.getValidator().validate(determineConclusionRequest);

		int count = 0;
		for (ConstraintViolation<DetermineConclusionRequest> constraintViolation: constraintViolations)
			logger.debug("Constraint violation " + ++count + ". = " + constraintViolation);

		if (!constraintViolations.isEmpty())
		{
			logger.debug("Refusing processing of: " + determineConclusionRequest + " (Constraints have been " +
			"violated).");

			throw new RequestMustBeRefusedException("Constraints have been violated. " + constraintViolations, new ValidRequest());
		}

		// Compares the request's routing with the value set by setRouting, which is a required
		// parameter.
		if (!determineConclusionRequest.routing.equals(routing))
		{
			logger.debug("Refusing processing of: " + determineConclusionRequest + " (Routing does not match the " +
			"routing configured for this component).");

			throw new RequestMustBeRefusedException("Routing does not match the routing configured for this component.", new ValidRequest());
		}
		
		// Ensure the evaluation strategy is of type nominated evaluators
		EvaluatorNomination evaluatorNomination = null;
		
		// Mirrors the selection made in the handler, so both choose the same nomination for the
		// same request.
		if (determineConclusionRequest.approvalRequest.evaluationStrategy != null)
		{
			if (!(determineConclusionRequest.approvalRequest.evaluationStrategy instanceof NominatedEvaluators))
			{
				logger.debug("Refusing processing of: " + determineConclusionRequest + " (Only nominated evaluators " +
				"evaluation strategies are supported).");

				throw new RequestMustBeRefusedException("Only nominated evaluators evaluation strategies are supported.", new ValidRequest());
			}
			
			NominatedEvaluators nominatedEvaluators = (NominatedEvaluators)determineConclusionRequest.approvalRequest.evaluationStrategy;
			
			if (nominatedEvaluators.getEvaluatorNomination() == null)
			{
				logger.debug("Refusing processing of: " + determineConclusionRequest + " (An evaluation nomination  " +
				"must be specified).");

				throw new RequestMustBeRefusedException("An evaluation nomination must be specified.", new ValidRequest());
			}
			
			evaluatorNomination = nominatedEvaluators.getEvaluatorNomination();
		}
		else
			evaluatorNomination = determineConclusionRequest.approvalRequest.nominatedEvaluator;

		// Covers the branch with no strategy where no nominated evaluator was given either.
		if (evaluatorNomination == null)
		{
			logger.debug("Refusing processing of: " + determineConclusionRequest + " (An evaluation nomination  " +
			"must be specified).");

			throw new RequestMustBeRefusedException("An evaluation nomination must be specified.", new ValidRequest());
		}
		
		// Recurses through the whole tree, so a single bad leaf refuses the entire request.
		validateEvaluatorNomination(determineConclusionRequest, evaluatorNomination);
	}
	
	/**
	 * Only individual nominations and ListOfNominations instances pass; anything else is refused,
	 * and list members are checked one by one in depth-first order.
	 */
	private void validateEvaluatorNomination( 	DetermineConclusionRequest determineConclusionRequest, 
												EvaluatorNomination evaluatorNomination)
		throws RequestMustBeRefusedException 
	{
		if (evaluatorNomination instanceof IndividualNomination)
		{
			IndividualNomination individualNomination = (IndividualNomination)evaluatorNomination;
			
			// Both levels are checked, because the URI read next is the key used later to match
			// history entries.
			if (individualNomination.getEvaluatorInfo() == null ||
				individualNomination.getEvaluatorInfo().getPersonalInfo() == null)
			{
				logger.debug("Refusing processing of: " + determineConclusionRequest + " (Each individual " +
				"nomination must contain evaluator information).");

				throw new RequestMustBeRefusedException("Each individual nomination must contain evaluator information.", new ValidRequest());
			}
			
			// A URI made only of spaces is refused as well, since it is trimmed before the
			// emptiness test.
			if (individualNomination.getEvaluatorInfo().getPersonalInfo().getUri() == null ||
				individualNomination.getEvaluatorInfo().getPersonalInfo().getUri().trim().isEmpty())
			{
				logger.debug("Refusing processing of: " + determineConclusionRequest + " (A URL needs to " +
				"be specified for each evaluator contained in an individual nomination).");

				throw new RequestMustBeRefusedException("A URL needs to be specified for each evaluator " +
						"contained in an individual nomination.", new ValidRequest());
			}
		}
		else if (evaluatorNomination instanceof ListOfNominations)
		{
			ListOfNominations listOfNominations = (ListOfNominations)evaluatorNomination;
			
			// An empty list is refused; otherwise a group would have no children to decide on its
			// behalf.
			if (listOfNominations.getNominations().size() < 1)
			{
				logger.debug("Refusing processing of: " + determineConclusionRequest + " (Any 'ListOfNominations' " +
				"must contain at least one other evaluator nomination).");

				throw new RequestMustBeRefusedException("Any 'ListOfNominations' must contain at least one other " +
				"evaluator nomination.", new ValidRequest());
			}
			
			// Children are validated in list order, and the first invalid child stops the walk.
			for (EvaluatorNomination currentEvaluatorNomination: listOfNominations.getNominations())
				validateEvaluatorNomination(determineConclusionRequest, currentEvaluatorNomination);
		}
		else
		{
			logger.debug("Refusing processing of: " + determineConclusionRequest + " (Unsupported " +
			"EvaluatorNomination instance received).");

			throw new RequestMustBeRefusedException("Unsupported EvaluatorNomination instance received.", new ValidRequest());
		}
	}
	
	/**
	 * Returns APPROVED, REJECTED, FAILED or null for undecided. Any nomination type other than the
	 * three handled here throws a RuntimeException, which reaches the handler's last catch, so the
	 * request is republished after the retry interval.
	 */
	private EvaluationOutcome determineOverallEvaluationOutcome(EvaluatorNomination evaluatorNomination, Map<EvaluatorInfo, EvaluationOutcome> evaluationOutcomesByEvaluatorInfo)
	{
		logger.debug("Determining overall evaluation outcome for '" + evaluatorNomination.getClass().getSimpleName() + "'.");
		
		if (evaluatorNomination instanceof IndividualNomination)
		{
			IndividualNomination individualNomination = (IndividualNomination)evaluatorNomination;

			// Matches by personal-info URI rather than by map key, so any history entry with the
			// same URI counts; the first match found in HashMap iteration order is returned.
			for (Map.Entry<EvaluatorInfo, EvaluationOutcome> evaluationOutcomesByEvaluatorInfoEntry: evaluationOutcomesByEvaluatorInfo.entrySet())
			{
				if (evaluationOutcomesByEvaluatorInfoEntry.getKey().getPersonalInfo().getUri().equals(individualNomination.getEvaluatorInfo().getPersonalInfo().getUri()))
					return evaluationOutcomesByEvaluatorInfoEntry.getValue();
			}

			return null; // the evaluator for the specified individual nomination hasn't acted yet on the request			
		}
		else if (evaluatorNomination instanceof AnyOfNominations)
		{
			AnyOfNominations anyOfNominations = (AnyOfNominations)evaluatorNomination;
			
			// Rejection is decisive, approval is enough without a rejection, and failure counts
			// only when every child failed. For children [APPROVED, null] the result is APPROVED;
			// for [FAILED, FAILED] it is FAILED; for [FAILED, null] it is null.
			boolean containsRejectedEvaluationOutcome = false;
			boolean containsApprovedEvaluationOutcome = false;
			int failedEvaluationOutcomesCount = 0;

			for (EvaluatorNomination currentEvaluatorNomination: anyOfNominations.getNominations())
			{
				EvaluationOutcome evaluationOutcome = determineOverallEvaluationOutcome(currentEvaluatorNomination, evaluationOutcomesByEvaluatorInfo);

				if (evaluationOutcome == null) // the outcome of one of the evaluators is not yet available
					continue; // try the next one...
				
				if (evaluationOutcome.equals(EvaluationOutcome.FAILED))
				{
					++failedEvaluationOutcomesCount;
					continue; // try the next one...
				}

				if (evaluationOutcome.equals(EvaluationOutcome.REJECTED)) // at least one of the evaluators has rejected the request
				{
					containsRejectedEvaluationOutcome = true;
					// Stopping here means any approvals seen before this child are ignored;
					// [APPROVED, REJECTED] yields REJECTED.
					break; // forget about the rest...
				}

				if (evaluationOutcome.equals(EvaluationOutcome.APPROVED)) 
				{
					containsApprovedEvaluationOutcome = true;
					continue; // try the next one...
				}
				
				throw new RuntimeException("Unsupported evaluation outcome '" + evaluationOutcome + "'.");
			}
			
			logger.debug("Contains rejected evaluation outcome? " + containsRejectedEvaluationOutcome);
			logger.debug("Contains approved evaluation outcome? " + containsApprovedEvaluationOutcome);
			
			if (containsRejectedEvaluationOutcome) // if at least one of the evaluators has rejected the request - the rejection wins
			{
				logger.debug("Rejected evaluation outcome.");

				return EvaluationOutcome.REJECTED;
			}
			
			if (containsApprovedEvaluationOutcome) // if none of the evaluators has rejected the request and one of them has approved it - the approval wins 
			{
				logger.debug("Approved evaluation outcome.");
				return EvaluationOutcome.APPROVED;
			}
			
			// Compares with the full child count, so a single undecided child keeps a partly
			// failed group undecided.
			if (failedEvaluationOutcomesCount == anyOfNominations.getNominations().size())
			{
				logger.debug("Failed evaluation outcome.");
				return EvaluationOutcome.FAILED;
			}

			logger.debug("No evaluation outcome.");
			return null;
		}
		else if (evaluatorNomination instanceof AllOfNominations)
		{
			AllOfNominations allOfNominations = (AllOfNominations)evaluatorNomination;

			// Every child must approve for APPROVED, while the first REJECTED or FAILED child
			// stops the scan. For [APPROVED, null] the result is null, and for [APPROVED, FAILED]
			// it is FAILED.
			boolean containsRejectedEvaluationOutcome = false;
			boolean containsFailedEvaluationOutcome = false;
			int approvedEvaluationOutcomesCount = 0;

			for (EvaluatorNomination evaluatorNominationCurrent: allOfNominations.getNominations())
			{
				EvaluationOutcome evaluationOutcome = determineOverallEvaluationOutcome(evaluatorNominationCurrent, evaluationOutcomesByEvaluatorInfo);

				if (evaluationOutcome == null) // the outcome of one of the evaluators is not yet available
					continue; // try the next one...
				
				if (evaluationOutcome.equals(EvaluationOutcome.REJECTED)) // at least one of the evaluators has rejected the request
				{
					containsRejectedEvaluationOutcome = true;
					break; // forget about the rest...
				}

				// Because both checks break, child order decides between them: [FAILED, REJECTED]
				// stops at FAILED and returns FAILED, while [REJECTED, FAILED] returns REJECTED.
				if (evaluationOutcome.equals(EvaluationOutcome.FAILED)) // at least one of the evaluators couldn't make a decision
				{
					containsFailedEvaluationOutcome = true;
					break; // forget about the rest...
				}
				
				if (evaluationOutcome.equals(EvaluationOutcome.APPROVED)) 
				{
					++approvedEvaluationOutcomesCount;
					continue; // try the next one...
				}
				
				throw new RuntimeException("Unsupported evaluation outcome '" + evaluationOutcome + "'.");
			}
			
			logger.debug("Contains rejected evaluation outcome? " + containsRejectedEvaluationOutcome);
			logger.debug("Contains failed evaluation outcome? " + containsFailedEvaluationOutcome);
			logger.debug("Approved evaluation outcome count: " + approvedEvaluationOutcomesCount);

			if (containsRejectedEvaluationOutcome) // if at least one of the evaluators has rejected the request - the rejection wins
			{
				logger.debug("Rejected evaluation outcome.");

				return EvaluationOutcome.REJECTED;
			}

			if (containsFailedEvaluationOutcome) // if at least one of the evaluators has failed to provide an evaluation outcome - the failure wins
			{
				logger.debug("Failed evaluation outcome.");
				
				return EvaluationOutcome.FAILED;
			}

			// An undecided child is skipped above but still counted in the size, so the equality
			// fails and null is returned.
			if (approvedEvaluationOutcomesCount == allOfNominations.getNominations().size()) // if none of the evaluators has rejected the request and all of them have approved it - the approval wins 
			{
				logger.debug("Approved evaluation outcome.");
				return EvaluationOutcome.APPROVED;
			}
			
			logger.debug("No evaluation outcome.");
			return null;
		}
		else
			throw new RuntimeException("Unsupported evaluator nomination '" + evaluatorNomination.getClass().getCanonicalName() + "'");
	}

	/**
	 * Called by the handler only when the top-level outcome is null. Each level recomputes its own
	 * outcome, so any settled subtree, whether approved, rejected or failed, contributes 0.
	 */
	private int estimateNumberOfOutstandingEvaluations(EvaluatorNomination evaluatorNomination, Map<EvaluatorInfo, EvaluationOutcome> evaluationOutcomesByEvaluatorInfo)
	{
		EvaluationOutcome evaluationOutcome = determineOverallEvaluationOutcome(evaluatorNomination, evaluationOutcomesByEvaluatorInfo);

		if (evaluationOutcome != null) // already has an evaluation outcome
			return 0;
		
		// An undecided individual nomination needs exactly the one evaluation from its evaluator.
		if (evaluatorNomination instanceof IndividualNomination)
			return 1;
		else if (evaluatorNomination instanceof AnyOfNominations)
		{
			AnyOfNominations anyOfNominations = (AnyOfNominations)evaluatorNomination;

			// An any-of group is settled by its quickest branch, so this keeps the smallest child
			// estimate. The running value starts at 0, and a 0 in it is replaced by the next
			// child's estimate. With children estimating 3 and then 2, the result is 2. A child
			// that has settled (failed) estimates 0 and is passed over.
			int lowestNumberOfOutstandingEvaluations = 0;

			for (EvaluatorNomination evaluatorNominationCurrent: anyOfNominations.getNominations())
			{
				int currentNumberOfOutstandingEvaluations = estimateNumberOfOutstandingEvaluations(evaluatorNominationCurrent, evaluationOutcomesByEvaluatorInfo);
				
				if (lowestNumberOfOutstandingEvaluations == 0)
					lowestNumberOfOutstandingEvaluations = currentNumberOfOutstandingEvaluations;
				else if (currentNumberOfOutstandingEvaluations > 0 && currentNumberOfOutstandingEvaluations < lowestNumberOfOutstandingEvaluations)
					lowestNumberOfOutstandingEvaluations = currentNumberOfOutstandingEvaluations;
			}
			
			return lowestNumberOfOutstandingEvaluations;
		}
		else if (evaluatorNomination instanceof AllOfNominations)
		{
			AllOfNominations allOfNominations = (AllOfNominations)evaluatorNomination;
			
			// An all-of group needs every child, so the estimates are summed. For children
			// estimating 1, 2 and 0, the result is 3.
			int numberOfOutstandingEvaluations = 0;
			
			for (EvaluatorNomination evaluatorNominationCurrent: allOfNominations.getNominations())
				numberOfOutstandingEvaluations += estimateNumberOfOutstandingEvaluations(evaluatorNominationCurrent, evaluationOutcomesByEvaluatorInfo);
			
			return numberOfOutstandingEvaluations;
		}
		else
			throw new RuntimeException("Unsupported evaluator nomination '" + evaluatorNomination.getClass().getCanonicalName() + "'");
	}
	
	/**
	 * History is read in list order, and put replaces an earlier entry, so the last qualifying
	 * event per evaluator wins. Keys are compared with EvaluatorInfo's equals and hashCode.
	 */
	private Map<EvaluatorInfo, EvaluationOutcome> createEvaluationOutcomesByEvaluatorInfo(List<EvaluationEvent> evaluationHistory)
	{
		Map<EvaluatorInfo, EvaluationOutcome> evaluationOutcomesByEvaluatorInfo = new HashMap<EvaluatorInfo, EvaluationOutcome>(); 

		for (EvaluationEvent evaluationEvent: evaluationHistory)
		{
			if (evaluationEvent instanceof EvaluationProvided)
			{
				EvaluationProvided evaluationProvided = (EvaluationProvided)evaluationEvent;
				
				// A provided event without an outcome is skipped and does not erase an earlier
				// outcome for the same evaluator.
				if (evaluationProvided.getOutcome() == null)
					continue;
				
				// Outcomes other than Approved and Rejected fall out of both ifs and are ignored.
				if (evaluationProvided.getOutcome().equals(Evaluation.Approved))
				{
					evaluationOutcomesByEvaluatorInfo.put(evaluationEvent.getEvaluator(), EvaluationOutcome.APPROVED);
					continue;
				}

				if (evaluationProvided.getOutcome().equals(Evaluation.Rejected))
				{
					evaluationOutcomesByEvaluatorInfo.put(evaluationEvent.getEvaluator(), EvaluationOutcome.REJECTED);
					continue;
				}
			}
			else if (evaluationEvent instanceof EvaluationFailed)
			{
				// A failure event records FAILED whatever came before, and a later provided
				// outcome for the same evaluator can overwrite it.
				evaluationOutcomesByEvaluatorInfo.put(evaluationEvent.getEvaluator(), EvaluationOutcome.FAILED);
				continue;
			}
		}
		
		return evaluationOutcomesByEvaluatorInfo;
	}
	
	/**
	 * Internal three-valued result of the tree walk; "not yet known" is expressed as null rather
	 * than as a fourth constant.
	 */
	private enum EvaluationOutcome
	{
		APPROVED("Approved"),
		REJECTED("Rejected"),
		FAILED("Failed");
		
		private EvaluationOutcome(String name) 
		{
			this.name = name;
		}
		
		public String getName() {
			return name;
		}

		/**
		 * Display label passed in by each constant; nothing shown in this class reads it.
		 */
		private final String name;
	}
	
	public String getRouting() 
	{
		return routing;
	}
	/**
	 * Required, because validation refuses every request whose routing differs from this value.
	 */
	@Parameter(required=true)
	public void setRouting(String routing) 
	{
		logger.debug("Routing set to: " + routing);
		this.routing = routing;
	}
	
	public Long getRetryInterval() 
	{
		return retryInterval;
	}
	/**
	 * Optional; if not set, the field keeps its default.
	 */
	@Parameter
	public void setRetryInterval(Long retryInterval) 
	{
		this.retryInterval = retryInterval;
	}
	
	private static final Logger logger = LoggerFactory.getLogger(NominatedConclusionDeterminer.class);
	/**
	 * Built once when the class loads and shared by all instances of this class.
	 */
	private static final ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
	private String routing;
	/**
	 * Delay in milliseconds before a request that hit an unexpected exception is written again;
	 * the default 60000 is one minute.
	 */
	private Long retryInterval = 60000L;
	
}
