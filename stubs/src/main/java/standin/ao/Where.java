// Stands in for Confluence's ActiveObjects store: reads the where clauses the plugins write.
package standin.ao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.java.ao.ActiveObjectsException;

/**
 * A where clause as SQL reads it: columns (bare or double-quoted), ? parameters bound in order,
 * 'quoted text', numbers, NULL, TRUE/FALSE; =, <>, !=, <, >, <=, >=, IN (...), IS NULL and AND.
 * A comparison with NULL is unknown, as in SQL, so "MIME_TYPE = ?" with a null parameter matches
 * no row.
 */
final class Where {

    private final List<String> tokens;
    private final Object[] params;
    private final Function<String, String> columns;
    private final String clause;
    private int pos;
    private int param;

    private Where(String clause, Object[] params, Function<String, String> columns) {
        this.clause = clause;
        this.tokens = tokenize(clause);
        this.params = params;
        this.columns = columns;
    }

    /** The rows the clause holds true for; columns names a column (and fails on an unknown one). */
    static Predicate<Map<String, Object>> parse(String clause, Object[] params, Function<String, String> columns) {
        Where where = new Where(clause, params == null ? new Object[0] : params, columns);
        Condition condition = where.and();
        if (where.pos != where.tokens.size()) {
            throw where.error("unexpected [" + where.tokens.get(where.pos) + "]");
        }
        if (where.param != where.params.length) {
            throw where.error(where.params.length + " parameters for " + where.param + " placeholders");
        }
        return row -> Boolean.TRUE.equals(condition.test(row));
    }

    static int compare(Object x, Object y) {
        return Values.compare(x, y);
    }

    static String unquote(String name) {
        return name.length() > 1 && (name.startsWith("\"") || name.startsWith("`")) ? name.substring(1, name.length() - 1) : name;
    }

    private interface Condition {
        /** TRUE, FALSE, or null for unknown. */
        Boolean test(Map<String, Object> row);
    }

    private interface Operand {
        Object value(Map<String, Object> row);
    }

    /**
     * Only AND joins conditions here, so OR, BETWEEN, LIKE and grouping parentheses, which SQL and
     * so ActiveObjects accept, make parsing fail with an ActiveObjectsException in this stub.
     */
    private Condition and() {
        Condition left = comparison();
        while (accept("AND")) {
            Condition a = left;
            Condition b = comparison();
            left = row -> {
                Boolean x = a.test(row);
                Boolean y = b.test(row);
                if (Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y)) return false;
                return x == null || y == null ? null : true;
            };
        }
        return left;
    }

    private Condition comparison() {
        Operand left = operand();
        // IS NOT NULL and NOT IN, which SQL accepts, fail in this stub: IS must be followed
        // directly by NULL, and NOT is not read as an operator.
        if (accept("IS")) {
            expect("NULL");
            return row -> left.value(row) == null;
        }
        if (accept("IN")) {
            expect("(");
            List<Operand> list = new ArrayList<>();
            do {
                list.add(operand());
            } while (accept(","));
            expect(")");
            return row -> {
                Object x = left.value(row);
                if (x == null) return null;
                boolean unknown = false;
                for (Operand o : list) {
                    Object y = o.value(row);
                    if (y == null) unknown = true;
                    else if (Values.compare(x, y) == 0) return true;
                }
                return unknown ? null : false;
            };
        }
        String op = next();
        if (!op.matches("=|<>|!=|<|>|<=|>=")) {
            throw error("expected a comparison, got [" + op + "]");
        }
        Operand right = operand();
        return row -> {
            Object x = left.value(row);
            Object y = right.value(row);
            if (x == null || y == null) return null;
            int c = Values.compare(x, y);
            return switch (op) {
                case "=" -> c == 0;
                case "<>", "!=" -> c != 0;
                case "<" -> c < 0;
                case ">" -> c > 0;
                case "<=" -> c <= 0;
                default -> c >= 0;
            };
        };
    }

    private Operand operand() {
        String t = next();
        if (t.equals("?")) {
            if (param >= params.length) {
                throw error("more placeholders than the " + params.length + " parameters");
            }
            Object value = params[param++];
            return row -> value;
        }
        if (t.startsWith("'")) {
            String text = t.substring(1, t.length() - 1).replace("''", "'");
            return row -> text;
        }
        if (t.matches("-?\\d+")) {
            long n = Long.parseLong(t);
            return row -> n;
        }
        if (t.matches("-?\\d*\\.\\d+")) {
            double d = Double.parseDouble(t);
            return row -> d;
        }
        if (t.equalsIgnoreCase("NULL")) {
            return row -> null;
        }
        if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
            boolean b = Boolean.parseBoolean(t);
            return row -> b;
        }
        if (t.matches("[A-Za-z_][A-Za-z0-9_]*") || t.startsWith("\"") || t.startsWith("`")) {
            String column = columns.apply(unquote(t));
            return row -> row.get(column);
        }
        throw error("unexpected [" + t + "]");
    }

    private boolean peek(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        if (peek(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw error("expected [" + word + "]");
        }
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error("unexpected end");
        }
        return tokens.get(pos++);
    }

    private ActiveObjectsException error(String message) {
        return new ActiveObjectsException("Cannot read where clause [" + clause + "]: " + message);
    }

    private static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                while (true) {
                    if (j >= s.length()) throw new ActiveObjectsException("Unclosed quote in where clause [" + s + "]");
                    if (s.charAt(j) == '\'') {
                        if (j + 1 < s.length() && s.charAt(j + 1) == '\'') j += 2;
                        else break;
                    } else {
                        j++;
                    }
                }
                tokens.add(s.substring(i, j + 1));
                i = j + 1;
            } else if (c == '"' || c == '`') {
                int j = s.indexOf(c, i + 1);
                if (j < 0) throw new ActiveObjectsException("Unclosed quote in where clause [" + s + "]");
                tokens.add(s.substring(i, j + 1));
                i = j + 1;
            } else if ("<>!".indexOf(c) >= 0) {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
                    tokens.add(two);
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            } else if ("=(),?".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))
                    || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int j = i + 1;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
                tokens.add(s.substring(i, j));
                i = j;
            } else {
                throw new ActiveObjectsException("Cannot read [" + c + "] in where clause [" + s + "]");
            }
        }
        return tokens;
    }
}
