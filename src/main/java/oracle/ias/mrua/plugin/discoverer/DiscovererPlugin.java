package oracle.ias.mrua.plugin.discoverer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.DirectoryUtils;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.RepQueries;
import oracle.ias.mrua.Util;
import oracle.ias.mrua.plugin.BasePlugin;
import oracle.ias.mrua.plugin.PluginResourceBundle;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.version.SchemaVersion;

/**
 * DiscovererPlugin
 * 
 * Upgrades Discoverer portlet metadata stored in the 10g DISCOVERER5 and ORASSO schemas into the
 * corresponding 11g schemas.
 */

public final class DiscovererPlugin extends BasePlugin
{
  // We expect to find the 10g Discoverer5 schema with this name.
  private static final String DISCOVERER5_SCHEMA_NAME_10G = "DISCOVERER5";

  /**
   * Owner of the 10g portlet store tables, passed as the owner name for the 10g pstore checks and
   * migration.
   */
  private static final String PSTORE_SCHEMA_NAME_10G = "ORASSO";

  private static final String PSTORE_SCHEMA_OWNER_NAME_10G = "ORASSO";

  // We expect to find the corresponding 11g schemas with this name
  private static final String SCHEMA_NAME_SUFFIX = "_DISCOVERER";

  /**
   * Appended after SCHEMA_NAME_SUFFIX. For a target MRC prefix DEV the schemas are DEV_DISCOVERER
   * and DEV_DISCOVERER_PS.
   */
  private static final String ADDITIONAL_SCHEMA_NAME_SUFFIX = "_PS";

  /**
   * Every connection from getConnection logs in with this user name and the SYS password; the
   * target schema is then chosen with ALTER SESSION rather than by logging in as that schema.
   */
  private static final String SYS_USER = "SYS AS SYSDBA";

  private static final String OID_USER = "cn=orcladmin";

  private static final String DEFAULT_DB_TYPE = "Oracle";

  private static final String VALID_REGISTRY_STATUS = "VALID";

  // Source and target versions of the upgrade
  private static final String UPGRADE_SOURCE_VERSION = "10.1.2";

  /**
   * Compared as a prefix by isValidVersion, so "11" accepts a registry version such as
   * "11.1.1.7.0".
   */
  private static final String UPGRADE_TARGET_VERSION = "11";

  /**
   * doUpgrade tops the shared progress counter up to this many steps for the whole plugin run.
   */
  protected static final int MAX_UPGRADE_STEPS = 20;
  protected static final int MAX_PORTLET_STEPS = 15;
  protected static final int MAX_PSTORE_STEPS = 4;

  /**
   * Constructor
   * 
   * @param pluginName
   * @param displayName
   * @param pluginType
   * @param logLevel
   * @param env
   */
  public DiscovererPlugin(String pluginName, String displayName, String pluginType, String logLevel, MRUAProperties env)
  {
    super(pluginName, displayName, pluginType, logLevel, env);
  }

  /**
   * Prechecks target Discoverer schema
   * 
   * @param env
   * @return 0 on success, 13 on fatal error
   */
  public int doPrecheck(MRUAProperties env)
  {
    // Any exception from discoPrecheck becomes status 13, so callers only ever see a return code.
    int status = 0;
    printToLog("DISCO_PRECHECK_START");
    printMRUAProperties(env);

    try
    {
      status = discoPrecheck(env);
    }
    catch (Exception e)
    {
      printError("DISCO_UNEXPECTED_ERROR", new Object[]
      { "precheck", e });
      printToLog(dumpStackTrace(e));
      status = 13;
    }
    printToLog("DISCO_PRECHECK_END");
    return status;
  }

