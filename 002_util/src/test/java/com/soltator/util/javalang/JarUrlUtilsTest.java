/*
 * Checks JarUrlUtils turning construction strings into objects and objects back into strings. As
 * the samples show, a string is a class name with an optional parenthesised argument list of
 * quoted strings or nested constructions, the word null, or an array form. Named takes a
 * ClassLoadingContext when built, so a round trip can check both its string and which context was
 * passed in. Bad syntax raises IllegalArgumentException, while an unknown class or constructor
 * raises ReflectionNotFoundException.
 */
package com.soltator.util.javalang;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class JarUrlUtilsTest {

    /**
     * Rebuilt from its construction string; the second constructor argument lets the case see
     * which context built it.
     */
    public static class Named implements StringConstructible.StringConstructibleWithClassLoadingContext {
        final String s;
        final ClassLoadingContext ctx;

        public Named(String s, ClassLoadingContext ctx) {
            this.s = s;
            this.ctx = ctx;
        }

        public String getConstructionString() {
            return s;
        }
    }

    private final ClassLoadingContext ctx = new JavaClassLoadingContext(getClass().getClassLoader());
    private final JarUrlUtils utils = new JarUrlUtils(ctx);

    @Test
    public void stringsInstantiateBack() throws Exception {
        assertEquals(ArrayList.class, utils.instantiate("java.util.ArrayList").getClass());
        assertEquals("ab", utils.instantiate("java.lang.StringBuilder(\"ab\")").toString());
        assertNull(utils.instantiate("null"));

        // Contains quotes, a comma, a newline and brackets, all of which must survive inside the
        // encoded string.
        String odd = "a \"q\",\n{(b)}";
        // Quotes and the newline become backslash escapes, while the comma and brackets stay as
        // they are inside the string literal.
        assertEquals(Named.class.getName() + "(\"a \\\"q\\\",\\n{(b)}\")",
                StringConstructible.CodeGeneration.getConstructorCall(ctx, new Named(odd, null)));
        Named n = (Named) utils.instantiate(utils.toString(new Named(odd, null)));
        assertEquals(odd, n.s);
        // The context comes from utils, not from the object that was encoded, which had null.
        assertSame(ctx, n.ctx);

        // An array holding a string with a comma, a boxed integer, a null and a Named, encoded as
        // an Object[] literal.
        String s = JarUrlUtils.toStringUsingClassloadingContext(new Object[] { "a,b", 5, null, new Named("n", null) }, ctx);
        assertTrue(s, s.startsWith("java.lang.Object[] {"));
        Object[] back = (Object[]) utils.instantiate(s);
        assertEquals(Arrays.asList("a,b", 5, null), Arrays.asList(back).subList(0, 3));
        assertEquals("n", ((Named) back[3]).s);
        assertNull(utils.instantiate(utils.toString(null)));
    }

    @Test
    public void optionalArgsChooseConstructor() throws Exception {
        // The optional argument picks the constructor: an Integer gives capacity 5, a String gives
        // the content, and an argument with no matching constructor falls back to the no-argument
        // one, whose capacity is 16.
        assertEquals(5, ((StringBuilder) utils.instantiateWithOptionalArgs("java.lang.StringBuilder", 5)).capacity());
        assertEquals("ab", utils.instantiateWithOptionalArgs("java.lang.StringBuilder", "ab").toString());
        assertEquals(16, ((StringBuilder) utils.instantiateWithOptionalArgs("java.lang.StringBuilder", new Object())).capacity());
        assertNull(utils.instantiateWithOptionalArgs("null", "x"));
        try {
            // A string that already carries arguments cannot also take optional ones.
            utils.instantiateWithOptionalArgs("java.lang.StringBuilder(\"a\")", "b");
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void malformedAndUnknownAreRejected() throws Exception {
        // Empty, unclosed and unquoted arguments are all syntax errors.
        for (String bad : new String[] { "", "java.lang.StringBuilder(\"a\"", "java.lang.StringBuilder(a)" }) {
            try {
                utils.instantiate(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
            }
        }
        // An unknown class and a known class with no String constructor both count as not found.
        for (String missing : new String[] { "no.such.Clazz(\"a\")", "java.lang.Object(\"a\")" }) {
            try {
                utils.instantiate(missing);
                fail(missing);
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
            }
        }
        try {
            // tryInstantiate wraps the not-found error as the cause of a RuntimeException.
            utils.tryInstantiate("no.such.Clazz");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ReflectionUtils.ReflectionNotFoundException);
        }
    }

    @Test
    public void defaultContext() throws Exception {
        // The round trip works the same way through the default context.
        Named n = (Named) ClassLoadingContext.Defaults.getDefaultClassLoadingContext().instantiate(
                JarUrlUtils.toStringUsingDefaultClassloadingContext(new Named("d", null)));
        assertEquals("d", n.s);
        ClassLoadingContext orig = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        try {
            ClassLoadingContext.Defaults.setDefaultClassLoadingContext(ctx);
            // Setting the default also changes what getToothlessClassLoadingContext returns.
            assertSame(ctx, ClassLoadingContext.Defaults.getToothlessClassLoadingContext());
            // Null is refused with NullPointerException and the earlier default stays in place.
            ClassLoadingContext.Defaults.setDefaultClassLoadingContext(null);
            fail();
        } catch (NullPointerException e) {
            assertSame(ctx, ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        } finally {
            // Restores the global default so later cases see the original.
            ClassLoadingContext.Defaults.setDefaultClassLoadingContext(orig);
        }
    }
}
