/*
 * Holds when any child holds and stops at the first success; with no children it is false.
 */
package com.soltator.util.predicate;

public class Any<T> extends CompoundPredicate<T> {

    public Any() {
    }
    
    public Any(Predicate<T> ... children) {
        super(children);
    }
    
	@Override
	public boolean test(T item) {
		for (Predicate<T> child : children)
			if (child.test(item))
				return true;
		
		return false;
	}
}
