/*
 * Configures the connection settings and connects, then builds a count over a three-table join
 * with one condition and prints the resulting SQL without running it.
 */
import Core.Database.DB;
import Core.Database.Database;

import java.sql.SQLException;

public class dummyDatabase {

    public static void main(String[] args) throws SQLException{
        Database.config("localhost", "example_user", "root", "project_database");
        DB db = new DB(true);
        db.joinTables(new String[]{"t1", "t2", "t3"});
        db.select_count("id");
        db.where("password", "admin");
        System.out.println(db.getQueryString());
    }
}
