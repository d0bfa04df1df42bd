// Stands in for Confluence's ActiveObjects store: one in-memory store per plugin with an <ao> module.
package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * ActiveObjects kept in memory. Entity interfaces become dynamic proxies whose getters and setters
 * map to upper-case underscore columns (getSpaceKey to SPACE_KEY, getID to ID); ids count from 1
 * per entity type. A setter changes only that entity object until save() writes it to the row.
 * Where clauses, order clauses, limit and offset are read back from the Query (see {@link Where}).
 * Column values keep the Java types they were given; comparisons on numbers and dates go by value.
 */
public class MemoryActiveObjects implements ActiveObjects {

    /**
     * The whole store lives in this map, so unlike ActiveObjects no row outlives this object and
     * nothing reaches a database.
     */
    private final Map<Class<?>, Table> tables = new HashMap<>();

    private ModelVersion modelVersion = ModelVersion.valueOf("0");

    public MemoryActiveObjects() {
    }

    /**
     * Runs, in version order, every task newer than the stored model version, as Confluence does
     * when it enables a plugin with an <ao> module; the stored version is then the newest one.
     */
    public synchronized void runUpgradeTasks(List<ActiveObjectsUpgradeTask> tasks) {
        List<ActiveObjectsUpgradeTask> sorted = new ArrayList<>(tasks);
        sorted.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        for (ActiveObjectsUpgradeTask task : sorted) {
            ModelVersion version = task.getModelVersion();
            if (version.compareTo(modelVersion) > 0) {
                task.upgrade(modelVersion, this);
                modelVersion = version;
            }
        }
    }

    /** The model version the last upgrade task brought the store to ("0" before any). */
    public synchronized ModelVersion getModelVersion() {
        return modelVersion;
    }

    @Override
    @SafeVarargs
    public final synchronized void migrate(Class<? extends RawEntity<?>>... entities) {
        for (Class<? extends RawEntity<?>> type : entities) {
            table(type);
        }
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Table table = table(type);
        Map<String, Object> row = new LinkedHashMap<>();
        for (DBParam param : params) {
            String column = table.column(param.getField());
            if (column.equals("ID")) {
                throw new ActiveObjectsException("ID of " + type.getSimpleName() + " is generated");
            }
            row.put(column, param.getValue());
        }
        int id = table.nextId++;
        row.put("ID", id);
        table.rows.put(id, row);
        return proxy(type, table, row);
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
        Table table = table(type);
        Map<String, Object> row = id instanceof Number n ? table.rows.get(n.intValue()) : null;
        return row == null ? null : proxy(type, table, row);
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        Table table = table(type);
        List<Map<String, Object>> rows = select(table, query);
        if (query.getOrderClause() != null && !query.getOrderClause().isBlank()) {
            rows.sort(order(table, query.getOrderClause()));
        }
        int from = Math.min(rows.size(), Math.max(0, query.getOffset()));
        int to = query.getLimit() < 0 ? rows.size() : Math.min(rows.size(), from + query.getLimit());
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(type, to - from);
        for (int i = from; i < to; i++) {
            result[i - from] = proxy(type, table, rows.get(i));
        }
        return result;
    }

    @Override
    public synchronized <K> int count(Class<? extends RawEntity<K>> type) {
        return table(type).rows.size();
    }

