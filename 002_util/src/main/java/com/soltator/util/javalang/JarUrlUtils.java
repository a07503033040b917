/*
 * Turns a string specification into an object and back. A spec is "null", a class name, a class
 * name with a bracketed quoted string argument such as Foo("myfoo"), or an array form such as
 * Foo[]{"a","b"}. parseInstantiable splits it into class name, argument strings and an array flag,
 * the class is loaded through a ReflectionUtils built on the given ClassLoadingContext, and a
 * public constructor is chosen by the argument shape. instantiateWithOptionalArgs takes real
 * argument objects instead, optionally loading from an OSGi bundle, and the toString methods build
 * the string form through StringConstructible.CodeGeneration.
 */
package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.StringEscapeHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;

public class JarUrlUtils {

    private static final Logger LOG = Loggers.getLogger(JarUrlUtils.class);

    private final ReflectionUtils reflutil;

    public JarUrlUtils(ClassLoadingContext classLoadingContext) {
        this.reflutil = new ReflectionUtils(classLoadingContext);
    }

    /**
     * Same as instantiate, but a ReflectionNotFoundException is rethrown as the unchecked
     * exception that ExceptionUtils.throwRuntime yields.
     */
    public Object tryInstantiate(String classOrUrlWithOptionalStringArg) {
        try {
            return instantiate(classOrUrlWithOptionalStringArg);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Object instantiate(String classOrUrlWithOptionalStringArg)
            throws ReflectionUtils.ReflectionNotFoundException {
        // Tested before parsing because parseInstantiable returns null for this input, and
        // val.classname would then throw NullPointerException.
        if ("null".equals(classOrUrlWithOptionalStringArg)) {
            return null;
        }

        ParsedInstantiable val = parseInstantiable(classOrUrlWithOptionalStringArg);
        Class<?> classToLoad = loadClass(val.classname);

        try {
            // Array form: each argument string is itself a full spec and is instantiated
            // recursively, so Foo[]{"a","b"} gives a Foo array of length 2 whose elements come
            // from instantiate on each entry.
            if (val.isArray) {
                Object[] result = (Object[]) Array.newInstance(classToLoad,
                        val.args.size());
                for (int i = 0; i < val.args.size(); i++) {
                    result[i] = instantiate(val.args.get(i));
                }
                return result;
            } else if (val.args.isEmpty()) {
                // With no arguments the class needs a public no-arg constructor; getConstructor
                // finds only public ones, and the NoSuchMethodException otherwise thrown is
                // wrapped below.
                Constructor ctor = classToLoad.getConstructor();
                return ctor.newInstance();
            } else {
                // instantiable with string args e.g. Foo("myfoo")
                if (StringConstructible.StringConstructibleWithClassLoadingContext.class
                        .isAssignableFrom(classToLoad)) {
                    // Will set the classLoadingContext on class instantiation
                    Object[] newArgs = new Object[val.args.size() + 1];
                    // The context goes in the last slot, after the string arguments. The
                    // constructor looked up takes exactly (String, ClassLoadingContext), so this
                    // path fits one string argument; any other count makes newInstance throw
                    // IllegalArgumentException.
                    int i = 0;
                    for (String arg : val.args)
                        newArgs[i++] = arg;
                    newArgs[i++] = reflutil.getClassLoadingContext();

                    Constructor ctor = classToLoad.getConstructor(String.class,
                            ClassLoadingContext.class);
                    return ctor.newInstance(newArgs);
                } else {
                    // Just take the string args
                    Constructor ctor = classToLoad.getConstructor(String.class);
                    // args.toArray() supplies the strings as the varargs array; exactly one string
                    // matches the (String) constructor.
                    return ctor.newInstance(val.args.toArray());
                }
            }
        } catch (IllegalArgumentException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (SecurityException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (InstantiationException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (IllegalAccessException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (InvocationTargetException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (NoSuchMethodException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        }
    }

    public Object instantiateWithOptionalArgs(String classOrUrl,
            Object... args) throws ReflectionUtils.ReflectionNotFoundException {
        return instantiateWithOptionalArgs(null, classOrUrl, args);
    }

    public Object instantiateWithOptionalArgs(Bundle bundle,
            String classOrUrl, Object... args) throws ReflectionUtils.ReflectionNotFoundException {
        if ("null".equals(classOrUrl)) {
            return null;
        }

        ParsedInstantiable val = parseInstantiable(classOrUrl);
        // Here the spec names only the class: string arguments or the array form are rejected
        // because the explicit args are what the constructor receives.
        if (val.args.size() > 0) {
            throw new IllegalArgumentException(
                    "Cannot include string arguments in class encoding when explicitly specifying arguments: "
                            + classOrUrl);
        }
        if (val.isArray) {
            throw new IllegalArgumentException(
                    "Cannot enstantiate array when explicitly specifying arguments: "
                            + classOrUrl);
        }

        Class<?> classToLoad;
        try {
            // With no bundle the class comes from the ClassLoadingContext. A bundle loads through
            // OSGi instead, and its ClassNotFoundException becomes an unchecked RuntimeException
            // rather than ReflectionNotFoundException.
            if (bundle == null) {
                classToLoad = loadClass(val.classname);
            } else {
                classToLoad = bundle.loadClass(val.classname);
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Error classloading " + val.classname
                    + ": " + e, e);
        }

        try {
            Constructor ctor = ReflectionUtils.findCallabaleConstructor(
                    classToLoad, args);
            // When no constructor fits the given args, the args are dropped and the public no-arg
            // constructor is used; this is logged only at FINE.
            if (ctor != null) {
                return ctor.newInstance(args);
            } else {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("No matching constructor (will attempt to use no-args): class="
                            + classToLoad + "; args=" + Arrays.toString(args));
                ctor = classToLoad.getConstructor();
                return ctor.newInstance();
            }
        } catch (IllegalArgumentException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (SecurityException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (InstantiationException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (IllegalAccessException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (InvocationTargetException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        } catch (NoSuchMethodException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Error instantiating "
                    + classToLoad.getName() + ": " + e, e);
        }
    }

    /**
     * Result of parsing a spec: the class name with any [] stripped, the argument strings as
     * StringEscapeHelper returned them, and whether the array form was used.
     */
    private static class ParsedInstantiable {
        private final String classname;
        private final boolean isArray;
        private final List<String> args;

        ParsedInstantiable(String classname, List<String> args, boolean isArray) {
            this.classname = classname;
            this.args = args;
            this.isArray = isArray;
        }
    }

    private static class InstantiationPattern {
        static final String CLASSPATTERN = ".+";
        static final String ARGPATTERN = "\"\\w+\"";
        static final String BRACKETTED_ARGPATTERN = "\\(" + ARGPATTERN + "?\\)";
        static final String ARRAY_SQUAREBRACKET_PATTERN = "\\[\\]";
        static final String CURLY_BRACKETTED_ARGPATTERN = "\\{" + ARGPATTERN
                + "?\\}";
        static final String SIMPLE_PATTERN = CLASSPATTERN
                + "(" + BRACKETTED_ARGPATTERN + ")?";
        static final String ARRAY_PATTERN = CLASSPATTERN
                + ARRAY_SQUAREBRACKET_PATTERN + CURLY_BRACKETTED_ARGPATTERN;
        static final String NULL_PATTERN = "null";
        static final String PATTERN = "(" + NULL_PATTERN + "|" + SIMPLE_PATTERN
                + "|" + ARRAY_PATTERN + ")";

        static final Pattern COMPILED_PATTERN = Pattern.compile(PATTERN);
    }

    private static ParsedInstantiable parseInstantiable(String val) {
        // Since CLASSPATTERN is .+ and the bracket group is optional, SIMPLE_PATTERN alone matches
        // any non-empty string without line terminators, so the bracket checks below do the real
        // format work.
        if (!InstantiationPattern.COMPILED_PATTERN.matcher(val).matches()) {
            throw new IllegalArgumentException("Invalid value: " + val);
        }
        if (val.equals("null")) {
            return null;
        }

        int openBracketIndex = val.indexOf("(");
        int openCurlyBracketIndex = val.indexOf("{");
        int firstBracketIndex;
        // Splits at whichever of '(' or '{' comes first. For Foo[]{"a"} there is no '(', so the
        // '{' at index 5 is used, giving classname "Foo[]", which the [] check turns into "Foo"
        // with isArray true.
        if (openBracketIndex >= 0
                && (openBracketIndex < openCurlyBracketIndex || openCurlyBracketIndex < 0))
            firstBracketIndex = openBracketIndex;
        else
            firstBracketIndex = openCurlyBracketIndex;
        String classname = val.substring(0,
                firstBracketIndex >= 0 ? firstBracketIndex : val.length())
                .trim();
        boolean isArray = classname.endsWith("[]");
        if (isArray)
            classname = classname.substring(0, classname.length() - 2);

        List<String> args = new ArrayList<String>();
        // Everything from the first bracket on must be wrapped by a matching pair, so Foo("a" is
        // rejected. The inner text, e.g. "myfoo" with its quotes for Foo("myfoo"), is passed to
        // StringEscapeHelper with a "," separator.
        String argPart = firstBracketIndex >= 0 ? val.substring(firstBracketIndex)
                .trim() : "";
        if (argPart.length() == 0) {
            // no args
        } else if ((argPart.startsWith("(") && argPart.endsWith(")"))
                || (argPart.startsWith("{") && argPart.endsWith("}"))) {
            String trimmedArg = argPart.substring(1, argPart.length() - 1)
                    .trim();
            args.addAll(StringEscapeHelper.unwrapQuotedJavaStringList(
                    trimmedArg, ","));
        } else {
            throw new IllegalArgumentException(
                    "Invalid argument for class/url: '" + val
                            + "' (expected in (\"...\") format)");
        }

        return new ParsedInstantiable(classname, args, isArray);
    }

    private Class<?> loadClass(String classname) throws ReflectionUtils.ReflectionNotFoundException {
        return reflutil.loadClass(classname);
    }

    public static String toStringUsingDefaultClassloadingContext(Object obj) {
        return toStringUsingClassloadingContext(obj,
                ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
    }

    public static String toStringUsingClassloadingContext(Object obj,
            ClassLoadingContext classloadingContext) {
        // Any reference-type array matches Object[] and is rendered as an array; primitive arrays
        // and all other values go through the single-object path.
        if (obj instanceof Object[]) {
            return StringConstructible.CodeGeneration.getArrayOfConstrutorCallUnsafe(
                    classloadingContext, (Object[]) obj);
        } else {
            return StringConstructible.CodeGeneration.getConstructorCallUnsafe(
                    classloadingContext, obj);
        }
    }

    /**
     * Uses this instance's context, whereas the static variants take one explicitly or use the
     * process default.
     */
    public String toString(Object obj) {
        return toStringUsingClassloadingContext(obj,
                reflutil.getClassLoadingContext());
    }

    /**
     * Same as instantiate, with the result cast to the caller's type.
     */
    public <T> T instantiateUnsafe(String parameter) throws ReflectionUtils.ReflectionNotFoundException {
        return (T) instantiate(parameter);
    }
}
