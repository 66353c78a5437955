/*
 * Holds one MultiDB instance's configuration-file settings along with the JDBC connection and
 * statement that PinResetSeq opens for it, keeping them together until it closes them.
 */
import java.sql.Connection;
import java.sql.Statement;

/**
 * Class that contains MultiDB instance information.
 *
 */
public class MultidbInstance {

    public String       mUserName = null;
    public String       mUserPassword = null;
    public String       mConnectionUrl = null;
    public String       mInstanceName = null;
    public String       mInfranetName = null;
    /**
     * Only the instance marked primary gets pin_reset_seq checked or created.
     */
    public boolean      mPrimary = false;

    public Connection   mConnection = null;
    /**
     * Set while POID_IDS2 is read, then reused for the reset.
     */
    public Statement    mStmt = null;

    public MultidbInstance()
    {
    }

    public String toString()
    {
        // the password is masked so that it never reaches the log
        return "mUserName = " + mUserName + "\n" +
        "mUserPassword = " + (mUserPassword == null ? null : "********") + "\n" +
        "mConnectionUrl = " + mConnectionUrl + "\n" + 
        "mInstanceName = " + mInstanceName + "\n" +
        "mInfranetName = " + mInfranetName + "\n" +
        "mPrimary = " + mPrimary;
    }
}
