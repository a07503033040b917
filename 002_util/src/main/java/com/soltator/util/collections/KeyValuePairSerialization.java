/*
 * Converts key-value pair lists to and from character streams. The nested base class writes each
 * pair as key, intra-pair separator, value, inter-pair separator, and closes the list with the
 * terminator. Text that would clash with a separator is written as a quoted Java string. Reading
 * runs in two steps: readLoop collects raw text up to a separator while respecting quotes, then
 * readKeyValuePair unwraps it and hands it to the subclass's parseKeyValuePair(key, value) to
 * build the pair. Separators are checked once, lazily, before the first read.
 */
package com.soltator.util.collections;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.StringEscapeHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public abstract class KeyValuePairSerialization<K,V> {
    
    public abstract void writeKeyValuePairList(KeyValuePairList<K,V> keyValuePairList, Writer out) throws IOException;
    
    public abstract KeyValuePairList<K,V> readKeyValuePairList(Reader in) throws IOException;

    public abstract void writeKeyValuePair(KeyValuePair<K,V> keyValuePair, Writer out) throws IOException;
    
    public abstract KeyValuePair<K,V> readKeyValuePair(Reader in) throws IOException;
    
    
    public static abstract class KeyValuePairSerializationWithExplicitSeparators<K,V> extends KeyValuePairSerialization<K,V> {
        
        protected String intraPairSeparator;
        protected String interPairSeparator;
        protected String listTerminator;
        
        public KeyValuePairSerializationWithExplicitSeparators(String intraPairSeparator, String interPairSeparator, String listTerminator) {
            this.intraPairSeparator = intraPairSeparator;
            this.interPairSeparator = interPairSeparator;
            this.listTerminator = listTerminator;
        }
        
        /**
         * Set after the first successful check, so the three delimiters are validated only once
         * per instance.
         */
        boolean isValidatedForReading = false;
        
        protected void checkValidForParsing() {
            if (isValidatedForReading) return;
            
            checkValidForParsing(intraPairSeparator);
            checkValidForParsing(interPairSeparator);
            checkValidForParsing(listTerminator);
            
            isValidatedForReading = true;
        }
        
        /**
         * Reading compares single chars and treats '"' and '\\' as quote and escape marks, so a
         * delimiter must be exactly one char and neither of those two.
         */
        protected void checkValidForParsing(String delimiter) {
            if (delimiter.length() != 1 || delimiter.equals("\\") || delimiter.equals("\"")) {
                throw new IllegalArgumentException("KeyValuePairSerializer cannot parse with delimiter '"+delimiter+"'");
            }
        }

        
        /**
         * With the default "=", "\n", "\n", the list [(a,1),(b,null)] is written as "a=1\nb=\n\n".
         * The blank line at the end is the terminator.
         */
        @Override
        public void writeKeyValuePairList(KeyValuePairList<K, V> list, Writer out) throws IOException {
            for (KeyValuePair<K, V> pair : list) {
                writeKeyValuePair(pair, out);
            }
            out.write(listTerminator);
        }
        
        /**
         * The key must be non-null, since it is tested with startsWith. It is quoted when it
         * starts with a quote or contains the intra-pair separator or list terminator. Quoting the
         * terminator case keeps the reader from taking the key's first char for the end of the
         * list.
         */
        protected void writeKeyValuePair(String key, String value, Writer out) throws IOException {
            if (key.startsWith("\"") || (key.indexOf(intraPairSeparator) >= 0) || (key.indexOf(listTerminator) >= 0)) {
                StringEscapeHelper.wrapJavaString(key, out);
            } else {
                out.write(key);
            }
            out.write(intraPairSeparator);
            // A null value is written as nothing and an empty one as a pair of quotes. The reader
            // maps an unquoted empty value back to null and unwraps the quoted one, which keeps
            // the two apart.
            if (value == null) {
                out.write("");
            } else if (value.length() == 0) {
                out.write("\"\"");
            } else if (value.startsWith("\"") || (value.indexOf(interPairSeparator) >= 0)) {
                StringEscapeHelper.wrapJavaString(value, out);
            } else {
                out.write(value);
            }
            out.write(interPairSeparator);
        }

        @Override
        public KeyValuePairList<K,V> readKeyValuePairList(Reader in) throws IOException {
            // Validation happens before reading, so bad delimiters fail with
            // IllegalArgumentException before any input is consumed.
            checkValidForParsing();
            KeyValuePairArrayList<K,V> result = new KeyValuePairArrayList<K,V>();
            readKeyValuePairList(in, result);
            
            return result;
        }
        
        /**
         * Appends the inter-pair separator so that one line without a trailing separator can be
         * parsed. The IOException, which a StringReader is not expected to cause here, is passed
         * to ExceptionUtils.throwRuntime and its result thrown.
         */
        public KeyValuePair<K,V> parseKeyValuePair(String keyValuePairLine) {
            try {
                return readKeyValuePair(new StringReader(keyValuePairLine+interPairSeparator));
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        
        /**
         * Each pass reads one char. The list terminator ends the list, end of input throws, and
         * any other char starts a pair and is passed on as the pair's first char.
         */
        protected void readKeyValuePairList(Reader in, KeyValuePairArrayList<K,V> result) throws IOException {
            while (true) {
                int c = in.read();
                if (c == listTerminator.charAt(0)) {
                    break;
                } else if (c == -1) {
                    throw new IOException("input ended prematurely");
                } else {
                    result.add(readKeyValuePair(c, in));
                }
            }
        }

        @Override
        public KeyValuePair<K,V> readKeyValuePair(Reader in) throws IOException {
            checkValidForParsing();
            return readKeyValuePair(in.read(), in);
        }
        
        /**
         * c is the key's first char, already read. After the key loop consumes the intra
         * separator, the next read gives the value's first char.
         */
        protected KeyValuePair<K,V> readKeyValuePair(int c, Reader in) throws IOException {
            StringBuilder key = new StringBuilder();
            readLoop(c, in, intraPairSeparator.charAt(0), key);
            c = in.read();
            StringBuilder value = new StringBuilder();
            readLoop(c, in, interPairSeparator.charAt(0), value);
            String ks = key.toString();
            String vs = value.toString();
            // Quoted text is unwrapped. Unquoted text is kept as it is, except that an empty
            // unquoted value becomes null.
            return parseKeyValuePair(
                    StringEscapeHelper.isWrappedInQuotes(ks) ? StringEscapeHelper.unwrapJavaString(ks) : ks,
                    StringEscapeHelper.isWrappedInQuotes(vs) ? StringEscapeHelper.unwrapJavaString(vs) : vs.isEmpty() ? null : vs);
        }
        
        protected abstract KeyValuePair<K, V> parseKeyValuePair(String key, String value);

        /**
         * quotes is 1 while inside a leading quoted section, 2 once it has closed, and -1 when the
         * text did not start with a quote, so quotes in unquoted text are just copied. The
         * terminator is consumed but not appended. For the key "a=b"=1 the inner '=' is kept
         * because quotes is 1, and the loop stops at the '=' after the closing quote.
         */
        protected void readLoop(int c, Reader in, char terminator, StringBuilder target) throws IOException {
            if (c == -1) throw new IOException("input ended prematurely");
            int quotes = ((c == '"') ? 1 : -1);
            int lc = ' ';
            
            while ((quotes == 1) || (c != terminator)) {
                target.append((char) c);
                // lc is reset after a backslash so that an escaped backslash, as in "x\\", does
                // not make the following quote look escaped.
                lc = (lc == '\\') ? ' ' : c;
                c = in.read();
                if (c == -1) throw new IOException("input ended prematurely");
                // Only an unescaped quote inside the quoted section closes it.
                if ((quotes > 0) && (c == '"') && (lc != '\\')) quotes++;
            }
            
            assert c == terminator;
            assert ((quotes == -1) || (quotes == 2) && (lc == '"'));
        }
    }

    
    public static class StringKeyValuePairSerializationWithExplicitSeparators extends KeyValuePairSerializationWithExplicitSeparators<String, String> {
        
        public StringKeyValuePairSerializationWithExplicitSeparators(String intraPairSeparator, String interPairSeparator, String listTerminator) {
            super(intraPairSeparator, interPairSeparator, listTerminator);
        }
        /**
         * The defaults give one key=value pair per line, with a blank line ending the list.
         */
        public StringKeyValuePairSerializationWithExplicitSeparators() {
            this("=", "\n", "\n");
        }
        
        @Override
        public void writeKeyValuePair(KeyValuePair<String, String> pair, Writer out) throws IOException {
            writeKeyValuePair(pair.getKey(), pair.getValue(), out);
        }
        
        @Override
        public StringKeyValuePairList readKeyValuePairList(Reader in) throws IOException {
            checkValidForParsing();
            StringKeyValuePairArrayList result = new StringKeyValuePairArrayList();
            readKeyValuePairList(in, result);
            return result;
        }
        
        /**
         * The casts hold because parseKeyValuePair(key, value) below always builds a
         * StringKeyValuePair.
         */
        @Override
        public StringKeyValuePair readKeyValuePair(Reader in) throws IOException {
            return (StringKeyValuePair) super.readKeyValuePair(in);
        }
        @Override
        public StringKeyValuePair parseKeyValuePair(String keyValuePairLine) {
            return (StringKeyValuePair) super.parseKeyValuePair(keyValuePairLine);
        }
        @Override
        protected StringKeyValuePair parseKeyValuePair(String key, String value) {
            return new StringKeyValuePair(key, value);
        }
    }
}