  /**
   * Upgrades Discoverer 10g portlet metadata to 11g. Increases plugin count based on number of
   * steps executed by this method.
   * 
   * @param env
   * @return 0 on success, 1 if already upgraded, 13 on fatal error
   */
  public int doUpgrade(MRUAProperties env)
  {
    printToLog("DISCO_UPGRADE_START");
    printMRUAProperties(env);
    int status = 0;
    UpgradeProgress upgProgress = env.getCmdEnv().getUpgradeProgress();
    // Counter value before the run, used afterwards to work out how many of the plugin's steps
    // were not reported.
    int beforeUpgradeCount = upgProgress.getCurrentCount();

    try
    {
      status = discoUpgrade(env);
    }
    catch (Exception e)
    {
      printError("DISCO_UNEXPECTED_ERROR", new Object[]
      { "upgrade", e });
      printToLog(dumpStackTrace(e));
      status = 13;
    }
    // increment progress based on # of steps remaining
    int balanceSteps = beforeUpgradeCount + MAX_UPGRADE_STEPS - upgProgress.getCurrentCount();
    if (balanceSteps > 0)
    {
      printTrace("**DiscovererPlugin - Incrementing " + balanceSteps + " **");
      upgProgress.incCurrentCount(balanceSteps);
    }
    printToLog("DISCO_UPGRADE_END");

    return status;
  }

  /**
   * Verifies that the 10g source and 11g target Discoverer schema objects exist and that the
   * version registry entries are valid.
   * 
   * @param env
   * @return 0 on success, 13 on fatal error
   * @throws SQLException
   * @throws ClassNotFoundException
   * @throws MigrateDiscoConnectionException
   * @throws PortletMetadataMigrationException
   */
  private int discoPrecheck(MRUAProperties env) throws SQLException, ClassNotFoundException,
      PortletMetadataMigrationException, MigrateDiscoConnectionException
  {
    int status = 0;
    SchemaVersion sver = null;
    Connection discoverer5SchemaConn = null;
    Connection pstoreSchemaConn = null;

    try
    {
      // The SchemaVersion logs in with the SYS credentials and starts in the target MRC namespace.
      sver = getSchemaVersion(env);
      sver.setMRCNamespace(env.getTargetMrc());

      // Test DB connection by connecting as sys
      printToLog("DISCO_TEST_DB_CONNECT");
      if (!testDBConnection(sver, env))
      {
        printError("CANNOT_CONNECT_TO_SOURCE_DATABASE");
        status = 13;
        return status;
      }

      String targetMRC = env.getTargetMrc();
      if (targetMRC == null || targetMRC.trim().equals("") ||
          targetMRC.trim().equals("APPSERVER"))
      {
        printError("DISCO_11G_SCHEMA_NOT_FOUND");
      }
      String discoverer5SchemaName_11g = targetMRC + SCHEMA_NAME_SUFFIX;
      String pstoreSchemaName_11g = discoverer5SchemaName_11g + ADDITIONAL_SCHEMA_NAME_SUFFIX;

      printTrace("11g Target MRC: " + targetMRC);
      printTrace("11g schema name: " + discoverer5SchemaName_11g);

      // Both checks below use these two SYS connections. Owner names are passed explicitly, so the
      // same connections serve the 10g and the 11g schemas.
      discoverer5SchemaConn = getConnection(env, discoverer5SchemaName_11g);
      pstoreSchemaConn = getConnection(env, pstoreSchemaName_11g);

      // Verify existence of 10g schemas discoverer5 and orasso.
      printToLog("DISCO_TEST_SCHEMA_OBJECTS", new Object[]
      { "10g" });
      // The 10g tables are checked first; a missing table in either schema ends the precheck with
      // 13.
      if (!verifyExistenceOfNamedTables(discoverer5SchemaConn, DISCOVERER5_SCHEMA_NAME_10G,
                                        pstoreSchemaConn, PSTORE_SCHEMA_NAME_10G))
      {
        printError("DISCO_10G_DB_OBJECTS_NOT_FOUND");
        status = 13;
        return status;
      }

      // Verify existence of 11g schemas discoverer5 and orasso.
      printToLog("DISCO_TEST_SCHEMA_OBJECTS", new Object[]
      { "11g" });
      if (!verifyExistenceOfNamedTables(discoverer5SchemaConn, discoverer5SchemaName_11g,
                                        pstoreSchemaConn, pstoreSchemaName_11g))
      {
        printError("DISCO_11G_DB_OBJECTS_NOT_FOUND");
        status = 13;
        return status;
      }

      // Verify Discoverer 10g source schema registry entry.
      sver.setMRCNamespace(env.getSourceMrc());
      printToLog("DISCO_TEST_VERSION_REGISTRY", new Object[]
      { "10g" });
      if (!sver.hasRegistryEntry("DISCOVERER", env.getSourceMrc()))
      {
        printError("MRUA_MISSING_COMPONENT_10G", new Object[]
        { "DISCOVERER" });
        status = 13;
        return status;
      }

      // Verify 10g Discoverer registry status is VALID
      if (!isValidRegistryStatus(sver))
      {
        printError("DISCO_10G_SCHEMA_INVALID");
        status = 13;
        return status;
      }

      // Verify 11g Target Discoverer registry entry for version and status
      printToLog("DISCO_TEST_VERSION_REGISTRY", new Object[]
      { "11g" });
      sver.setMRCNamespace(env.getTargetMrc());
      // An 11g version must start with UPGRADE_TARGET_VERSION only when the entry is already
      // marked UPGRADED.
      if ("UPGRADED".equals(sver.getStatusFromRegistry("DISCOVERER")) &&
          !isValidVersion(sver, UPGRADE_TARGET_VERSION))
      {
        printError("DISCO_11G_SCHEMA_INVALID");
        status = 13;
        return status;
      }

      boolean alreadyUpgraded = isAlreadyUpgraded(discoverer5SchemaConn,
                                                  DISCOVERER5_SCHEMA_NAME_10G,
                                                  discoverer5SchemaName_11g, pstoreSchemaConn,
                                                  PSTORE_SCHEMA_NAME_10G, pstoreSchemaName_11g);

      // In the precheck an already migrated system is not an error and returns 0, unlike
      // doUpgrade, which returns 1.
      if (alreadyUpgraded)
      {
        printToLog("ALREADY UPGRADED", ODLLevel.WARNING);
        status = 0;
        return status;
      }

    } finally
    {
      // Runs on every early return as well, so both connections are always closed.
      closeConnection(discoverer5SchemaConn);
      closeConnection(pstoreSchemaConn);
    }

    return status;
  }

