// Stand-in for PultusORM, for this project's build and Robolectric runs: a small ORM on
// sqlite-jdbc. Each entity class is a table named after the class, its fields are the columns
// (Int, Long, Float, Double, Boolean, String, ByteArray; nullable), created on first use. All
// values are bound as parameters.
package ninja.sakib.pultusorm.core;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import ninja.sakib.pultusorm.annotations.AutoIncrement;
import ninja.sakib.pultusorm.annotations.PrimaryKey;
import ninja.sakib.pultusorm.callbacks.Callback;
import ninja.sakib.pultusorm.exceptions.PultusORMException;

public class PultusORM {
    private static final Set<Class<?>> COLUMN_TYPES = new HashSet<>(Arrays.asList(
            int.class, Integer.class, long.class, Long.class, float.class, Float.class,
            double.class, Double.class, boolean.class, Boolean.class, String.class, byte[].class));

    private final String url;
    private final Set<Class<?>> createdTables = new HashSet<>();
    private Connection connection;

    public PultusORM(String name, String path) {
        url = "jdbc:sqlite:" + new File(path, name).getAbsolutePath();
    }

    public boolean save(Object entity) {
        return save(entity, null);
    }

    public boolean save(Object entity, Callback callback) {
        try {
            List<Field> fields = prepare(entity.getClass());
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Field field : fields) {
                if (field.isAnnotationPresent(AutoIncrement.class)) continue;
                columns.add(quote(field.getName()));
                values.add(field.get(entity));
            }
            String sql = columns.isEmpty()
                    ? "INSERT INTO " + table(entity.getClass()) + " DEFAULT VALUES"
                    : "INSERT INTO " + table(entity.getClass()) + " (" + String.join(", ", columns)
                    + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
            execute(sql, values);
        } catch (Exception e) {
            return fail(callback, PultusORMQuery.Type.SAVE, e);
        }
        return succeed(callback, PultusORMQuery.Type.SAVE);
    }

    public List<Object> find(Object entity) {
        return find(entity, null);
    }

    public List<Object> find(Object entity, PultusORMCondition condition) {
        List<Object> result = new ArrayList<>();
        Class<?> type = entity.getClass();
        List<Object> values = new ArrayList<>();
        try {
            List<Field> fields = prepare(type);
            String sql = "SELECT * FROM " + table(type) + where(condition, values) + " ORDER BY rowid";
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            try (PreparedStatement statement = statement(sql, values);
                 ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    Object item = constructor.newInstance();
                    for (Field field : fields) {
                        read(item, field, rows.getObject(field.getName()));
                    }
                    result.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean update(Object entity, PultusORMUpdater updater) {
        return update(entity, updater, null);
    }

    public boolean update(Object entity, PultusORMUpdater updater, Callback callback) {
        try {
            prepare(entity.getClass());
            List<String> sets = new ArrayList<>();
            for (String field : updater.getFields()) {
                sets.add(quote(field) + " = ?");
            }
            List<Object> values = new ArrayList<>(updater.getValues());
            String sql = "UPDATE " + table(entity.getClass()) + " SET " + String.join(", ", sets)
                    + where(updater.getCondition(), values);
            execute(sql, values);
        } catch (Exception e) {
            return fail(callback, PultusORMQuery.Type.UPDATE, e);
        }
        return succeed(callback, PultusORMQuery.Type.UPDATE);
    }

    public boolean delete(Object entity) {
        return delete(entity, null, null);
    }

    public boolean delete(Object entity, PultusORMCondition condition) {
        return delete(entity, condition, null);
    }

    public boolean delete(Object entity, PultusORMCondition condition, Callback callback) {
        try {
            prepare(entity.getClass());
            List<Object> values = new ArrayList<>();
            execute("DELETE FROM " + table(entity.getClass()) + where(condition, values), values);
        } catch (Exception e) {
            return fail(callback, PultusORMQuery.Type.DELETE, e);
        }
        return succeed(callback, PultusORMQuery.Type.DELETE);
    }

    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        connection = null;
    }

    private Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            // The driver is called directly: DriverManager refuses a driver loaded by another
            // class loader (Robolectric's sandbox).
            connection = new org.sqlite.JDBC().connect(url, new Properties());
        }
        return connection;
    }

    private List<Field> prepare(Class<?> type) throws SQLException {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || !COLUMN_TYPES.contains(field.getType())) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        if (!createdTables.contains(type)) {
            List<String> columns = new ArrayList<>();
            for (Field field : fields) {
                String column = quote(field.getName()) + " " + sqlType(field.getType());
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    column += " PRIMARY KEY";
                    if (field.isAnnotationPresent(AutoIncrement.class)) column += " AUTOINCREMENT";
                }
                columns.add(column);
            }
            execute("CREATE TABLE IF NOT EXISTS " + table(type) + " (" + String.join(", ", columns) + ")",
                    new ArrayList<>());
            createdTables.add(type);
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == byte[].class) return "BLOB";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        return "INTEGER";
    }

    private static void read(Object item, Field field, Object value) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (value == null) {
            if (!type.isPrimitive()) field.set(item, null);
        } else if (type == int.class || type == Integer.class) {
            field.set(item, ((Number) value).intValue());
        } else if (type == long.class || type == Long.class) {
            field.set(item, ((Number) value).longValue());
        } else if (type == float.class || type == Float.class) {
            field.set(item, ((Number) value).floatValue());
        } else if (type == double.class || type == Double.class) {
            field.set(item, ((Number) value).doubleValue());
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(item, ((Number) value).intValue() != 0);
        } else if (type == String.class) {
            field.set(item, value.toString());
        } else {
            field.set(item, value);
        }
    }

    private static String table(Class<?> type) {
        return quote(type.getSimpleName());
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String where(PultusORMCondition condition, List<Object> values) {
        if (condition == null || condition.getFields().isEmpty()) return "";
        List<String> clauses = new ArrayList<>();
        for (String field : condition.getFields()) {
            clauses.add(quote(field) + " = ?");
        }
        values.addAll(condition.getValues());
        return " WHERE " + String.join(" AND ", clauses);
    }

    private PreparedStatement statement(String sql, List<Object> values) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (value instanceof Boolean) value = ((Boolean) value) ? 1 : 0;
            statement.setObject(i + 1, value);
        }
        return statement;
    }

    private void execute(String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = statement(sql, values)) {
            statement.executeUpdate();
        }
    }

    private static boolean succeed(Callback callback, PultusORMQuery.Type type) {
        if (callback != null) callback.onSuccess(type);
        return true;
    }

    private static boolean fail(Callback callback, PultusORMQuery.Type type, Exception e) {
        if (callback != null) {
            callback.onFailure(type, new PultusORMException(e.getMessage(), e));
        } else {
            e.printStackTrace();
        }
        return false;
    }
}
