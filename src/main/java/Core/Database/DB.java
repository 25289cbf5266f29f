/*
 * Builds SQL statements for a MySQL database from a series of builder calls and runs them over one
 * JDBC connection that init opens. A caller picks a table with selectTable or joinTables, sets a
 * statement kind with select, insert, update or delete, and adds where, groupBy and orderBy parts.
 * The caller then calls access(), which uses getQueryString to assemble the shared fields into one
 * statement. Values are written into the SQL as escaped quoted literals, except in access(query,
 * params), which binds them. After a statement runs, clear resets the statement state, but the
 * table name carries over to the next statement.
 */
package Core.Database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class DB extends Database {
    /**
     * Null until init succeeds, so init must run before any access call.
     */
    private Connection conn = null;
    private Boolean hasTableName = false;
    private String tableName = "";
    /**
     * These statement-kind flags choose the SQL shape in getQueryString and decide whether access
     * uses executeUpdate or executeQuery.
     */
    private Boolean hasSelectStatement = false;
    private Boolean hasInsertStatement = false;
    private String insertClause = "";
    private Boolean hasUpdateStatement = false;
    private Boolean hasDeleteStatement = false;
    private Boolean hasWhereClause = false;
    /**
     * Default condition that matches every row. The first where-style call replaces it rather than
     * appending to it.
     */
    private String whereClause = "WHERE 1";
    private Boolean hasOrderClause = false;
    private String orderClause = "";
    private Boolean hasGroupClause = false;
    private Boolean hasJoinStatement = false;

    private String groupClause = "";
    /**
     * Leading part of the statement, such as "SELECT `ID`" or "DELETE". getQueryString adds the
     * table and clauses after it.
     */
    private String query = "";




    public DB() {


    }

    /**
     * Passing true connects right away. Passing false leaves the connection null until init is
     * called.
     */
    public DB(boolean initialize) {
        this();
        if (initialize) {
            init();
        }
    }

    /**
     * Resets the statement state but keeps tableName and hasTableName, so a following statement
     * reuses the same table.
     */
    private void clear() {
        this.hasSelectStatement = false;
        this.hasInsertStatement = false;
        this.insertClause = "";
        this.hasUpdateStatement = false;
        this.hasDeleteStatement = false;
        this.hasWhereClause = false;
        this.whereClause = "WHERE 1";
        this.hasGroupClause = false;
        this.groupClause = "";
        this.hasOrderClause = false;
        this.orderClause = "";
        this.hasJoinStatement = false;
        this.query = "";
    }

    /**
     * Closes any existing connection first, printing rather than throwing close errors, and then
     * opens a new one.
     */
    public void init() {
        try {
            this.close();
        } catch (SQLException e) {
            System.out.println(e);
        }
        this.conn = null;
        try {
            try {
                // A failure to load the driver is only printed. Only a failure in getConnection
                // below stops init.
                Class.forName("com.mysql.cj.jdbc.Driver");
            } catch (Exception e) {
                System.out.println("here ree   ||||||  " + e);
            }
            // Adds "?serverTimezone=UTC" directly, so connectionUrl, which Database supplies,
            // should have no query string of its own.
            this.conn = DriverManager.getConnection(this.connectionUrl + "?serverTimezone=UTC", this.username,
                    this.password);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() throws SQLException {
        if (this.conn != null) {
            this.conn.close();
        }
    }

    /**
     * Runs a caller-written statement and binds each entry of params as a string to placeholder
     * i+1. The builder flags, not the SQL text, still decide between executeUpdate and
     * executeQuery.
     */
    public ResultSet access(String query, String[] params) throws SQLException {
        PreparedStatement preparedStatement = this.conn.prepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            preparedStatement.setString(i + 1, params[i]);
        }
        if (hasInsertStatement || hasUpdateStatement || hasDeleteStatement) {
            preparedStatement.executeUpdate();
            preparedStatement.close();
            clear();
            return null;
        } else {
            clear();
            // Under JDBC, closing the statement would close the ResultSet it returns, so the
            // statement is left open here.
            return preparedStatement.executeQuery();
        }

    }

    /**
     * Runs the given SQL as is and ignores the built query. It picks the execution path from the
     * flags set by earlier builder calls.
     */
    public ResultSet access(String query) throws SQLException {
        PreparedStatement preparedStatement = this.conn.prepareStatement(query);
        if (hasInsertStatement || hasUpdateStatement || hasDeleteStatement) {
            preparedStatement.executeUpdate();
            preparedStatement.close();
            clear();
            return null;
        } else {
            clear();
            return preparedStatement.executeQuery();
        }

    }

    /**
     * Runs the statement built so far. If no statement kind was set, it returns null and does not
     * clear the state.
     */
    public ResultSet access() throws SQLException {
        PreparedStatement preparedStatement = this.conn.prepareStatement(getQueryString());
        if (hasSelectStatement) {
            clear();
            return preparedStatement.executeQuery();
        } else if (hasInsertStatement || hasUpdateStatement || hasDeleteStatement) {
            preparedStatement.executeUpdate();
            preparedStatement.close();
            clear();
            return null;
        } else {
            return null;
        }

    }

    /**
     * Insert wins over update, then orderBy, then groupBy. For example, with dbName "shop",
     * selectTable("users") and select(["id"]), the result is "SELECT `ID` FROM shop.users WHERE
     * 1".
     */
    public String getQueryString() {
        if (this.hasInsertStatement) {
            return (this.query + " " + this.tableName + " " + this.insertClause);
        }
        if (this.hasUpdateStatement) {
            return (this.query + " " + this.whereClause);
        }
        if (this.hasOrderClause) {
            // The group clause is included even when empty, so orderBy alone still works and
            // groupBy plus orderBy come out in SQL order.
            return (this.query + " FROM " + this.tableName + " " + this.whereClause + " " + this.groupClause + " "
                    + this.orderClause);
        }
        if (this.hasGroupClause) {
            return (this.query + " FROM " + this.tableName + " " + this.whereClause + " " + this.groupClause);
        }

        return this.query + " FROM " + this.tableName + " " + this.whereClause;
    }

    public void selectTable(String name) {
        // Prefixes the database name inherited from Database, for example "shop.users".
        this.tableName = this.dbName + "." + name;
    }

    /**
     * Gives each table a backtick alias made of consecutive letters from A. For example,
     * ["t1","t2"] with dbName "db" becomes "db.t1 AS `A`, db.t2 AS `B`".
     */
    public void joinTables(String[] tables) {
        this.hasJoinStatement = true;
        this.tableName = "";
        char alias = 'A';
        for (String table : tables) {
            this.tableName += this.dbName + "." + table + " AS `" + alias + "`, ";
            alias += 1;
        }
        // Strips the final ", " left by the loop.
        this.tableName = this.tableName.replaceAll(", $", "");
    }

    /**
     * A value starting with "<= ", ">= ", "< " or "> " becomes that comparison, and the operator
     * must be followed by a space. For example, "<= 5" on key "age" gives `AGE` <= '5', while "<5"
     * gives `AGE` = '<5'.
     */
    public void where(String key, String value) {
        String tempWhereStr = "";
        // After this, "a.id" becomes a`.`id, and the surrounding backticks and toUpperCase then
        // produce `A`.`ID`.
        key = escapeIdentifier(key);
        // In joins, values that look like alias-qualified columns are quoted as identifiers, not literals
        if (value.contains("<= ")) {
            value = value.replace("<=", "").trim();
            if (hasJoinStatement && value.matches("[A-Z]\\.\\w+")) {
                tempWhereStr += "`" + key.toUpperCase() + "` <= `" + escapeIdentifier(value) + "`";
            } else {
                tempWhereStr += "`" + key.toUpperCase() + "` <= '" + escapeLiteral(value) + "'";
            }
        } else if (value.contains(">= ")) {
            value = value.replace(">=", "").trim();
            if (hasJoinStatement && value.matches("[A-Z]\\.\\w+")) {
                tempWhereStr += "`" + key.toUpperCase() + "` >= `" + escapeIdentifier(value) + "`";
            } else {
                tempWhereStr += "`" + key.toUpperCase() + "` >= '" + escapeLiteral(value) + "'";
            }
        } else if (value.contains("< ")) {
            value = value.replace("<", "").trim();
            if (hasJoinStatement && value.matches("[A-Z]\\.\\w+")) {
                tempWhereStr += "`" + key.toUpperCase() + "` < `" + escapeIdentifier(value) + "`";
            } else {
                tempWhereStr += "`" + key.toUpperCase() + "` < '" + escapeLiteral(value) + "'";
            }
        } else if (value.contains("> ")) {
            value = value.replace(">", "").trim();
            if (hasJoinStatement && value.matches("[A-Z]\\.\\w+")) {
                tempWhereStr += "`" + key.toUpperCase() + "` > `" + escapeIdentifier(value) + "`";
            } else {
                tempWhereStr += "`" + key.toUpperCase() + "` > '" + escapeLiteral(value) + "'";
            }
        } else if (hasJoinStatement && value.matches("[A-Z]\\.\\w+")) {
            // In a join, a value such as "B.ID" becomes `B`.`ID`, so the condition compares two
            // columns.
            tempWhereStr += "`" + key.toUpperCase() + "` = `" + escapeIdentifier(value) + "`";
        } else {
            tempWhereStr += "`" + key.toUpperCase() + "` = '" + escapeLiteral(value) + "'";
        }

        // Later conditions are joined with AND, each in its own parentheses.
        if (this.hasWhereClause) {
            this.whereClause += " AND (" + tempWhereStr + ")";
        } else {
            this.whereClause = " WHERE (" + tempWhereStr + ")";
            this.hasWhereClause = true;
        }
    }

    public void where(Map<String, String> data) {
        where(data, "AND");
    }

    /**
     * Works like where(key, value) but joins to an existing clause with OR. The key is used as
     * given, and there is no join-column case.
     */
    public void or_where(String key, String value) {
        String tempWhereStr = "";
        // The value is escaped before operator detection, so quotes are already doubled when the
        // prefix is stripped.
        value = escapeLiteral(value);
        if (value.contains("<= ")) {
            value = value.replace("<=", "").trim();
            tempWhereStr += "`" + key.toUpperCase() + "` <= '" + value + "'";
        } else if (value.contains(">= ")) {
            value = value.replace(">=", "").trim();
            tempWhereStr += "`" + key.toUpperCase() + "` >= '" + value + "'";
        } else if (value.contains("< ")) {
            value = value.replace("<", "").trim();
            tempWhereStr += "`" + key.toUpperCase() + "` < '" + value + "'";
        } else if (value.contains("> ")) {
            value = value.replace(">", "").trim();
            tempWhereStr += "`" + key.toUpperCase() + "` > '" + value + "'";
        } else {
            tempWhereStr += "`" + key.toUpperCase() + "` = '" + value + "'";
        }

        if (this.hasWhereClause) {
            this.whereClause += " OR (" + tempWhereStr + ")";
        } else {
            this.whereClause = " WHERE (" + tempWhereStr + ")";
            this.hasWhereClause = true;
        }
    }

    /**
     * Puts all map entries in one parenthesized group joined by separator, in the map's iteration
     * order. For example, {AGE: "> 30", CITY: "Rome"} with "or" gives " WHERE (`AGE` > '30' OR
     * `CITY` = 'Rome' )".
     */
    public void where(Map<String, String> data, String separator) {
        String whereString = "";
        if (this.hasWhereClause) {
            whereString = " AND (";
        } else {
            whereString = " WHERE (";
        }
        for (Map.Entry<String, String> d : data.entrySet()) {
            String value = escapeLiteral(d.getValue());

            if (value.contains("<= ")) {
                value = value.replace("<=", "").trim();
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` <= '" + value + "' "
                        + separator.toUpperCase() + " ";
            } else if (value.contains(">= ")) {
                value = value.replace(">=", "").trim();
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` >= '" + value + "' "
                        + separator.toUpperCase() + " ";
            } else if (value.contains("< ")) {
                value = value.replace("<", "").trim();
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` < '" + value + "' "
                        + separator.toUpperCase() + " ";
            } else if (value.contains("> ")) {
                value = value.replace(">", "").trim();
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` > '" + value + "' "
                        + separator.toUpperCase() + " ";
            } else {
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` = '" + value + "' "
                        + separator.toUpperCase() + " ";
            }
        }
        // Removes the last separator, leaving a space before the closing parenthesis.
        whereString = whereString.replaceAll(" " + separator.toUpperCase() + " $", " ");
        if (this.hasWhereClause) {
            this.whereClause += whereString + ")";
        } else {
            this.whereClause = whereString + ")";
            this.hasWhereClause = true;
        }
    }

    /**
     * Same as where(data, separator), but the group is joined to an existing clause with OR.
     */
    public void or_where(Map<String, String> data, String separator) {
        String whereString = "";
        if (this.hasWhereClause) {
            whereString = " OR (";
        } else {
            whereString = " WHERE (";
        }
        for (Map.Entry<String, String> d : data.entrySet()) {
            String value = escapeLiteral(d.getValue());

            if (value.contains("<= ")) {
                value = value.replace("<=", "").trim();
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` <= '" + value + "' "
                        + separator.toUpperCase() + " ";
            } else if (value.contains(">= ")) {
                value = value.replace(">=", "").trim();
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` >= '" + value + "' "
                        + separator.toUpperCase() + " ";
            } else if (value.contains("< ")) {
                value = value.replace("<", "").trim();
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` < '" + value + "' "
                        + separator.toUpperCase() + " ";
            } else if (value.contains("> ")) {
                value = value.replace(">", "").trim();
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` > '" + value + "' "
                        + separator.toUpperCase() + " ";
            } else {
                whereString = whereString + "`" + d.getKey().toUpperCase() + "` = '" + value + "' "
                        + separator.toUpperCase() + " ";
            }
        }
        whereString = whereString.replaceAll(" " + separator.toUpperCase() + " $", " ");
        if (this.hasWhereClause) {
            this.whereClause += whereString + ")";
        } else {
            this.whereClause = whereString + ")";
            this.hasWhereClause = true;
        }
    }

    /**
     * escapeLiteral leaves % and _ unchanged, so they still act as LIKE wildcards in value.
     */
    public void where_like(String key, String value) {
        value = escapeLiteral(value);
        if (this.hasWhereClause) {
            this.whereClause += " AND (`" + key.toUpperCase() + "` LIKE '" + value + "')";
        } else {
            this.whereClause = " WHERE (`" + key.toUpperCase() + "` LIKE '" + value + "')";
            this.hasWhereClause = true;
        }
    }

    public void or_where_like(String key, String value) {
        value = escapeLiteral(value);
        if (this.hasWhereClause) {
            this.whereClause += " OR (`" + key.toUpperCase() + "` LIKE '" + value + "')";
        } else {
            this.whereClause = " WHERE (`" + key.toUpperCase() + "` LIKE '" + value + "')";
            this.hasWhereClause = true;
        }
    }

    /**
     * The result ends with a space, for example "GROUP BY `DEPT`, `ROLE` ".
     */
    public void groupBy(String[] data) {
        this.hasGroupClause = true;
        this.groupClause = "GROUP BY ";

        for (String d : data) {
            this.groupClause += "`" + d.toUpperCase() + "`, ";
        }
        this.groupClause = this.groupClause.replaceAll(", $", " ");
    }

    /**
     * Columns are uppercased and sorted in the default order, for example "ORDER BY `NAME`, `AGE`
     * ".
     */
    public void orderBy(String[] data) {
        this.hasOrderClause = true;
        this.orderClause = "ORDER BY ";
        for (String d : data) {
            this.orderClause += "`" + d.toUpperCase() + "`, ";
        }
        this.orderClause = this.orderClause.replaceAll(", $", " ");
    }

    /**
     * A "*" entry is appended as is and ends the loop, so later columns are ignored. For example,
     * ["id","name"] gives "SELECT `ID`, `NAME`".
     */
    public void select(String[] columns) {
        String qry = "SELECT ";
        for (String p : columns) {
            if ("*".equals(p)) {
                qry += p;
                break;
            } else {
                qry += "`" + p.toUpperCase() + "`, ";
            }
        }
        qry = qry.replaceAll(", $", "");
        this.query = qry;
        this.hasSelectStatement = true;
    }

    public void select_distinct(String[] columns) {
        String qry = "SELECT DISTINCT ";
        for (String p : columns) {
            if ("*".equals(p)) {
                qry += p;
                break;
            } else {
                qry += "`" + p.toUpperCase() + "`, ";
            }
        }
        qry = qry.replaceAll(", $", "");
        this.query = qry;
        this.hasSelectStatement = true;
    }

    /**
     * Sets the table name exactly as given, without the dbName prefix that selectTable adds.
     */
    public void select(String tablename, String[] columns) {
        this.tableName = tablename;
        this.hasTableName = true;
        select(columns);
    }

    /**
     * The column is not uppercased, unlike in select. The result is labelled COUNT so it can be
     * read by that name from the ResultSet.
     */
    public void select_count(String column) {
        String qry = "";
        if ("*".equals(column)) {
            qry = "SELECT COUNT('') AS 'COUNT'";
        } else {
            qry = "SELECT COUNT(`" + column + "`) AS 'COUNT'";
        }
        this.query = qry;
        this.hasSelectStatement = true;
    }

    public void select_max(String column) {
        String qry = "";
        if ("*".equals(column)) {
            qry = "SELECT MAX('') AS 'MAX'";
        } else {
            qry = "SELECT MAX(`" + column + "`) AS 'MAX'";
        }
        this.query = qry;
        this.hasSelectStatement = true;
    }

    public void select_min(String column) {
        String qry = "";
        if ("*".equals(column)) {
            qry = "SELECT MIN('') AS 'MIN'";
        } else {
            qry = "SELECT MIN(`" + column + "`) AS 'MIN'";
        }
        this.query = qry;
        this.hasSelectStatement = true;
    }

    /**
     * Only the column and value lists are built here. getQueryString adds "INSERT INTO" and the
     * table, so a table must already be selected.
     */
    public void insert(Map<String, String> data) {
        this.query = "INSERT INTO";
        String qry = "(";
        String valuesString = " VALUES (";
        for (Map.Entry<String, String> d : data.entrySet()) {
            qry += "`" + d.getKey().toUpperCase() + "`, ";
            // Columns and values come from the same entry, so they stay paired whatever the map
            // order is.
            valuesString += "'" + escapeLiteral(d.getValue()) + "', ";
        }
        qry = qry.replaceAll(", $", ")");
        valuesString = valuesString.replaceAll(", $", "");
        valuesString += ")";
        qry += valuesString;
        this.insertClause = qry;
        this.hasInsertStatement = true;
    }

    public void insert(String tablename, Map<String, String> data) {
        this.selectTable(tablename);
        this.hasTableName = true;
        insert(data);
    }

    /**
     * The table name is not prefixed with dbName. getQueryString appends whereClause, so with no
     * where call the default "WHERE 1" applies the update to every row.
     */
    public void update(String tablename, Map<String, String> data) {
        String qry = "UPDATE `" + tablename + "` SET ";
        for (Map.Entry<String, String> d : data.entrySet()) {
            qry += "`" + d.getKey().toUpperCase() + "` = '" + escapeLiteral(d.getValue()) + "', ";
        }
        qry = qry.replaceAll(", $", "");
        this.query = qry;
        this.hasUpdateStatement = true;
    }

    /**
     * With no group or order clause, this becomes "DELETE FROM <table> <where>" in getQueryString.
     */
    public void delete() {
        this.hasDeleteStatement = true;
        this.query = "DELETE";
    }

    /**
     * Doubles backslashes and single quotes for use inside '...', for example O'Neil becomes
     * O''Neil.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Doubles backticks and turns each dot into `.` so that, once wrapped in backticks, "B.ID"
     * becomes `B`.`ID`.
     */
    private static String escapeIdentifier(String value) {
        return value.replace("`", "``").replace(".", "`.`");
    }

}
