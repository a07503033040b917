/*
 * Holds when every child holds and stops at the first failure; with no children it is true.
 */
package com.soltator.util.predicate;

public class All<T> extends CompoundPredicate<T> {

    public All() {
    }
    
    public All(Predicate<T> ... children) {
        super(children);
    }
    
	@Override
	public boolean test(T item) {
		for (Predicate<T> child : children)
			if (!child.test(item))
				return false;
		
		return true;
	}
}
