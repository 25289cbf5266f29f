/*
 * Integration tests for the DB query builder against a live database. Before each test, setUp
 * rebuilds three small tables over a direct JDBC connection, sets the shared Database settings and
 * creates a fresh DB. Each test then sets up a query with calls such as selectTable, select,
 * where, groupBy or insert, runs it with access() and compares the first result column with fixed
 * lists. The helpers column, names and first turn result sets into plain values, so the tests
 * compare text lists and numbers instead of walking rows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Core.Database.DB;
import Core.Database.Database;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs against the MariaDB database and user that setup.sql creates.
class DBTest {
    private DB db;

    @BeforeEach
    void setUp() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost/project_database", "example_user", "root");
                Statement s = c.createStatement()) {
            // Dropping and recreating the tables each time undoes the inserts, updates and deletes
            // of earlier tests, so every test sees the same three people: Ann 30 Oslo, Bob 25
            // Rome, O'Brien 40 Oslo.
            s.execute("DROP TABLE IF EXISTS t1, t2, t3");
            s.execute("CREATE TABLE t1 (id INT PRIMARY KEY, name VARCHAR(40), age INT, city VARCHAR(20))");
            s.execute("CREATE TABLE t2 (id INT PRIMARY KEY, t1_id INT, score INT)");
            s.execute("CREATE TABLE t3 (id INT PRIMARY KEY, t2_id INT, tag VARCHAR(10))");
            rows(c, "INSERT INTO t1 VALUES (?, ?, ?, ?)", 4, 1, "Ann", 30, "Oslo", 2, "Bob", 25, "Rome", 3, "O'Brien", 40, "Oslo");
            rows(c, "INSERT INTO t2 VALUES (?, ?, ?)", 3, 1, 1, 5, 2, 2, 7, 3, 2, 9);
            rows(c, "INSERT INTO t3 VALUES (?, ?, ?)", 3, 1, 3, "x");
        }
        // The settings are set before the DB is constructed, and connectsToTheConfiguredDatabase
        // checks that the DB reaches this same schema.
        Database.config("localhost", "example_user", "root", "project_database");
        this.db = new DB(true);
    }

    /**
     * Takes the rows flattened into one argument list, width values per row, and binds them to
     * parameters 1 to width. With width 4 and 12 values, indexes 3, 7 and 11 close a row, giving
     * three inserts. Values after the last full row are bound but never executed.
     */
    private static void rows(Connection c, String sql, int width, Object... values) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                p.setObject(i % width + 1, values[i]);
                if (i % width == width - 1) {
                    p.executeUpdate();
                }
            }
        }
    }

    /**
     * Reads only the first column, as text; sorting lets tests compare results whose row order the
     * query does not fix.
     */
    private static List<String> column(ResultSet rs, boolean sort) throws SQLException {
        List<String> out = new ArrayList<>();
        while (rs.next()) {
            out.add(rs.getString(1));
        }
        if (sort) {
            Collections.sort(out);
        }
        return out;
    }

    private List<String> names() throws SQLException {
        return column(this.db.access(), true);
    }

    /**
     * Reads the first row by column label, which matches the alias the aggregate queries give,
     * such as COUNT or MAX.
     */
    private int first(String label) throws SQLException {
        ResultSet rs = this.db.access();
        rs.next();
        return rs.getInt(label);
    }

    private void selectNames() {
        this.db.selectTable("t1");
        this.db.select(new String[]{"name"});
    }

    @Test
    void connectsToTheConfiguredDatabase() throws SQLException {
        ResultSet rs = this.db.access("SELECT DATABASE()");
        // The connection is kept so the test can check that init() closes it and opens a new one
        // for the next access.
        Connection first = rs.getStatement().getConnection();
        assertEquals(List.of("project_database"), column(rs, false));
        this.db.init();
        assertTrue(first.isClosed());
        Connection second = this.db.access("SELECT 1").getStatement().getConnection();
        this.db.close();
        assertTrue(second.isClosed());
    }

    @Test
    void selectsRows() throws SQLException {
        selectNames();
        assertEquals(List.of("Ann", "Bob", "O'Brien"), names());
        this.db.selectTable("t1");
        this.db.select(new String[]{"*"});
        assertEquals(4, this.db.access().getMetaData().getColumnCount());
        this.db.select("t1", new String[]{"city", "name"});
        assertEquals(List.of("Oslo", "Oslo", "Rome"), names());
    }

    @Test
    void whereReadsEachComparisonFromTheValue() throws SQLException {
        // Each value string carries its own operator; a bare value such as "25" means equality.
        // With ages 30, 25 and 40, each case matches exactly one person.
        String[][] cases = {{"25", "Bob"}, {"< 30", "Bob"}, {"> 30", "O'Brien"}, {"<= 25", "Bob"}, {">= 40", "O'Brien"}};
        for (String[] c : cases) {
            selectNames();
            this.db.where("age", c[0]);
            assertEquals(List.of(c[1]), names(), c[0]);
        }
        selectNames();
        // An or_where as the only condition acts like a plain filter, so only Bob matches.
        this.db.or_where("age", "< 30");
        assertEquals(List.of("Bob"), names());
        selectNames();
        this.db.where(Map.of("age", ">= 30"), "AND");
        assertEquals(List.of("Ann", "O'Brien"), names());
    }

    @Test
    void filters() throws SQLException {
        selectNames();
        this.db.where("name", "O'Brien");
        assertEquals(List.of("O'Brien"), names());
        selectNames();
        // Without a join word, the map entries are ANDed: Oslo and 30 leaves only Ann.
        this.db.where(Map.of("city", "Oslo", "age", "30"));
        assertEquals(List.of("Ann"), names());
        selectNames();
        this.db.where(Map.of("city", "Rome", "age", "40"), "OR");
        assertEquals(List.of("Bob", "O'Brien"), names());
        selectNames();
        // Ann and O'Brien end in n and Bob starts with B, so ORing the two patterns returns all
        // three.
        this.db.where_like("name", "%n");
        this.db.or_where_like("name", "B%");
        assertEquals(List.of("Ann", "Bob", "O'Brien"), names());
    }

    @Test
    void whereClausesChainWithAndOr() throws SQLException {
        selectNames();
        this.db.where("city", "Oslo");
        this.db.where("age", "30");
        assertEquals(List.of("Ann"), names());
        selectNames();
        this.db.where("city", "Oslo");
        this.db.or_where("name", "Bob");
        assertEquals(List.of("Ann", "Bob", "O'Brien"), names());
        selectNames();
        this.db.where("city", "Oslo");
        // The OR joins only the entries inside the map, and the group is ANDed with the earlier
        // city filter: Oslo and over 35 leaves O'Brien.
        this.db.where(Map.of("age", "> 35"), "OR");
        assertEquals(List.of("O'Brien"), names());
        selectNames();
        this.db.where("city", "Rome");
        // Rome OR (30 AND Ann) gives Bob from the first part and Ann from the group.
        this.db.or_where(Map.of("age", "30", "name", "Ann"), "AND");
        assertEquals(List.of("Ann", "Bob"), names());
    }

    @Test
    void aggregates() throws SQLException {
        this.db.selectTable("t1");
        this.db.select_count("*");
        // COUNT(*) counts all three rows, with no filter.
        assertEquals(3, first("COUNT"));
        this.db.select_count("age");
        this.db.where("city", "Oslo");
        assertEquals(2, first("COUNT"));
        this.db.select_max("age");
        assertEquals(40, first("MAX"));
        // The minimum is Bob's 25, who lives in Rome, so the Oslo filter set before the COUNT
        // query must not carry into later queries; under that filter the result would be 30.
        this.db.select_min("age");
        assertEquals(25, first("MIN"));
    }

    @Test
    void groupsAndOrders() throws SQLException {
        this.db.select("t1", new String[]{"city"});
        this.db.groupBy(new String[]{"city"});
        assertEquals(List.of("Oslo", "Rome"), names());
        selectNames();
        this.db.orderBy(new String[]{"age"});
        // Not sorted here, so the ORDER BY itself is checked: ages 25, 30, 40.
        assertEquals(List.of("Bob", "Ann", "O'Brien"), column(this.db.access(), false));
        this.db.select("t1", new String[]{"city"});
        // Dropping O'Brien still leaves Ann in Oslo, so both groups remain.
        this.db.where("age", "< 40");
        this.db.groupBy(new String[]{"city"});
        this.db.orderBy(new String[]{"city"});
        assertEquals(List.of("Oslo", "Rome"), column(this.db.access(), false));
    }

    @Test
    void selectDistinctReturnsEachValueOnce() throws SQLException {
        this.db.selectTable("t1");
        this.db.select_distinct(new String[]{"city"});
        assertEquals(List.of("Oslo", "Rome"), names());
        this.db.selectTable("t1");
        this.db.select_distinct(new String[]{"city"});
        this.db.where("age", ">= 25");
        this.db.orderBy(new String[]{"city"});
        assertEquals(List.of("Oslo", "Rome"), column(this.db.access(), false));
    }

    @Test
    void insertsRows() throws SQLException {
        this.db.insert("t1", Map.of("id", "4", "name", "Dee\\'s", "age", "22"));
        // The test expects access() to return null for statements that produce no result set.
        assertNull(this.db.access());
        this.db.selectTable("t1");
        this.db.insert(Map.of("id", "5", "name", "Eve"));
        assertNull(this.db.access());
        selectNames();
        assertEquals(List.of("Ann", "Bob", "Dee\\'s", "Eve", "O'Brien"), names());
    }

    @Test
    void updatesOnlyTheMatchingRow() throws SQLException {
        // The filter is added after update() and before access(), so it limits which rows the
        // UPDATE changes.
        this.db.update("t1", Map.of("city", "Bergen", "age", "31"));
        this.db.where("name", "Ann");
        assertNull(this.db.access());
        this.db.select("t1", new String[]{"name"});
        this.db.where(Map.of("city", "Bergen", "age", "31"));
        assertEquals(List.of("Ann"), names());
        this.db.select("t1", new String[]{"city"});
        // Bob and O'Brien keep their cities, which shows only Ann's row changed.
        assertEquals(List.of("Bergen", "Oslo", "Rome"), names());
    }

    @Test
    void deletesOnlyTheMatchingRow() throws SQLException {
        this.db.selectTable("t1");
        this.db.delete();
        this.db.where("name", "Bob");
        assertNull(this.db.access());
        selectNames();
        assertEquals(List.of("Ann", "O'Brien"), names());
    }

    @Test
    void runsRawQueries() throws SQLException {
        assertEquals(List.of("Ann", "Bob", "O'Brien"), column(this.db.access("SELECT name FROM t1"), true));
        assertEquals(List.of("O'Brien"),
                column(this.db.access("SELECT name FROM t1 WHERE city = ? AND age > ?", new String[]{"Oslo", "35"}), false));
    }

    @Test
    void previewIsTheQueryThatRuns() throws SQLException {
        selectNames();
        this.db.where("age", ">= 30");
        String sql = this.db.getQueryString();
        // The preview shows column names upper-cased in backquotes and the value quoted, and the
        // test then runs that exact text.
        assertEquals("SELECT `NAME` FROM project_database.t1  WHERE (`AGE` >= '30')", sql);
        assertEquals(names(), column(this.db.access(sql), true));
    }

    @Test
    void joinsFilterOnAnotherAliasAndOnLiterals() throws SQLException {
        // Tables get the aliases A, B and C in the order given. A value like A.id is read as a
        // column of another alias rather than as text; Bob's id 2 matches the t2 rows with scores
        // 7 and 9.
        this.db.joinTables(new String[]{"t1", "t2"});
        this.db.select(new String[]{"score", "name"});
        this.db.where("t1_id", "A.id");
        this.db.where("name", "Bob");
        assertEquals(List.of("7", "9"), names());
        this.db.joinTables(new String[]{"t1", "t2", "t3"});
        this.db.select(new String[]{"name"});
        this.db.where("t1_id", "A.id");
        // The only t3 row points to t2 row 3, whose t1_id is 2, which leads to Bob.
        this.db.where("t2_id", "B.id");
        assertEquals(List.of("Bob"), names());
        this.db.joinTables(new String[]{"t1", "t2"});
        this.db.select_count("*");
        this.db.where("t1_id", "A.id");
        this.db.where("score", "> 5");
        // Of the joined pairs, only the scores 7 and 9 are above 5.
        assertEquals(2, first("COUNT"));
        this.db.joinTables(new String[]{"t1", "t2"});
        this.db.select(new String[]{"score"});
        this.db.where("B.t1_id", "A.id");
        this.db.where("A.id", "2");
        assertEquals(List.of("7", "9"), names());
        this.db.joinTables(new String[]{"t1", "t2"});
        this.db.select_count("*");
        this.db.where("t1_id", "A.id");
        // Although J. Smith contains a dot, it is compared as plain text and no one has that name,
        // so the count is 0.
        this.db.where("name", "J. Smith");
        assertEquals(0, first("COUNT"));
    }

    @Test
    void programPrintsItsJoinCountQuery() throws SQLException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the program prints; the finally block puts System.out back so that later
        // tests print normally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            dummyDatabase.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("SELECT COUNT(`id`) AS 'COUNT' FROM project_database.t1 AS `A`, project_database.t2 AS `B`,"
                + " project_database.t3 AS `C`  WHERE (`PASSWORD` = 'admin')", printed.toString().trim());
    }
}
