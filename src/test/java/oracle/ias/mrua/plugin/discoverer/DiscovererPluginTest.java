/*
 * Runs the Discoverer plug-in end to end against real servers and checks what it leaves behind.
 * Once per class, startServers makes a self-signed key with keytool, starts an LDAPS directory
 * that trusts the cn=orcladmin bind, starts an H2 TCP server on a free port, and records the
 * messages logged to the "Discoverer" logger. Before each test, newSystem creates a new database
 * DB1, DB2, ... from two SQL scripts, rebuilds the directory entries and clears the recorded
 * messages. Each test builds MRUAProperties with env, calls doPrecheck or doUpgrade on a new
 * plug-in, and then checks the returned status, the logged keys, the table rows and the registry
 * row.
 */
package oracle.ias.mrua.plugin.discoverer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import oracle.ias.mrua.MRUAProperties;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in as the host does, against an H2 TCP server (through the stand-in driver) and
 * an in-memory LDAPS directory. Each test gets a new database with stubs/schema.sql and
 * test-data.sql, and a directory holding alice and bob.
 */
class DiscovererPluginTest
{
  /**
   * Used for every helper connection; precheck("wrong") is the only place a login is meant to
   * fail.
   */
  private static final String SYS_PASSWORD = "sys-pw";
  /**
   * Used both as the extra bind password of cn=orcladmin in the directory and as
   * OIDAdministratorPassword in env, so the plug-in's directory login succeeds.
   */
  private static final String ADMIN_PASSWORD = "admin-pw";
  /**
   * Stored in the guid attribute of the alice and bob entries; the expected migrated rows embed
   * them, and the cache URL embeds alice's in upper case.
   */
  private static final String ALICE_GUID = "a11ce000000000000000000000000001";
  private static final String BOB_GUID = "b0b00000000000000000000000000002";

  /**
   * JUnit creates this static directory once for the class; it holds the keystore and H2's base
   * directory.
   */
  @TempDir
  static Path s_dir;
  private static Server s_database;
  private static InMemoryDirectoryServer s_directory;
  /**
   * Only grows, so each test gets a database name no earlier test used, and no rows carry over
   * between tests.
   */
  private static int s_databaseCount = 0;
  // The plug-in's logger, and the messages (keys) it logged in the current test.
  private static final Logger s_log = Logger.getLogger("Discoverer");
  /**
   * newSystem clears this list, so within one test it keeps every key logged so far, across
   * several plug-in calls.
   */
  private static final List<String> s_logged = new ArrayList<String>();

  /**
   * Set to host:port:DBn by newSystem; connect and env both use it, so the plug-in and the checks
   * reach the same database.
   */
  private String m_connectString;

