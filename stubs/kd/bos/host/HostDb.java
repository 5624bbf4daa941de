// Part of the stand-in host (not a Kingdee class): the raw-SQL databases behind kd.bos.db.DB, one in-memory H2
// database per route, its tables created from the schema file db/<route>.sql on the class path.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class HostDb {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private HostDb() {
    }

    /** The route's database, created with its schema on first use. */
    public static synchronized Connection connection(String route) {
        try {
            Connection c = CONNECTIONS.get(route);
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
                createSchema(c, route);
                CONNECTIONS.put(route, c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("database of route " + route + ": " + e.getMessage(), e);
        }
    }

    private static void createSchema(Connection c, String route) throws SQLException {
        try (InputStream in = HostDb.class.getClassLoader().getResourceAsStream("db/" + route + ".sql");
             Statement st = c.createStatement()) {
            if (in == null) {
                return;
            }
            String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()
                    .replaceAll("(?m)^\\s*--.*$", "");
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /** Binds parameters, a java.util.Date as a timestamp. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)
                    ? new Timestamp(((java.util.Date) p).getTime()) : p);
        }
    }

    /** Rows of a query, column name (upper case) to value. */
    public static synchronized List<Map<String, Object>> rows(String route, String sql, Object... params) {
        try (PreparedStatement ps = connection(route).prepareStatement(sql)) {
            bind(ps, params);
            List<Map<String, Object>> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    out.add(row);
                }
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Drops every route's tables and creates them again from the schema. */
    public static synchronized void clear() {
        for (Map.Entry<String, Connection> e : CONNECTIONS.entrySet()) {
            try (Statement st = e.getValue().createStatement()) {
                st.execute("DROP ALL OBJECTS");
                createSchema(e.getValue(), e.getKey());
            } catch (SQLException ex) {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }
    }
}
