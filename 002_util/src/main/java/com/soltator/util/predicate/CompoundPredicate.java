/*
 * Base for predicates over an ordered child list that subclasses walk in insertion order. Children
 * can come from the constructor or be added later.
 */
package com.soltator.util.predicate;

import java.util.LinkedList;
import java.util.List;

public abstract class CompoundPredicate<T> implements Predicate<T> {

	protected final List<Predicate<T>> children = new LinkedList<Predicate<T>>();
	
	public CompoundPredicate() {
	}

	public CompoundPredicate(Predicate<T> ... children) {
	    for (Predicate<T> child : children)
            add(child);
	}

	public void add(Predicate<T> child) {
	    children.add(child);
	}
}