  /**
   * Creates a database connection as SYS. Sets current schema to schemaName. All future SQL
   * statement executions against this connection should be aware which schema it is operating
   * against.
   * 
   * @param env
   * @param schemaName
   * @return Connection
   * @throws ClassNotFoundException
   * @throws SQLException
   */
  private Connection getConnection(MRUAProperties env, String schemaName) throws SQLException,
      ClassNotFoundException
  {
    // The connection is made as SYS; the switch to schemaName only changes how unqualified object
    // names resolve.
    // connect as sys
    Connection conn = getConnectionToRepos(SYS_USER, env.getSYSPassword(),
                                           env.getDBConnectString());

    // commits are issued explicitly
    conn.setAutoCommit(false);
    printTrace("DB connection: " + env.getDBConnectString());
    printTrace("Schema: " + schemaName);
    // Callers rely on the current schema having been set before the connection is returned; a
    // connection whose schema cannot be set is closed.
    try
    {
      changeDBUser(conn, schemaName);
    }
    catch (SQLException e)
    {
      closeConnection(conn);
      throw e;
    }

    return conn;
  }

  /**
   * Changes the current schema for a Connection.
   * 
   * @param conn
   * @param schemaName
   * @throws SQLException
   */
  private void changeDBUser(Connection conn, String schemaName) throws SQLException
  {
    // Rejects null before it is concatenated into the statement, where it would become the text
    // "null".
    if (schemaName == null)
    {
      String msg = PluginResourceBundle.getResBundle().getString("DISCO_SCHEMA_NULL");
      throw new SQLException(msg);
    }
    // change current schema for discoverer
    String query = "ALTER SESSION SET CURRENT_SCHEMA = " + schemaName;
    Statement stmt = conn.createStatement();
    stmt.execute(query);
    stmt.close();
    conn.commit();
  }

