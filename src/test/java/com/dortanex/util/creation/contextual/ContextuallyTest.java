/*
 * Checks how Contextually.create builds an entry and fills it from an optional context object. It
 * covers a fresh id and creation time, values copied by field name, links back to the context
 * process or request, fields found through annotations, and producer methods. Each test builds a
 * chain of contexts, such as an approval request, then its process state entry, then a request or
 * event made from that process. It asserts which fields end up shared, copied into new objects or
 * left null. A context of an unrelated type contributes nothing.
 */
package com.dortanex.util.creation.contextual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.engine.ApprovalConcludedEvent;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.GetApprovalStateRequest;
import com.dortanex.approval.engine.GetApprovalStateResponse;
import com.dortanex.approval.engine.conclusion.DetermineConclusionRequest;
import com.dortanex.approval.engine.evaluation.EvaluationEventOccurred;
import com.dortanex.approval.engine.evaluation.EvaluatorAssigned;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorRequest;
import com.dortanex.approval.engine.evaluation.liason.EvaluationProvidedNotification;
import com.dortanex.approval.engine.impl.director.state.ApprovalProcessStateEntry;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.EMailEvaluation;
import com.dortanex.approval.engine.impl.evaluation.liason.LiaisonProcess;
import com.dortanex.communication.email.SendMailRequest;
import com.dortanex.communication.email.SendMailResponse;
import com.dortanex.infrastructure.jini.space.soa.ProcessState;

import java.util.Calendar;

import org.junit.Test;

public class ContextuallyTest {

	private static ApprovalProcessStateEntry processOf(ApprovalRequest request) {
		// The request is the context, so the process state takes its id, expiry and other values
		// from it.
		return Contextually.create(ApprovalProcessStateEntry.class, request);
	}

	private static ApprovalRequest request() {
		ApprovalRequest request = Contextually.create(ApprovalRequest.class);
		request.organisation = "http://www.company.example";
		request.traceId = "trace";
		// An expiry is set so the tests can check where it is copied and where it is not.
		request.expireAt = Calendar.getInstance();
		return request;
	}

	@Test
	public void aContextFreeEntryGetsANewIdAndCreationTime() {
		ApprovalRequest first = Contextually.create(ApprovalRequest.class);
		assertNotNull(first.id);
		assertNotNull(first.createdAt);
		// Two context-free creations never share an id.
		assertNotEquals(first.id, Contextually.create(ApprovalRequest.class).id);
		// A producer runs without a context too.
		assertTrue(first.supportingInfo.isEmpty());
	}

	@Test
	public void aProcessTakesItsRequestsIdAndExpiry() {
		ApprovalRequest request = request();
		ApprovalProcessStateEntry process = processOf(request);
		assertEquals(request.id, process.id);
		assertSame(request, process.startedBy);
		assertEquals("trace", process.traceId);
		assertEquals("http://www.company.example", process.organisation);
		assertEquals(request.expireAt, process.expireAt);
		// The copy is its own, so that changing it leaves the request's alone.
		assertNotSame(request.expireAt, process.expireAt);
		// A new process starts in the Active state.
		assertEquals(ProcessState.Active, process.state);
	}

	@Test
	public void aRequestFromAProcessNamesTheProcessAndCopiesByName() {
		ApprovalProcessStateEntry process = processOf(request());
		process.routing = "nominated";
		process.addToHistory(new EvaluatorAssigned());
		// The process, not its approval request, is the context here.
		DetermineNextEvaluatorRequest request = Contextually.create(DetermineNextEvaluatorRequest.class, process);
		assertEquals(process.id, request.sourceProcess);
		// Unlike a process made from a request, a request made from a process gets its own id and
		// names the process in sourceProcess.
		assertNotEquals(process.id, request.id);
		assertEquals("nominated", request.routing);
		assertEquals("http://www.company.example", request.organisation);
		assertNull("no expiry is copied into a request", request.expireAt);
		// producer: a new list holding the context's elements.
		assertEquals(process.evaluationHistory, request.evaluationHistory);
		assertNotSame(process.evaluationHistory, request.evaluationHistory);
		// defaultProducer: the context's own value when it has one.
		assertSame(process.evaluationHistory, Contextually.create(DetermineConclusionRequest.class, process).evaluationHistory);
	}

