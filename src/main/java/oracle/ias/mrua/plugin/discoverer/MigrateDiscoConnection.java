package oracle.ias.mrua.plugin.discoverer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.directory.InitialDirContext;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.plugin.PluginResourceBundle;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ldap.util.RootOracleContext;
import oracle.ldap.util.Subscriber;
import oracle.ldap.util.User;
import oracle.ldap.util.Util;
import oracle.ldap.util.UtilException;

/**
 * This class provides utility methods to:
 * - verify that the wwsso_psex_user_info$ and wwsso_psex_app_info$ tables 
 *   exist with the expected columns. This is done in method:
 *   verifyExistenceOfNamedTables
 * - verify whether or not the pstore (user_info table) has already been migrated, 
 *   this is done in method:
 *   isAlreadyUpgraded
 * - to copy the pstore data from a 10g schema to a 11g schema
 *   this is done in: 
 *   doMigrate, 
 *   which calls: 
 *   copyDataFrom10gTo11g(), 
 *   which calls: 
 *   truncateTables(), 
 *   bulkCopyPstoreDataTo_11g()
 * <br>
 * Each call of doMigrate creates a new instance of this class. If the 
 * database connection or the directory context is null, an 
 * IllegalArgumentException is thrown.
 */

public class MigrateDiscoConnection {

    // VARIABLE DECLARATION

    // Connection to the configuration schema. 
    private static Connection _con = null;

    /**
     * Static state: every public entry point and the constructor overwrite _con, _log and _ctx.
     * The static helpers read those fields, so the values from the most recent call are the ones
     * used.
     */
    private static Logger _log = null;

    private static InitialDirContext _ctx = null;

    /**
     * The three app ids are concatenated unquoted into SQL text, so they must stay plain numeric
     * literals.
     */
    protected static final String OLD_PRIVATE_APP_ID = "1325";

    protected static final String NEW_PRIVATE_APP_ID = "1327";

    protected static final String PUBLIC_APP_ID = "1326";

    private static final String LOG_NAME =
        "oracle.discoiv.connections.upgrade.MigrateDiscoConnection";

    /**
     * Counts distinct column names over both tables together, so a name present in both tables
     * counts once. OWNER is compared exactly, and the dictionary stores unquoted names in upper
     * case.
     */
    private static final String VERIFY_COLUMN_NAMES =
        "SELECT COUNT (DISTINCT COLUMN_NAME) FROM ALL_TAB_COLUMNS WHERE OWNER=? AND TABLE_NAME IN ('WWSSO_PSEX_USER_INFO$', 'WWSSO_PSEX_APP_INFO$')";

    /**
     * Must equal that combined distinct count. Adding, dropping or renaming a column in either
     * table makes verifyExistenceOfNamedTables return false.
     */
    private static final int EXPECTED_COLUMN_COUNT = 30;

    
    // PUBLIC STATIC METHODS