  /**
   * Creates a Connection to passed in schema.
   * 
   * @param schema
   * @param password
   * @param dbConnect
   * @return the new Connection
   * @throws ClassNotFoundException
   * @throws SQLException
   */
  private Connection getConnectionToRepos(String schema, String password, String dbConnect)
      throws ClassNotFoundException, SQLException
  {
    // Loads the Oracle thin driver so DriverManager can find it for the jdbc:oracle:thin URL.
    Class.forName("oracle.jdbc.OracleDriver");
    String connectString = "jdbc:oracle:thin:@" + dbConnect;
    return DriverManager.getConnection(connectString, schema, password);
  }

  /**
   * Looks up the password of a database schema in OID.
   */
  private final String getSchemaPassword(MRUAProperties pEnv, String pSchemaName) throws Exception
  {
    RepQueries repQueries = new RepQueries();
    String pwd = repQueries.getDBSchemaPassword(pEnv.getOIDHost(), pEnv.getOIDSSLPort(),
                                                pEnv.getOIDAdministrator(),
                                                pEnv.getOIDAdministratorPassword(), pSchemaName,
                                                pEnv.getDBGlobalName());

    return pwd;
  }

  // ////////////////////// UTILITY METHODS///////////////////////////////////////

  /**
   * Prints message to Util.printlnToOutLog.
   * 
   * @param msg
   */
  private static void announce(String msg)
  {
    Util.printlnToOutLog(msg);
  }

  /**
   * Prints message to plugin logger with NOTIFICATION level
   * 
   * @param msg
   */
  private void printToLog(String msg)
  {
    m_logger.log(ODLLevel.NOTIFICATION, msg);
  }

  /**
   * Prints message to plugin logger with NOTIFICATION level
   * 
   * @param key
   * @param values
   */
  private void printToLog(String key, Object[] values)
  {
    m_logger.log(ODLLevel.NOTIFICATION, key, values);
  }

  /**
   * Prints debug message to log with TRACE level.
   * 
   * @param msg
   */
  private void printTrace(String msg)
  {
    m_logger.log(ODLLevel.TRACE, msg);
  }

  /**
   * Prints message to plugin logger with specified level
   * 
   * @param msg
   * @param level
   */
  private void printToLog(String msg, Level level)
  {
    m_logger.log(level, msg);
  }

  /**
   * Prints error message to plugin logger with ERROR level
   * 
   * @param msg
   */
  private void printError(String msg)
  {
    m_logger.log(ODLLevel.ERROR, msg);
  }

  /**
   * Prints error message to plugin logger with ERROR level
   * 
   * @param msg
   * @param vars
   */
  private void printError(String msg, Object[] vars)
  {
    m_logger.log(ODLLevel.ERROR, msg, vars);
  }

  /**
   * Prints message to plugin log and Util.printlnToOutLog.
   * 
   * @param msg
   */
  @SuppressWarnings("unused")
  private void printToAllLogs(String msg)
  {
    printToLog(msg);
    Util.printlnToOutLog(msg);
  }

  /**
   * A null Throwable gives an empty string, so the result can always be logged.
   */
  protected static String dumpStackTrace(Throwable t)
  {
    if (t == null)
    {
      return "";
    }

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    return sw.toString();
  }

  /**
   * Closes database connection associated with conn.
   * 
   * @param conn
   */
  private void closeConnection(Connection conn)
  {
    // Close failures are ignored so cleanup in a finally block does not replace the exception or
    // status already being returned.
    if (conn != null)
    {
      try
      {
        conn.close();
      }
      catch (SQLException ignore)
      {}
    }
  }

  /**
   * Tests a database connection as the given schema, using its password from OID.
   * 
   * @param schemaname
   * @return boolean
   */
  private boolean testDBConnectionUsingRepAPI(SchemaVersion sver, MRUAProperties env,
                                              String schemaname) throws Exception
  {
    String password = getSchemaPassword(env, schemaname);

    return sver.connectToDatabase(schemaname, password, env.getDBConnectString(),
                                  DEFAULT_DB_TYPE);
  }

  /**
   * Tests a database connection as the SYS user, using connectToDatabase of the repository api.
   * 
   * @return boolean
   */
  private boolean testDBConnection(SchemaVersion sver, MRUAProperties env)
  {
    boolean sysConnection = sver.connectToDatabase(env.getSYSUserName(), env.getSYSPassword(),
                                                   env.getDBConnectString(), DEFAULT_DB_TYPE);
    return sysConnection;
  }