	@Test
	public void aResponseIsAddressedToItsRequestsProcessAndComponent() {
		EMailEvaluation evaluation = Contextually.create(EMailEvaluation.class);
		evaluation.ownerComponent = "mail-proxy";
		// The evaluation is the mail request's context. A response made from that request reaches
		// the evaluation's id and owner component through it.
		SendMailRequest request = Contextually.create(SendMailRequest.class, evaluation);
		SendMailResponse response = Contextually.create(SendMailResponse.class, request);
		assertSame(request, response.responseTo);
		assertEquals(request.id, response.responseToId);
		assertEquals(evaluation.id, response.destinationProcess);
		assertEquals("mail-proxy", response.destinationComponent);

		ApprovalResponse refusal = Contextually.create(ApprovalResponse.class, request());
		// A response to a request made with no process context gets no destination process.
		assertNull(refusal.destinationProcess);

		GetApprovalStateRequest getApprovalStateRequest = Contextually.create(GetApprovalStateRequest.class);
		getApprovalStateRequest.approvalId = "approval";
		// approvalId is copied by name from the request to its response.
		assertEquals("approval", Contextually.create(GetApprovalStateResponse.class, getApprovalStateRequest).approvalId);
	}

	@Test
	public void anEventNamesItsProcessAndFindsValuesThroughGetters() {
		ApprovalProcessStateEntry process = processOf(request());
		process.conclusion = Evaluation.Approved;
		ApprovalConcludedEvent event = Contextually.create(ApprovalConcludedEvent.class, process);
		assertEquals(process.id, event.inContextOf);
		assertNotEquals(process.id, event.id);
		// approvalRequest is filled with the process's startedBy, the same object, though the
		// field names differ.
		assertSame(process.startedBy, event.approvalRequest);
		assertEquals(Evaluation.Approved, event.conclusion);
		// A process with nothing added to its history gives the event an empty one.
		assertTrue(event.evaluationHistory.isEmpty());

		LiaisonProcess liaisonProcess = Contextually.create(LiaisonProcess.class);
		liaisonProcess.routing = "nominated";
		// LiaisonProcess is another process type, and its routing is copied too.
		EvaluationEventOccurred occurred = Contextually.create(EvaluationEventOccurred.class, liaisonProcess);
		assertEquals(liaisonProcess.id, occurred.inContextOf);
		assertEquals("nominated", occurred.routing);
	}

	@Test
	public void aNotificationFindsItsValuesByTheirAnnotations() {
		LiaisonProcess liaisonProcess = Contextually.create(LiaisonProcess.class);
		EvaluateRequest evaluateRequest = Contextually.create(EvaluateRequest.class, liaisonProcess);
		evaluateRequest.protocol = "mailto";
		EvaluationProvidedNotification notification = Contextually.create(EvaluationProvidedNotification.class, evaluateRequest);
		// The destination is the liaison process, the context of the evaluate request that is
		// itself this notification's context.
		assertEquals("@ProcessReference", liaisonProcess.id, notification.destinationProcess);
		assertEquals("@Identifier", evaluateRequest.id, notification.inResponseTo);
		assertEquals("mailto", notification.protocol);
		// occurredAt is filled even though no context field provides it.
		assertNotNull("defaultProducer without a value", notification.occurredAt);
		assertTrue(notification.constraints.isEmpty());
		// A context value of another type is not copied.
		assertTrue(Contextually.create(EvaluationProvidedNotification.class, new Object()).constraints.isEmpty());
	}
}
