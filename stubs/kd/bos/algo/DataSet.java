// Stand-in for the platform (kd.bos), not the real one: rows computed in memory. Select items are
// expressions (field paths, numbers, + -, comparisons, is null, case when ... end) with "as" or a
// bare alias; groupBy sums, leftJoin leaves the fields of an unmatched right side null.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {

    private static final Pattern TOKEN = Pattern.compile(
            "\\G\\s*(\\d+(?:\\.\\d+)?|'[^']*'|[A-Za-z_][\\w.]*|>=|<=|<>|!=|[-+()=<>])");
    private static final Set<String> KEYWORDS = Set.of("case", "when", "then", "else", "end", "is", "not",
            "null", "and", "or", "as");
    private static final String[] COMPARISONS = {">=", "<=", "<>", "!=", "=", ">", "<"};

    private final List<Map<String, Object>> rows;
    private int position;

    private DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** Evaluates the select items over each source of field values, a row each. */
    public static DataSet select(List<Function<String, Object>> sources, String[] items) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Function<String, Object> source : sources) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String item : items) {
                List<String> tokens = tokens(item);
                int n = tokens.size();
                String alias = item.trim();
                String before = n > 1 ? tokens.get(n - 2).toLowerCase() : "";
                if (n > 1 && isName(tokens.get(n - 1)) && (isName(before) || "end".equals(before) || "as".equals(before))) {
                    alias = tokens.get(n - 1);
                    tokens = tokens.subList(0, "as".equals(before) ? n - 2 : n - 1);
                }
                row.put(alias, new Parser(tokens, source).or());
            }
            rows.add(row);
        }
        return new DataSet(rows);
    }

    public static Object evaluate(String expression, Function<String, Object> fields) {
        return new Parser(tokens(expression), fields).or();
    }

    private static boolean isName(String token) {
        return Character.isLetter(token.charAt(0)) && !KEYWORDS.contains(token.toLowerCase());
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group(1));
        }
        return tokens;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return new Row(rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts again from the first row and ignores the position that next() advances,
        // so this stub's rows can be read any number of times, unlike the platform's DataSet,
        // which can be read only once.
        return rows.stream().map(Row::new).iterator();
    }

    public Grouping groupBy(String[] fields) {
        return new Grouping(fields);
    }

    public Join leftJoin(DataSet right) {
        return new Join(right);
    }

    public final class Grouping {
        private final String[] fields;
        private final List<String> sums = new ArrayList<>();

        private Grouping(String[] fields) {
            this.fields = fields;
        }

        public Grouping sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                StringBuilder key = new StringBuilder();
                for (String field : fields) {
                    BigDecimal number = DynamicObject.toNumber(row.get(field));
                    key.append(number != null ? number.stripTrailingZeros().toPlainString() : row.get(field)).append('|');
                }
                Map<String, Object> group = groups.computeIfAbsent(key.toString(), k -> {
                    Map<String, Object> first = new LinkedHashMap<>();
                    Arrays.stream(fields).forEach(f -> first.put(f, row.get(f)));
                    sums.forEach(s -> first.put(s, BigDecimal.ZERO));
                    return first;
                });
                for (String sum : sums) {
                    BigDecimal number = DynamicObject.toNumber(row.get(sum));
                    group.put(sum, number == null ? group.get(sum) : ((BigDecimal) group.get(sum)).add(number));
                }
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }

    public final class Join {
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] items;

        private Join(DataSet right) {
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public Join select(String[] items) {
            this.items = items;
            return this;
        }

        public DataSet finish() {
            List<Function<String, Object>> sources = new ArrayList<>();
            for (Map<String, Object> left : rows) {
                boolean matched = false;
                for (Map<String, Object> other : right.rows) {
                    if (left.get(leftField) != null && QFilter.compare(left.get(leftField), other.get(rightField)) == 0) {
                        Map<String, Object> joined = new HashMap<>(other);
                        joined.putAll(left);
                        sources.add(joined::get);
                        matched = true;
                    }
                }
                if (!matched) {
                    sources.add(left::get);
                }
            }
            return DataSet.select(sources, items);
        }
    }

    /** Evaluates an expression while it parses it. */
    private static final class Parser {
        private final List<String> tokens;
        private final Function<String, Object> fields;
        private int pos;

        Parser(List<String> tokens, Function<String, Object> fields) {
            this.tokens = tokens;
            this.fields = fields;
        }

        private boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("expected " + word + " in " + tokens);
            }
        }

        Object or() {
            Object value = and();
            while (accept("or")) {
                boolean other = truth(and());
                value = truth(value) || other;
            }
            return value;
        }

        private Object and() {
            Object value = comparison();
            while (accept("and")) {
                boolean other = truth(comparison());
                value = truth(value) && other;
            }
            return value;
        }

        private Object comparison() {
            Object value = sum();
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return (value == null) != not;
            }
            for (String op : COMPARISONS) {
                if (accept(op)) {
                    return QFilter.test(value, op, sum());
                }
            }
            return value;
        }

        private Object sum() {
            Object value = unary();
            while (true) {
                if (accept("+")) {
                    value = number(value).add(number(unary()));
                } else if (accept("-")) {
                    value = number(value).subtract(number(unary()));
                } else {
                    return value;
                }
            }
        }

        private Object unary() {
            return accept("-") ? number(unary()).negate() : primary();
        }

        private Object primary() {
            if (accept("(")) {
                Object value = or();
                expect(")");
                return value;
            }
            if (accept("case")) {
                Object result = null;
                boolean chosen = false;
                while (accept("when")) {
                    boolean condition = truth(or());
                    expect("then");
                    Object value = or();
                    if (condition && !chosen) {
                        result = value;
                        chosen = true;
                    }
                }
                if (accept("else")) {
                    Object value = or();
                    result = chosen ? result : value;
                }
                expect("end");
                return result;
            }
            String token = tokens.get(pos++);
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1);
            }
            if (Character.isDigit(token.charAt(0))) {
                return new BigDecimal(token);
            }
            return "null".equalsIgnoreCase(token) ? null : fields.apply(token);
        }

        private static boolean truth(Object value) {
            return Boolean.TRUE.equals(value);
        }

        private static BigDecimal number(Object value) {
            BigDecimal number = DynamicObject.toNumber(value);
            return number == null ? BigDecimal.ZERO : number;
        }
    }
}