  /**
   * Method isValidRegistryStatus.
   * 
   * @return boolean if registry status is VALID
   */
  private boolean isValidRegistryStatus(SchemaVersion sver) throws SQLException
  {
    boolean isValid = false;
    String status = sver.getStatusFromRegistry("DISCOVERER");
    // Case-insensitive; a missing status counts as not valid.
    if (status != null && status.toUpperCase().equals(VALID_REGISTRY_STATUS))
    {
      isValid = true;
    }
    return isValid;
  }

  /**
   * Method isValidVersion. Checks that registry version starts with the passed in version.
   * 
   * @return boolean valid if version in registry corresponds with version param
   */
  private boolean isValidVersion(SchemaVersion sver, String expectedVer) throws SQLException
  {
    boolean isValid = false;
    String version = sver.getVersionFromRegistry("DISCOVERER");
    // Prefix match, so "11" accepts "11.1.1.7.0". A missing version counts as not valid.
    if (version != null && version.startsWith(expectedVer))
    {
      isValid = true;
    }
    return isValid;
  }

  /**
   * Returns true if both the Discoverer5 and the Pstore metadata have already been migrated.
   */
  private boolean isAlreadyUpgraded(Connection discoverer5SchemaConn,
                                    String discoverer5SchemaName_10g,
                                    String discoverer5SchemaName_11g, Connection pstoreSchemaConn,
                                    String pstoreSchemaName_10g, String pstoreSchemaName_11g)
      throws PortletMetadataMigrationException, MigrateDiscoConnectionException
  {
    /* Was Portlet Metadata (Portlet Definitions) migrated for Discoverer5 Schema? */
    boolean isUpgradedDisco5 = PortletMetadataMigration.isAlreadyUpgraded(discoverer5SchemaConn,
                                                                          m_logger,
                                                                          discoverer5SchemaName_10g,
                                                                          discoverer5SchemaName_11g);
    /* Was Portlet Metadata migrated for Pstore? */
    boolean isUpgradedPstore = MigrateDiscoConnection.isAlreadyUpgraded(pstoreSchemaConn, m_logger,
                                                                        pstoreSchemaName_10g,
                                                                        pstoreSchemaName_11g);
    /* return true if both succeed */
    boolean isUpgraded = (isUpgradedDisco5 && isUpgradedPstore);

    return isUpgraded;
  }

  /**
   * Returns true if the expected Discoverer5 and Pstore tables are found.
   */
  private boolean verifyExistenceOfNamedTables(Connection discoverer5Conn,
                                               String discoverer5OwnerName, Connection pstoreConn,
                                               String pstoreOwnerName)
      throws PortletMetadataMigrationException, MigrateDiscoConnectionException
  {
    /* Were the correct Discoverer5 tables found? */
    boolean isVerifiedDisco5 = PortletMetadataMigration.verifyExistenceOfNamedTables(discoverer5Conn,
                                                                                     discoverer5OwnerName,
                                                                                     m_logger);
    /* Were the correct Pstore tables found? */
    boolean isVerifiedPstore = MigrateDiscoConnection.verifyExistenceOfNamedTables(pstoreConn,
                                                                                   pstoreOwnerName,
                                                                                   m_logger);
    /* return true if both succeed */
    boolean isVerified = (isVerifiedDisco5 && isVerifiedPstore);

    return isVerified;
  }

  private SchemaVersion getSchemaVersion(MRUAProperties env) throws SQLException
  {
    return new SchemaVersion(env.getSYSUserName(), env.getSYSPassword(), env.getDBConnectString(),
                             DEFAULT_DB_TYPE);
  }

