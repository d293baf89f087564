/*
 * Checks the refusal helpers on service responses. Every refusedWith form replaces refusalReasons
 * rather than adding to them, and the first call is shown to set the classifier to Refused.
 * refusalMessage is set only by the forms that take a message. isRefusedWith asks whether a reason
 * is of a given type, supertypes included.
 */
package com.dortanex.infrastructure.jini.space.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortanex.approval.engine.ApprovalPreCondition;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.conclusion.ConclusionIsPossible;
import com.dortanex.approval.engine.conclusion.DetermineConclusionPreCondition;
import com.dortanex.approval.engine.conclusion.DetermineConclusionResponse;
import com.dortanex.approval.engine.conclusion.SufficientIndividualEvaluations;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class ServiceResponseEntryTest {

	@Test
	public void eachFormOfRefusalSetsTheReasonsAndTheMessage() {
		ApprovalResponse response = new ApprovalResponse();
		response.refusedWith(new HashSet<ApprovalPreCondition>(Arrays.asList(ApprovalPreCondition.ValidRequest, ApprovalPreCondition.ObtainableConclusionTime)));
		assertEquals(ResponseClassifier.Refused, response.classifier);
		assertEquals(new HashSet<ApprovalPreCondition>(Arrays.asList(ApprovalPreCondition.ValidRequest, ApprovalPreCondition.ObtainableConclusionTime)), response.refusalReasons);
		// The set-only form leaves the message null.
		assertNull(response.refusalMessage);

		response.refusedWith(ApprovalPreCondition.RequestNotWithdrawn);
		// The two earlier reasons are gone, so each call replaces the reasons given before it.
		assertEquals(Collections.singleton(ApprovalPreCondition.RequestNotWithdrawn), response.refusalReasons);

		response.refusedWith("too late", Collections.singleton(ApprovalPreCondition.ObtainableConclusionTime));
		assertEquals("too late", response.refusalMessage);
		assertEquals(Collections.singleton(ApprovalPreCondition.ObtainableConclusionTime), response.refusalReasons);

		// The array form gives the same result as the set form.
		response.refusedWith("invalid", new ApprovalPreCondition[] { ApprovalPreCondition.ValidRequest });
		assertEquals("invalid", response.refusalMessage);
		assertEquals(Collections.singleton(ApprovalPreCondition.ValidRequest), response.refusalReasons);
	}

	@Test
	public void isRefusedWithAsksForTheReasonsType() {
		DetermineConclusionResponse response = new DetermineConclusionResponse();
		// Before any refusal, no type matches.
		assertFalse(response.isRefusedWith(SufficientIndividualEvaluations.class));
		response.refusedWith(new SufficientIndividualEvaluations(1));
		assertTrue(response.isRefusedWith(SufficientIndividualEvaluations.class));
		// A SufficientIndividualEvaluations reason counts as a DetermineConclusionPreCondition,
		// while ConclusionIsPossible does not match it.
		assertTrue(response.isRefusedWith(DetermineConclusionPreCondition.class));
		assertFalse(response.isRefusedWith(ConclusionIsPossible.class));
	}
}
