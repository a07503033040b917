/*
 * Pairs a value with a double weight: ordering follows the weight, while equality and hash code
 * use only the wrapped value, so two instances holding equal values with different weights are
 * equal yet can compare as non-zero.
 */
package com.soltator.util;

public class WeightedObject<T> implements Comparable<WeightedObject<T>> {
	
	final T object;
	final double weight;
	
	public WeightedObject(T obj, double weight) {
		this.object = obj;
		this.weight = weight;
	}
	
	/**
	 * The wrapped object.
	 */
	public T getObject() {
		return object;
	}
	
	/**
	 * The weight associated with the wrapped object.
	 */
	public double getWeight() {
		return weight;
	}
	
	@Override
	public int compareTo(WeightedObject<T> o) {
		// Lower weight sorts first, and differences within 1e-16 count as equal; for example, this
		// weight 1.0 against 2.0 gives diff 1.0, so the result is -1.
		double diff = o.getWeight() - this.weight;
		if (diff > 0.0000000000000001) {
			return -1;
		} else if (diff < -0.0000000000000001) {
			return 1;
		}
		return 0; // weights equal within tolerance
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WeightedObject)) return false;
		if (this.getObject() == null) {
			if (((WeightedObject<?>)obj).getObject() == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return this.getObject().equals(((WeightedObject<?>)obj).getObject());
		}
	}
	
	@Override
	public int hashCode() {
		if (this.getObject() == null) {
			return 234519078; // arbitrary constant for null objects
		} else {
			return this.getObject().hashCode();
		}
	}
	
	@Override
	public String toString() {
		return getObject()+"["+getWeight()+"]";
	}
}
