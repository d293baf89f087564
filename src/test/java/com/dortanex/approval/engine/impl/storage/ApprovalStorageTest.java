/*
 * Tests that concluded approvals leave the space for storage and can be read back from it. Each
 * test starts its own engine with its own set of beans, and the @After method stops it. The tests
 * drive a real failing approval and read its state back, ask for an id that was never submitted,
 * point storage at an address with no database to see the store published again, and store a
 * hand-built ApprovalProcessStateEntry holding every event type before reloading it through a
 * fresh engine.
 */
package com.dortanex.approval.engine.impl.storage;

import static com.dortanex.infrastructure.rio.platform.TestEngine.ask;
import static com.dortanex.infrastructure.rio.platform.TestEngine.evaluator;
import static com.dortanex.infrastructure.rio.platform.TestEngine.nominated;
import static com.dortanex.infrastructure.rio.platform.TestEngine.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.contact.ContactChannel;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.GetApprovalStatePreCondition;
import com.dortanex.approval.engine.GetApprovalStateResponse;
import com.dortanex.approval.engine.ProcessCompletionType;
import com.dortanex.approval.engine.ProcessState;
import com.dortanex.approval.engine.evaluation.AllOfNominations;
import com.dortanex.approval.engine.evaluation.AnyOfNominations;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluationFailed;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.approval.engine.evaluation.EvaluationRefused;
import com.dortanex.approval.engine.evaluation.EvaluatorAcknowledged;
import com.dortanex.approval.engine.evaluation.EvaluatorAssigned;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.approval.engine.evaluation.EvaluatorUnassigned;
import com.dortanex.approval.engine.evaluation.IndividualNomination;
import com.dortanex.approval.engine.impl.director.state.ApprovalProcessStateEntry;
import com.dortanex.approval.engine.impl.util.EvaluationEventByDate;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.infrastructure.rio.platform.TestEngine;
import com.dortanex.transit._2008a.Service;
import com.dortanex.transit._2008a.corporate.CorporateTravelRequest;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;

import org.junit.After;
import org.junit.Test;

/**
 * Finished approvals in PostgreSQL (the database of deployment/database.sh).
 */
public class ApprovalStorageTest {

	/**
	 * The nominated route with no evaluator proxy deployed.
	 */
	private static final String ROUTE = "beans = director, storage, scheduler, nominatedConclusion, nominatedEvaluators, nominatedResponseTime, nominatedLiaison";

	/**
	 * An instance field rather than a static one: each test starts its own engine, and undeploy
	 * stops whichever one that test started.
	 */
	private Deployment engine;

	@After
	public void undeploy() {
		engine.stop();
	}

	@Test
	public void aFinishedApprovalLeavesTheSpaceAndIsAnsweredFromStorage() throws Exception {
		engine = TestEngine.start(ROUTE, "nominatedLiaison.allowedCommunicationChannels = mailto");
		JavaSpace05 space = engine.getSpace();
		// Neither evaluator can be reached by mail, so each fails in turn and the approval fails.
		ApprovalRequest request = nominated(60, new AnyOfNominations(evaluator("nobody", "fax:1"), evaluator("noone", "fax:2")));
		// Both evaluators must fail before the failed response arrives.
		ApprovalResponse response = ask(space, request, new ApprovalResponse(), 30000);
		assertEquals(ResponseClassifier.Failed, response.classifier);
		ApprovalProcessStateEntry inSpace = new ApprovalProcessStateEntry();
		inSpace.id = request.id;
		// The process state may leave the space some time after the response is written, so
		// presence is polled every 200 ms for up to ten seconds.
		for (long end = System.currentTimeMillis() + 10000; space.readIfExists(inSpace, null, 1000) != null && System.currentTimeMillis() < end; Thread.sleep(200)) {
		}
		assertNull(space.readIfExists(inSpace, null, 1000));

		// Once the state entry has left the space, the state has to come from storage.
		GetApprovalStateResponse state = state(space, request.id, 30000);
		assertEquals(ProcessState.Completed, state.result.getProcessState());
		assertEquals(ProcessCompletionType.Failed, state.result.getProcessCompletionType());
		assertEquals(request.id, state.result.getApprovalRequest().id);
		List<EvaluationEvent> history = state.result.getEvaluationHistory();
		// At least two events, since both nominated evaluators failed.
		assertTrue(history.size() >= 2);
		List<EvaluationEvent> inDateOrder = new ArrayList<EvaluationEvent>(history);
		Collections.sort(inDateOrder, new EvaluationEventByDate());
		// The stored history must already be in date order: a copy sorted with
		// EvaluationEventByDate has to equal it.
		assertEquals(inDateOrder, history);
	}

	@Test
	public void anApprovalNeverSubmittedIsUnknown() throws Exception {
		engine = TestEngine.start(ROUTE);
		GetApprovalStateResponse state = state(engine.getSpace(), "never submitted", 30000);
		// The only refusal reason is that the approval is not known.
		assertEquals(Collections.singleton(GetApprovalStatePreCondition.ApprovalRequestIsKnown), state.refusalReasons);
	}

