/*
 * Tests EMailReplyParser on plain text alone. The tests check which reply type the first line with
 * text gives, and what becomes the message to the requester.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EMailReplyParserTest {

	private static ParseReplyResponse parse(String text) {
		return new EMailReplyParser().parsePlainTextContent(text);
	}

	@Test
	public void theFirstLineWithTextDecidesAndTheNextLineIsTheMessage() {
		// Blank and whitespace-only lines before "Approved" are skipped. The quoted "> Rejected"
		// on the third line does not change the outcome.
		ApprovedReply approved = (ApprovedReply) parse("\n  \nApproved\nHave a good trip!\n> Rejected");
		assertEquals("Have a good trip!", approved.getMessageToRequestor());
		// Unlike the approval above, this rejection keeps no message from its second line.
		assertNull(((RejectedReply) parse("Rejected\nNot this time :(")).getMessageToRequestor());
		// A first line that says neither outcome makes the reply indecipherable, even though a
		// later line says Approved.
		assertTrue(parse("Thank you for asking.\nApproved") instanceof IndecipherableReply);
	}

	@Test
	public void wordsAreReadTolerantlyButALineMustSayOneThing() {
		for (String line : new String[] { "aproved", "Accepted", "acept", "yes", "OK", "okay", "You have my permission" }) {
			assertTrue(line, parse(line) instanceof ApprovedReply);
		}
		for (String line : new String[] { "No", "reject", "Rejected", "declined", "deny", "Denied" }) {
			assertTrue(line, parse(line) instanceof RejectedReply);
		}
		assertTrue(parse("Acknowledged") instanceof AcknowledgedReply);
		// Lines that say two things, and "disapprove", which contains "approve", are all
		// indecipherable.
		for (String line : new String[] { "No problem, approved", "Acknowledged and approved", "disapprove" }) {
			assertTrue(line, parse(line) instanceof IndecipherableReply);
		}
	}
}
