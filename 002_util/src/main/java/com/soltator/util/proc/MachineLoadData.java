/*
 * Carries one serializable snapshot of machine load: an OS load average, the JVM's CPU use over an
 * interval and that interval's length, stamped with its creation time. The CPU figure can be
 * scaled per core once a core count is set through the one mutable field.
 */
package com.soltator.util.proc;

import java.io.Serializable;

/** object to hold machine load information 
 * <p>
 * NB:   javaCpuTimePercentageRaw and javaCpuTimeDuration 
 * are measured since the last call to `MachineLoadGetter.get()` 
 * (not the last `peek`)
 * */
public class MachineLoadData implements Serializable {

    private static final long serialVersionUID = 2108760030879718767L;
    
    private long reportTime;
    private long javaCpuTimeDuration;
    
    private double osLoadDampedAverage;
    private double javaCpuTimePercentageRaw;
    
    /**
     * Leaves every figure at zero, including reportTime, and the core count at -1.
     */
    public MachineLoadData() {
    }

    public MachineLoadData(double osLoadDampedAverage, double javaCpuTimePercentage, long javaCpuTimeDuration) {
        this.reportTime = System.currentTimeMillis();
        this.osLoadDampedAverage = osLoadDampedAverage;
        this.javaCpuTimePercentageRaw = javaCpuTimePercentage;
        this.javaCpuTimeDuration = javaCpuTimeDuration;
    }

    public long getReportTime() {
        return reportTime;
    }
    
    public double getOsLoadDampedAverage() {
        return osLoadDampedAverage;
    }

    public double getJavaCpuTimePercentageRaw() {
        return javaCpuTimePercentageRaw;
    }

    /**
     * Divides by the core count only when it is positive, so raw 3.0 with 4 cores gives 0.75,
     * while the default -1 returns the raw value unchanged.
     */
    public double getJavaCpuTimePercentageAdjusted() {
        if (coresAvailable>0) {
            return javaCpuTimePercentageRaw / coresAvailable;
        } else {
            return javaCpuTimePercentageRaw;
        }
    }

    /**
     * Neither constructor sets this, so it stays -1 unless setCoresAvailable is called.
     */
    double coresAvailable = -1;
    public double getCoresAvailable() {
        return coresAvailable;
    }
    
    public void setCoresAvailable(double coresAvailable) {
        this.coresAvailable = coresAvailable;
    }

    public long getJavaCpuTimeDuration() {
        return javaCpuTimeDuration;
    }
    
    public String toString() {
        return "Cores available: "+getCoresAvailable()+
            "\n CPU Time (Raw): "+getJavaCpuTimePercentageRaw()+
            "\n CPU Time (Adjusted): "+getJavaCpuTimePercentageAdjusted()+
            "\n CPU Time (Duration): "+getJavaCpuTimeDuration()+
            "\n OS Load (Damped Average): "+getOsLoadDampedAverage();
    }
}