    @Override
    public synchronized <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return select(table(type), query).size();
    }

    @Override
    public synchronized void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            EntityHandler handler = (EntityHandler) Proxy.getInvocationHandler(entity);
            handler.table.rows.remove(handler.id());
        }
    }

    @Override
    public synchronized <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        Table table = table(type);
        // The criteria are read by Where instead of a database, so only the SQL that Where can
        // parse is accepted, while ActiveObjects hands them to the database.
        Predicate<Map<String, Object>> where = Where.parse(criteria, parameters, table::column);
        int before = table.rows.size();
        table.rows.values().removeIf(where);
        return before - table.rows.size();
    }

    private List<Map<String, Object>> select(Table table, Query query) {
        List<Map<String, Object>> rows = new ArrayList<>(table.rows.values());
        String clause = query.getWhereClause();
        if (clause != null && !clause.isBlank()) {
            Object[] params = query.getWhereParams() == null ? new Object[0] : query.getWhereParams();
            rows.removeIf(Where.parse(clause, params, table::column).negate());
        }
        return rows;
    }

    /** "COL ASC, COL2 DESC": nulls first when ascending; rows are already in ID order for ties. */
    private static Comparator<Map<String, Object>> order(Table table, String clause) {
        // Nulls sort first ascending and last descending in this stub; in ActiveObjects the
        // database decides where nulls go.
        Comparator<Map<String, Object>> result = null;
        for (String part : clause.trim().split("\\s*,\\s*")) {
            String[] words = part.trim().split("\\s+");
            if (words.length > 2 || (words.length == 2 && !words[1].matches("(?i)ASC|DESC"))) {
                throw new ActiveObjectsException("Cannot read order clause [" + clause + "]");
            }
            String column = table.column(Where.unquote(words[0]));
            Comparator<Map<String, Object>> one = (a, b) -> {
                Object x = a.get(column);
                Object y = b.get(column);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return Where.compare(x, y);
            };
            if (words.length == 2 && words[1].equalsIgnoreCase("DESC")) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    private Table table(Class<?> type) {
        return tables.computeIfAbsent(type, Table::new);
    }

    private <T> T proxy(Class<T> type, Table table, Map<String, Object> row) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new EntityHandler(type, table, row)));
    }

    /** getSpaceKey / setSpaceKey / isPaused to SPACE_KEY / PAUSED; getID to ID. */
    static String columnOf(String methodName) {
        String name = methodName.replaceFirst("^(get|set|is)", "");
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
                .toUpperCase();
    }

    /** The rows of one entity type, and the columns its accessors name. */
    private static final class Table {
        final Class<?> type;
        final Set<String> columns = new TreeSet<>();
        final TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();
        int nextId = 1;

        Table(Class<?> type) {
            this.type = type;
            columns.add("ID");
            for (Method m : type.getMethods()) {
                if (m.getDeclaringClass() == RawEntity.class || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                boolean getter = m.getParameterCount() == 0 && m.getName().matches("(get|is)[A-Z].*");
                boolean setter = m.getParameterCount() == 1 && m.getName().matches("set[A-Z].*");
                if (getter || setter) {
                    columns.add(columnOf(m.getName()));
                }
            }
        }

        /** The stored name of a column the code names (case-insensitive); unknown columns fail. */
        String column(String name) {
            String column = name.toUpperCase();
            if (!columns.contains(column)) {
                throw new ActiveObjectsException("No column [" + name + "] in " + type.getSimpleName());
            }
            return column;
        }
    }

    /** One entity object: reads its row, keeps its own changes until save(). */
    private final class EntityHandler implements InvocationHandler {
        private final Class<?> type;
        private final Table table;
        private final Map<String, Object> row;
        private final Map<String, Object> changes = new HashMap<>();

        EntityHandler(Class<?> type, Table table, Map<String, Object> row) {
            this.type = type;
            this.table = table;
            this.row = row;
        }

        int id() {
            return (Integer) row.get("ID");
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            int arity = args == null ? 0 : args.length;
            synchronized (MemoryActiveObjects.this) {
                switch (name) {
                    case "save":
                        if (arity == 0) {
                            if (table.rows.get(id()) == row) {
                                row.putAll(changes);
                            }
                            changes.clear();
                            return null;
                        }
                        break;
                    // Ignored in this stub: listeners added here are never called, while
                    // ActiveObjects notifies them when a property changes.
                    case "init", "addPropertyChangeListener", "removePropertyChangeListener":
                        return null;
                    case "getEntityManager":
                        // Always null in this stub, unlike ActiveObjects, which returns the
                        // EntityManager of the entity.
                        return null;
                    case "getEntityType":
                        return type;
                    case "equals":
                        if (arity == 1) {
                            return args[0] instanceof RawEntity<?> other && Proxy.isProxyClass(other.getClass())
                                    && Proxy.getInvocationHandler(other) instanceof EntityHandler h
                                    && h.type == type && h.id() == id();
                        }
                        break;
                    case "hashCode":
                        if (arity == 0) {
                            return type.hashCode() * 31 + id();
                        }
                        break;
                    case "toString":
                        if (arity == 0) {
                            return type.getSimpleName() + " {ID = " + id() + "}";
                        }
                        break;
                    default:
                        break;
                }
                // The column comes only from the method name here; the Accessor and Mutator
                // annotations by which ActiveObjects maps a method to another column are not read.
                if (arity == 0 && name.matches("(get|is)[A-Z].*")) {
                    String column = table.column(columnOf(name));
                    Object value = changes.containsKey(column) ? changes.get(column) : row.get(column);
                    return Values.as(value, method.getReturnType(), column);
                }
                if (arity == 1 && name.matches("set[A-Z].*")) {
                    String column = table.column(columnOf(name));
                    if (column.equals("ID")) {
                        throw new ActiveObjectsException("ID of " + type.getSimpleName() + " is generated");
                    }
                    changes.put(column, args[0]);
                    return null;
                }
            }
            throw new ActiveObjectsException("Unsupported call " + name + " on " + type.getSimpleName());
        }
    }
}
