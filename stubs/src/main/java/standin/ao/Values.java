// Stands in for Confluence's ActiveObjects store: how stored column values are read back and compared.
package standin.ao;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.ActiveObjectsException;

/** Column values keep the Java types they were written with; getters convert them to their return type. */
final class Values {

    private Values() {
    }

    /** The value as a getter of that return type reads it; a missing primitive is 0 or false. */
    static Object as(Object value, Class<?> type, String column) {
        if (value == null) {
            if (!type.isPrimitive()) {
                return null;
            }
            return type == boolean.class ? Boolean.FALSE : as(0, type, column);
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return value;
        }
        if (value instanceof Number n) {
            if (boxed == Integer.class) return n.intValue();
            if (boxed == Long.class) return n.longValue();
            if (boxed == Short.class) return n.shortValue();
            if (boxed == Double.class) return n.doubleValue();
            if (boxed == Float.class) return n.floatValue();
            if (boxed == Boolean.class) return n.intValue() != 0;
        }
        if (value instanceof Date d) {
            if (boxed == Timestamp.class) return new Timestamp(d.getTime());
            if (boxed == Date.class) return new Date(d.getTime());
            if (boxed == Long.class) return d.getTime();
        }
        if (boxed == String.class) {
            return value.toString();
        }
        if (value instanceof String s) {
            try {
                if (boxed == Integer.class) return Integer.parseInt(s.trim());
                if (boxed == Long.class) return Long.parseLong(s.trim());
                if (boxed == Boolean.class) return Boolean.parseBoolean(s.trim());
            } catch (NumberFormatException e) {
                throw new ActiveObjectsException("Column " + column + " holds [" + s + "], not a number", e);
            }
        }
        throw new ActiveObjectsException("Column " + column + " holds a " + value.getClass().getName()
                + ", read as " + type.getName());
    }

    /** Orders two non-null values: numbers, dates and booleans by value, text by its characters. */
    static int compare(Object x, Object y) {
        Object a = comparable(x, y);
        Object b = comparable(y, x);
        if (a instanceof BigDecimal m && b instanceof BigDecimal n) {
            return m.compareTo(n);
        }
        if (a instanceof Boolean m && b instanceof Boolean n) {
            return Boolean.compare(m, n);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Numbers, dates (millis) and booleans beside a number become BigDecimal; text beside a number too if it reads as one. */
    private static Object comparable(Object value, Object other) {
        boolean numeric = other instanceof Number || other instanceof Date;
        if (value instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        if (value instanceof Date d) {
            return BigDecimal.valueOf(d.getTime());
        }
        if (value instanceof Boolean b && numeric) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String s && numeric) {
            try {
                return new BigDecimal(s.trim());
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return value;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        return type;
    }
}