  /**
   * Upgrades Discoverer portlet metadata from the 10g DISCOVERER5 and ORASSO schemas into the
   * 11g schemas.
   * 
   * @param env
   *          MRUAProperties
   * @return 0 on success, 1 if already upgraded, 13 on fatal error
   */
  private int discoUpgrade(MRUAProperties env) throws SQLException, NamingException,
      ClassNotFoundException, PortletMetadataMigrationException, MigrateDiscoConnectionException
  {
    // Every path that ends normally sets the status, so an exception leaves 13 and the component
    // is marked invalid.
    int status = 13;
    Connection discoverer5SchemaConn = null;
    Connection pstoreSchemaConn = null;
    SchemaVersion sver = null;
    InitialDirContext ctx = null;

    try
    {
      // Registry updates through sver go to the target MRC namespace for the rest of the upgrade.
      sver = getSchemaVersion(env);
      sver.setMRCNamespace(env.getTargetMrc());

      // Verify MRP namespace has not defaulted to APPSERVER
      String targetMRC = env.getTargetMrc();
      // Same guard as the precheck, but here it is fatal: the component is marked invalid and
      // nothing is migrated.
      if (targetMRC == null || targetMRC.trim().equals("") ||
          targetMRC.trim().equals("APPSERVER"))
      {
        printError("DISCO_11G_SCHEMA_NOT_FOUND");
        sver.setComponentInvalid("DISCOVERER");
        return 13;
      }

      String discoverer5SchemaName_11g = targetMRC + SCHEMA_NAME_SUFFIX;
      String pstoreSchemaName_11g = discoverer5SchemaName_11g + ADDITIONAL_SCHEMA_NAME_SUFFIX;

      printTrace("11g Target MRC: " + targetMRC);
      printTrace("11g schema name: " + discoverer5SchemaName_11g);

      boolean alreadyUpgraded = false;
      boolean truncateTable = false;

      // The registry alone can mark the run as already done: version 11.1.1.7.0, VALID, and the
      // schema recorded as upgraded. Version 11.1.1.7.0 with INVALID instead sets truncateTable,
      // which is passed on to both migrations.
      if (true == sver.hasRegistryEntry("DISCOVERER"))
      {
        String versionString = sver.getVersionFromRegistry("DISCOVERER");
        String statusString = sver.getStatusFromRegistry("DISCOVERER");

        if ("11.1.1.7.0".equals(versionString) &&
            VALID_REGISTRY_STATUS.equals(statusString) &&
            true == sver.schemaHasBeenUpgraded("DISCOVERER", discoverer5SchemaName_11g))
        {
          alreadyUpgraded = true;
        }
        else if ("11.1.1.7.0".equals(versionString) &&
                 "INVALID".equals(statusString))
        {
          truncateTable = true;
          printTrace("Schema Version registry status is invalid.");
        }
      }

      // Marked as upgrading before any connection is opened or data is changed.
      sver.setComponentUpgrading("DISCOVERER", discoverer5SchemaName_11g);

      // create database connections
      discoverer5SchemaConn = getConnection(env, discoverer5SchemaName_11g);
      pstoreSchemaConn = getConnection(env, pstoreSchemaName_11g);

      // create connection to OID
      ctx = getOIDContext(env);

      // When the registry did not settle it, the migrated tables themselves are checked.
      if (!alreadyUpgraded)
      {
        alreadyUpgraded = isAlreadyUpgraded(discoverer5SchemaConn, DISCOVERER5_SCHEMA_NAME_10G,
                                            discoverer5SchemaName_11g, pstoreSchemaConn,
                                            PSTORE_SCHEMA_NAME_10G, pstoreSchemaName_11g);
      }

      // truncateTable wins over alreadyUpgraded, so an INVALID registry entry forces the migration
      // to run again even when the data looks migrated.
      if (alreadyUpgraded && truncateTable == false)
      {
        printTrace("Already upgraded");
        // Status 1 is treated as success by the finally block, which then marks the component
        // valid.
        status = 1;
        sver.setComponentUpgraded("DISCOVERER", "11.1.1.7.0");
        // we don't care about test schema objects at this point
        return status;
      }

      // Upgrade and verify the schema objects belonging to the Discoverer5 and ORASSO 11g schemas.
      printToLog("DISCO_UPGRADE_VALIDATE");
      UpgradeProgress upgProgress = env.getCmdEnv().getUpgradeProgress();
      // Returns 0 only if both schemas migrated; each schema has already been committed or rolled
      // back on its own.
      status = massageData(discoverer5SchemaConn, DISCOVERER5_SCHEMA_NAME_10G,
                           discoverer5SchemaName_11g, pstoreSchemaConn, PSTORE_SCHEMA_NAME_10G,
                           pstoreSchemaName_11g, truncateTable, ctx, upgProgress);

      // Recorded as upgraded whatever massageData returned; the finally block marks the component
      // invalid when status is neither 0 nor 1.
      sver.setComponentUpgraded("DISCOVERER", "11.1.1.7.0");

      // Test Discoverer 5 target schema for both table objects and columns
      printToLog("DISCO_TEST_TABLES_COLS");
      // Checks the 11g tables again after migration; failing here turns an otherwise successful
      // run into 13.
      if (!verifyExistenceOfNamedTables(discoverer5SchemaConn, discoverer5SchemaName_11g,
                                        pstoreSchemaConn, pstoreSchemaName_11g))
      {
        status = 13;
        printError("DISCO_11G_DB_OBJECTS_NOT_FOUND");
      }
    } finally
    {
      // Set registry entry based on status
      printTrace("Set Schema version registrty entry for Discoverer as valid/invalid");

      // 0 (migrated) and 1 (already upgraded) are the only statuses that leave the component
      // valid. Without a registry object there is nothing to mark.
      if ((sver != null) && (status != 0) && (status != 1))
      {
        sver.setComponentInvalid("DISCOVERER");
      }
      else if (sver != null)
      {
        sver.setComponentValid("DISCOVERER");
      }
      // close connections
      closeConnection(discoverer5SchemaConn);
      closeConnection(pstoreSchemaConn);
      if (ctx != null)
      {
        try
        {
          ctx.close();
        }
        catch (NamingException ignore)
        {}
      }
    }
    return status;
  }

