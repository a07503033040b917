package com.soltator.util.logging;

import com.soltator.util.Loggers;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.proc.ThreadStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class LoggingUtils {


    /**
     * All handlers and levels in Setup are applied to this logger.
     */
    public static final Logger UNIVERSAL_LOGGER = Logger.getLogger("");

    protected  LoggingUtils() {
    }
    
    /**
     * A null or empty base returns ext as-is, and a trailing dot is not doubled: ("a.b","c") gives
     * "a.b.c" and ("a.","c") gives "a.c".
     */
    protected static String append(String base, String ext) {
    	if (base==null || base.length()==0) return ext;
        if (base.endsWith(".")) return base+ext;
        else return base+"."+ext;
    }
    protected static String append(Logger baseCategory, String subName) {
    	return append(baseCategory.getName(), subName);
    }
    
	/** utilities for configuration at runtime */
    public static class Setup {

        /** tries the file named by java.util.logging.config.file, then the logging.properties URL on the classpath, else returns null */
        public static InputStream findConfiguration(ClassLoader cl) {
            String logPropsFile = System.getProperty("java.util.logging.config.file");
            if (logPropsFile!=null) {
                File f = new File(logPropsFile);
                // A missing file only warns and falls through to the classpath lookup, whereas
                // isLoggingCustomised throws in the same case.
                if (f.exists()) {
                	try {
                		return new FileInputStream(f);
                	} catch (FileNotFoundException e) {
                		Loggers.ERRORS.warning("Can't read logging properties file "+logPropsFile+": "+e);
                		e.printStackTrace();
                	}
                } else {
                    Loggers.ERRORS.warning("Missing logging properties file '"+logPropsFile+"'; using defaults");
                }
            }
            if (cl!=null) {
                URL r = cl.getResource("logging.properties");
                if (r!=null) {
            		try {
            			return r.openStream();
            		} catch (IOException e) {
                		Loggers.ERRORS.warning("Can't read logging properties URL "+r+": "+e);
                		e.printStackTrace();
            		}
                }
            }
            return null;
        }
        /** tries to set configuration for specified classloader or anything else on its classpath, else gives very basic setup */
        public static void setDefault(ClassLoader cl) {
        	InputStream optionalInputStream = findConfiguration(cl);
        	// If the given loader has no configuration, this class's own loader is tried next.
        	if (optionalInputStream==null) optionalInputStream = findConfiguration(LoggingUtils.class.getClassLoader());
        	if (optionalInputStream!=null) {
        	    try (InputStream in = optionalInputStream) {
        	        tryFromInputStream(in);
        	    } catch (IOException e) {
        	        Loggers.ERRORS.warning("Can't close logging properties stream: "+e);
        	    }
        	} else {
                // Reset before adding the console handler, so previously configured handlers don't
                // print every record a second time.
                LogManager.getLogManager().reset();
        		addConsoleLogger(Level.INFO);
        	}
        }

        /** if optionalInputStream is present, loads configuration including resetting the log manager 
         * (clears all other loggers) */
        public static boolean tryFromInputStream(InputStream optionalInputStream) {
            if (optionalInputStream!=null){
                LogManager.getLogManager().reset();
                forceFromInputStream(optionalInputStream);
                return true;
            }
            return false;
        }
        /** loads configuration, regardless of null; errors are logged rather than thrown */
        public static void forceFromInputStream(InputStream in) {
    	    try {
    	        LogManager.getLogManager().readConfiguration(in);
    	    } catch (Exception e) {
                // Every exception is caught, so bad configuration never stops startup; after the
                // reset in tryFromInputStream this can leave no handlers at all.
                Loggers.ERRORS.log(Level.SEVERE, "Error reading log configuration: "+e, e);
    	    }
    	}

    	/** sets the given formatter on all handlers of the universal logger */
        public static void forceFormatterEverywhere(Formatter f) {
        	// Only root handlers change; handlers attached to child loggers keep their formatters.
        	for (Handler h : LoggingUtils.UNIVERSAL_LOGGER.getHandlers()) {
        		h.setFormatter(f);
        	}
        }

        
        // checks whether the initial configuration was customised (from
        // commandline) or not
        public static boolean isLoggingCustomised() {
            String logPropsFile = System.getProperty("java.util.logging.config.file");
            if (logPropsFile != null) {
                File f = new File(logPropsFile);
                // Unlike findConfiguration, a named but missing file is an error here.
                if (!f.exists()) {
                    throw new KnownRuntimeException("Missing or invalid java.util.logging.config.file "+logPropsFile);
                }
                return true;
            }
            return false;
        }
        
    	/** sets the level on the universal logger */
    	public static void setPreferredLevels(Level level) {
            UNIVERSAL_LOGGER.setLevel(level);
    	}

    	/** removes all previous root handlers */
    	public static void removeUniversalHandlers() {
    	    for (Handler h: UNIVERSAL_LOGGER.getHandlers())
                UNIVERSAL_LOGGER.removeHandler(h);
        }

        public static void addConsoleLogger(Level level) {
    	    Handler h = new ConsoleHandler();
    	    h.setFormatter(new SimpleOneLineLogFormatter());
    	    h.setLevel(level);
    	    UNIVERSAL_LOGGER.addHandler(h);
    	}
	}
    
    public static Logger getLogger(Class<?> c) {
    	return Logger.getLogger(c.getName());
    }
    public static Logger getLoggerForClass() {
        // The logger is named after the class at stack depth 3, so calling this through another
        // helper method names the logger after a different frame.
        return Logger.getLogger(new ThreadStack().getElementOrUnknownAtDepth(3).getClassName());
    }
    
    /** debugging shortcuts, for use when instantaneously an element's need verbose logging,
     * and to be able to turn off when back at normal development */
    public static class Debugging {
    	/** creates a new logger, and sets it to "fine" level */
    	public static Logger getLogger(String name) {
            Logger l = Logger.getLogger(name);
            register(l, Level.FINE);
            return l;
        }
        public static Logger getLoggerForClass() {
            // Same lookup as the outer getLoggerForClass, but the level is also forced to FINE.
            Logger l = Logger.getLogger(new ThreadStack().getElementOrUnknownAtDepth(3).getClassName());
            register(l, Level.FINE);
            return l;
        }
        /** sets to level, and returns the old level */
        public static Level register(Logger l, Level level) {
            // The old level is null when the logger had none of its own and inherited its level.
            Level oldLevel = l.getLevel();
            l.setLevel(level);
            return oldLevel;
        }		
        /** sets to level, and returns the old level */
        public static Level register(Class<?> c, Level level) {
            // getName, as getLogger(Class) uses, so nested and anonymous classes reach the same logger
            return register(Logger.getLogger(c.getName()), level);
        }		
        /** sets to level, and returns the old level */
        public static Level register(String category, Level level) {
            return register(Logger.getLogger(category), level);
        }
    }
    

    public static void logPluginStartup(Logger log, Level level, String serviceName, BundleContext context) {
        // Example: "Starting Foo OSGi bundle my.bundle_1.0.0".
        log.log(level, "Starting "+serviceName+" OSGi bundle "+context.getBundle().getSymbolicName() + "_"+context.getBundle().getVersion());
    }
}
