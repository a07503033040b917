package com.soltator.util.proc;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/** class can be used to get CPU usage */
public class MachineLoadGetter 
{
	private static final Logger LOG = Logger.getLogger(MachineLoadGetter.class.getName());
	
	OperatingSystemMXBean osLoadBean;
    private long cpuLastTimeCheck;
    private long cpuLastTimeTotal;
    
    public MachineLoadGetter() {
        // This calls get() to set the baseline, so the first caller's get() measures from
        // construction rather than from time 0.
        osLoadBean = ManagementFactory.getOperatingSystemMXBean();
        get();
    }
    
    /**
     * Once set, getCpuTime returns -1 at once for every bean, and the warning is logged at most
     * once.
     */
    static boolean loggedNoMgmtOsMxBean = false;
    public static long getCpuTime(OperatingSystemMXBean o) {
        if (loggedNoMgmtOsMxBean) return -1;
        try {
            Class<?> mgmt = Class.forName("com.sun.management.OperatingSystemMXBean");
            // Class.forName throws on JVMs without this class, which leads to the fallback below.
            if (!mgmt.isAssignableFrom(o.getClass())) {
                if (!loggedNoMgmtOsMxBean) {
                    loggedNoMgmtOsMxBean = true;
                    LOG.warning("CPU load data will not be available because this platform's management class "+
                            mgmt+" is not known to support that feature.");
                }
                return -1;
            }

            Method methCpuTime = mgmt.getMethod("getProcessCpuTime");
            return (Long) methCpuTime.invoke(o);
        } catch (Exception e) {
            try {
                // fall back to looking up the method on the bean's own class
                Method methCpuTime = o.getClass().getMethod("getProcessCpuTime");
                // The bean's own class may not be public; without this, invoke throws
                // IllegalAccessException.
                methCpuTime.setAccessible(true);
                return (Long) methCpuTime.invoke(o);
            } catch (Exception e2) {
                if (!loggedNoMgmtOsMxBean) {
                    loggedNoMgmtOsMxBean = true;
                    LOG.warning("CPU load data will not be available because this platform's management class does not support that ("+e+", "+e2+")");
                }
                return -1;
            }
        }
    }
    
    /** gets the cpu usage since the last call to `get` and resets these counters;
     * this provides a rolling average, assuming it is called regularly */
    public MachineLoadData get() {
        return get(true);
    }
    /** gets the cpu usage since the last call to `get` and does NOT reset these counters */
    public MachineLoadData peek() {
        return get(false);
    }
    private synchronized MachineLoadData get(boolean clear) {
        long cpuTimeCheck = System.currentTimeMillis();
        long cpuTimeTotalNow = getCpuTime(osLoadBean);

        long elapsedTimeMillis = cpuTimeCheck - cpuLastTimeCheck;
        // Clamping to 1 ms avoids dividing by zero when two calls land in the same millisecond.
        // For example, 500,000,000 ns of CPU over 1000 ms gives 0.5, i.e. half a core; values
        // above 1 mean several cores. The result is -1 when CPU time is unavailable.
        if (elapsedTimeMillis<=0) elapsedTimeMillis = 1;
        //cpu time comes back in nanoseconds but we're measuring in millis, hence 1:10^6 below            
        double cpuTimePercentage = cpuTimeTotalNow>0 ?
                ((1.0*cpuTimeTotalNow - cpuLastTimeTotal)/elapsedTimeMillis)/1000000 :
                -1;

        MachineLoadData report = new MachineLoadData(
                getOsLoadBeanSystemLoadAverage(osLoadBean),
                cpuTimePercentage, 
                elapsedTimeMillis);
        // peek leaves the baseline alone, so repeated peeks cover an ever-widening window.
        if (clear) {
            cpuLastTimeCheck = cpuTimeCheck;
            cpuLastTimeTotal = cpuTimeTotalNow;
        }
        return report;
    }

    /** 
     * returns the system load average divided by the number of available processors;
     * -1 is returned if the load average cannot be obtained
     * 
     * @param osLoadBean
     */
    private static double getOsLoadBeanSystemLoadAverage(OperatingSystemMXBean osLoadBean) {
        // java 6 only
        double load;
        try {
            load = (Double)OperatingSystemMXBean.class.getMethod("getSystemLoadAverage").invoke(osLoadBean);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "unable to get load average, reflection to get java 1.6 method: "+e, e);
            return -1;
        }
        // For example, load 3.0 on 4 processors gives 0.75. getSystemLoadAverage returns a
        // negative value when unavailable, and the division keeps it negative.
        return ((1.0*load)/osLoadBean.getAvailableProcessors());
    }
}
