package com.soltator.util.javalang;

import com.soltator.util.text.StringEscapeHelper;

/**
 * Methods for constructing objects from Strings.
 * 
 * Instances provide the method {@link #getConstructionString()}. Other methods
 * provide CodeGeneration for making the code.
 */
public interface StringConstructible {
    
    String getConstructionString();
    
    /**
     * Methods to make callable code
     */
    public static class CodeGeneration {
        
        /**
         * Generates a constructor call for the item's class, with the string returned by
         * {@link StringConstructible#getConstructionString()} as argument.
         * 
         * @param loader used to determine the prefixed class name of the class to load.
         * @param item StringConstructible object
         * @return String of the form <code>prefixedClassName("constructionString")</code>
         */
        public static String getConstructorCall(ClassLoadingContext loader, StringConstructible item) {
            return getConstructorCall(loader, item.getClass(), item.getConstructionString());
        }
        
        /**
         * Generates a constructor call for any object.
         * 
         * Unsafe, because it does not check that the returned call is
         * likely to be callable.
         * 
         * @param item - if {@link StringConstructible}, its {@link StringConstructible#getConstructionString()} is used as argument;
         *        if null, "null" is returned; otherwise its toString() is used as argument
         * @return a string representation of a constructor call
         */
        public static String getConstructorCallUnsafe(ClassLoadingContext loader, Object item) {
            if (item instanceof StringConstructible) {
                return getConstructorCall(loader, (StringConstructible) item);
            } else if (item == null) {
                return "null";
            } else {
                return getConstructorCall(loader, item.getClass(), item.toString());
            }
        }
        
        /**
         * Returns the code for an array, whose elements are the escaped and quoted
         * constructor calls of the items, prefixed by the array's component type.
         * 
         * @param items - array with objects for serialization and deserialization.
         * @return the code for an array of constructor calls, or "null" if items is null.
         */
        public static String getArrayOfConstrutorCallUnsafe(ClassLoadingContext loader, Object[] items) {
            if (items == null) {
                return "null";
            } else {
                StringBuilder result = new StringBuilder(loader.getPrefixedClassnameForLoading(items.getClass().getComponentType())+"[] {");
                
                for(int i = 0; i < items.length; i++) {
                    String itemString = StringEscapeHelper.escapeJavaString(getConstructorCallUnsafe(loader, items[i]));
                    
                    if (i != 0) {
                        result.append(",");
                    }
                    result.append("\""+itemString+"\"");
                }
                result.append("}");
                
                return result.toString();
            }
        }
        
        private static String getConstructorCall(ClassLoadingContext loader, Class<? extends Object> clazz, String arg) {
            return loader.getPrefixedClassnameForLoading(clazz)+"("+StringEscapeHelper.wrapJavaString(arg)+")";
        }
    }
    
    /**
     * Marker for StringConstructible objects that are meant to be used with a ClassLoadingContext.
     */
    public interface StringConstructibleWithClassLoadingContext extends StringConstructible {
        
    }
}
