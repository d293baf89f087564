/*
 * Deploys one small component once for the whole class, and checks through Note entries how the
 * runtime feeds its handler methods and writes what they return. Each Answerer method declares the
 * entries it needs with Take and Read annotations. These use a template from a getter, binds to
 * other arguments or to the component's parameters, and optional waits. The tests cover binding
 * and matching, an entry that does not come or is bound to null, an output that has already
 * expired, and a handler that throws.
 */
package com.dortanex.infrastructure.rio.space.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Read;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.rio.platform.Deployment;
import com.dortanex.infrastructure.rio.platform.TestEngine;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace05;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The runtime's rules, through a small component deployed the way the engine's are.
 */
public class SpaceComponentAdaptorTest {

	/**
	 * As a JavaSpace entry, Note has public fields and a public no-argument constructor. Its null
	 * fields act as wildcards in a template.
	 */
	public static class Note implements Entry {
		public String topic;
		public String value;
		/**
		 * Lets a returned Note be made already expired, as expire does.
		 */
		public Calendar expireAt;

		public Note() {
		}

		Note(String topic, String value) {
			this.topic = topic;
			this.value = value;
		}
	}

	public static class Answerer {
		/**
		 * Filled from the answerer.routing setting, "r1" here.
		 */
		private String routing;

		@Parameter(required = true)
		public void setRouting(String routing) {
			this.routing = routing;
		}

		public Note getQuestionTemplate() {
			return new Note("question", null);
		}

		/**
		 * The question comes from the questionTemplate getter. fact is taken with its topic bound
		 * to the question's value and its value bound to the routing parameter, and shared is only
		 * read. Both wait up to one second and arrive as null if nothing comes. The answer's value
		 * joins their values with '/'.
		 */
		public Note answer(@Take(id = "question", template = "questionTemplate") Note question,
				@Take(bind = "topic = question.value, value=$parameters.routing", waitUpTo = "PT1S") Note fact,
				@Read(bind = "topic = 'shared'", waitUpTo = "PT1S") Note shared) {
			return new Note("answer " + question.value, (fact != null ? fact.value : null) + "/" + (shared != null ? shared.value : null));
		}

		/**
		 * Returns two notes: one whose expireAt is a second in the past, and one that carries the
		 * routing parameter.
		 */
		public Set<Note> expire(@Take(bind = "topic = 'expire'") Note request) {
			Note expired = new Note("expired", null);
			expired.expireAt = Calendar.getInstance();
			expired.expireAt.add(Calendar.SECOND, -1);
			return new HashSet<Note>(Arrays.asList(expired, new Note("alive", routing)));
		}

		/**
		 * The second take is bound to the request's value, so a "fail" note whose value is "stake"
		 * finds the "stake" note before the handler throws.
		 */
		public void fail(@Take(id = "request", bind = "topic = 'fail'") Note request, @Take(bind = "topic = request.value", waitUpTo = "PT1S") Note stake) {
			throw new IllegalStateException("This handler always fails");
		}
	}

	public static class AnswererService extends SpaceComponentAdaptor<Answerer> {
		public AnswererService() {
			super(new Answerer());
		}
	}

	private static Deployment engine;
	private static JavaSpace05 space;

	@BeforeClass
	public static void deploy() throws Exception {
		// Lists the one component, its class, and its routing parameter.
		engine = TestEngine.start("beans = answerer", "answerer.class = " + AnswererService.class.getName(), "answerer.routing = r1");
		space = engine.getSpace();
	}

	@AfterClass
	public static void undeploy() {
		engine.stop();
	}

	private static String answer(String question) throws Exception {
		space.write(new Note("question", question), null, Lease.FOREVER);
		// The answer's topic includes the question, so each caller takes only the answer to its
		// own question.
		Note answer = (Note) space.take(new Note("answer " + question, null), null, 10000);
		return answer.value;
	}

	@Test
	public void aHandlerGetsItsEntriesByTemplateBindsAndParameters() throws Exception {
		// Only the r1 fact matches the routing bind, so the r2 fact must stay.
		space.write(new Note("fact", "r1"), null, Lease.FOREVER);
		space.write(new Note("fact", "r2"), null, Lease.FOREVER);
		space.write(new Note("shared", "s"), null, Lease.FOREVER);
		assertEquals("r1/s", answer("fact"));
		assertNull("taken", space.readIfExists(new Note("fact", "r1"), null, 1000));
		assertNotNull("not bound", space.readIfExists(new Note("fact", "r2"), null, 1000));
		assertNotNull("read, not taken", space.readIfExists(new Note("shared", null), null, 1000));
	}

	@Test
	public void anEntryThatDoesNotComeOrIsBoundToNullIsPassedAsNull() throws Exception {
		long start = System.currentTimeMillis();
		assertTrue(answer("nothing").startsWith("null/"));
		// The fact take waited its full second before the answer was written.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		// A null bound value matches nothing rather than everything.
		space.write(new Note(null, "r1"), null, Lease.FOREVER);
		// The question's null value binds the fact's topic to null, yet the note with a null topic
		// stays in the space.
		assertTrue(answer(null).startsWith("null/"));
		assertNotNull(space.readIfExists(new Note(null, "r1"), null, 1000));
	}

	@Test
	public void anExpiredOutputIsNotWritten() throws Exception {
		space.write(new Note("expire", null), null, Lease.FOREVER);
		assertEquals("r1", ((Note) space.take(new Note("alive", null), null, 10000)).value);
		assertNull(space.readIfExists(new Note("expired", null), null, 1000));
	}

	@Test
	public void aFailingHandlerLeavesItsEntriesInTheSpace() throws Exception {
		space.write(new Note("stake", "kept"), null, Lease.FOREVER);
		space.write(new Note("fail", "stake"), null, Lease.FOREVER);
		// The wait gives the handler time to run and throw. Both notes still being there shows
		// neither take was kept.
		Thread.sleep(3000);
		assertNotNull(space.readIfExists(new Note("fail", "stake"), null, 10000));
		assertNotNull(space.readIfExists(new Note("stake", "kept"), null, 10000));
	}
}