    /** Returns a boolean indicating whether the user_info table has already 
     *  been upgraded to the 11g schema.
     *  Returns false if the 10g wwsso_psex_user_info$ table has no records
     *  or if records remain to be upgraded, true otherwise.
     * <br>
     * If <code>con</code> is null, an IllegalArgumentException is thrown.
     * 
     * @param con a reference to the connection to be used by the upgrade 
     * tool 
     * @param log a reference to the Logger used by methods of this class 
     * to log their output
     * @param schemaName_10g  the 10g schema name
     * @param schemaName_11g  the 11g schema name
     * @return true if there is nothing left to upgrade, false otherwise
     * @throws MigrateDiscoConnectionException 
     */
    public static boolean 
        isAlreadyUpgraded(Connection con, Logger log, String schemaName_10g, 
                          String schemaName_11g) throws 
        MigrateDiscoConnectionException {
        
        // Checked before anything is assigned, so a null connection leaves the static _con and
        // _log untouched.
        if (con == null) {
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_INVALID_DB_CONNECTION");
            throw new IllegalArgumentException (msg);
        }

        // _log is set before the first printToLog call, and a null log makes that call throw
        // NullPointerException.
        _log = log;

        _con = con;
        int oldRecordCount = numRecordsInOldSchema(schemaName_10g);
        // An empty 10g table is reported as not upgraded (false), the same answer as when rows
        // remain.
        if (oldRecordCount == 0) {
            printToLog("DISCO_PSTORE_ZERO_RECORDS");
            return false;
        }
        // Counts 10g rows whose FLD_INDEX is not yet in the 11g table; see
        // getQueryToBeUpgradedConnection.
        int upgradeCount = numRecordsToBeUpgraded(schemaName_10g, schemaName_11g);
        boolean ret = false;
        printToLog("DISCO_NUM_RECORDS", 
                   new Object[] {"Discoverer Pstore", "" + upgradeCount});
        if (upgradeCount == 0) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /** Verifies that the wwsso_psex_user_info$ and wwsso_psex_app_info$ 
     *  tables exist for the given owner, by checking that together they 
     *  have the expected number of distinct columns.
     * <br>
     * If <code>con</code> is null or <code>ownerName</code> is null or 
     * blank, an IllegalArgumentException is thrown.
     * 
     * @param con a reference to the connection to be used by the upgrade 
     * tool 
     * @param ownerName the owner of the tables
     * @param log a reference to the Logger used by methods of this class 
     * to log their output
     * @return true if the tables exist with the expected columns, false 
     * otherwise
     * @throws MigrateDiscoConnectionException 
     */
    public static boolean 
        verifyExistenceOfNamedTables(Connection con, String ownerName, 
                                   Logger log) throws 
        MigrateDiscoConnectionException {
        
        if (con == null) {
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_INVALID_DB_CONNECTION");
            throw new IllegalArgumentException (msg);
        }

        // Blank means empty after trim; otherwise the name is bound exactly as given.
        if (ownerName == null || ownerName.trim().equals("")) {
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_INVALID_OWNER");
            throw new IllegalArgumentException (msg);
        }

        _con = con;

        _log = log;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        boolean ret = false;
        
        try {
            // count the distinct columns of both tables:
            stmt = _con.prepareStatement(VERIFY_COLUMN_NAMES);
            stmt.setString(1, ownerName);
            rs = stmt.executeQuery();
            // A COUNT query returns exactly one row, so this branch guards only against an
            // unexpected driver result.
            if (!rs.next()){
                String msg =
                    PluginResourceBundle.getResBundle().getString("DISCO_NO_RECORDS");                
                throw new MigrateDiscoConnectionException (msg);
            } else{
                count = rs.getInt(1);
            }
        } catch (SQLException e) {
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");                
            // The SQL text is appended to the localized message, and the SQLException is kept as
            // the cause.
            throw new 
                MigrateDiscoConnectionException(msg +
                                              VERIFY_COLUMN_NAMES, e);
        } finally {
            // The result set is closed before its statement. Both helpers accept null, which
            // covers a failed prepareStatement or executeQuery.
            MigrateDiscoConnection.closeResultSet(rs);
            MigrateDiscoConnection.closeStatement(stmt);
        }
        printToLog("DISCO_NUM_COLUMNS", new Object[] {ownerName, "" + count});
        // if all expected columns are present, return true. 
        if (count == EXPECTED_COLUMN_COUNT ) {
            ret = true; 
        } else {
            ret = false;
        }
        return ret; 
    }

    
    /** Copies the contents of the wwsso_psex_user_info$ (pstore table) of 
     *  the <code>10g</code> schema into the <code>11g</code> 
     *  wwsso_psex_user_info$ table, then moves the records of the old 
     *  private application id to the new private application id, replacing
     *  each SSO user name with the user's GUID from the directory, or with
     *  a cookie name if the user is not found.
     *  Returns true if all records to migrate were updated, false otherwise.
     *  If an error is produced during the migration, an exception is thrown.
     * <br>
     * If <code>con</code> or <code>oidCtx</code> is null, an 
     * IllegalArgumentException is thrown.
     * <br>
     * This method does not close the input connections.
     * 
     * @param con a reference to the connection to be used by the upgrade 
     * tool 
     * 
     * @param oidCtx a reference to the directory context holding the user
     * information
     * 
     * @param log a reference to the Logger used by methods of this class 
     * to log their output
     
     * @param schemaName_10g  the 10g schema name
     
     * @param schemaName_11g  the 11g schema name
     
     * @param truncateTable  whether the 11g tables are truncated first
     
     * @param upgProgress  the progress indicator to increment
     
     * @return true if all records were migrated, false otherwise
     * @throws MigrateDiscoConnectionException 
     */
    public static boolean 
        doMigrate(Connection con, InitialDirContext oidCtx, 
                  Logger log, String schemaName_10g, 
                  String schemaName_11g, boolean truncateTable, UpgradeProgress upgProgress) 
        throws MigrateDiscoConnectionException {
        // The constructor rejects a null connection or context and replaces the static _con, _log
        // and _ctx used by every helper below.
        MigrateDiscoConnection mdc = 
            new MigrateDiscoConnection(con, log, oidCtx);
        // With truncateTable false, the existing 11g rows are kept. The NEW_PRIVATE_APP_ID app row
        // is also inserted during the copy, and addAppid ignores SQL errors, so repeating that
        // insert does not stop the migration.
        mdc.copyDataFrom10gTo11g(schemaName_10g, schemaName_11g, truncateTable);
        // Add appid info before user info
        mdc.addAppid(NEW_PRIVATE_APP_ID, schemaName_11g, schemaName_11g);
        // Reads from the 11g table, after the copy, every row still under OLD_PRIVATE_APP_ID. A
        // SQLException stops the migration.
        Vector<MigrationCredentials> credentials =
            mdc.getSSOUserCredentials(OLD_PRIVATE_APP_ID, NEW_PRIVATE_APP_ID, schemaName_11g);
        PreparedStatement stmt = null;
        // Moves one row from the old to the new private app id and renames its user. The row is
        // found by user name, FLD_INDEX and old app id. The schema name goes into the SQL text as
        // given.
        String query = "update " + schemaName_11g + 
                       ".wwsso_psex_user_info$ " +
                       "set sso_username=?, app_id=? where sso_username=? " + 
                       "and fld_index=? and app_id=?";
        // Counts executed updates, not rows changed: an update that matches no row still
        // increments successfulCount.
        int successfulCount = 0;
        int toBeMigratedCount = 0;
        MigrationCredentials migrationCredentials = null;
        int step = 0;
        try {
            stmt = _con.prepareStatement(query);
            toBeMigratedCount = credentials.size();
            // With no rows, step stays 0, the loop is skipped and the method returns true.
            if (toBeMigratedCount > 0)
            {
                // Progress is reported about four times. For example, 10 rows give step 2, with
                // increments after rows 2, 4, 6, 8 and 10 (five in all). 8 rows give four
                // increments, and fewer than 4 rows give step 0 and no increments.
                step = toBeMigratedCount / DiscovererPlugin.MAX_PSTORE_STEPS;
            }
            for(int i = 0; i < toBeMigratedCount; i++){                
                migrationCredentials = credentials.get(i);
                String ssoUsername = migrationCredentials._ssousername;
                String ssoFldIndex = migrationCredentials._fld_index;
                // One directory lookup per row. Null means the user was not found or the lookup
                // raised UtilException.
                String guid = mdc.getGUIDforSSOUsername(ssoUsername);
                if (guid != null){
                    stmt.setString(1, guid);  
                }
                else{ // limit the cookie name to its last 77 characters
                    // With the prefix, the name is at most 80 characters. A null user name yields
                    // "ck_null", since Java string concatenation renders null that way.
                    stmt.setString(1, "ck_" + adjustCookyLength(ssoUsername));
                }                
                stmt.setString(2, NEW_PRIVATE_APP_ID); 
                stmt.setString(3, ssoUsername); 
                stmt.setString(4, ssoFldIndex); 
                stmt.setString(5, OLD_PRIVATE_APP_ID);
                stmt.executeUpdate();
                // inc count every X times we go through i loop.
                if (step > 0)
                { 
                    if ((i + 1 ) % step == 0)
                        {
                        printToLog(ODLLevel.TRACE, "**PSTORE - Incrementing**");
                        // upgProgress is dereferenced only when step is positive, so it must be
                        // non-null whenever four or more rows are migrated.
                        upgProgress.incCurrentCount();
                    }  
                }
                successfulCount ++ ; 
            }
            
        } catch (SQLException e) {
            StringBuffer values = new StringBuffer();
            // Rebuilds the bound values for the message, repeating the directory lookup for the
            // failing row; a failure before the first row has none.
            if (migrationCredentials != null) {
                String sso_username = mdc.getGUIDforSSOUsername(migrationCredentials._ssousername);
                if (sso_username == null){
                    sso_username = "ck_" + adjustCookyLength(migrationCredentials._ssousername);
                }
                values.append("1= " + sso_username);
                values.append("; 2= " + NEW_PRIVATE_APP_ID); 
                values.append("; 3= " + migrationCredentials._ssousername); 
                values.append("; 4= " + migrationCredentials._fld_index); 
                values.append("; 5= " + OLD_PRIVATE_APP_ID);
            }
            printToLog("Prepared statement: " + stmt);
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");                
            throw new 
                MigrateDiscoConnectionException(msg + query + ": values: " + 
                                              values.toString(), e);
        } finally {
            MigrateDiscoConnection.closeStatement(stmt);
        }
        if (toBeMigratedCount == successfulCount)
        {
            return true;
        }
        else{
            return false;
        }
     }

    /** Limits the length of a coocky to 77 characters.
     *  If it is longer, the last 77 characters of the coocky are kept.
     * 
     * @param cooky  a coocky 
     
     * @return modified coocky.
     */
    private static String adjustCookyLength(String cooky){
        // A null cooky is returned unchanged.
        if (cooky != null) //simple first check
        {
            int len = cooky.length();
            int MAX = 77;
            if (len > MAX) // if it is longer than MAX then take substring
            {
                // Keeps the tail: a 100-character value returns characters 23 to 99, 77 in all.
                return cooky.substring(len-MAX);
            }
        }
        return cooky;
    }
    

  
    /**
     * Inserts one WWSSO_PSEX_APP_INFO$ row by position, with no column list, so the 27 values must
     * match the table's column count and order. appCreator is quoted into the SQL and must not
     * contain a single quote. Returns the insert count, or 0 when a SQLException is ignored.
     */
    private int addAppid(String appId, String appCreator, String schemaName_11g) {
        int insertCount = 0;
        Statement stmt = null;
        try {
            String query = "insert into " + schemaName_11g + 
                        ".WWSSO_PSEX_APP_INFO$ values (1," + appId + 
                        ",'Discoverer','" + appCreator + 
                        "','DBAUTH','user field','passwd field'," + 
                        "null,null,null,null,null,null,"
                + "null,null,null,null,null,null,null,null,null,null," +
                  "null,null,null,'my prefs')";
            stmt = _con.createStatement();
            insertCount = stmt.executeUpdate(query);
            
        } catch (SQLException e) {

        } finally {
            MigrateDiscoConnection.closeStatement(stmt);
        }   

        return insertCount;
    }


    /**
     * Looks the user up under the default subscriber by simple name. Returns "su_" plus the GUID,
     * or null on UtilException.
     */
    private String getGUIDforSSOUsername(String ssoUsername){
        String guid = null;
        try{
            RootOracleContext roc = new RootOracleContext(_ctx);
            Subscriber sub = roc.getSubscriber(_ctx, Util.IDTYPE_DEFAULT, null, null);

            User user = sub.getUser(_ctx, Util.IDTYPE_SIMPLE, 
                                    ssoUsername, null);

            guid = "su_" + user.getGUID(_ctx);
        }
        catch (UtilException e){           
        }
        return guid;    
    }

    /**
     * Collects the (sso_username, fld_index) pairs of 11g rows with APP_ID = fromId. fromId is
     * concatenated into the SQL text. A SQLException is thrown on as a
     * MigrateDiscoConnectionException.
     */
    private Vector<MigrationCredentials> 
             getSSOUserCredentials(String fromId,
                                   String excludeId,String schemaName_11g)
        throws MigrateDiscoConnectionException {    
        Vector<MigrationCredentials> credentials = new Vector<>();
        String query = "select sso_username , fld_index from " + 
                        schemaName_11g + ".WWSSO_PSEX_USER_INFO$ " + 
                       "where APP_ID=" + fromId;
        Statement stmt = null;
        ResultSet rs = null;

        try{            
            stmt = _con.createStatement();            
            rs = stmt.executeQuery(query);
            while(rs.next()){
                String username = rs.getString("sso_username");
                String fldIndex = rs.getString("fld_index");
                MigrationCredentials migrationCredentials =
                 new MigrationCredentials(username,fldIndex);
                credentials.add(migrationCredentials);
            }
        }
        catch(SQLException e){ 
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");                
            throw new MigrateDiscoConnectionException(msg + query, e);
        } finally {
            MigrateDiscoConnection.closeResultSet(rs);
            MigrateDiscoConnection.closeStatement(stmt);
        }
        return credentials;
    }// end of getting SSO Users

    /**
     * Key of one row to migrate. As an inner class, each instance needs an enclosing
     * MigrateDiscoConnection, which getSSOUserCredentials supplies.
     */
    class MigrationCredentials{            
              String _ssousername;
              String _fld_index;
              MigrationCredentials(String username, String fld_index){
                  _ssousername = username;
                  _fld_index = fld_index;
              }

    }
    



    /**
     * Close errors are ignored so they never replace an exception already thrown from the caller's
     * try block.
     */
    private static void closeStatement(Statement stmt) {
        if (stmt == null) {
            return;
        }
        try {
            stmt.close();
        } catch (SQLException e) {
        }
    }

    private static void closeResultSet(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException e) {
        }
    }

