/*
 * Keeps the connection settings as shared static state; config builds a MySQL JDBC URL from host
 * and database name and stores the credentials.
 */
package Core.Database;

public class Database {
    protected static String connectionUrl = "";
    protected static String username = "";
    protected static String password = "";
    protected static String dbName = "";

    public static void config(String host, String user, String pass, String name) {
        connectionUrl = "jdbc:mysql://" + host + "/" + name;
        username = user;
        password = pass;
        dbName = name;
    }
}