  /**
   * Migrates the Discoverer5 and Pstore metadata, committing or rolling back each connection.
   */
  private int massageData(Connection discoverer5SchemaConn, String discoverer5SchemaName_10g,
                          String discoverer5SchemaName_11g, Connection pstoreSchemaConn,
                          String pstoreSchemaName_10g, String pstoreSchemaName_11g,
                          boolean truncateTable, InitialDirContext ctx, UpgradeProgress upgProgress)
      throws SQLException, MigrateDiscoConnectionException, PortletMetadataMigrationException
  {
    /* Upgrade and validate 11g schemas */
    printTrace("Upgrade and validate 11g " + discoverer5SchemaName_11g + " schema for correctness");
    // Progress item name is set before each migration so the displayed item matches the schema
    // being processed.
    String ppCurrentItem = PluginResourceBundle.getResBundle().getString("DISCO_PORTLET_PROVIDER_UPGRADING");
    upgProgress.setCurrentItemName(ppCurrentItem);
    // The Discoverer5 work is committed or rolled back before the pstore migration starts. A later
    // pstore failure therefore does not undo committed Discoverer5 changes.
    boolean isDiscoverer5UpgradeSuccess = PortletMetadataMigration.migrate(discoverer5SchemaConn,
                                                                           ctx, m_logger,
                                                                           discoverer5SchemaName_10g,
                                                                           discoverer5SchemaName_11g,
                                                                           truncateTable,
                                                                           upgProgress);
    if (isDiscoverer5UpgradeSuccess)
    {
      printTrace("Committing Discoverer5 schema changes");
      discoverer5SchemaConn.commit();
    }
    else
    {
      printTrace("Rolling back DB changes");
      discoverer5SchemaConn.rollback();
    }

    /* Upgrade and validate 11g schemas */
    printTrace("Upgrade and validate 11g " + pstoreSchemaName_11g + " schema for correctness");
    String pstoreCurrentItem = PluginResourceBundle.getResBundle().getString("DISCO_PSTORE_UPGRADING");
    upgProgress.setCurrentItemName(pstoreCurrentItem);
    // Runs even when the Discoverer5 migration failed and was rolled back.
    boolean isPstoreUpgradeSuccess = MigrateDiscoConnection.doMigrate(pstoreSchemaConn, ctx,
                                                                      m_logger,
                                                                      pstoreSchemaName_10g,
                                                                      pstoreSchemaName_11g,
                                                                      truncateTable, upgProgress);
    if (isPstoreUpgradeSuccess)
    {
      printTrace("Committing DB changes");
      pstoreSchemaConn.commit();
    }
    else
    {
      printTrace("Rolling back DB changes");
      pstoreSchemaConn.rollback();
    }

    int status = 0;
    // Either failure makes the whole result 13.
    if (isDiscoverer5UpgradeSuccess && isPstoreUpgradeSuccess)
    {
      status = 0;
    }
    else
    {
      status = 13;
    }

    return status;
  }

