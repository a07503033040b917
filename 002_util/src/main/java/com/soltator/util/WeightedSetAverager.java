/*
 * Keeps a running weighted mean of values keyed by arbitrary objects. put and remove adjust two
 * running sums, the sum of value times weight and the sum of weights, by the difference from any
 * earlier entry for the key rather than rescanning the map. recompute rebuilds both sums from the
 * stored entries. Every public method is synchronized on the instance, so the map and the sums
 * change together.
 */
package com.soltator.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WeightedSetAverager {
	private static final Logger LOG = Loggers.getLogger(WeightedSetAverager.class);

	private final String name;
	private final Map<Object, WeightedValue> knownKeys = new LinkedHashMap<Object, WeightedValue>();
	private double weightedTotal = 0;
	private double totalWeighting = 0;
	/**
	 * Set true by the first put and never reset by the code here; it only changes what toString
	 * prints.
	 */
	private volatile boolean valid;

	private static class WeightedValue {
		private final double val;
		private final double weighting;

		public WeightedValue(double val, double weighting) {
			this.val = val;
			this.weighting = weighting;
		}
	}

	public WeightedSetAverager(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + ";" + (!valid ? "invalid" : weightedTotal + "/" + totalWeighting) + "]";
	}

	/**
	 * Recomputes the average from all stored values - high cost, but does not change whether the average is valid.
	 */
	public synchronized double forceRecomputeAverage() {
		recompute();
		return getAverage();
	}
	
	/**
	 * Gets the cached average, computed from adding in result of calls to {@link #put(Object, double, double)}.
	 */
	public synchronized double getAverage() {
		// Returns 0 instead of dividing when the total weight is zero or negative, for example
		// after every key has been removed.
		return totalWeighting > 0 ? weightedTotal/totalWeighting : 0;
	}

	/**
	 * Adds in a value - automatically replaces previous value for the key.
	 */
	public synchronized void put(Object key, double val, double weighting) {
		WeightedValue old = knownKeys.put(key, new WeightedValue(val, weighting));
		// Worked example: put(k,10,2) then put(k,4,1) gives 4*1 - 10*2 = -16 for the weighted
		// total and 1 - 2 = -1 for the total weighting.
		double weightedTotalDiff = (val*weighting) - ((old!=null) ? (old.val*old.weighting) : 0);
		double totalWeightingDiff = weighting - ((old!=null) ? old.weighting : 0);
		
		weightedTotal += weightedTotalDiff;
		totalWeighting += totalWeightingDiff;
		valid = true;
		
		if (LOG.isLoggable(Level.FINE)) LOG.fine("adding in average "+this+" "+key+" "+val+" ; weightedTotal="+weightedTotal+"; totalWeighting="+totalWeighting+"; valid="+valid);
	}

	public synchronized void remove(Object key) {
		WeightedValue old = knownKeys.remove(key);
		// Removing a key that is not present leaves both sums unchanged.
		double weightedTotalDiff = (old!=null) ? (-1*old.val*old.weighting) : 0;
		double totalWeightingDiff = (old!=null) ? (-1*old.weighting) : 0;
		
		weightedTotal += weightedTotalDiff;
		totalWeighting += totalWeightingDiff;

		if (LOG.isLoggable(Level.FINE)) LOG.fine("removing in average "+this+" "+key+"; weightedTotal="+weightedTotal+"; totalWeighting="+totalWeighting+"; valid="+valid);
	}
	
	private synchronized double recompute() {
		weightedTotal = 0;
		totalWeighting = 0;
		for (WeightedValue weightedValue : knownKeys.values()) {
			weightedTotal += weightedValue.val*weightedValue.weighting;
			totalWeighting += weightedValue.weighting;
		}
		return totalWeighting > 0 ? weightedTotal/totalWeighting : 0;
	}

	public synchronized boolean contains(Object key) {
		return knownKeys.containsKey(key);
	}
}
