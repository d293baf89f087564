/*
 * Checks that ShortMessageReplyParser sorts reply texts into ApprovedReply, RejectedReply or
 * IndecipherableReply, and that an empty reply throws IllegalArgumentException; the parse helper
 * wraps each text in a ParseReplyRequest so every case goes through parseReply the same way.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ShortMessageReplyParserTest {

	private static ParseReplyResponse parse(String text) {
		ParseReplyRequest parseReplyRequest = new ParseReplyRequest();
		parseReplyRequest.setReply(text);
		return new ShortMessageReplyParser().parseReply(parseReplyRequest);
	}

	@Test
	public void approvalAndRejectionWordsWithoutTheTrailingReplyId() {
		// "yesa1" and "noc3" must still parse as the word they begin with, while "yesterday"
		// further down must not, so a longer word sharing the prefix does not count.
		for (String text : new String[] { "approve", "Approved", "accept", "accepted", "Yes", "ok", "okay", "permission", "yesa1" }) {
			assertTrue(text, parse(text) instanceof ApprovedReply);
		}
		for (String text : new String[] { "No", "reject", "rejected", "decline", "declined", "deny", "denied", "noc3" }) {
			assertTrue(text, parse(text) instanceof RejectedReply);
		}
		// A reply holding both words, or neither, must be indecipherable.
		for (String text : new String[] { "maybe", "yes no", "yesterday" }) {
			assertTrue(text, parse(text) instanceof IndecipherableReply);
		}
	}

	@Test
	public void anEmptyReplyIsRefused() {
		try {
			parse("");
			// fail() runs only if parse returns normally; reaching the empty catch is the passing
			// path.
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