    /**
     * Rollback errors are ignored so the caller's original SQLException is the one reported.
     */
    private static void rollback(Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.rollback();            
        } catch (SQLException e) {
        }
    }

    
   
    
    /** Logs a string.
     *  
     * 
     * @param msg a string to be published to the logger 
     */
    private static void printToLog(String msg) {
        // _log must have been set by an entry point or the constructor; otherwise this throws
        // NullPointerException.
        _log.log(ODLLevel.NOTIFICATION, msg);
    }
    
    /** Logs a string.
     *  
     * @param key, msgParams a string key and message parameters
     * to be published to the logger               
     */
    private static void printToLog(String key, Object [] msgParams) {
        // key is passed as the message. java.util.logging looks it up in the logger's resource
        // bundle, if any, and fills {0}, {1} from msgParams.
        _log.log(ODLLevel.NOTIFICATION, key, msgParams);
    }       
    
    /** Logs a string.
     *  
     * @param level, msg a string message and logging
     * level to be published to the logger               
     */
    private static void printToLog(Level level, String msg) {
        _log.log(level, msg);
    }     
    
 

    /**
     * log is not checked here; a null log fails only at the first printToLog call.
     */
    private  MigrateDiscoConnection (Connection con, Logger log, 
                                    InitialDirContext ctx) {
        if (con == null) {
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_INVALID_DB_CONNECTION");
            throw new IllegalArgumentException (msg);
        }
        if (ctx == null) {
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_INVALID_OID_CONTEXT");
            throw new IllegalArgumentException (msg);
        }  
        
        _con = con;
            
        _log = log;
        
        _ctx = ctx;

    }
    
    
    
    private void copyDataFrom10gTo11g (String schemaName_10g, 
                                       String schemaName_11g, boolean truncateTable) 
        throws MigrateDiscoConnectionException {
        if(truncateTable){
            truncateTables(schemaName_11g);
        }
        bulkCopyPstoreDataTo_11g(schemaName_10g, schemaName_11g);
    }

    /** Executes queries to truncate Discoverer tables in the 11g configuration 
     *  schema
     */
    private void truncateTables(String schemaName_11g) 
        throws MigrateDiscoConnectionException {
        // TRUNCATE commits implicitly and cannot be rolled back. If one statement fails, the later
        // ones, including the re-enable, are not run.
        String[] truncateQueries = getQueriesTruncateTable(schemaName_11g);
        Statement stmt = null;
        try {
            stmt = _con.createStatement();
            for (int i = 0; i < truncateQueries.length; i++) {
                stmt.execute(truncateQueries[i]);
            }
        } catch (SQLException e) {
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_ERROR_TRUNCATE_DATA");                
            throw new MigrateDiscoConnectionException(msg, e);
        } finally {
            MigrateDiscoConnection.closeStatement(stmt);
        }
    }

    /** Executes query to delete 10g Discoverer configuration data from
     * wwsso_psex_user_info$ table in the 11g schema.
     */
    private void deleteOldData(String schemaName_11g) 
        throws MigrateDiscoConnectionException {
        Statement stmt = null;
        String deleteQuery = getQueryDelete10gDataFrom11gTables(schemaName_11g);
        try {
            stmt = _con.createStatement();
            stmt.executeUpdate(deleteQuery);
            // Commits only on success. On SQLException the delete is rolled back before the
            // exception is rethrown.
            _con.commit();
        } catch (SQLException e) {
            MigrateDiscoConnection.rollback(_con);
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_ERROR_TRUNCATE_DATA");                
            throw new MigrateDiscoConnectionException(msg, e);
        } finally {
            MigrateDiscoConnection.closeStatement(stmt);
        }
    }



    /** Adds the application ids to the 11g schema and copies the pstore 
     *  data of the <code>schemaName_10g</code> schema into the 
     *  <code>schemaName_11g</code> schema.
     */
    private void bulkCopyPstoreDataTo_11g(String schemaName_10g,
                                          String schemaName_11g)
          throws MigrateDiscoConnectionException {
          // Add app id info
          addAppid(PUBLIC_APP_ID, schemaName_11g, 
                   schemaName_11g);         
          addAppid(OLD_PRIVATE_APP_ID, schemaName_11g, 
                   schemaName_11g);
          addAppid(NEW_PRIVATE_APP_ID, schemaName_11g, 
                   schemaName_11g);
          
          // The three app rows are inserted before the user rows are copied. addAppid ignores SQL
          // errors, so a failed insert does not stop the copy.
          try{
              // Any exception from the copy, not only SQLException, is wrapped with the localized
              // copy-error message.
              Utils.migratePstoreData(_con, schemaName_10g, schemaName_11g);             
          }catch (Exception e){
             String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_ERROR_COPY_DATA");                
              throw new MigrateDiscoConnectionException(msg, e);        
          }
    }


    /** Executes queries to determine the number of records in the 10g 
     *  schema.
     */
    private static int 
        numRecordsInOldSchema (String schemaName_10g) 
        throws MigrateDiscoConnectionException {
        int oldRecordCount = 0;
        Statement stmt = null;
        ResultSet rs = null;
        String queryNumRecordsInOldSchema =
            getNumRecordsInOldSchema(schemaName_10g);
        try {
            stmt = _con.createStatement();
            rs = stmt.executeQuery(queryNumRecordsInOldSchema);
            if (!rs.next()){
                String msg =
                    PluginResourceBundle.getResBundle().getString("DISCO_NO_RECORDS");                
                throw new MigrateDiscoConnectionException (msg);
                
            } else{
                oldRecordCount = rs.getInt(1);
            }
        } catch (SQLException e) {
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");                
            throw new 
                MigrateDiscoConnectionException(msg +
                                              queryNumRecordsInOldSchema);
        } finally {
            MigrateDiscoConnection.closeResultSet(rs);
            MigrateDiscoConnection.closeStatement(stmt);
        }
        return oldRecordCount;
    }

    /** Executes queries to determine the number of records in the 10g 
     *  schema that have to be migrated to 11g.
     */
    private static int 
        numRecordsToBeUpgraded (String schemaName_10g, 
                                String schemaName_11g) 
        throws MigrateDiscoConnectionException {
        int upgradeCount = 0; 
        Statement stmt = null;
        ResultSet rs = null;
        String toBeUpgradedQuery =
            getQueryToBeUpgradedConnection(schemaName_10g, schemaName_11g);
        
        try {
            stmt = _con.createStatement();
            rs = stmt.executeQuery(toBeUpgradedQuery);
            if (!rs.next()){
                String msg =
                    PluginResourceBundle.getResBundle().getString("DISCO_NO_RECORDS");                
                throw new MigrateDiscoConnectionException (msg);
                    
            } else{
                upgradeCount = rs.getInt(1);                
            }
        } catch (SQLException e) {
            String msg =
                PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");                
            throw new 
                MigrateDiscoConnectionException(msg +
                                              toBeUpgradedQuery);
        } finally {
            MigrateDiscoConnection.closeResultSet(rs);
            MigrateDiscoConnection.closeStatement(stmt);
        }        
        return upgradeCount;
    }
    
    
      /** Returns the SQL query to determine the number of records in the 
       *  wwsso_psex_user_info$ table of the 10g
       *  configuration schema.
       */
    private static String 
        getNumRecordsInOldSchema (String schemaName_10g) {
        // COUNT(sso_username) skips rows whose sso_username is NULL.
        String query =
            "select count (sso_username) " +
            "from "    +  schemaName_10g + ".WWSSO_PSEX_USER_INFO$ ";
        return query;
    }

    /** Returns the SQL query to determine the number of records in the 
     * wwsso_psex_user_info$ table that have to be copied from 10g to 11g.
     */
    private static String 
        getQueryToBeUpgradedConnection (String schemaName_10g, 
                                        String schemaName_11g) {
        // Counts 10g rows whose FLD_INDEX appears nowhere in the 11g table and whose APP_ID is
        // 1327 or 1326, or is 1325 with no 1327 row of the same FLD_INDEX in 10g. A NULL FLD_INDEX
        // in the 11g table makes the first NOT IN never true, giving 0. A NULL among the 10g 1327
        // rows drops only the 1325 branch.
        String query =        
            "select count (sso_username) " +
            "from " +  schemaName_10g + ".WWSSO_PSEX_USER_INFO$ " + 
            "where FLD_INDEX not in ( " +
            "select FLD_INDEX " +
            "from " + schemaName_11g + ".WWSSO_PSEX_USER_INFO$) ";
        
        query = query +         
                "and (APP_ID = " + NEW_PRIVATE_APP_ID ;
        query = query +
                " or APP_ID = " + PUBLIC_APP_ID + 
                " or (APP_ID = " + OLD_PRIVATE_APP_ID;      
        // The closing parentheses end the subquery, the 1325 branch and the OR group opened above,
        // keeping all three APP_ID cases inside one AND.
        query = query +
                " and FLD_INDEX not in " +
                " (select FLD_INDEX " +
                " from " + schemaName_10g + ".WWSSO_PSEX_USER_INFO$ " + 
                " where APP_ID = " + NEW_PRIVATE_APP_ID + ")" + 
                ")" + 
                ")";
        return query;
    }

    /** Returns the queries to truncate the config wwsso_psex_user_info$ 
     *  and wwsso_psex_app_info$ tables. 
     *  *** CAREFUL!!! -> execute only with Migrate operation when old tables
     *  haven't disappeared yet.****
     */   
    private static String [] getQueriesTruncateTable(String schemaName_11g) {
        // Order matters: Oracle refuses to truncate a table referenced by an enabled foreign key.
        // WWSSO_PSEX_USER_REF is therefore disabled before both truncates and re-enabled last.
        String [] trunc = new String[4];
        trunc[0] = "ALTER TABLE " +  schemaName_11g +
            ".WWSSO_PSEX_USER_INFO$" + 
            " DISABLE CONSTRAINT WWSSO_PSEX_USER_REF";
        trunc[1] = "TRUNCATE TABLE " +  
            schemaName_11g + ".WWSSO_PSEX_USER_INFO$";
        trunc[2] = "TRUNCATE TABLE " + 
            schemaName_11g + ".WWSSO_PSEX_APP_INFO$";
        trunc[3] = "ALTER TABLE " +  schemaName_11g +
            ".WWSSO_PSEX_USER_INFO$" + 
            " ENABLE CONSTRAINT WWSSO_PSEX_USER_REF";
        return trunc;
    }


    
    /** Generates the SQL query to copy the user data from the 10g 
     * wwsso_psex_user_info$ table into the 11g wwsso_psex_user_info$
     * structure, for APP_ID = 1326 and 1325
     *  *** CAREFUL!!! -> execute only prior to the Migrate operation! ***
     *                                 
     *  @param schemaName_10g  the 10g schema name
     
     *  @param schemaName_11g  the 11g schema name
     */
     private static String 
          getQueryInsertUserInfo(String schemaName_10g,
                              String schemaName_11g) {
       
        // APPEND requests a direct-path insert, after which Oracle allows no further access to the
        // table in the same transaction until a commit. The 26 target columns and the selected
        // columns must stay in the same order. Copies 1326 rows whose FLD_INDEX is not yet under
        // 1326 in 11g, and 1325 rows whose FLD_INDEX is not yet under 1327 in 11g.
        String copyUserInfo = "INSERT /*+ APPEND */ INTO " + 
                               schemaName_11g + ".WWSSO_PSEX_USER_INFO$ " +
                              "(SUBSCRIBER_ID "   + 
                              ",SSO_USERNAME "    +
                              ",APP_ID "          +
                              ",APP_CREATOR "     +    
                              ",FLD_INDEX "       +         
                              ",APP_USERNAME "    +
                              ",APP_PASSWORD "    +
                              ",FNAME1 "          +
                              ",FVAL1 "           +
                              ",FNAME2 "          +
                              ",FVAL2 "           +
                              ",FNAME3 "          +
                              ",FVAL3 "           +
                              ",FNAME4 "          +
                              ",FVAL4 "           +
                              ",FNAME5 "          +
                              ",FVAL5 "           +
                              ",FNAME6 "          +
                              ",FVAL6 "           +
                              ",FNAME7 "          +
                              ",FVAL7 "           +
                              ",FNAME8 "          + 
                              ",FVAL8 "           +
                              ",FNAME9 "          +
                              ",FVAL9 "           +
                              ",USER_PREFS) "     + 
                               "(SELECT SUBSCRIBER_ID "    + 
                              ",SSO_USERNAME "    +
                              ",APP_ID "          +
                              ",APP_CREATOR "     +    
                              ",FLD_INDEX "       +         
                              ",APP_USERNAME "    +
                              ",APP_PASSWORD "    +
                              ",FNAME1 "          +
                              ",FVAL1 "           +
                              ",FNAME2 "          +
                              ",FVAL2 "           +
                              ",FNAME3 "          +
                              ",FVAL3 "           +
                              ",FNAME4 "          +
                              ",FVAL4 "           +
                              ",FNAME5 "          +
                              ",FVAL5 "           +
                              ",FNAME6 "          +
                              ",FVAL6 "           +
                              ",FNAME7 "          +
                              ",FVAL7 "           +
                              ",FNAME8 "          + 
                              ",FVAL8 "           +
                              ",FNAME9 "          +
                              ",FVAL9 "           +
                              ",USER_PREFS "      +
                              "FROM " + schemaName_10g +
                              ".WWSSO_PSEX_USER_INFO$ " +
                              "WHERE (APP_ID=" + PUBLIC_APP_ID +
                              " AND FLD_INDEX NOT IN (SELECT FLD_INDEX " +
                              "FROM " + schemaName_11g + "." + 
                              "WWSSO_PSEX_USER_INFO$ where APP_ID=" 
                              + PUBLIC_APP_ID +  ")) " +
                              "OR (APP_ID=" + OLD_PRIVATE_APP_ID + 
                              " AND FLD_INDEX NOT IN " + 
                              "(SELECT FLD_INDEX FROM " + schemaName_11g +
                              ".WWSSO_PSEX_USER_INFO$ " + 
                              "where APP_ID=" + NEW_PRIVATE_APP_ID + ")))";
         return copyUserInfo;
     }
    
    /** Generates the SQL query to delete the 10g wwsso_psex_user_info$ 
     * rows from the 11g wwsso_psex_user_info$ structure.
     *  *** CAREFUL!!! -> execute only after copying data with appid 1326
     * and 1325 to current version of tables. 
     *                                 
     *  @param schemaName_11g  the 11g schema name
     */
    
    private static String 
        getQueryDelete10gDataFrom11gTables(String schemaName_11g) {
        // Removes every 1325 row from the 11g table, including rows the update loop did not move.
        String deleteOldData = "DELETE FROM " + 
            schemaName_11g + ".WWSSO_PSEX_USER_INFO$ " + 
            "WHERE APP_ID=" + OLD_PRIVATE_APP_ID;
        return deleteOldData;
    }
}
