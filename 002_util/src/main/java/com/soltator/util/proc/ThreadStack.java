/*
 * Captures the current thread's stack at construction and formats single frames from it, mainly to
 * name the calling method. thisMethodSimple and thisCallerMethodSimple pick frames by offset from
 * the depth where ThreadStack's own frame first appears. A configurable formatter turns one frame
 * into text with the chosen parts, and dumpAll logs the stack of every live thread.
 */
package com.soltator.util.proc;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * the trace is stored at construction, so the current method is "the current method of the constructor" unless passed into a helper method.
 *
 */
public class ThreadStack {

    /**
     * Index 0 is the innermost frame, normally Thread.getStackTrace itself.
     */
    protected final StackTraceElement[] trace;

    public ThreadStack() {
        this.trace = Thread.currentThread().getStackTrace();
    }
    
    /** gets the stack trace captured at construction */
    public StackTraceElement[] getTrace() { return trace;  }
    
    /**
     * An out-of-range depth yields a placeholder frame rather than an exception, so callers near
     * the bottom of the stack still get text.
     */
    public StackTraceElement getElementOrUnknownAtDepth(int depth) {
        if (depth<0 || depth>=trace.length) {
            return new StackTraceElement("#Unknown", "#unknown", "#unknown", -1);
        }
        return trace[depth];
    }

    public String formatElementAtDepth(StackTraceElementFormatter formatter, int depth) {
        return formatter.toString(getElementOrUnknownAtDepth(depth)); 
    }
    
    /**
     * The first ThreadStack frame found is depthOfThis itself, so this counts the frames above it;
     * it is cached after the first lookup.
     */
    private static int depthOfThis = -1;
    private static int depthOfThis() {
        if (depthOfThis>=0) return depthOfThis;
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (int i=0; i<trace.length; i++) {
            if (trace[i].getClassName().equals(ThreadStack.class.getName())) {
                depthOfThis = i;
                return i;
            }
        }
        // With assertions disabled, falls back to 0.
        assert false : "stack trace not available";
        // but still fail gracefully
        return 0;
    }
    
    public static String thisMethodSimple() {
        // If depthOfThis is 1, the constructor's trace is getStackTrace, the constructor,
        // thisMethodSimple, then the caller. Depth 3 therefore names the method that called
        // thisMethodSimple, and thisCallerMethodSimple's +3 names that method's caller.
        return new ThreadStack().formatElementAtDepth(SIMPLE_ELEMENT_FORMATTER, depthOfThis()+2);
    }

    public static String thisCallerMethodSimple() {
        return new ThreadStack().formatElementAtDepth(SIMPLE_ELEMENT_FORMATTER, depthOfThis()+3);
    }

    public static class StackTraceElementFormatter {
        boolean includePackage;
        boolean includeClass;
        boolean includeMethod;
        boolean includeLineNumber;
        
        public StackTraceElementFormatter(boolean includePackage, boolean includeClass, boolean includeMethod, boolean includeLineNumber) {
            this.includePackage = includePackage;
            this.includeClass = includeClass;
            this.includeMethod = includeMethod;
            this.includeLineNumber = includeLineNumber;
        }

        public String toString(StackTraceElement element) {
            StringBuffer sb = new StringBuffer();
            // Both flags give the full class name. Package alone gives the text before the last
            // dot, which is nothing for the default package. Class alone gives the text after it,
            // keeping any nested "$" names.
            if (includePackage && includeClass) sb.append(element.getClassName());
            else if (includePackage || includeClass) {
                String cn = element.getClassName();
                int ci = cn.lastIndexOf(".");
                if (includePackage) {
                    if (ci>=0) sb.append(cn.substring(0, ci)); 
                } else
                    sb.append(cn.substring(ci+1));
            }
            // The method follows the class after ".", or follows a package alone after ":".
            if (includeMethod) {
                if (sb.length()>0)
                    if (includeClass) sb.append(".");
                    else sb.append(":");
                sb.append(element.getMethodName());
            }
            // Negative line numbers, used for unknown or native frames, are left out.
            if (includeLineNumber) {
                int ln = element.getLineNumber();
                if (ln>=0) {
                    if (sb.length()>0) sb.append("");
                    sb.append(""+ln);
                }
            }
            return sb.toString();
        }
    }
    
    /**
     * Produces class and method only, for example "ResourceUsageUtils.dumpJvmDiagnostics".
     */
    public static final StackTraceElementFormatter SIMPLE_ELEMENT_FORMATTER = new StackTraceElementFormatter(false, true, true, false);
    
    /**
     * getSimpleName is empty for anonymous classes, so those fall back to the full binary name.
     */
    public static String getSimpleClassName(Class<?> clazz) {
        String sn = clazz.getSimpleName();
        if (sn!=null && sn.length()>0) return sn;
        return clazz.getName();
    }
    
    public static void dumpAll(Logger log) {
        dumpAll(log, Level.INFO);
    }
    
    public static void dumpAll(Logger log, Level level) {
        // Takes one snapshot of all threads and logs every frame as its own record at the given
        // level.
        Map<Thread,StackTraceElement[]> stacks = Thread.getAllStackTraces();
        log.log(level, "currently active threads:");
        for (Map.Entry<Thread,StackTraceElement[]> stack: stacks.entrySet()) {
            log.log(level, "  trace for "+stack.getKey()+":");
            for (StackTraceElement elt: stack.getValue()) {
                log.log(level, "    "+elt);
            }
        }
    }
}
