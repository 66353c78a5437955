// Stand-in, not the vendor's driver: replaces the Oracle JDBC driver and an Oracle server together
// by an HSQLDB file database in Oracle syntax mode, for the URLs that start with jdbc:oracle:.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import standin.HsqldbStandInDriver;

public class OracleDriver extends HsqldbStandInDriver {

    // ORA-02289: sequence does not exist
    private static final int SEQUENCE_NOT_FOUND = 2289;
    // HSQLDB's code for "user lacks privilege or object not found"
    private static final int OBJECT_NOT_FOUND = -5501;

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OracleDriver()
    {
        super("jdbc:oracle:", "sql.syntax_ora");
    }

    /**
     * The connection and its statements are wrapped so that a missing sequence is reported with the
     * error code the server gives it.
     */
    public Connection connect(String url, Properties info) throws SQLException
    {
        Connection connection = super.connect(url, info);
        if (connection == null) {
            return null;
        }
        return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                Object result = call(connection, method, args);
                return result instanceof Statement ? wrap((Statement)result) : result;
            });
    }

    private static Statement wrap(Statement statement)
    {
        return (Statement)Proxy.newProxyInstance(Statement.class.getClassLoader(),
            new Class<?>[] { Statement.class }, (proxy, method, args) -> {
                try {
                    return call(statement, method, args);
                } catch (SQLException e) {
                    // the program reads the error code only where it asks a sequence for nextval
                    if (e.getErrorCode() == OBJECT_NOT_FOUND
                        && String.valueOf(args[0]).toLowerCase().contains("nextval")) {
                        throw new SQLException("ORA-02289: sequence does not exist", "42000",
                                               SEQUENCE_NOT_FOUND, e);
                    }
                    throw e;
                }
            });
    }

    private static Object call(Object target, Method method, Object[] args)
        throws Throwable
    {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