	@Test
	public void aFailedStoreIsPublishedAgainTenMinutesLater() throws Exception {
		// The JDBC URL points at a local port where the store cannot succeed, so every store
		// fails.
		engine = TestEngine.start("beans = director, storage", "storage.JDBC_URL = jdbc:postgresql://localhost:1/approval");
		JavaSpace05 space = engine.getSpace();
		ApprovalRequest refused = nominated(60, evaluator("asmith"));
		refused.businessRequest = null;
		space.write(refused, null, Lease.FOREVER);
		// A failed store is answered by publishing a PublishLaterRequestEntry; 600000 ms is ten
		// minutes.
		PublishLaterRequestEntry retry = (PublishLaterRequestEntry) space.take(new PublishLaterRequestEntry(), null, 60000);
		assertEquals(Long.valueOf(600000), retry.writeAfterMS);
		// The entry to be republished is the StoreApprovalRequest for this approval.
		assertEquals(refused.id, ((StoreApprovalRequest) retry.entry).approvalProcessStateEntry.id);
	}

	@Test
	public void aStoredGraphWithEveryEventTypeLoadsBackEqual() throws Exception {
		IndividualNomination asmith = evaluator("asmith", "mailto:asmith@company.example", "sms:+27820000002");
		EvaluatorInfo evaluator = asmith.getEvaluatorInfo();
		ApprovalRequest request = nominated(60, new AllOfNominations(asmith, evaluator("bjones", "mailto:bjones@company.example")));
		CorporateTravelRequest travel = new CorporateTravelRequest();
		travel.setTravel(new CorporateTravelRequest.Travel());
		travel.getTravel().setRequired(new CorporateTravelRequest.Travel.Required());
		Service flight = new Service();
		flight.setId("flight1");
		travel.getTravel().getRequired().getService().add(flight);
		request.businessRequest = travel;

		ApprovalProcessStateEntry process = Contextually.create(ApprovalProcessStateEntry.class, request);
		process.routing = "nominated";
		EvaluationProvided provided = new EvaluationProvided(evaluator);
		provided.setOutcome(Evaluation.Approved);
		provided.setMessageToRequestor("Enjoy the trip");
		// One event of each type, with the EvaluationProvided last.
		List<EvaluationEvent> events = Arrays.asList(new EvaluatorAssigned(evaluator), new EvaluatorAcknowledged(evaluator),
				new EvaluationFailed(evaluator, "Failed to respond in time"), new EvaluationRefused(evaluator, "On leave"),
				new EvaluatorUnassigned(evaluator, "withdrawn"), provided);
		for (EvaluationEvent event : events) {
			event.setApprovalRequest(request.id);
			event.getVia().add(new ContactChannel("mailto:asmith@company.example"));
			// Adding each event's index in seconds staggers the times from 0 to 5 s, so date order
			// matches list order.
			event.getOccurredAt().add(Calendar.SECOND, events.indexOf(event));
			process.addToHistory(event);
		}
		process.conclusion = Evaluation.Approved;
		process.conclusionTime = Calendar.getInstance();
		process.state = com.dortanex.infrastructure.jini.space.soa.ProcessState.Completed;
		process.processCompletionType = ProcessCompletionType.Successful;

		engine = TestEngine.start("beans = storage");
		StoreApprovalRequest store = Contextually.create(StoreApprovalRequest.class, process);
		store.approvalProcessStateEntry = process;
		// The store must succeed before the graph can be retrieved.
		assertEquals(ResponseClassifier.Success, ask(engine.getSpace(), store, new StoreApprovalResponse(), 30000).classifier);
		// A new engine, so that the graph comes from the database and not from a cache.
		engine.stop();
		engine = TestEngine.start("beans = storage");
		RetrieveApprovalRequest retrieve = Contextually.create(RetrieveApprovalRequest.class);
		retrieve.approvalId = request.id;
		ApprovalProcessStateEntry loaded = ask(engine.getSpace(), retrieve, new RetrieveApprovalResponse(), 30000).result;

		assertNotNull(loaded);
		assertEquals(process.evaluationHistory, loaded.evaluationHistory);
		// Beyond list equality, comparing toString by index checks each event's position and its
		// full printed content.
		for (int i = 0; i < events.size(); i++) {
			assertEquals(events.get(i).toString(), loaded.evaluationHistory.get(i).toString());
		}
		ApprovalRequest loadedRequest = loaded.getApprovalRequest();
		assertEquals(request.requestedBy, loadedRequest.requestedBy);
		// The contacts are compared in their own right, besides the person.
		assertEquals(request.requestedBy.getContact(), loadedRequest.requestedBy.getContact());
		// The business request and the strategy are compared by their printed form.
		assertEquals(travel.toString(), loadedRequest.businessRequest.toString());
		assertEquals(request.evaluationStrategy.toString(), loadedRequest.evaluationStrategy.toString());
		// Calendars are compared by milliseconds, so time zone and other Calendar fields play no
		// part.
		assertEquals(request.requiredConclusionTime.getTimeInMillis(), loadedRequest.requiredConclusionTime.getTimeInMillis());
		assertEquals(Evaluation.Approved, loaded.conclusion);
		assertEquals(process.conclusionTime.getTimeInMillis(), loaded.conclusionTime.getTimeInMillis());
		assertEquals(ProcessCompletionType.Successful, loaded.processCompletionType);
		assertEquals(com.dortanex.infrastructure.jini.space.soa.ProcessState.Completed, loaded.state);
	}
}
