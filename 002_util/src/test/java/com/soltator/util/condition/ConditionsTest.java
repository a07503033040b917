/*
 * Covers conditions built from functors that read their value again on each evaluate, so a later
 * change to the atomic or list changes the result. It also checks the text that
 * Conditions.toString renders for each. Comparisons, BETWEEN, EQUALS, NOT, ALL, ANY, DESCRIBED,
 * IS_EMPTY and THREAD_DEATH are tested. The Filters helpers, by contrast, test a value handed to
 * accept.
 */
package com.soltator.util.condition;

import static com.soltator.util.condition.Conditions.*;
import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.atomic.*;

import org.junit.Test;

public class ConditionsTest {

	@Test
	public void comparisonsReadLiveValuesAndRenderTheirTest() {
		AtomicInteger x = new AtomicInteger(5);
		Functor<Integer> fx = AtomicFunctors.UNPACK(x);
		Condition gt = GREATER_THAN(fx, 5), lt = LESS_THAN(fx, 5);
		Condition ge = GREATER_THAN_OR_EQUALS(fx, 5), le = LESS_THAN_OR_EQUALS(fx, 5);
		// val= marks the functor side: LESS_THAN(fx, 5) renders as 5 > val=5, the same test
		// written the other way round.
		assertEquals("(val=5 > 5)", Conditions.toString(gt));
		assertEquals("(5 > val=5)", Conditions.toString(lt));
		assertEquals("(val=5 >= 5)", Conditions.toString(ge));
		assertEquals("(5 >= val=5)", Conditions.toString(le));
		// At x=5 the strict tests fail and the non-strict ones hold. Setting 6 flips gt and le,
		// because both read x again.
		assertFalse(gt.evaluate() || lt.evaluate());
		assertTrue(ge.evaluate() && le.evaluate());
		x.set(6);
		assertTrue(gt.evaluate());
		assertFalse(le.evaluate());

		// The boolean picks inclusive bounds: 6 lies in [6,6] but not in the open range (1,6).
		assertTrue(BETWEEN(fx, 6, 6, true).evaluate());
		assertFalse(BETWEEN(fx, 1, 6, false).evaluate());
		assertEquals("ALL((val=6 > 1),(6 > val=6))", Conditions.toString(BETWEEN(fx, 1, 6, false)));
	}

	@Test
	public void combinesAndDescribesConditions() {
		AtomicBoolean flag = new AtomicBoolean(false);
		Condition eq = EQUALS(AtomicFunctors.UNPACK(new AtomicLong(2)), 2L);
		Condition set = EQUALS(true, AtomicFunctors.UNPACK(flag));
		// Two nulls count as equal, but a value against null does not.
		assertTrue(EQUALS(new Functor.Identity<String>(null), new Functor.Identity<String>(null)).evaluate());
		assertFalse(EQUALS(new Functor.Identity<String>("a"), (String) null).evaluate());

		assertTrue(NOT(set).evaluate());
		assertEquals("NOT((true =?= val=false))", Conditions.toString(NOT(set)));
		assertFalse(ALL(eq, set).evaluate());
		assertTrue(ANY(set, eq).evaluate());
		// An empty ALL holds and an empty ANY fails, just like an empty conjunction and
		// disjunction.
		assertTrue(ALL().evaluate());
		assertFalse(ANY().evaluate());
		flag.set(true);
		assertTrue(ALL(eq, set).evaluate());
		assertEquals("ANY((val=2 =?= 2),(true =?= val=true))", Conditions.toString(ANY(eq, set)));

		// The boolean decides whether the inner condition's text is appended in parentheses.
		assertEquals("n wrong ((val=2 =?= 2))", Conditions.toString(DESCRIBED("n wrong", true, eq)));
		assertEquals("n wrong", Conditions.toString(DESCRIBED("n wrong", false, eq)));

		List<String> list = new ArrayList<>();
		Condition empty = IS_EMPTY(CollectionFunctors.SELF(list));
		assertTrue(empty.evaluate());
		// A null collection is not counted as empty.
		assertFalse(IS_EMPTY(new Functor.Identity<List<String>>(null)).evaluate());
		list.add("a");
		assertFalse(empty.evaluate());
		assertEquals("(SELF([a]) =?= [])", Conditions.toString(empty));
		assertEquals("SIZE(1)[[a]]", Conditions.toString(CollectionFunctors.SIZE(list)));
		assertEquals(Integer.valueOf(1), CollectionFunctors.SIZE(() -> list).evaluate());

		// The running test thread is alive, so the condition fails and its text reports state
		// RUNNABLE.
		assertFalse(THREAD_DEATH(Thread.currentThread()).evaluate());
		assertTrue(Conditions.toString(THREAD_DEATH(Thread.currentThread())).endsWith("should be dead (in state RUNNABLE)"));
	}

	@Test
	public void filtersTestHandedValues() {
		assertFalse(Filters.equal("a").accept(null));
		assertTrue(Filters.not(Filters.equal("a")).accept("b"));
		assertTrue(Filters.greaterThan(5).accept(6));
		assertFalse(Filters.greaterThan(5).accept(5));
		assertTrue(Filters.between(1, 5).accept(2));
		// Both bounds are excluded: 1 and 5 fail while 2 passes.
		assertFalse(Filters.between(1, 5).accept(1));
		assertFalse(Filters.between(1, 5).accept(5));
	}
}
