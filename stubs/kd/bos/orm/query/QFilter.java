// Stand-in for the platform (kd.bos), not the real one: a filter over property paths of stored
// objects. A path may cross references, entry rows and multi-select rows; it matches when any value
// it reaches matches. and/or change the filter itself and are applied from left to right. The store
// tests all filters of a query on one row of each entry at a time (see MemoryStore.find).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private String expression;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A comparison of two literals or fields, such as "1!=1". */
    public static QFilter of(String expression, Object... params) {
        QFilter filter = new QFilter(null, null, null);
        filter.expression = expression;
        return filter;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject obj) {
        boolean result = expression != null
                ? Boolean.TRUE.equals(DataSet.evaluate(expression, name -> first(obj, name)))
                : values(obj, property).stream().anyMatch(v -> test(v, cp, value));
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(obj) : result || nests.get(i).test(obj);
        }
        return result;
    }

    /** Adds the first step of every path that this filter and its nested filters name. */
    public void heads(Set<String> names) {
        if (property != null) {
            names.add(property.split("\\.")[0]);
        }
        nests.forEach(nest -> nest.heads(names));
    }

    /** Every value that a path reaches from an object; collections give each of their rows. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> current = Collections.singletonList(obj);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (item instanceof DynamicObject) {
                    Object value = ((DynamicObject) item).get(name);
                    if (value instanceof Collection) {
                        next.addAll((Collection<?>) value);
                    } else {
                        next.add(value);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    /** The first value that a path reaches, an object given as its id; null when none. */
    public static Object first(DynamicObject obj, String path) {
        List<Object> values = values(obj, path);
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static boolean test(Object actual, String cp, Object expected) {
        switch (cp.trim().toLowerCase()) {
            case "in":
                Collection<?> options = expected instanceof Collection ? (Collection<?>) expected
                        : expected instanceof Object[] ? Arrays.asList((Object[]) expected)
                        : Collections.singletonList(expected);
                return options.stream().anyMatch(o -> compare(actual, o) == 0);
            case "=":
                return compare(actual, expected) == 0;
            case "!=":
            case "<>":
                return compare(actual, expected) != 0;
            case ">":
                return compare(actual, expected) > 0;
            case "<":
                return compare(actual, expected) < 0;
            case ">=":
                return compare(actual, expected) >= 0;
            case "<=":
                return compare(actual, expected) <= 0;
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    /**
     * Numbers (and booleans as 1/0, objects as their ids) compare numerically, dates by time, the
     * rest as text. A missing value compares as 0 beside a number and as "" beside a text.
     */
    public static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        a = a == null ? blank(b) : a;
        b = b == null ? blank(a) : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object value) {
        BigDecimal number = DynamicObject.toNumber(value);
        return number != null ? number : value instanceof CharSequence ? value.toString() : value;
    }

    private static Object blank(Object other) {
        return other instanceof BigDecimal ? BigDecimal.ZERO : other instanceof String ? "" : null;
    }
}
