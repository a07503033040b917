/*
 * Checks StatsUtils summaries on small arrays: basic moments, percentiles, power-of-two frequency
 * buckets, and merging several summaries into one.
 */
package com.soltator.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.soltator.util.StatsUtils.FrequencyDistributionBucket;
import com.soltator.util.StatsUtils.PopulationSummary;

public class StatsUtilsTest {

    @Test(timeout = 10000)
    public void summary() {
        PopulationSummary s = StatsUtils.getSummary(new double[] {2.5, 1.5});
        assertEquals(2, s.count);
        assertEquals(1.5, s.min, 0);
        assertEquals(2.5, s.max, 0);
        assertEquals(2.0, s.mean, 0);
        // Sample deviation: mean 2, squared deviations 0.25 + 0.25 = 0.5, divided by n - 1 = 1,
        // giving sqrt(0.5).
        assertEquals(Math.sqrt(0.5), s.stddev, 1e-12);
        // Percentiles pick data values: p50 of two values is the lower, 1.5, and p999 the upper,
        // 2.5.
        assertEquals(1.5, s.p50, 0);
        assertEquals(2.5, s.p999, 0);
        assertEquals(2.5, s.es01, 0);

        assertEquals(0, StatsUtils.getSummary(new double[0]).count);
        PopulationSummary one = StatsUtils.getSummary(new double[] {3});
        assertEquals(3, one.mean, 0);
        assertTrue(Double.isNaN(one.stddev));
        assertEquals(2, StatsUtils.getSummary(new double[] {1, 2, 3}).p50, 0);
        // p90 of 1..10 is 9, the value at rank 0.9 × 10 = 9.
        assertEquals(9, StatsUtils.getSummary(new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}).p90, 0);
        List<FrequencyDistributionBucket> neg = StatsUtils.getSummary(new double[] {-5, -4, -0.3, 2}).frequencyDistribution.getBuckets();
        // Negative values get mirrored buckets: -5 falls in [-8,-4) and -0.3 in [-0.5,-0.25);
        // empty buckets are not listed.
        assertEquals("[[-8.0,-4.0) count=1, [-4.0,-2.0) count=1, [-0.5,-0.25) count=1, [2.0,4.0) count=1]", neg.toString());
    }

    @Test
    public void frequencyBuckets() {
        // Buckets span powers of two: 0.3 lands in [0.25,0.5), while 4, 5 and 7.9 share [4,8),
        // whose max records 7.9.
        List<FrequencyDistributionBucket> b = StatsUtils.getSummary(new double[] {0.3, 4, 5, 7.9}).frequencyDistribution.getBuckets();
        assertEquals(2, b.size());
        assertEquals(0.25, b.get(0).lowerBound(), 0);
        assertEquals(0.5, b.get(0).upperBound(), 0);
        assertEquals(4, b.get(1).lowerBound(), 0);
        assertEquals(8, b.get(1).upperBound(), 0);
        assertEquals(3, b.get(1).count());
        assertEquals(7.9, b.get(1).max(), 0);
    }

    @Test
    public void aggregatedSummary() {
        PopulationSummary s = StatsUtils.getAggregatedSummary(Arrays.asList(
                StatsUtils.getSummary(new double[] {1, 3}), StatsUtils.getSummary(new double[] {5, 6, 7})));
        assertEquals(5, s.count);
        // Merged mean is (1+3+5+6+7)/5 = 22/5 = 4.4; min and max are the extremes over both parts.
        assertEquals(4.4, s.mean, 1e-12);
        assertEquals(1, s.min, 0);
        assertEquals(7, s.max, 0);
        assertEquals(Math.sqrt(2), s.stddev, 1e-12);
        assertEquals(3, s.p50, 0);
        assertEquals(6, s.p90, 0);
        assertEquals(1, s.frequencyDistribution.estimatePercentile(0), 0);
        // A percentile of 150, above 100, is rejected.
        assertThrows(IllegalStateException.class, () -> s.frequencyDistribution.estimatePercentile(150));
        PopulationSummary withEmpty = StatsUtils.getAggregatedSummary(Arrays.asList(
                StatsUtils.getSummary(new double[] {1, 3}), StatsUtils.getSummary(new double[0]), StatsUtils.getSummary(new double[] {5})));
        // The empty part adds nothing: the mean is (1+3+5)/3 = 3.
        assertEquals(3, withEmpty.mean, 0);
        assertEquals(1, withEmpty.min, 0);
        assertEquals(Math.sqrt(2), withEmpty.stddev, 1e-12);
    }
}
