package com.soltator.util;

import java.util.Collection;
import java.util.Comparator;

public class MathsUtils {
    
    public static Comparator<Comparable> SAFE_COMPARATOR = new Comparator<Comparable>() {
        public int compare(Comparable o1, Comparable o2) {
            if (o1==null) {
                if (o2==null) return 0;
                else return -1;
            } else if (o2==null) return 1;
            else return o1.compareTo(o2);
        }
    };

    /**
     * Chains Comparators, so if the first returns/considers two equal, consults second, etc. Zero if all consider the items to be equal.
     */
    public <T> Comparator<T> chainedComparators(final Comparator<T>...comparators) {
        return new Comparator<T>() {
            public int compare(T o1, T o2) {
        for (Comparator<T> c : comparators) {
            int result = c.compare(o1, o2);
            if (result!=0) return result;
        }
        return 0;
            }
        };
    }
 
    /** safe version of chainedComparators for ints: the first non-zero value, or zero if all are zero */
    public static int firstNonZeroValue(int ...values) {
        for (int v : values) {
            if (v!=0) return v;
        }
        return 0;
    }
    
    /**
     * Checks whether the line segment A-B intersects the line segment C-D.
     * 
     * @param ax First x
     * @param ay First y
     * @param bx Second x
     * @param by Second y
     * @param cx Third x
     * @param cy Third y
     * @param dx Fourth x
     * @param dy Fourth y
     * @return true if the segments intersect
     */
     public static boolean checkLineSegmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
         double denominator = (bx - ax) * (dy - cy) - (by - ay) * (dx - cx);
         double numerator = (ay - cy) * (dx - cx) - (ax - cx) * (dy - cy);
         if (denominator == 0.0) {
             // parallel; only collinear segments can overlap
             if (numerator == 0.0) {
                 if (ax == cx) {
                     return checkLineSegmentsIntersect(ay, by, cy, dy);
                 }
                 return checkLineSegmentsIntersect(ax, bx, cx, dx);
             }
             return false;
         }
         double r = numerator / denominator;
         if (!(r < 0.0) && !(r > 1.0)) {
             numerator = (ay - cy) * (bx - ax) - (ax - cx) * (by - ay);
             double s = numerator / denominator;
             if (!(s < 0.0) && !(s > 1.0)) {
                 return true;
             }
             return false;
         }
         return false;
     }

     private static boolean checkLineSegmentsIntersect(int a, int b, int c, int d) {
         return Math.max(a, b) >= Math.min(c, d) && Math.min(a, b) <= Math.max(c, d);
     }
     
     /** gives ordinal text (eg "1st", "2nd") for the given number */
     public static String getOrdinalText(int i) {
         if (i<0) return "-" + getOrdinalText(-i);
         if (i%100>=11 && i%100<=13) return ""+(i)+"th";
         if (i%10==1) return ""+(i)+"st";
         if ((i%10)==2) return ""+(i)+"nd";
         if ((i%10)==3) return ""+(i)+"rd";
         return ""+(i)+"th";
     }

    public static long min(Long...nums) {
        long mn = nums[0];
        for (long mni : nums) {
            if (mni<mn) mn = mni;
        }
        return mn;
    }
    
    public static double min(Double...nums) {
        double mn = nums[0];
        for (double mni : nums) {
            if (mni<mn) mn = mni;
        }
        return mn;
    }

    public static double max(double...nums) {
        double mx = nums[0];
        for (double mxi : nums) {
            if (mxi>mx) mx = mxi;
        }
        return mx;
    }
    
    public static <T extends Comparable<? super T>> T max(Collection<? extends T> values) {
        T result = null;
        for (T val : values) {
            if (result == null || result.compareTo(val) < 0) result = val;
        }
        return result;
    }

    public static <T extends Comparable<? super T>> T min(Collection<? extends T> values) {
        T result = null;
        for (T val : values) {
            if (result == null || result.compareTo(val) > 0) result = val;
        }
        return result;
    }

}