  /**
   * Method printMRUAProperties.
   * 
   * @param env
   */
  private void printMRUAProperties(MRUAProperties env)
  {
    printTrace("PluginType: " + getPluginType());
    printTrace("TypeOfUpgrade: " + env.getTypeOfUpgrade());
    printTrace("OracleHome: " + env.getOracleHome());
    printTrace("DBConnectString: " + env.getDBConnectString());
    printTrace("HostPortSid: " + env.getHostPortSid());
    printTrace("OracleSid: " + env.getOracleSid());
    printTrace("RepcaOracleHome: " + env.getRepcaOracleHome());
    printTrace("OIDAdministrator: " + env.getOIDAdministrator());
    printTrace("OIDHost: " + env.getOIDHost());
    printTrace("OIDSSLPort: " + env.getOIDSSLPort());
    printTrace("DBGlobalName: " + env.getDBGlobalName());
    printTrace("DBConnectAlias: " + env.getDBConnectAlias());
    printTrace("TmpDir: " + env.getTempDir());
    printTrace("DBVersion: " + env.getDBVersion());
    printTrace("VersioningPackage: " + env.getVersioningPackage());
    printTrace("MainLogPath: " + env.getMainLogPath());
    printTrace("OutLogPath: " + env.getOutLogPath());
    printTrace("MRCDir: " + env.getMRCDir());
    printTrace("MRCVersion: " + env.getMrcVersion());
    printTrace("SourceMRC: " + env.getSourceMrc());
    printTrace("TargetMRC: " + env.getTargetMrc());
    printTrace("ErrorMode: " + env.getErrorMode());
    printTrace("ErrorMode: " + env.getErrorMode());
    printTrace("CheckMode: " + env.getCheckMode());
    printTrace("UpgradeMode: " + env.getUpgradeMode());
    printTrace("XMLFileName: " + env.getXmlFileName());
    printTrace("DatabaseProductName: " + env.getDatabaseProductName());
    printTrace("DatabaseProductVersion: " + env.getDatabaseProductVersion());
    printTrace("DriverName: " + env.getDriverName());
    printTrace("DriverVersion: " + env.getDriverVersion());
    printTrace("SourceType: " + env.getSourceType());
    printTrace("SourceConnectString: " + env.getSourceConnectString());
    printTrace("SourceUserName: " + env.getSourceUserName());
    printTrace("SourceDatabaseProductName: " + env.getSourceDatabaseProductName());
    printTrace("SourceDatabaseProductVersion: " + env.getSourceDatabaseProductVersion());
    printTrace("SourceDriverName: " + env.getSourceDriverName());
    printTrace("SourceDriverVersion: " + env.getSourceDriverVersion());
    printTrace("TargetType: " + env.getTargetType());
    printTrace("TargetConnectString: " + env.getTargetConnectString());
    printTrace("TargetUserName: " + env.getTargetUserName());
    printTrace("TargetDatabaseProductName: " + env.getTargetDatabaseProductName());
    printTrace("TargetDatabaseProductVersion: " + env.getTargetDatabaseProductVersion());
    printTrace("TargetDriverName: " + env.getTargetDriverName());
    printTrace("TargetDriverVersion: " + env.getTargetDriverVersion());
  }

  private InitialDirContext getOIDContext(MRUAProperties env) throws NamingException
  {
    // Binds to OID as cn=orcladmin with the administrator password on the SSL port.
    return DirectoryUtils.getDirCtx(env.getOIDHost(), env.getOIDSSLPort(), OID_USER,
                                    env.getOIDAdministratorPassword(), true);
  }
}
