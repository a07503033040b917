/*
 * Summarises an array of doubles into count, min, max, mean, standard deviation, percentiles and a
 * frequency distribution, and merges several such summaries into one. The distribution groups
 * values into buckets bounded by adjacent powers of two, kept sorted by lower bound. getSummary
 * fills the buckets value by value, while merging pools whole buckets by their means. Percentiles
 * in getSummary come exactly from the sorted array, but a merged summary can only estimate them
 * from bucket means, and it takes the largest input standard deviation instead of recomputing it.
 */
package com.soltator.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class StatsUtils {

    private static final Logger LOG = Loggers.getLogger(StatsUtils.class);

    public static interface FrequencyDistributionBucket {
        double lowerBound();
        double upperBound();
        int count();
        double mean();
        double min();
        double max();
    }

    public static interface FrequencyDistribution {
        List<FrequencyDistributionBucket> getBuckets();
        double estimatePercentile(double percentile);
    }
    
    /**
     * Count starts at 0 and every statistic at NaN, which is exactly what empty input returns;
     * es01 is filled only by getSummary.
     */
    public static class PopulationSummary {
        public int count = 0;
        public double max = Double.NaN;
        public double min = Double.NaN;
        public double mean = Double.NaN;
        public double stddev = Double.NaN;
        public FrequencyDistribution frequencyDistribution = new FrequencyDistributionImpl();
        public boolean hasPValues = true;
        public double es01 = Double.NaN;
        public double p50 = Double.NaN;
        public double p75 = Double.NaN;
        public double p90 = Double.NaN;
        public double p99 = Double.NaN;
        public double p999 = Double.NaN;
    }
    
    /**
     * Sorts vals in place, so the caller's array is reordered. A single value gets count, min,
     * max, mean and a distribution, but stddev and the percentiles stay NaN.
     */
    public static PopulationSummary getSummary(double[] vals) {
        PopulationSummary result = new PopulationSummary();
        
        if (vals.length == 0) {
            return result;
        }
        
        // Sort to calculate percentiles and stddev and find min/max
        Arrays.sort(vals);
        int count = vals.length;
        result.count = count;
        result.min = vals[0];
        result.max = vals[vals.length-1];
        
        // Calculate mean
        double total = 0;
        for (double val : vals) {
            total += val;
        }
        result.mean = total / count;
        
        // Build up a frequency distribution
        FrequencyDistributionImpl frequencyDistribution = new FrequencyDistributionImpl();
        for (double val : vals) {
            frequencyDistribution.addVal(val);
        }
        result.frequencyDistribution = frequencyDistribution;
        
        // if only one val, then don't bother with percentiles etc
        if (count <= 1) {
            return result;
        }

        // Calculate stddev
        double sumSquareDiffs = 0d;
        for (double val : vals) {
            sumSquareDiffs += Math.pow(val - result.mean, 2);
        }
        // Sample standard deviation with an n-1 divisor: values 2 and 4 have mean 3 and squared
        // differences summing to 2, so stddev = sqrt(2/1) ≈ 1.414.
        result.stddev = Math.sqrt(sumSquareDiffs / (count-1));
        
        // Calculate percentiles by nearest rank: the value at 1-based rank ceil(p*count)
        result.p50 = vals[Math.min((int)Math.ceil(count*0.5)-1, count-1)];
        result.p75 = vals[Math.min((int)Math.ceil(count*0.75)-1, count-1)];
        result.p90 = vals[Math.min((int)Math.ceil(count*0.9)-1, count-1)];
        result.p99 = vals[Math.min((int)Math.ceil(count*0.99)-1, count-1)];
        result.p999 = vals[Math.min((int)Math.ceil(count*0.999)-1, count-1)];
     
        // Average of the values from the 90th percentile upwards
        int c = 0;
        double es01 = 0;
        // Starts at the p90 index and runs to the end, so with count 10 it averages vals[8] and
        // vals[9]. The start is at most count-1, so c is at least 1.
        for (int i = Math.min((int)Math.ceil(count*0.9)-1, count-1); i < count; i++) {
            es01 += vals[i];
            c++;
        }
        result.es01 = es01/c;
        
        return result;
    }

    /**
     * Each bucket is merged by its mean: it joins whichever existing bucket covers that mean, or a
     * new power-of-two bucket is created for it.
     */
    public static FrequencyDistribution getAggregatedFrequencyDistribution(List<? extends FrequencyDistribution> freqDistribs) {
        FrequencyDistributionImpl result = new FrequencyDistributionImpl();
        for (FrequencyDistribution freqDistrib : freqDistribs) {
            for (FrequencyDistributionBucket bucket : freqDistrib.getBuckets()) {
                result.addVals(bucket);
            }
        }
        return result;
    }

    /**
     * Empty summaries are skipped. If all are empty, count stays 0, mean is 0/0 = NaN, min, max
     * and stddev stay NaN, and the empty distribution yields NaN percentiles.
     */
    public static PopulationSummary getAggregatedSummary(List<PopulationSummary> summaries) {
        PopulationSummary result = new PopulationSummary();
        if (summaries.isEmpty()) {
            return result;
        }
        
        int count = 0;
        double total = 0;
        double min = Double.NaN;
        double max = Double.NaN;
        double maxStddev = Double.NaN;
        List<FrequencyDistribution> freqDistribs = new ArrayList<FrequencyDistribution>();
        
        for (PopulationSummary summary : summaries) {
            if (summary.count == 0) continue; // an empty summary has NaN mean, min and max
            count += summary.count;
            // Weights each mean by its count: summaries (count 2, mean 3) and (count 1, mean 6)
            // give a total of 12 over count 3, so the mean is 4.
            total += summary.count * summary.mean;
            min = (Double.isNaN(min) ? summary.min : Math.min(min, summary.min));
            max = (Double.isNaN(max) ? summary.max : Math.max(max, summary.max));
            // A single-value summary has NaN stddev. The isNaN check lets a later real value
            // replace it, so the result is NaN only when every non-empty summary has NaN stddev.
            maxStddev = ((Double.isNaN(maxStddev) || summary.stddev > maxStddev) ? summary.stddev : maxStddev);
            
            freqDistribs.add(summary.frequencyDistribution);
        }
        
        result.count = count;
        result.min = min;
        result.max = max;
        result.mean = total / count;
        result.stddev = maxStddev;
            
        result.frequencyDistribution = getAggregatedFrequencyDistribution(freqDistribs);
        // These are bucket-mean estimates, not exact ranks; es01 is left NaN.
        result.p50 = result.frequencyDistribution.estimatePercentile(50d);
        result.p75 = result.frequencyDistribution.estimatePercentile(75d);
        result.p90 = result.frequencyDistribution.estimatePercentile(90d);
        result.p99 = result.frequencyDistribution.estimatePercentile(99d);
        result.p999 = result.frequencyDistribution.estimatePercentile(99.9d);
        
        return result;
    }
    
    public static class FrequencyDistributionImpl implements FrequencyDistribution {
        /**
         * Kept in ascending lowerBound order by addBucket, which is the order estimatePercentile
         * walks.
         */
        private final List<FrequencyDistributionBucketImpl> buckets;
        
        public FrequencyDistributionImpl() {
            buckets = new ArrayList<FrequencyDistributionBucketImpl>();
        }

        @Override
        public List<FrequencyDistributionBucket> getBuckets() {
            return Collections.unmodifiableList(buckets);
        }
        
        @Override
        public double estimatePercentile(double percentile) {
            if (buckets.isEmpty()) return Double.NaN;
            
            int count = 0;
            for (FrequencyDistributionBucketImpl bucket : buckets) {
                count += bucket.count();
            }

            // Index is a position in the pooled count. A bucket is chosen once index is at most
            // the running count plus that bucket's count. Buckets with counts 3 and 5 at
            // percentile 50 give index 4: 4 <= 3 fails, 4 <= 8 holds, so the second bucket's mean
            // is returned.
            int index = (int) (percentile/100d * count);
            
            int runningCount = 0;
            for (FrequencyDistributionBucketImpl bucket : buckets) {
                if (index <= runningCount + bucket.count()) {
                    return bucket.mean();
                }
                runningCount += bucket.count();
            }
            // Reached only when index is above the total count, which means a percentile above
            // 100.
            throw new IllegalStateException("Failed to estimate: =percentile="+percentile+"; count="+count+"; index="+index+"; "+toString());
        }
        
        public String toString() {
            return buckets.toString();
        }

        /**
         * Scans the buckets in order for one covering val. Otherwise it creates a bucket spanning
         * the surrounding powers of two, so 5 goes into [4, 8) and 0.3 into [0.25, 0.5).
         */
        void addVal(double val) {
            for (FrequencyDistributionBucketImpl bucket : buckets) {
                if (bucket.canContain(val)) {
                    bucket.addVal(val);
                    return;
                }
            }
            
            FrequencyDistributionBucketImpl newBucket = new FrequencyDistributionBucketImpl(nearestLowerPower(val), nearestHigherPower(val));
            addBucket(newBucket);
            newBucket.addVal(val);
        }
        
        /**
         * A whole bucket is placed by its mean alone, so its values can end up in a bucket with
         * different bounds; FrequencyDistributionBucketImpl.addVals logs that case.
         */
        void addVals(FrequencyDistributionBucket vals) {
            vals.count();
            
            for (FrequencyDistributionBucketImpl bucket : buckets) {
                if (bucket.canContain(vals.mean())) {
                    bucket.addVals(vals);
                    return;
                }
            }
            
            FrequencyDistributionBucketImpl newBucket = new FrequencyDistributionBucketImpl(nearestLowerPower(vals.mean()), nearestHigherPower(vals.mean()));
            addBucket(newBucket);
            newBucket.addVals(vals);
        }
        
        private void addBucket(FrequencyDistributionBucketImpl bucket) {
            int i; 
            // Stops at the first bucket whose lower bound is not below the new one, so inserting
            // there keeps the list ascending.
            for (i = 0; buckets.size() > i && buckets.get(i).lowerBound < bucket.lowerBound; i++) { }
            buckets.add(i, bucket);
        }
        
        /**
         * For positive val, returns the largest power of two not above it: 5 gives 4, 4 gives 4,
         * 0.5 gives 0.5, 0.3 gives 0.25.
         */
        private double nearestLowerPower(double val) {
            if (val < 0) {
                // Mirrored for negatives: -5 gives -8, -4 gives -4, -0.3 gives -0.5.
                double p = nearestLowerPower(-val);
                // p equals -val only when -val is itself a power of two; otherwise the next power
                // further from zero is needed.
                return (p == -val) ? -p : -2*p;
            }
            double result = 1d;
            if (val < 1) {
                while (val < result) {
                    result = result / 2d;
                }
            } else {
                while (val >= 2*result) {
                    result = result * 2d;
                }
            }
            return result;
        }

        /**
         * For positive val, returns the smallest power of two strictly above it: 5 gives 8, 4
         * gives 8, 0.3 gives 0.5. Paired with nearestLowerPower, this gives a half-open range
         * containing val.
         */
        private double nearestHigherPower(double val) {
            if (val < 0) {
                // -5 gives -4, -4 gives -2, -0.3 gives -0.25.
                return nearestLowerPower(val) / 2d;
            }
            double result = 1d;
            if (val < 1) {
                while (val < result/2d) {
                    result = result / 2d;
                }
            } else {
                while (val >= result) {
                    result = result * 2d;
                }
            }
            return result;
        }
    }

    /**
     * Accumulates count, running total, min and max for values in the half-open range [lowerBound,
     * upperBound). mean is total/count, so an empty bucket reports 0/0 = NaN.
     */
    public static class FrequencyDistributionBucketImpl implements FrequencyDistributionBucket {
        private final double lowerBound;
        private final double upperBound;
        private int count;
        private double min = Double.NaN;
        private double max = Double.NaN;
        private double total;
        
        public FrequencyDistributionBucketImpl(double lowerBound, double upperBound) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
        }
        
        @Override
        public synchronized double lowerBound() {
            return lowerBound;
        }
        
        @Override
        public synchronized double upperBound() {
            return upperBound;
        }
        
        @Override
        public synchronized int count() {
            return count;
        }
        
        @Override
        public synchronized double mean() {
            return total / count;
        }
        
        @Override
        public synchronized double min() {
            return min;
        }
        
        @Override
        public synchronized double max() {
            return max;
        }
        
        synchronized void addVals(FrequencyDistributionBucket vals) {
            if (!canContain(vals.mean())) {
                throw new IllegalArgumentException("Value "+vals.mean()+" out of range: must be >= "+lowerBound+" && < "+upperBound);
            }
            // Mismatched bounds are only logged and the values are still merged, so min and max
            // may fall outside this bucket's range.
            if (vals.lowerBound() != lowerBound() || vals.upperBound() != upperBound()) {
                LOG.warning("Problem merging frequency distributions, non-matching buckets: "+toString()+"; "+vals);
            }

            count+=vals.count();
            min = (Double.isNaN(min) ? vals.min() : Math.min(min, vals.min()));
            max = (Double.isNaN(max) ? vals.max() : Math.max(max, vals.max()));
            // Rebuilds the incoming total as count times mean: 3 values with mean 5 add 15.
            total += vals.count() * vals.mean();
        }
        
        synchronized void addVal(double val) {
            if (!canContain(val)) {
                throw new IllegalArgumentException("Value "+val+" out of range: must be >= "+lowerBound+" && < "+upperBound);
            }

            count++;
            min = (Double.isNaN(min) ? val : Math.min(min, val));
            max = (Double.isNaN(max) ? val : Math.max(max, val));
            total += val;
        }

        /**
         * The lower bound is inclusive and the upper exclusive, so 4 belongs to [4, 8), not [2,
         * 4).
         */
        boolean canContain(double val) {
            if (val >= lowerBound && val < upperBound) {
                return true;
            } else {
                return false;
            }
        }
        
        public String toString() {
            return "["+lowerBound+","+upperBound+") count="+count;
        }
    }
}
