/*
 * Converts between flat JSON objects and string-keyed maps. toJson writes the entries in the map's
 * iteration order, quoting keys and non-scalar values through quote. parse drives the private
 * Reader, a forward-only cursor that skips whitespace before each token, and returns every value
 * as its source text or null. A nested value starting with { or [ is rejected, because it fails
 * the literal check in readValue.
 */
package com.fendetra.remotedesktop.app;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The flat JSON objects that the server API exchanges: strings, booleans, numbers and null.
 */
public final class JsonCodec {
    private JsonCodec() {
    }

    public static String toJson(Map<String, Object> values) {
        StringBuilder out = new StringBuilder("{");
        // first holds back the comma before the first entry, so an empty map gives {}.
        boolean first = true;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!first) out.append(',');
            first = false;
            quote(out, entry.getKey());
            out.append(':');
            Object value = entry.getValue();
            // Boolean and Number values are written bare through their toString, so Integer 5
            // gives 5 and Boolean.TRUE gives true; any other object goes through String.valueOf
            // and is quoted.
            if (value == null) out.append("null");
            else if (value instanceof Boolean || value instanceof Number) out.append(value);
            else quote(out, String.valueOf(value));
        }
        return out.append('}').toString();
    }

    /**
     * Reads one flat object. Numbers and booleans keep their text, null gives a null value, and
     * an empty body gives an empty map. Anything else throws IllegalArgumentException.
     */
    public static Map<String, String> parse(String json) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        // A null or blank body is not an error.
        String text = json == null ? "" : json.trim();
        if (text.isEmpty()) return values;
        Reader reader = new Reader(text);
        reader.expect('{');
        // skip('}') accepts {}; otherwise at least one pair is needed, so {"a":1,} throws when
        // readString finds } instead of a quote.
        if (!reader.skip('}')) {
            do {
                String key = reader.readString();
                reader.expect(':');
                // A repeated key overwrites the earlier value but keeps the key's first position
                // in the LinkedHashMap.
                values.put(key, reader.readValue());
            } while (reader.skip(','));
            reader.expect('}');
        }
        // For example {"a":1} x fails here after the object itself parsed.
        if (reader.more()) throw new IllegalArgumentException("Malformed JSON: trailing content");
        return values;
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    private static final class Reader {
        private final String text;
        /**
         * Index of the next unread character; it only moves forward.
         */
        private int position;

        Reader(String text) {
            this.text = text;
        }

        boolean more() {
            whitespace();
            return position < text.length();
        }

        /**
         * Consumes c only if it is the next non-whitespace character; on a miss, the position
         * stays just past the skipped whitespace.
         */
        boolean skip(char c) {
            whitespace();
            if (position < text.length() && text.charAt(position) == c) {
                position++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!skip(c)) throw new IllegalArgumentException("Malformed JSON: expected '" + c + "' at " + position);
        }

        String readValue() {
            whitespace();
            if (position >= text.length()) throw new IllegalArgumentException("Malformed JSON: value expected");
            char c = text.charAt(position);
            if (c == '"') return readString();
            int start = position;
            while (position < text.length() && "-+.eE0123456789abcdefghijklmnopqrstuvwxyz".indexOf(text.charAt(position)) >= 0) position++;
            String literal = text.substring(start, position);
            if ("null".equals(literal)) return null;
            // Numbers keep their exact text, for example "-2.5e3".
            if ("true".equals(literal) || "false".equals(literal) || literal.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?")) return literal;
            throw new IllegalArgumentException("Malformed JSON: unexpected value at " + start);
        }

        String readString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (position < text.length()) {
                char c = text.charAt(position++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                // A backslash at the very end leaves the loop and reports an unterminated string.
                if (position >= text.length()) break;
                char escape = text.charAt(position++);
                switch (escape) {
                    case '"': case '\\': case '/': out.append(escape); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (position + 4 > text.length()) throw new IllegalArgumentException("Malformed JSON: bad escape");
                        // Exactly four characters are read as hex; a non-hex digit throws
                        // NumberFormatException, which is a subclass of IllegalArgumentException.
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                        break;
                    default: throw new IllegalArgumentException("Malformed JSON: bad escape");
                }
            }
            throw new IllegalArgumentException("Malformed JSON: unterminated string");
        }

        /**
         * Character.isWhitespace also skips characters beyond the four that JSON defines.
         */
        private void whitespace() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++;
        }
    }
}
