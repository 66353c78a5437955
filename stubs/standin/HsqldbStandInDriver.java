// Stand-in, not a vendor's code: the part that the stand-in drivers in stubs/ share. Each of them
// replaces a database's JDBC driver and its server together by an HSQLDB file database.
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class HsqldbStandInDriver implements Driver {

    private final String urlPrefix;
    private final String syntaxMode;

    /**
     * urlPrefix is the start of the URLs this driver accepts, syntaxMode the HSQLDB setting that
     * makes it understand the vendor's SQL, such as sql.syntax_ora.
     */
    protected HsqldbStandInDriver(String urlPrefix, String syntaxMode)
    {
        this.urlPrefix = urlPrefix;
        this.syntaxMode = syntaxMode;
    }

    /**
     * The part of the URL after its last ':' names the database file. The syntax mode takes effect
     * only when this creates the database, and shutdown=true writes the sequence values to the file
     * when the last connection closes. User and password in info are passed on.
     */
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url)) {
            return null;
        }
        return DriverManager.getConnection("jdbc:hsqldb:file:" + url.substring(url.lastIndexOf(':') + 1)
                                           + ";" + syntaxMode + "=true;shutdown=true", info);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(urlPrefix);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
