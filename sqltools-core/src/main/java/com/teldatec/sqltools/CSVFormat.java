/*
 * Reads a definitions file of named column formats (dates, integers, numbers) and of separators,
 * quotes and escapes, and uses them to split, quote and profile CSV text. Each definition line is
 * matched against fixed patterns and collected into lists, which are looked up by name through
 * lazily built maps or combined into every valid CSVDefinition candidate. A detection run loads
 * the definitions, builds the candidates, feeds every line to each candidate's analyse (which
 * splits it with getValues), drops candidates with isRemovable and ranks the rest with compareTo,
 * in that order. Column formats gather minimum, maximum and size statistics as values are matched,
 * and turn them into DDL column types.
 */
package com.teldatec.sqltools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Column format and CSV format definitions, loaded from a definitions file,
 * and detection of the CSV format of a file.
 *
 * Input: <br>
 * - eine CSV Datei <br>
 * - CSVFormatDefinitions.txt
 */
final class CSVFormat {

    /**
     * Characters that toRegex prefixes with a backslash so that definition text is matched
     * literally inside a regular expression.
     */
    private final static Set<Character> regexReserved
            = new HashSet<>(Arrays.asList(
                    new Character[]{'.', '[', '{', '}', '(', ')', '\\',
                '*', '+', '?', '|', '^', '$'}));