  @BeforeAll
  static void startServers() throws Exception
  {
    File keyStore = s_dir.resolve("ldap.p12").toFile();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass",
        "standin", "-alias", "ldap", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
        "SAN=dns:localhost").inheritIO().start();
    // A failed keytool run stops the class here, before any server starts.
    assertEquals(0, keytool.waitFor());
    // These properties must be set before anything builds the JVM's default SSL context, which
    // reads them once; the JNDI LDAPS connection then trusts the certificate.
    System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "standin");

    InMemoryDirectoryServerConfig config =
      new InMemoryDirectoryServerConfig("cn=OracleContext", "dc=example,dc=com");
    // Schema checking is off, so entries such as the container with defaultSubscriber, or users
    // with a guid attribute, are accepted.
    config.setSchema(null);
    // The bind succeeds for cn=orcladmin even though no such entry is ever added.
    config.addAdditionalBindCredentials("cn=orcladmin", ADMIN_PASSWORD);
    // The SSLUtil has only a key manager, because it serves the server side of the connection.
    SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "standin".toCharArray()), null);
    // Port 0 makes the listener take a free port when it starts; env reads it back with
    // getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("LDAPS", null, 0,
        ssl.createSSLServerSocketFactory(), null));
    s_directory = new InMemoryDirectoryServer(config);
    s_directory.startListening();

    int port;
    // Binding port 0 gets a free port from the system; the socket is closed so that H2 can bind
    // it.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    // -ifNotExists lets a remote connection create a new database, which is how each new DBn comes
    // into being; -baseDir keeps them in the temporary directory.
    s_database = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists",
                                        "-baseDir", s_dir.toAbsolutePath().toString()).start();

    // The plug-in asks for the logger under its name "Discoverer", so it gets this same logger;
    // the static s_log reference keeps it, and so the handler, alive, because the log manager
    // holds loggers only weakly.
    s_log.addHandler(new Handler()
    {
      public void publish(LogRecord record)
      {
        // getMessage gives the raw key, because the bundle lookup happens only when a formatter
        // runs.
        s_logged.add(record.getMessage());
      }

      public void flush()
      {}

      public void close()
      {}
    });
  }

  @AfterAll
  static void stopServers()
  {
    // true also closes any client connections that are still open.
    s_directory.shutDown(true);
    s_database.stop();
  }

  @BeforeEach
  void newSystem() throws Exception
  {
    // The pre-increment makes the first test use DB1.
    m_connectString = "localhost:" + s_database.getPort() + ":DB" + (++s_databaseCount);
    // This first connection creates the new database.
    try (Connection connection = connect(SYS_PASSWORD))
    {
      // The schema script must run before the data script, which fills its tables; both paths
      // resolve against the working directory.
      for (Path script : new Path[] { Paths.get("stubs/schema.sql"),
                                      Paths.get("src/test/resources/test-data.sql") })
      {
        try (Reader reader = Files.newBufferedReader(script))
        {
          RunScript.execute(connection, reader);
        }
      }
    }
    // Restores the directory fully, for example bob after the test that deletes him.
    s_directory.clear();
    s_directory.add("dn: cn=OracleContext", "objectClass: container", "cn: OracleContext",
                    "defaultSubscriber: dc=example,dc=com");
    s_directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    addUser("alice", ALICE_GUID);
    addUser("bob", BOB_GUID);
    // Cleared last, so any message logged during setup is dropped as well.
    s_logged.clear();
  }

  @Test
  void precheckOnFreshSystemReturnsZero()
  {
    assertEquals(0, precheck(SYS_PASSWORD));
    // A precheck can return 0 and still log this key, so the key is checked separately.
    assertFalse(s_logged.contains("DISCO_UNEXPECTED_ERROR"));
  }

  @Test
  void upgradeMigratesPortletMetadataAndStoredCredentials() throws Exception
  {
    MRUAProperties env = env("DEV", SYS_PASSWORD);
    assertEquals(0, plugin(env).doUpgrade(env));
    // The env is new, so the count is only what this one upgrade added.
    assertEquals(20, env.getCmdEnv().getUpgradeProgress().getCurrentCount());

    // Removes the XML declaration, so the comparison does not depend on how the writer formats it.
    assertEquals("NEW_11 <portlet><owner guid=\"" + ALICE_GUID + "\" name=\"alice\"/></portlet>",
                 query("SELECT INS_ID || ' ' || UTF8TOSTRING(INS_PROPERTY) FROM " +
                       "DEV_DISCOVERER.PTM5_INSTANCE WHERE INS_SURRGT_PK = 11")
                     .replaceFirst("<\\?xml[^>]*>", ""));
    // The upper-case GUID in the URL and the lower-case owner are both expected as shown.
    assertEquals("http://h/p?s=1[guid=" + ALICE_GUID.toUpperCase() + "] " + ALICE_GUID,
                 query("SELECT CCH_URL || ' ' || CCH_CONN_OWNER FROM DEV_DISCOVERER.PTM5_CACHE"));
    assertEquals(BOB_GUID + " <customizations id=\"" + BOB_GUID + "\"/>",
                 query("SELECT CINF_ID || ' ' || UTF8TOSTRING(CINF_PROPERTY) FROM " +
                       "DEV_DISCOVERER.PTM5_CUSTOMINFO WHERE CINF_SURRGT_PK = 22")
                     .replaceFirst("<\\?xml[^>]*>", ""));
    // Each custominfo row of an instance keeps its own document.
    assertEquals(ALICE_GUID + " <customizations id=\"" + ALICE_GUID + "\"/>, " +
                 "0 <customizations id=\"default\"><rows>9</rows></customizations>",
                 query("SELECT LISTAGG(CINF_ID || ' ' || UTF8TOSTRING(CINF_PROPERTY), ', ') " +
                       "WITHIN GROUP (ORDER BY CINF_SURRGT_PK) FROM " +
                       "DEV_DISCOVERER.PTM5_CUSTOMINFO WHERE CINF_INS_SURRGT_FK = 11")
                     .replaceAll("<\\?xml[^>]*>", ""));
    assertEquals("1", query("SELECT COUNT(*) FROM DEV_DISCOVERER.PTM5_SCHEDULE"));
    // The source's next value was 50.
    assertEquals("1050", query("SELECT DEV_DISCOVERER.PTM5_INS_SURRGT_PK.NEXTVAL FROM DUAL"));

    // Both credentials are decrypted with 'new-key' inside the query, so the comparison is on
    // plain text; ordering by APP_ID and then SSO_USERNAME fixes the sequence.
    assertEquals("1326 PUBLIC scott/tiger, 1327 ck_dave dave-db/dave-pw, 1327 su_" + ALICE_GUID +
                 " alice-db/alice-pw",
                 query("SELECT LISTAGG(APP_ID || ' ' || SSO_USERNAME || ' ' || " +
                       "DEV_DISCOVERER_PS.wwsso_api_private.decrypt(APP_USERNAME, 'new-key') || " +
                       "'/' || DEV_DISCOVERER_PS.wwsso_api_private.decrypt(APP_PASSWORD, " +
                       "'new-key'), ', ') WITHIN GROUP (ORDER BY APP_ID, SSO_USERNAME) " +
                       "FROM DEV_DISCOVERER_PS.WWSSO_PSEX_USER_INFO$"));
    assertEquals("11.1.1.7.0 VALID", registry("DEV"));
  }

  @Test
  void secondUpgradeReturnsOne()
  {
    MRUAProperties env = env("DEV", SYS_PASSWORD);
    assertEquals(0, plugin(env).doUpgrade(env));
    // The same database, now upgraded, gives status 1 on a second run.
    assertEquals(1, plugin(env).doUpgrade(env));
  }

  @Test
  void failedInstanceIsRolledBackAndTheRerunTruncatesAndMigratesAgain() throws Exception
  {
    // Without bob's entry, his GUID cannot be resolved and one instance fails.
    s_directory.delete("uid=bob,dc=example,dc=com");
    MRUAProperties env = env("DEV", SYS_PASSWORD);
    assertEquals(13, plugin(env).doUpgrade(env));
    assertTrue(s_logged.contains("DISCO_10G_CORRUPT_RECORD"));
    // Instance 11 is migrated, while 12 keeps its old ID, so only the failed instance was rolled
    // back.
    assertEquals("11 NEW_11, 12 12", query("SELECT LISTAGG(INS_SURRGT_PK || ' ' || INS_ID, ', ') " +
        "WITHIN GROUP (ORDER BY INS_SURRGT_PK) FROM DEV_DISCOVERER.PTM5_INSTANCE"));
    assertEquals("11.1.1.7.0 INVALID", registry("DEV"));

    // A row that the source does not hold shows whether the target tables were truncated.
    update("INSERT INTO DEV_DISCOVERER.PTM5_SCHEDULE VALUES (99, NULL, NULL, 11)");
    // With bob back, the rerun can migrate instance 12.
    addUser("bob", BOB_GUID);
    assertEquals(0, plugin(env).doUpgrade(env));
    assertEquals("NEW_11, NEW_12", query("SELECT LISTAGG(INS_ID, ', ') WITHIN GROUP " +
        "(ORDER BY INS_ID) FROM DEV_DISCOVERER.PTM5_INSTANCE"));
    // Only 41 is left, so row 99 was removed by the rerun.
    assertEquals("41", query("SELECT LISTAGG(SCD_SURRGT_PK, ', ') FROM DEV_DISCOVERER.PTM5_SCHEDULE"));
    assertEquals("11.1.1.7.0 VALID", registry("DEV"));
  }

  @Test
  void upgradeReturns13AndMarksItInvalidWhenTheOldAppRowsCannotBeListed() throws Exception
  {
    // An APP_ID that is no number makes the listing of the target's 1325 rows fail.
    update("ALTER TABLE DEV_DISCOVERER_PS.WWSSO_PSEX_USER_INFO$ DROP CONSTRAINT " +
           "DEV_DISCOVERER_PS.WWSSO_PSEX_USER_REF");
    update("ALTER TABLE DEV_DISCOVERER_PS.WWSSO_PSEX_USER_INFO$ ALTER COLUMN APP_ID VARCHAR2(10)");
    update("INSERT INTO DEV_DISCOVERER_PS.WWSSO_PSEX_USER_INFO$ (APP_ID, FLD_INDEX) " +
           "VALUES ('none', 9)");
    MRUAProperties env = env("DEV", SYS_PASSWORD);
    // Status 13, with the registry row marked INVALID.
    assertEquals(13, plugin(env).doUpgrade(env));
    assertEquals("11.1.1.7.0 INVALID", registry("DEV"));
  }

  @Test
  void precheckReturns13ForMissingColumnMissingSourceEntryAndWrongPassword() throws Exception
  {
    assertEquals(13, precheck("wrong"));
    assertTrue(s_logged.contains("CANNOT_CONNECT_TO_SOURCE_DATABASE"));

    // These changes stay in place for the later checks in this test; each assertTrue only shows
    // that the key was logged at some point in the test so far.
    update("DELETE FROM SCHEMA_VERSION_REGISTRY WHERE MRC_NAME = 'SRC10G'");
    assertEquals(13, precheck(SYS_PASSWORD));
    assertTrue(s_logged.contains("MRUA_MISSING_COMPONENT_10G"));

    // The SRC10G entry is still missing here, yet the 11g check still runs and logs its key.
    update("ALTER TABLE DEV_DISCOVERER_PS.WWSSO_PSEX_APP_INFO$ DROP COLUMN APP_TYPE");
    assertEquals(13, precheck(SYS_PASSWORD));
    assertTrue(s_logged.contains("DISCO_11G_DB_OBJECTS_NOT_FOUND"));
  }

  @Test
  void upgradeWithAppserverTargetReturns13MovesNothingAndMarksItInvalid() throws Exception
  {
    MRUAProperties env = env("APPSERVER", SYS_PASSWORD);
    assertEquals(13, plugin(env).doUpgrade(env));
    // No instance row was copied for the APPSERVER target.
    assertEquals("0", query("SELECT COUNT(*) FROM DEV_DISCOVERER.PTM5_INSTANCE"));
    assertEquals("11.1.1.7.0 INVALID", registry("APPSERVER"));
  }

  /**
   * Settings left out of this list read as null.
   */
  private MRUAProperties env(String targetMrc, String sysPassword)
  {
    Properties settings = new Properties();
    settings.setProperty("DBConnectString", m_connectString);
    settings.setProperty("SYSUserName", "SYS");
    settings.setProperty("SYSPassword", sysPassword);
    settings.setProperty("SourceMrc", "SRC10G");
    settings.setProperty("TargetMrc", targetMrc);
    settings.setProperty("OIDHost", "localhost");
    // The LDAPS listener's actual port, chosen at start.
    settings.setProperty("OIDSSLPort", String.valueOf(s_directory.getListenPort()));
    settings.setProperty("OIDAdministratorPassword", ADMIN_PASSWORD);
    return new MRUAProperties(settings);
  }

  // Builds the plug-in and runs its precheck with one environment, as the host does.
  private int precheck(String sysPassword)
  {
    MRUAProperties env = env("DEV", sysPassword);
    return plugin(env).doPrecheck(env);
  }

  private static DiscovererPlugin plugin(MRUAProperties env)
  {
    // The name "Discoverer" makes the plug-in log through s_log; TRACE is the level name passed to
    // the plug-in.
    return new DiscovererPlugin("Discoverer", "Discoverer", "Component", "TRACE", env);
  }

  private static void addUser(String name, String guid) throws Exception
  {
    // Users sit directly under dc=example,dc=com with uid as their naming attribute.
    s_directory.add("dn: uid=" + name + ",dc=example,dc=com", "objectClass: inetOrgPerson",
                    "uid: " + name, "guid: " + guid);
  }

  private Connection connect(String password) throws Exception
  {
    // Loading the class registers the driver with DriverManager.
    Class.forName("oracle.jdbc.OracleDriver");
    return DriverManager.getConnection("jdbc:oracle:thin:@" + m_connectString, "SYS AS SYSDBA",
                                       password);
  }

  /**
   * Returns only the first column of the first row; values bind to the ? markers in order, from
   * index 1.
   */
  private String query(String sql, String... values) throws Exception
  {
    try (Connection connection = connect(SYS_PASSWORD);
         PreparedStatement stmt = connection.prepareStatement(sql))
    {
      for (int i = 0; i < values.length; i++)
      {
        stmt.setString(i + 1, values[i]);
      }
      ResultSet rs = stmt.executeQuery();
      rs.next();
      return rs.getString(1);
    }
  }

  private void update(String sql) throws Exception
  {
    // Each call opens its own connection; JDBC's default auto-commit makes the change visible to
    // the plug-in's connections at once.
    try (Connection connection = connect(SYS_PASSWORD);
         Statement stmt = connection.createStatement())
    {
      stmt.executeUpdate(sql);
    }
  }

  private String registry(String mrc) throws Exception
  {
    // Selects by MRC name alone and reads the first row returned.
    return query("SELECT VERSION || ' ' || STATUS FROM SCHEMA_VERSION_REGISTRY WHERE MRC_NAME = ?",
                 mrc);
  }
}
