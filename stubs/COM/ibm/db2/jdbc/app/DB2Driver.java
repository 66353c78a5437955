// Stand-in, not the vendor's driver: replaces the DB2 JDBC driver and a DB2 server together by an
// HSQLDB file database in DB2 syntax mode, for the URLs that start with jdbc:db2:.
package COM.ibm.db2.jdbc.app;

import java.sql.DriverManager;
import java.sql.SQLException;

import standin.HsqldbStandInDriver;

public class DB2Driver extends HsqldbStandInDriver {

    static {
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public DB2Driver()
    {
        super("jdbc:db2:", "sql.syntax_db2");
    }
}