    /**
     * Builds a regex that matches s literally by escaping each reserved character, e.g. "||"
     * becomes "\|\|" and "." becomes "\.". Every other character is copied unchanged, so the
     * result is at most twice as long as the input, which is the capacity reserved here.
     */
    private static String toRegex(String s) {
        StringBuilder sb = new StringBuilder(2 * s.length());
        for (char c : s.toCharArray()) {
            if (regexReserved.contains(c)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
    /**
     * Quoting policies that encode applies when writing a value: from NEVER (separators are
     * stripped) through SMART (only values that would be misread) to ALLWAYS (every value, even an
     * empty one, becomes quoted).
     */
    private static enum Quoting {

        NEVER, SMART, NONEMPTYSTRING, STRING, NONEMPTY, ALLWAYS
    }

    /**
     * Base for every definition that is stored in a by-name map; loadMap uses name as the key.
     */
    private static class Named {

        protected final String name;

        protected Named(String name) {
            this.name = name;
        }
    }

    /**
     * A column type that checks raw CSV values and, while checking, records statistics about the
     * values it accepted. Subclasses convert accepted values to Java objects and SQL literals.
     */
    abstract static class ColumnFormat extends Named {

        protected final BaseFormat baseFormat;
        /**
         * Null means no pattern check, so any non-empty value passes the base test.
         */
        protected final Pattern regex;
        /**
         * Smallest and largest accepted value so far, together with the raw text that produced
         * each. They stay null until a subclass calls matched.
         */
        protected Comparable minValue = null;
        protected Comparable maxValue = null;
        protected String minValueStr = null;
        protected String maxValueStr = null;

        ColumnFormat(String name, BaseFormat formatType, String regex) {
            super(name);
            this.baseFormat = formatType;
            this.regex = regex == null ? null : Pattern.compile(regex);
        }

        /**
         * Null and empty values always pass, so a column with blanks can still qualify for a typed
         * format; otherwise the whole value must match the regex, not just a prefix.
         */
        public boolean matches(String value) {
            if (value == null || value.length() == 0) {
                return true;
            }
            if (regex == null) { // STRING
                return true;
            } else { // DATE / INTEGER / NUMBER
                return regex.matcher(value).matches();
            }
        }

        /**
         * Widens the recorded range with one accepted value. The first call sets both minimum and
         * maximum; later calls replace a bound only on a strict compareTo difference, so among
         * equal values the text seen first is the one kept.
         */
        protected void matched(Comparable value, String valueStr) {
            if (minValue == null || value.compareTo(minValue) < 0) {
                minValue = value;
                minValueStr = valueStr;
            }
            if (maxValue == null || value.compareTo(maxValue) > 0) {
                maxValue = value;
                maxValueStr = valueStr;
            }
        }

        public abstract Object toJavaObject(String value);

        public abstract String toSQLValue(String value);

        /**
         * True once at least one value was recorded and the smallest equals the largest by
         * compareTo, i.e. every accepted value compared equal.
         */
        public boolean isConstant() {
            return minValue != null && minValue.compareTo(maxValue) == 0;
        }

        public String constantValue() {
            return minValue != null && minValue.compareTo(maxValue) == 0 ? minValueStr : null;
        }

        @Override
        public String toString() {
            return baseFormat + " " + name;
        }

        /**
         * Writes the format name as a property line; for a constant column it adds a value line
         * that is always commented out, either by the existing "#" of the prefix or by a "## " in
         * front of it.
         */
        public void write(PrintStream out, String prefix) {
            out.println(prefix + "format=" + name);
            if (isConstant()) {
                out.println((prefix.startsWith("#") ? "" : "## ") + prefix + "value=" + constantValue());
            }
        }

        @Override
        public abstract ColumnFormat clone();

        /**
         * Looks up a DDL type under "ddl.format." followed by the base format, falling back to
         * VARCHAR(100) when no such property is set.
         */
        public String ddlFormat(Properties ddlProperties) {
            return ddlProperties.getProperty("ddl.format." + baseFormat, "VARCHAR(100)");
        }
    }

    /**
     * Date or time column whose values must match the regex and also parse with a
     * DateTimeFormatter built from the pattern and locale of the definition.
     */
    final static class DateFormat extends ColumnFormat {

        private final DateTimeFormatter formatter;
        private final String dtfPattern;

        DateFormat(String name, BaseFormat baseFormat, String regex, Locale locale, String dtfPattern) {
            super(name, baseFormat, regex);
            this.dtfPattern = dtfPattern;
            // The formatter is built once per instance; the pattern text is kept as well so that
            // clone can rebuild an equal formatter.
            formatter = new DateTimeFormatterBuilder().appendPattern(dtfPattern).toFormatter(locale);
        }

        /**
         * Returns a new format with the same definition but with empty min/max statistics.
         */
        @Override
        public ColumnFormat clone() {
            return new DateFormat(name, baseFormat, regex.pattern(), formatter.getLocale(), dtfPattern);
        }

        /**
         * After the regex check, the value is parsed through the base format; a null result or a
         * DateTimeParseException rejects it, and only a successful parse is added to the min/max
         * range.
         */
        @Override
        public boolean matches(String value) {
            if (!super.matches(value)) {
                return false;
            }
            try {
                Comparable result = baseFormat.parse(value, formatter);
                if (result == null) {
                    return false;
                }
                matched(result, value);
                return true;
            } catch (DateTimeParseException ex) {
            }
            return false;
        }

        /**
         * Empty input and input the formatter cannot parse both give null; otherwise the parsed
         * value is rendered by the base format as an SQL string.
         */
        @Override
        public String toSQLValue(String value) {
            if (value == null || value.length() == 0) {
                return null;
            }
            try {
                return baseFormat.getSQLString(baseFormat.parse(value, formatter));
            } catch (DateTimeParseException e) {
                return null;
            }
        }

        @Override
        public Object toJavaObject(String value) {
            if (value == null || value.length() == 0) {
                return null;
            }
            try {
                return baseFormat.parse(value, formatter);
            } catch (DateTimeParseException e) {
                return null;
            }
        }
    }

    /**
     * Integer or decimal column: a value must match the regex and is then rewritten by the
     * normalizer flags into text that BigDecimal accepts, while precision, scale and integer-place
     * bounds are collected.
     */
    final static class NumberFormat extends ColumnFormat {

        private static final Pattern white = Pattern.compile("\\s");
        private static final Pattern dot = Pattern.compile("\\.");
        private static final Pattern comma = Pattern.compile(",");
        /**
         * Flag characters from the definition, applied one after another by normalize; an absent
         * flag string gives an empty array, so values are used unchanged.
         */
        private final char[] normalizerFlags;

        private static String remove(Pattern p, String x) {
            return p.matcher(x).replaceAll("");
        }

        private static String comma2dot(String x) {
            return x.replace(',', '.');
        }

        /**
         * Adds a leading zero before a bare decimal point, with or without a sign: ".5" becomes
         * "0.5" and "-.5" becomes "-0.5". Any other text is returned as it is.
         */
        private static String insert0Prefix(String x) {
            char c0 = x.charAt(0);
            if (c0 == '.') {
                return new StringBuilder(x.length() + 1).append('0').append(x).toString();
            }
            if ((c0 == '+' || c0 == '-') && x.charAt(1) == '.') {
                return new StringBuilder(x.length() + 1).append(x).insert(1, '0').toString();
            }
            return x;
        }

        /**
         * One normalizing step per flag: 'd' removes dots, 'c' removes commas, 'C' turns commas
         * into dots, 'w' removes white space and '0' adds a leading zero; an unknown flag leaves
         * the text unchanged.
         */
        private static String normalize(char flag, String x) {
            switch (flag) {
                case 'd':
                    return remove(dot, x);
                case 'c':
                    return remove(comma, x);
                case 'C':
                    return comma2dot(x);
                case 'w':
                    return remove(white, x);
                case '0':
                    return insert0Prefix(x);
                default:
                    return x;
            }
        }
        /**
         * Bounds collected by matches; the minimums use -1 as "nothing seen yet", while the
         * maximums start at 0 and are the values substituted into the DDL type.
         */
        private int minPrecision = -1;
        private int maxPrecision = 0;
        private int minIntegerPlaces = -1;
        private int maxIntegerPlaces = 0;
        private int minScale = -1;
        private int maxScale = 0;

        NumberFormat(String name, BaseFormat formatType, String regex,
                String normalizerFlags) {
            super(name, formatType, regex);
            this.normalizerFlags = normalizerFlags == null ? new char[0] : normalizerFlags.toCharArray();
        }

        @Override
        public ColumnFormat clone() {
            return new NumberFormat(name, baseFormat, regex.pattern(), String.valueOf(normalizerFlags));
        }

        /**
         * Applies the flags left to right, so their order matters: with flags "dC", the value
         * "1.234,5" first loses its dots ("1234,5") and then gets a decimal dot ("1234.5").
         */
        private String normalize(String x) {
            String y = x;
            for (char flag : normalizerFlags) {
                y = normalize(flag, y);
            }
            return y;
        }

        @Override
        public boolean matches(String value) {
            if (value == null || value.length() == 0) {
                return true;
            }
            if (regex == null) {
                return true;
            } else {
                if (!regex.matcher(value).matches()) {
                    return false;
                }
                // now we've to count any parts of integerpart or scale
                String normalizedValue = normalize(value);
                // A normalized value BigDecimal cannot read makes this constructor throw
                // NumberFormatException, which is not caught here.
                BigDecimal result = new BigDecimal(normalizedValue);
                // For INTEGER the unscaled digits are taken as a new value of scale 0, so "1234"
                // stays 1234 with scale 0.
                if (BaseFormat.INTEGER.equals(baseFormat)) {
                    result = new BigDecimal(result.unscaledValue());
                }
                matched(result, normalizedValue);
                int scale = result.scale();
                // An exponent gives a negative scale, e.g. "1E3" has unscaled value 1 and scale
                // -3; such values stop the check with a RuntimeException.
                if (scale < 0) {
                    throw new RuntimeException("Scale<0 not supported: value=" + normalizedValue + " - scale=" + scale);
                }
                if (minScale < 0 || scale < minScale) {
                    minScale = scale;
                }
                if (scale > maxScale) {
                    maxScale = scale;
                }
                int precision = result.precision();
                if (minPrecision < 0 || precision < minPrecision) {
                    minPrecision = precision;
                }
                if (precision > maxPrecision) {
                    maxPrecision = precision;
                }
                // Digits before the decimal point, derived from precision and scale: "123.45" has
                // precision 5 and scale 2, giving 3 integer places.
                int integerPlaces = precision - scale;
                if (minIntegerPlaces < 0 || integerPlaces < minIntegerPlaces) {
                    minIntegerPlaces = integerPlaces;
                }
                if (integerPlaces > maxIntegerPlaces) {
                    maxIntegerPlaces = integerPlaces;
                }
                return true;
            }
        }

        @Override
        public String toSQLValue(String value) {
            Object obj = toJavaObject(value);
            if (obj == null) {
                return null;
            }
            return baseFormat.getSQLString(obj);
        }

        /**
         * Normalizes the value before converting it; INTEGER yields the unscaled BigInteger and
         * NUMBER the BigDecimal itself, and a value that is empty before or after normalizing
         * gives null.
         */
        @Override
        public Object toJavaObject(String value) {
            if (value == null || value.length() == 0) {
                return null;
            }
            value = normalize(value);
            if (value.length() == 0) {
                return null;
            }
            if (BaseFormat.INTEGER.equals(baseFormat)) {
                return new BigDecimal(value).unscaledValue();
            } else {
                return new BigDecimal(value);
            }
        }

        /**
         * Fills the placeholders {precision}, {scale} and {integerpart} with the largest values
         * seen, e.g. "DECIMAL({precision},{scale})" becomes "DECIMAL(5,2)" after the value 123.45.
         * A template without placeholders is returned unchanged.
         */
        @Override
        public String ddlFormat(Properties ddlProperties) {
            String ddl = ddlProperties.getProperty("ddl.format." + baseFormat, "VARCHAR(100)");
            ddl = Pattern.compile("\\{precision\\}").matcher(ddl)
                    .replaceAll(String.valueOf(maxPrecision));
            ddl = Pattern.compile("\\{scale\\}").matcher(ddl)
                    .replaceAll(String.valueOf(maxScale));
            ddl = Pattern.compile("\\{integerpart\\}").matcher(ddl)
                    .replaceAll(String.valueOf(maxIntegerPlaces));
            return ddl;
        }
    }

    /**
     * Fallback format that accepts any non-empty value and records its length range, the number of
     * values seen, and the smallest and largest string by natural ordering.
     */
    final static class StringFormat extends ColumnFormat {

        private int minLen = 0;
        private int maxLen = 0;
        private int count = 0;

        StringFormat() {
            super("STRING", BaseFormat.STRING, null);
        }

        @Override
        public boolean matches(String value) {
            // null and empty values are not accepted here
            if (value == null) {
                throw new NullPointerException("value");
            }
            // An empty value throws as well, so callers must filter null and empty values before
            // calling; the 0 sentinel of minLen and maxLen is therefore never a real length.
            int len = value.length();
            if (len == 0) {
                throw new NullPointerException("value");
            }
            // Counts the non-empty values seen; toString uses a count of zero to report a column
            // that only ever held empty values.
            count++;
            if (minLen == 0 || minLen > len) {
                minLen = len;
            }
            if (maxLen == 0 || maxLen < len) {
                maxLen = len;
            }
            matched(value, value);
            return true;
        }

        /**
         * Reports the longest length seen, adding the single value when all values were equal, or
         * a marker text when no non-empty value was ever checked.
         */
        @Override
        public String toString() {
            if (isConstant()) {
                return "STRING length>=" + maxLen + " CONSTANT " + constantValue();
            }
            if (count > 0) {
                return "STRING length>=" + maxLen;
            }
            return "ANY (ALLWAYS EMPTY)";
        }

        /**
         * The copy starts with no lengths, count or min/max recorded.
         */
        @Override
        public ColumnFormat clone() {
            return new StringFormat();
        }

        /**
         * Reads the STRING template, whose default is VARCHAR({size}), and substitutes the longest
         * length recorded by matches.
         */
        @Override
        public String ddlFormat(Properties ddlProperties) {
            String ddl = ddlProperties.getProperty("ddl.format.STRING", "VARCHAR({size})");
            ddl = Pattern.compile("\\{size\\}").matcher(ddl)
                    .replaceAll(String.valueOf(maxLen));
            return ddl;
        }

        @Override
        public String toSQLValue(String value) {
            if (value == null || value.length() == 0) {
                return null;
            }
            return value;
        }

        /**
         * Strings are returned as they are; only empty input maps to null.
         */
        @Override
        public Object toJavaObject(String value) {
            return toSQLValue(value);
        }
    }

    /**
     * A named separator; the text may have several characters and is matched literally when lines
     * are split.
     */
    static class SeparatorDefinition extends Named {

        private final String separator;

        SeparatorDefinition(String name, String separator) {
            super(name);
            this.separator = separator;
        }

        @Override
        public String toString() {
            return "separator=" + separator;
        }
    }

    static class EscapeDefinition extends Named {

        private final String escape;

        EscapeDefinition(String name, String escape) {
            super(name);
            this.escape = escape;
            // An escape of more than one character is rejected here, since the patterns of
            // CSVDefinition treat it as a single character.
            if (escape.length() > 1) {
                throw new RuntimeException("EscapeDefinition " + name + " is longer than 1 Character: <" + escape + ">");
            }
        }

        @Override
        public String toString() {
            return "escape=" + escape;
        }
    }

    /**
     * A named pair of quote strings; left opens a quoted value and right closes it, and both may
     * differ.
     */
    static class QuotesDefinition extends Named {

        private final String left;
        private final String right;

        QuotesDefinition(String name, String left, String right) {
            super(name);
            this.left = left;
            this.right = right;
        }

        @Override
        public String toString() {
            return "left=" + left + " right=" + right;
        }
    }

    final static class Unescape {

        // escapes and unescapes a replacement string with the escape string by regex
        private final Pattern escapePattern;
        private final Pattern unescapePattern;
        private final String unescapeReplacement;
        private final String escapeReplacement;

        /**
         * For escape "\" and replacement "\"", escape turns a"b into a\"b and unescape turns it
         * back. Both replacement strings pass through quoteReplacement, so "$" or "\" in them are
         * inserted literally.
         */
        Unescape(String escape, String replacement) {
            this.escapePattern = Pattern.compile(toRegex(replacement));
            this.unescapePattern = Pattern.compile(toRegex(escape) + toRegex(replacement));
            this.escapeReplacement = Matcher.quoteReplacement(escape + replacement);
            this.unescapeReplacement = Matcher.quoteReplacement(replacement);
        }

        /**
         * Removes the escape in front of each occurrence of the replacement; matches do not
         * overlap, so "\\\\" (four backslashes) with escape and replacement "\" becomes two
         * backslashes.
         */
        String unescape(String value) {
            return unescapePattern.matcher(value).replaceAll(unescapeReplacement);
        }

        /**
         * Puts the escape before every occurrence of the replacement; with escape and replacement
         * both "\"", a"b becomes a""b.
         */
        String escape(String value) {
            return escapePattern.matcher(value).replaceAll(escapeReplacement);
        }
    }

    static class CSVDefinition implements Comparable<CSVDefinition> {
        // separator, quotes and escape of a csv format, with statistics of analysed lines

        private final SeparatorDefinition separatorDefinition;
        private final EscapeDefinition escapeDefinition;
        private final QuotesDefinition quotesDefinition;
        private final Quoting quoting;
        /**
         * Literal-text patterns for the separator and the opening quote; left and right stay null
         * when no quotes are defined.
         */
        private final Pattern separator;
        private final Pattern left;
        private final Pattern right;
        /**
         * Left and right quote joined, e.g. "\"\"", written by encode for empty values that must
         * still be quoted.
         */
        private final String emptyQuotes;
        private final boolean header;
        private final boolean quoteHeader;
        private final boolean rectangle;
        private final boolean suppressEmptyLines;
        /**
         * Escape rules applied in this order both by quote and by unescape; empty when there is no
         * escape.
         */
        private final Unescape[] replacements;
        /**
         * Counters filled by analyse; compareTo and isRemovable decide from them whether this
         * candidate fits the analysed text.
         */
        private int numLines;
        private int numFirstLineColumns;
        private int numLinesNoSplit;
        private int numLinesFails;
        private int numLinesLessColumnsThanFirst;
        private int numLinesMoreColumnsThanFirst;
        private int numEscapes = 0;
        private int numQuotes = 0;
        /**
         * True when the escape is the first character of the closing quote, e.g. escape "\"" with
         * quotes "\"" and "\"": a quote inside a value is then written doubled.
         */
        private final boolean rightStartsWithEscape;
        /**
         * Split values of the analysed lines; analyse keeps the first line and only the most
         * recent lines after it, to bound memory use.
         */
        private List<List<String>> lines = new ArrayList<>();

        public int getNumFirstLineColumns() {
            return numFirstLineColumns;
        }

        /**
         * Sorts better candidates first: more analysed lines, then fewer lines that did not split,
         * then a steady column count (first line with more than one column and no line with fewer
         * or more), then having an escape, then having quotes. Equal counts fall through to the
         * next rule.
         */
        @Override
        public int compareTo(CSVDefinition o) {
            int result;
            // Reversed subtraction, so the candidate with more lines sorts first; two candidates
            // without lines are equal.
            result = o.numLines - numLines;
            if (result != 0) {
                return result;
            }
            if (numLines == 0) {
                return 0;
            }
            result = numLinesNoSplit - o.numLinesNoSplit;
            if (result != 0) {
                return result;
            }
            // Each side adds -1 or +1 when it has a steady column count, so both or neither gives
            // 0 and only a difference decides.
            result = (numFirstLineColumns > 1 && numLinesLessColumnsThanFirst + numLinesMoreColumnsThanFirst == 0 ? -1 : 0)
                    + (o.numFirstLineColumns > 1 && o.numLinesLessColumnsThanFirst + o.numLinesMoreColumnsThanFirst == 0 ? +1 : 0);
            if (result != 0) {
                return result;
            }
            // The same -1/+1 scheme as for column counts: a candidate with an escape sorts before
            // one without, and likewise for quotes in the next step.
            result = (escapeDefinition != null ? -1 : 0) + (o.escapeDefinition != null ? +1 : 0);
            if (result != 0) {
                return result;
            }
            result = (quotesDefinition != null ? -1 : 0) + (o.quotesDefinition != null ? +1 : 0);
            if (result != 0) {
                return result;
            }
            return 0;
        }

        private CSVDefinition(SeparatorDefinition separatorDefinition,
                EscapeDefinition escapeDefinition, QuotesDefinition quotesDefinition,
                Quoting quoting, boolean header, boolean quoteHeader, boolean rectangle,
                boolean suppressEmptyLines) {
            this.separatorDefinition = separatorDefinition;
            this.escapeDefinition = escapeDefinition;
            this.quotesDefinition = quotesDefinition;
            this.quoting = quoting;
            this.quoteHeader = quoteHeader;
            // The escape is compared with only the first character of the right quote, since the
            // escape is at most one character long.
            this.rightStartsWithEscape = escapeDefinition != null && quotesDefinition != null
                    && escapeDefinition.escape.equals(quotesDefinition.right.substring(0, 1));
            this.header = header;
            this.rectangle = rectangle;
            this.suppressEmptyLines = suppressEmptyLines;
            // Stays null without quotes, so encode may use it only under quoting policies that
            // require quotes.
            this.emptyQuotes = quotesDefinition == null ? null : (quotesDefinition.left + quotesDefinition.right);
            this.separator = Pattern.compile(toRegex(separatorDefinition.separator));
            this.left = quotesDefinition == null ? null : Pattern.compile(toRegex(quotesDefinition.left));
            String regex = null;
            if (quotesDefinition != null) {
                if (escapeDefinition == null) {
                    // Without an escape, the first right quote after the opening one ends the
                    // value; group 1 holds it so that getValues can find its position.
                    regex = "(" + toRegex(quotesDefinition.right) + ")";
                } else {
                    // With an escape, the closing quote must follow the line start or a non-escape
                    // character plus an even number of escapes, and be followed by end of line or
                    // a separator. For escape "\", quote "\"" and separator ";", in ab\"c";x the
                    // escaped quote is skipped and the quote after c is group 1.
                    String regesc = toRegex(escapeDefinition.escape);
                    regex = "(?:^|[^" + regesc + "])(?:" + regesc + regesc + ")*("
                            + toRegex(quotesDefinition.right) + ")(?:$|"
                            + toRegex(separatorDefinition.separator) + ")";
                }
            }
            this.right = quotesDefinition == null ? null : Pattern.compile(regex);
            // Without an escape nothing is unescaped. When the escape begins the right quote, one
            // rule doubling the escape also covers the quote; otherwise the escape is doubled
            // first and then put in front of each quote character.
            if (escapeDefinition == null) {
                replacements = new Unescape[0];
            } else if (rightStartsWithEscape) {
                replacements = new Unescape[]{new Unescape(escapeDefinition.escape, escapeDefinition.escape)};
            } else {
                replacements = new Unescape[]{
                    new Unescape(escapeDefinition.escape, escapeDefinition.escape),
                    new Unescape(escapeDefinition.escape, quotesDefinition.right.substring(0, 1))};
            }
        }

        /**
         * Summary of the definition and of the kept lines: the number of lines, the total number
         * of fields and the total length of all non-null values.
         */
        @Override
        public String toString() {
            int columns, fieldsize, i;
            columns = 0;
            for (i = 0; i < lines.size(); i++) {
                columns += lines.get(i).size();
            }
            fieldsize = 0;
            for (List<String> x : lines) {
                for (String s : x) {
                    if (s != null) {
                        fieldsize += s.length();
                    }
                }
            }

            return separatorDefinition.toString()
                    + ' ' + (escapeDefinition == null ? "NO ESCAPE" : escapeDefinition.toString())
                    + ' ' + (quotesDefinition == null ? "NO QUOTES" : quotesDefinition.toString())
                    + "  " + lines.size() + " lines, " + columns + " columns, "
                    + fieldsize + " fieldsize";
        }

        /**
         * Build a CSV definition with reasonable defaults - used for test
         * detection runs
         */
        static CSVDefinition valueOf(SeparatorDefinition separatorDefinition,
                QuotesDefinition boundaryDefinition, EscapeDefinition escapeDefinition) {
            if (separatorDefinition == null) {
                throw new NullPointerException("separatorDefinition");
            }
            if (boundaryDefinition == null && escapeDefinition != null) {
                // an escape requires quotes
                return null;
            }
            if (boundaryDefinition != null) {
                // A separator equal to the opening quote could not tell a field start from a
                // quote, so such a combination is skipped.
                if (separatorDefinition.separator.equals(boundaryDefinition.left)) {
                    return null;
                }
                // A right quote starting with two escape characters is skipped; the closing-quote
                // regex would take that pair as an escaped escape.
                if (escapeDefinition != null && boundaryDefinition.right.length() > 1
                        && escapeDefinition.escape.equals(boundaryDefinition.right.substring(0, 1))
                        && escapeDefinition.escape.equals(boundaryDefinition.right.substring(1, 2))) {
                    return null;
                }
            }
            // Detection candidates use SMART quoting, no header, a rectangle and suppressed empty
            // lines; only separator, quotes and escape vary.
            return new CSVDefinition(separatorDefinition, escapeDefinition, boundaryDefinition,
                    Quoting.SMART, false, false, true, true);
        }

        /**
         * Builds a definition from task properties; a literal property is checked first and the
         * matching ".name" property, resolved from the loaded definitions, only when it is absent.
         * The definitions are checked at the end, and a conflicting combination throws a
         * RuntimeException.
         */
        static CSVDefinition valueOf(CSVFormat format, Properties properties) {
            // Semicolon is the separator used when neither csv.separator nor csv.separator.name is
            // set.
            SeparatorDefinition separator = new SeparatorDefinition(null, ";");
            String prop;
            prop = properties.getProperty("csv.separator");
            if (prop == null) {
                prop = properties.getProperty("csv.separator.name");
                if (prop != null) {
                    format.ensureMaps();
                    separator = format.separatorDefinitionByName.get(prop);
                    if (separator == null) {
                        throw new RuntimeException("specified separator name " + prop + " not found.");
                    }
                }
            } else {
                separator = new SeparatorDefinition(null, prop);
            }

            QuotesDefinition quotes = null;
            // Literal quotes need both csv.quotes.left and csv.quotes.right; a name of NONE, in
            // any case, means no quotes, as does setting neither property.
            prop = properties.getProperty("csv.quotes.left");
            if (prop == null) {
                prop = properties.getProperty("csv.quotes.name");
                if (prop != null && !"NONE".equalsIgnoreCase(prop)) {
                    format.ensureMaps();
                    quotes = format.quoteDefinitionByName.get(prop);
                    if (quotes == null) {
                        throw new RuntimeException("specified quote name " + prop + " not found.");
                    }
                }
            } else {
                String right = properties.getProperty("csv.quotes.right");
                if (right == null) {
                    throw new RuntimeException("missing property csv.quotes.right.");
                }
                quotes = new QuotesDefinition(null, prop, right);
            }

            EscapeDefinition escape = null;
            // A literal escape keeps only its first character, so a value written by write with a
            // trailing space, e.g. "\" ", reads back as a single quote character.
            prop = properties.getProperty("csv.escape");
            if (prop == null) {
                prop = properties.getProperty("csv.escape.name");
                if (prop != null && !"NONE".equalsIgnoreCase(prop)) {
                    format.ensureMaps();
                    escape = format.escapeDefinitionByName.get(prop);
                    if (escape == null) {
                        throw new RuntimeException("specified escape name " + prop + " not found.");
                    }
                } else if (prop == null && quotes != null) {
                    // With quotes but no escape property at all, the escape defaults to the first
                    // character of the right quote, i.e. quotes are escaped by doubling them;
                    // csv.escape.name=NONE turns this off.
                    escape = new EscapeDefinition(null, quotes.right.substring(0, 1));
                }
            } else {
                escape = new EscapeDefinition(null, prop.substring(0, 1));
            }

            // Without quotes, quoting is always NEVER; with quotes, csv.quoting is read in any
            // case and a name that is not a Quoting constant makes valueOf throw.
            Quoting quoting = Quoting.NEVER;
            if (quotes != null) {
                prop = properties.getProperty("csv.quoting", "SMART");
                quoting = Quoting.valueOf(prop.toUpperCase());
            }

            // Header, rectangle and empty-line suppression default to true; quoteHeader defaults
            // to true only for the ALLWAYS and NONEMPTY policies.
            boolean header = "TRUE".equalsIgnoreCase(properties.getProperty("csv.header", "true"));
            boolean quoteHeader = "TRUE".equalsIgnoreCase(properties.getProperty("csv.quote.header",
                    quoting.equals(Quoting.ALLWAYS) || quoting.equals(Quoting.NONEMPTY) ? "true" : "false"));
            boolean rectangle = "TRUE".equalsIgnoreCase(properties.getProperty("csv.rectangle", "true"));
            boolean suppressEmptyLines = "TRUE".equalsIgnoreCase(properties.getProperty("csv.suppressEmptyLines", "true"));

            if (escape != null && escape.escape.equals(separator.separator)) {
                throw new RuntimeException("Invalid Format Specification: "
                        + "separator and escape must not be equal (" + separator.separator + ")");
            }
            // A separator starting with the escape would make the closing-quote regex take the
            // first separator character as an escape, so such formats are rejected.
            if (escape != null && escape.escape.equals(separator.separator.substring(0, 1))) {
                throw new RuntimeException("Invalid Format Specification: "
                        + "separator must not start with escape (" + separator.separator + ")");
            }
            // As in the detection runs, an escape requires quotes.
            if (escape != null && quotes == null) {
                throw new RuntimeException("Invalid Format Specification: "
                        + "an escape requires quotes (" + escape.escape + ")");
            }
            if (quotes != null && separator.separator.equals(quotes.left)) {
                throw new RuntimeException("Invalid Format Specification: "
                        + "separator and left quoting must not be equal (" + separator.separator + ")");
            }
            if (escape != null && quotes != null && quotes.right.length() > 1
                    && escape.escape.equals(quotes.right.substring(0, 1)) && escape.escape.equals(quotes.right.substring(1, 2))) {
                throw new RuntimeException("Invalid Format Specification: "
                        + "right quote must not be start with doubled escape character (" + quotes.right + ")");
            }
            return new CSVDefinition(separator, escape, quotes, quoting, header, quoteHeader, rectangle, suppressEmptyLines);
        }

        public String separator() {
            return separatorDefinition.separator;
        }

        public boolean header() {
            return header;
        }

        public boolean quoteHeader() {
            return quoteHeader;
        }

        public boolean rectangle() {
            return rectangle;
        }

        public boolean suppressEmptyLines() {
            return suppressEmptyLines;
        }

        /**
         * Applies every escape rule in order to a raw field value; without an escape the value is
         * returned as it is.
         */
        private String unescape(String value) {
            String result = value;
            for (Unescape unescape : replacements) {
                result = unescape.unescape(result);
            }
            return result;
        }

        /**
         * Escapes the value and always wraps it in the quotes; this needs quotes to be defined.
         */
        public String quote(String value) {
            for (Unescape unescape : replacements) {
                value = unescape.escape(value);
            }

            // always quote
            return new StringBuilder(value.length()
                    + quotesDefinition.left.length() + quotesDefinition.right.length())
                    .append(quotesDefinition.left).append(value).append(quotesDefinition.right)
                    .toString();
        }

        /**
         * Turns one value into its CSV text under the quoting policy; with SMART, separator ";"
         * and quote "\"" doubled as escape, a;b becomes "a;b" and "x becomes """x", while say "hi"
         * stays as it is.
         */
        String encode(String value, BaseFormat format) {
            if (value != null && !value.isEmpty()) {
                // newlines are removed, quoting does not protect them
                value = value.replace("\n", "").replace("\r", "");
            }
            // A value that was empty or consisted only of line breaks is written as empty quotes
            // under ALLWAYS, and under STRING for string columns only; otherwise as null.
            if (value == null || value.isEmpty()) {
                switch (quoting) {
                    case ALLWAYS:
                        return emptyQuotes;
                    case STRING:
                        return BaseFormat.STRING.equals(format) ? emptyQuotes : null;
                    default:
                        return null;
                }
            }
            // from here there's no more an empty value.
            switch (quoting) {
                case ALLWAYS:
                case NONEMPTY:
                    return quote(value);
                case STRING:
                case NONEMPTYSTRING:
                    return BaseFormat.STRING.equals(format) ? quote(value) : value;
                case NEVER: {
                    // remove problematic content from the encode-process 
                    // here then
                    return value.replace(separatorDefinition.separator, "");
                }
                // Quotes only values that hold the separator or begin with the opening quote, as
                // only those would be split or unquoted wrongly when read back.
                case SMART:
                default:
                    return (value.contains(separatorDefinition.separator)
                            || value.startsWith(quotesDefinition.left))
                            ? quote(value) : value;
            }
        }

        /**
         * Splits one line into unescaped field values; the matcher's region start is the read
         * position, and one pass handles one field. For ";" and quotes "\"", a;"b;c";d yields a,
         * b;c and d; an empty line yields one empty value and a;b; ends with an empty value.
         */
        public List<String> getValues(final String line) {
            List<String> result = new ArrayList<>();
            int valStart = 0;  // [valStart, valEnd[
            int valEnd = 0;
            boolean sepFound = false;
            int endStart = 0;
            int nextStart = 0;
            // One matcher is reused for all three patterns; usePattern and region switch it
            // between them while the line stays the same.
            final Matcher matcher = separator.matcher(line);
            quoted:
            for (int i = 1;; i++) {
                boolean tryUnquoted = true;
                // A field is quoted only when the opening quote stands right at the read position;
                // quotes inside an unquoted field are kept as text.
                if (left != null) {
                    matcher.usePattern(left);
                    if (matcher.lookingAt()) {
                        // quoted part
                        // find quoting end
                        tryUnquoted = false;
                        valStart = matcher.end();
                        matcher.region(matcher.end(), matcher.regionEnd());
                        matcher.usePattern(right);
                        // An opening quote that is never closed makes the whole line fail, which
                        // analyse counts as a failed line.
                        if (!matcher.find()) {
                            throw new RuntimeException("Position " + matcher.regionStart()
                                    + ": Closing ColumnBoundaries " + right.pattern() + " not found.");
                        }
                        // Group 1 is the closing quote itself; the match may also take the
                        // character before it and the separator after it.
                        endStart = matcher.start(1);
                        nextStart = matcher.end(1);
                        valEnd = endStart;
                        // separator must follow, but here without another find()
                        matcher.region(nextStart, matcher.regionEnd());
                        matcher.usePattern(separator);
                        // Whatever follows the closing quote must be a separator or the end of the
                        // line; any other text throws.
                        sepFound = matcher.lookingAt();
                        if (!sepFound && matcher.regionStart() < matcher.regionEnd()) {
                            throw new RuntimeException("Position " + matcher.regionStart()
                                    + ": EOL or ColumnSeparator " + separator.pattern() + " expected.");
                        }
                        numQuotes++;
                    }
                }
                // Unquoted field: runs to the next separator or, when there is none, to the end of
                // the line.
                if (tryUnquoted) {
                    valStart = matcher.regionStart();
                    matcher.usePattern(separator);
                    sepFound = matcher.find();
                    if (sepFound) {
                        endStart = matcher.start();
                    }
                    valEnd = sepFound ? matcher.start() : matcher.regionEnd();
                }
                String rawValue = line.substring(valStart, valEnd);
                // Unquoted values are unescaped too; any change in length counts as an escape
                // seen, which isRemovable checks.
                String unescapedValue = unescape(rawValue);
                if (rawValue.length() != unescapedValue.length()) {
                    numEscapes++;
                }
                result.add(unescapedValue);
                // No separator after this field means it was the last one; otherwise reading
                // continues right after the separator just matched.
                if (!sepFound) {
                    break quoted;
                }
                matcher.region(matcher.end(), matcher.regionEnd());
            }
            return result;
        }

        /**
         * Splits a line and updates the statistics; the first line fixes the expected column
         * count. A line that throws while splitting counts as a failure, but still as a line.
         */
        void analyse(int lineNumber, String line) {
            try {
                List<String> values = getValues(line);
                if (numLines == 0) {
                    numFirstLineColumns = values.size();
                    if (values.size() == 1) {
                        numLinesNoSplit++;
                    }
                } else {
                    // A single value counts as not split and is not compared with the first line;
                    // only lines with two or more values can be counted as having fewer or more
                    // columns.
                    if (values.size() == 1) {
                        numLinesNoSplit++;
                    } else if (values.size() < numFirstLineColumns) {
                        numLinesLessColumnsThanFirst++;
                    } else if (values.size() > numFirstLineColumns) {
                        numLinesMoreColumnsThanFirst++;
                    }
                }
                numLines++;
                // Once more than 100 lines are kept, the entry after the first line is removed, so
                // the first line and the 100 most recent ones remain.
                if (lines.size() > 100) {
                    lines.remove(1);
                }
                lines.add(values);
            } catch (Exception e) {
                numLinesFails++;
                numLines++;
                AbstractTool.LOG.fine("line " + lineNumber + ": " + this + " fails by " + line + " - " + e.getMessage());
            }
        }

        /**
         * Tells whether this candidate no longer fits: a line where every line failed or none
         * split. Before 100 lines such a verdict is not given, unless this is the final check.
         */
        boolean isRemovable(boolean finalRemovement) {
            if (numLines < 100 && !finalRemovement) {
                return false;
            }
            if (numLines == numLinesFails) {
                return true;
            }
            if (numLines == numLinesNoSplit) {
                return true;
            }
            // At the final check, quotes that never opened a field and an escape that never
            // changed a value also rule a candidate out, leaving the simpler candidate without
            // them.
            if (finalRemovement) {
                if (quotesDefinition != null && numQuotes == 0) {
                    return true;
                }
                if (escapeDefinition != null && numEscapes == 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Write out a text properties specification
         */
        public void write(PrintStream out, String prefix) {
            // Named separators and quotes are written by name when a literal would end in a
            // backslash, and a separator also when it is white space, which reading back drops.
            if (separatorDefinition.separator.endsWith("\\") // a trailing backslash would continue the property line
                    || separatorDefinition.separator.trim().isEmpty()) {
                out.println(prefix + "csv.separator.name=" + separatorDefinition.name);
            } else {
                out.println(prefix + "csv.separator=" + separatorDefinition.separator);
            }
            if (quotesDefinition == null) {
                out.println(prefix + "csv.quotes.name=NONE");
            } else if (quotesDefinition.left.endsWith("\\") || quotesDefinition.right.endsWith("\\")) { // a trailing backslash would continue the property line
                out.println(prefix + "csv.quotes.name=" + quotesDefinition.name);
            } else {
                out.println(prefix + "csv.quotes.left=" + quotesDefinition.left);
                out.println(prefix + "csv.quotes.right=" + quotesDefinition.right);
            }
            if (escapeDefinition == null) {
                out.println(prefix + "csv.escape.name=NONE");
            } else if (escapeDefinition.escape.endsWith("\\")) { // read back, "\ " would be an escaped space
                out.println(prefix + "csv.escape.name=" + escapeDefinition.name);
            } else {
                // Properties.load keeps trailing white space, so the value read back has the
                // escape as its first character, and valueOf keeps only that character.
                out.println(prefix + "csv.escape=" + escapeDefinition.escape + " ");
            }
        }
    }
    /**
     * Definition line patterns: a name, blanks, a keyword, then tab-separated fields. ESCAPE takes
     * one non-tab character, and the text after it is ignored.
     */
    private Pattern escapeDefinition = Pattern
            .compile("^[ \\t]*([^ \\t]+)[ \\t]+(ESCAPE)\\t+([^\\t]).*$");
    /**
     * For a separator, every character right after the keyword is the separator text, so a tab or
     * blank written there becomes the separator itself.
     */
    private Pattern separatorDefinition = Pattern
            .compile("^[ \\t]*([^ \\t]+)[ \\t]+(SEPARATOR)(.+)$");
    /**
     * QUOTES takes the left and the right quote as two tab-separated fields; an optional tab and
     * any text after them are ignored.
     */
    private Pattern quotesDefinition = Pattern
            .compile("^[ \\t]*([^ \\t]+)[ \\t]+(QUOTES)\\t+([^\\t]+)\\t+([^\\t]+)(\\t.*)?$");
    /**
     * Date formats give the base format keyword, a regex, a locale language tag and a
     * DateTimeFormatter pattern, in this order.
     */
    private Pattern dateDefinition = Pattern
            .compile("^[ \\t]*([^ \\t]+)[ \\t]+(DATE|DATETIME|TIME|TIMESTAMP)\\t+([^\\t]+)\\t+([^\\t]+)\\t+([^\\t]+)(\\t.*)?$");
    /**
     * Numeric formats give INTEGER or NUMBER, a regex and the normalizer flags used by
     * NumberFormat.
     */
    private Pattern numericDefinition = Pattern
            .compile("^[ \\t]*([^ \\t]+)[ \\t]+(INTEGER|NUMBER)\\t+([^\\t]+)\\t+([^\\t]+)(\\t.*)?$");
    /**
     * Definitions in file order; createAllCSVDefinitions combines the separator, quote and escape
     * lists in this order.
     */
    private List<ColumnFormat> qualifiedColumnFormats = new ArrayList<>();
    private List<EscapeDefinition> escapeDefinitions = new ArrayList<>();
    private List<SeparatorDefinition> separatorDefinitions = new ArrayList<>();
    private List<QuotesDefinition> quoteDefinitions = new ArrayList<>();
    /**
     * By-name lookups built by ensureMaps on first use; they stay null until then.
     */
    private Map<String, ColumnFormat> columnFormatByName = null;
    private Map<String, EscapeDefinition> escapeDefinitionByName = null;
    private Map<String, SeparatorDefinition> separatorDefinitionByName = null;
    private Map<String, QuotesDefinition> quoteDefinitionByName = null;

    /**
     * Later elements replace earlier ones of the same name, and the extra elements go in last, so
     * they win over loaded definitions; null extras are skipped.
     */
    private static <T extends Named> Map<String, T> loadMap(List<T> src, T... more) {
        Map<String, T> result = new HashMap<>();
        for (T element : src) {
            result.put(element.name, element);
        }
        if (more != null) {
            for (T t : more) {
                if (t != null) {
                    result.put(t.name, t);
                }
            }
        }
        return result;
    }

    /**
     * Each map is built only once, so definitions loaded after the first lookup are not found by
     * name; load first, then look up.
     */
    private void ensureMaps() {
        if (columnFormatByName == null) {
            // The built-in StringFormat is added under the name STRING, taking the place of any
            // loaded format of that name.
            columnFormatByName = loadMap(qualifiedColumnFormats, new StringFormat());
        }
        if (escapeDefinitionByName == null) {
            escapeDefinitionByName = loadMap(escapeDefinitions, new EscapeDefinition[0]);
        }
        if (separatorDefinitionByName == null) {
            separatorDefinitionByName = loadMap(separatorDefinitions, new SeparatorDefinition[0]);
        }
        if (quoteDefinitionByName == null) {
            quoteDefinitionByName = loadMap(quoteDefinitions, new QuotesDefinition[0]);
        }
    }

    /**
     * @return the named format definition
     */
    public ColumnFormat getColumnFormat(String name) {
        // Returns the instance stored in the map, or null for an unknown name.
        ensureMaps();
        return columnFormatByName.get(name);
    }

    /**
     * Tries the patterns in this order and stores the first match; false means the line is no
     * definition.
     */
    private boolean loadFormatDefinitions(String definition) {
        Matcher matcher = dateDefinition.matcher(definition);
        if (matcher.matches()) {
            qualifiedColumnFormats.add(new DateFormat(matcher.group(1), BaseFormat.valueOf(matcher.group(2)),
                    matcher.group(3), Locale.forLanguageTag(matcher.group(4)), matcher.group(5)));
            return true;
        }
        matcher = numericDefinition.matcher(definition);
        if (matcher.matches()) {
            qualifiedColumnFormats.add(new NumberFormat(matcher.group(1), BaseFormat.valueOf(matcher.group(2)),
                    matcher.group(3), matcher.group(4)));
            return true;
        }
        matcher = separatorDefinition.matcher(definition);
        if (matcher.matches()) {
            separatorDefinitions.add(new SeparatorDefinition(matcher.group(1), matcher.group(3)));
            return true;
        }
        matcher = quotesDefinition.matcher(definition);
        if (matcher.matches()) {
            quoteDefinitions.add(new QuotesDefinition(matcher.group(1), matcher
                    .group(3), matcher.group(4)));
            return true;
        }
        matcher = escapeDefinition.matcher(definition);
        if (matcher.matches()) {
            escapeDefinitions.add(new EscapeDefinition(matcher.group(1), matcher
                    .group(3)));
            return true;
        }
        return false;
    }

    private void loadFormatDefinitions(BufferedReader definitions) throws IOException {
        for (String definition = definitions.readLine();
                definition != null;
                definition = definitions.readLine()) {
            if (loadFormatDefinitions(definition)) {
                AbstractTool.LOG.fine("loaded definition " + definition);
            } else if (definition != null) {
                String d = definition.trim();
                // Blank lines and lines starting with "-", "/" or "#" are silently skipped as
                // comments; any other unmatched line is logged as a warning.
                if (!d.isEmpty() && !d.startsWith("-") && !d.startsWith("/") && !d.startsWith("#")) {
                    AbstractTool.LOG.warning("unidentified definition: " + definition);
                }
            }
        }
    }

    /**
     * load all formatDefinitions from the configured file or the default
     * resource
     *
     * @throws java.io.IOException when file reading fails or EncodingException
     */
    void loadFormatDefinitions(final File configDir, Properties taskProperties) throws IOException {
        // The config directory, the csv.formats property and default names are given to
        // AbstractTool.fileOrResourceUTF8; both readers are closed when loading ends or fails.
        try (Reader reader = AbstractTool.fileOrResourceUTF8(configDir,
                taskProperties.getProperty("csv.formats"),
                "CSVFormatDefinitions.txt",
                "com/teldatec/sqltools/CSVFormatDefinitions.txt",
                "CSVFormatDefinitions.txt",
                "com/teldatec/sqltools/CSVFormatDefinitions.txt")) {
            // A null reader means no definitions source was found, and loading stops with a
            // NullPointerException.
            if (reader == null) {
                throw new NullPointerException("reader");
            }
            try (BufferedReader br = new BufferedReader(reader)) {
                loadFormatDefinitions(br);
            }
        }
    }

    /**
     * Builds every candidate: each separator alone, with each quote pair, and with each quote pair
     * and each escape; combinations rejected by valueOf are left out. Three separators, two quotes
     * and two escapes give 3 × (1 + 2 × 3) = 21 before rejection.
     */
    List<CSVDefinition> createAllCSVDefinitions() {
        CSVDefinition csv;
        List<CSVDefinition> result = new ArrayList<>();
        for (SeparatorDefinition separatorDefinition : separatorDefinitions) {
            csv = CSVDefinition.valueOf(separatorDefinition, null, null);
            if (csv != null) {
                result.add(csv);
            }
            for (QuotesDefinition quotesDefinition : quoteDefinitions) {
                csv = CSVDefinition.valueOf(separatorDefinition, quotesDefinition, null);
                if (csv != null) {
                    result.add(csv);
                }
                for (EscapeDefinition escapeDefinition : escapeDefinitions) {
                    csv = CSVDefinition.valueOf(separatorDefinition, quotesDefinition, escapeDefinition);
                    if (csv != null) {
                        result.add(csv);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return Liste aller geladenen Spaltenformate
     */
    public List<ColumnFormat> getQualifiedColumnFormats() {
        // The live list is returned, so changes by callers change this instance.
        return qualifiedColumnFormats;
    }

    /**
     * detects the possible csv formats of a test resource
     */
    public static void main(String[] args) {
        // Runs a detection over the bundled test resource and prints the remaining candidates,
        // best first.
        CSVFormat fa = new CSVFormat();

        try {
            // Empty properties, so the definitions come from the default file or resource.
            fa.loadFormatDefinitions(null, new Properties());
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        System.out.println(fa.qualifiedColumnFormats.size() + " FormatDefinitions loaded");
        List<CSVDefinition> csvDefList = fa.createAllCSVDefinitions();
        System.out.println("Now Testing " + csvDefList.size() + " csv Definitions ...");
        CSVDefinition[] csvDefinitions = csvDefList.toArray(new CSVDefinition[csvDefList.size()]);
        try {
            String name = "Test1.txt";
            // The test resource is read from the classpath; when it is missing, the
            // NullPointerException stops the run.
            try (InputStream is = CSVFormat.class.getClassLoader().getResourceAsStream(
                    "com/teldatec/sqltools/csv/" + name)) {
                if (is == null) {
                    throw new NullPointerException("is");
                }
                try (LineNumberReader br = new LineNumberReader(new InputStreamReader(is, "UTF-8"))) {
                    String line = br.readLine();
                    while (line != null) {
                        // Every candidate sees every line, so all the counters compareTo uses are
                        // based on the same input.
                        for (CSVDefinition csvDefinition : csvDefinitions) {
                            if (csvDefinition != null) {
                                csvDefinition.analyse(
                                        // 1-based line number of processed line!
                                        br.getLineNumber(), line);
                            }
                        }
                        line = br.readLine();
                    }
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<CSVDefinition> list = new ArrayList<>(csvDefinitions.length);
        for (CSVDefinition csvDefinition : csvDefinitions) {
            // The final check also removes candidates whose quotes or escape were never used.
            if (csvDefinition != null && !csvDefinition.isRemovable(true)) {
                list.add(csvDefinition);
            }
        }
        csvDefinitions = list.toArray(new CSVDefinition[list.size()]);
        // Sorts with CSVDefinition.compareTo, so the most plausible format is printed first.
        Arrays.sort(csvDefinitions);
        System.out.println("File might be one of the following csv Formats:");
        for (CSVDefinition csvDefinition : csvDefinitions) {
            System.out.println("  " + csvDefinition);
        }
    }
}
