/*
 * Copies Discoverer portlet metadata from a 10g schema into an 11g schema over one JDBC
 * connection, then rewrites the copied rows so that users are identified by directory GUIDs rather
 * than SSO names. migrate first bulk-copies the partition, instance, custominfo, cache and
 * schedule rows that 11g lacks and recreates the 11g sequences above the 10g values. It then lists
 * the 11g instances whose ins_id lacks the NEW_ prefix. For each one it prefixes the id, adds an
 * owner GUID to the instance XML, and rewrites cache URLs, cache owners and custominfo ids and
 * XML, committing per instance or rolling back. isAlreadyUpgraded and verifyExistenceOfNamedTables
 * are separate checks. All working state sits in static fields that each entry point overwrites,
 * so calls share one connection, logger, directory context and GUID cache.
 */
package oracle.ias.mrua.plugin.discoverer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Callers use the static entry points; the private constructor is reached only from migrate, and
 * every method works on the static fields rather than on per-instance state.
 */
public class PortletMetadataMigration
{

  /**
   * A custominfo row whose cinf_id trims to this value keeps its id, and no GUID is written into
   * its XML.
   */
  private static final String CINF_ID_DEFAULT = "0";

  private static final String LOG_NAME = 
    "oracle.discoverer.applications.portletprovider.upgrade.PortletMetadataMigration";

  /**
   * These column names are used both to build SQL text and to read and update result-set columns
   * by name, so renaming one changes both uses.
   */
  private static final String INS_PROPERTY = "ins_property";

  private static final String INS_SURRGT_PK = "ins_surrgt_pk";

  private static final String CCH_URL = "cch_url";

  private static final String CCH_CONN_OWNER = "cch_conn_owner";

  private static final String CINF_ID = "cinf_id";

  private static final String CINF_PROPERTY = "cinf_property";


  /**
   * These table names are also the selectors that readBlob and updateResultSet compare with equals
   * to choose the blob column and the rewrite routine.
   */
  private static final String PTM5_INSTANCE = "ptm5_instance";

  private static final String PTM5_CACHE = "ptm5_cache";

  private static final String PTM5_CUSTOMINFO = "ptm5_custominfo";


  /**
   * The instance XML must hold exactly one owner element carrying name and guid attributes; the
   * custominfo XML must hold exactly one customizations element whose id is replaced.
   */
  private static final String TAG_OWNER = "owner";

  private static final String ATTR_SSOUSER = "name";

  private static final String ATTR_GUID = "guid";

  private static final String TAG_CUSTOMIZATIONS = "customizations";

  private static final String ATTR_ID = "id";

  /**
   * getNewCacheUrl builds a regex from these markers and replaces the first "[sso=word]" in a
   * cache URL with "[guid=GUID]".
   */
  private static final String CACHEKEY_SSOUSER = "[sso=";

  private static final String CACHEKEY_GUID = "[guid=";

  private static final String CACHEKEY_DELIMITER = "]";

  /**
   * verifyExistenceOfNamedTables needs exactly this many distinct column names across the seven
   * PTM5 tables. A name shared by two tables counts once, so the value is a count of names, not of
   * columns.
   */
  private static final int EXPECTED_NUM_COLUMNS = 50;

  /**
   * A migrated instance has this prefix on its ins_id, so the NOT LIKE 'NEW_%' filter lists only
   * pending instances and a rerun skips those already committed.
   */
  private static final String INSTANCE_PREFIX = "NEW_";

  /**
   * Added to each 10g next sequence value before the 11g sequence is recreated; a 10g NEXTVAL of
   * 4321 gives an 11g MINVALUE of 5321.
   */
  private static final long SEQ_OFFSET = 1000;

  /**
   * Each of these sequences is read from the 10g schema and then dropped and recreated in the 11g
   * schema, in array order.
   */
  private static final String[] SEQUENCE_NAME_ARRAY =
  { "PTM5_PTN_SURRGT_PK", "PTM5_PLT_SURRGT_PK", "PTM5_INS_SURRGT_PK",
    "PTM5_CINF_SURRGT_PK", "PTM5_CCH_SURRGT_PK", "PTM5_CCH_ID",
    "PTM5_SCD_SURRGT_PK" };

  /**
   * The owner is a bind parameter compared exactly with ALL_TAB_COLUMNS.OWNER, so it must match
   * the dictionary's spelling and case; COUNT gives one row even when nothing matches.
   */
  private static final String VERIFY_COLUMN_NAMES =
    "SELECT COUNT (DISTINCT COLUMN_NAME) " + "FROM ALL_TAB_COLUMNS " +
    "WHERE OWNER=? " + "AND TABLE_NAME IN ('PTM5_INSTANCE', 'PTM5_PORTLET', " + 
    "'PTM5_PARTITION', 'PTM5_CUSTOMINFO', " +
    "'PTM5_CACHE', 'PTM5_SCHEDULE', " + "'PTM5_VERSION')";

  /**
   * The connection is shared by every method and replaced by each public entry point and by the
   * constructor; nothing here closes it except closeConnection.
   */
  private static Connection _con;

  private static Logger _log;

  private static InitialDirContext _ctx;

  /**
   * The surrogate keys are kept as strings read from ins_surrgt_pk; each is parsed back to a long
   * after trimming wherever it is bound into a query.
   */
  private static List<String> _instancesToBeMigrated;

  /**
   * Maps an SSO name to its GUID. The map is recreated for each migrate run, filled by directory
   * lookups in getGuid, and also filled from owner elements that already carry a guid.
   */
  private static Map<String, String> _cacheGuid;

  /**
   * Holds one parsed custominfo document per row, in the order the rows were read. readBlob
   * replaces the list for each instance, and updateResultSetCustomInfo consumes it by position.
   */
  private static List<XMLDocument> _cinfoDocs;

  /**
   * Returns true only when the 10g schema has instances and every one of their keys is among the
   * 11g instances whose ins_id starts with NEW_. For example, 5 such 11g rows for 5 10g instances
   * give a count of 0 and true, while 3 of them give 2 and false.
   */
  public static boolean isAlreadyUpgraded(Connection con, Logger log,
                                          String a_schemaName_10g,
                                          String a_schemaName_11g) throws PortletMetadataMigrationException
  {

    if (con == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_DB_CONNECTION");
      throw new IllegalArgumentException(msg);
    }
    _con = con;
    _log = log;

    int countRecordsIn10g = countRecordsIn10g(a_schemaName_10g);
    // An empty 10g source is reported as not upgraded rather than as upgraded.
    if (countRecordsIn10g == 0)
    {
      printToLog("DISCO_PORTLET_ZERO_RECORDS");
      return false;
    }

    int countRecordsToUpgrade =
      countInstancesToBeMigrated(a_schemaName_10g, a_schemaName_11g);
    printToLog("DISCO_NUM_RECORDS",
               new Object[] { "Discoverer5", "" + countRecordsToUpgrade });

    if (countRecordsToUpgrade == 0)
      return true;

    return false;
  }

  /**
   * Checks the 11g table set by counting distinct column names for the owner and returns true only
   * on an exact match with EXPECTED_NUM_COLUMNS; either more or fewer names give false.
   */
  public static boolean verifyExistenceOfNamedTables(Connection con,
                                                     String schemaName,
                                                     Logger log) throws PortletMetadataMigrationException
  {

    if (con == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_DB_CONNECTION");
      throw new IllegalArgumentException(msg);
    }
    // A blank or whitespace-only owner is rejected before it reaches the query.
    if (schemaName == null || schemaName.trim().equals(""))
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_OWNER");
      throw new IllegalArgumentException(msg);
    }
    _con = con;
    _log = log;

    int colCount = countColumns(schemaName);
    printToLog("DISCO_NUM_COLUMNS", new Object[] { schemaName, "" + colCount });

    if (colCount == EXPECTED_NUM_COLUMNS)
      return true;
    return false;
  }

  /**
   * Runs the whole migration in a fixed order: construct, which sets the statics and a fresh GUID
   * cache; copy and recreate sequences; list pending keys; then migrate and commit each key.
   * Returns true only when every listed instance committed, so a run with zero pending instances
   * also returns true.
   */
  public static boolean migrate(Connection con, InitialDirContext ctx,
                                Logger log, String a_schemaName_10g,
                                String a_schemaName_11g,
                                boolean truncateTable,
                                UpgradeProgress upgProgress) throws PortletMetadataMigrationException
  {

    PortletMetadataMigration pmm = new PortletMetadataMigration(con, log, ctx, a_schemaName_11g);

    pmm.copyDataFrom10gTo11g(a_schemaName_10g, a_schemaName_11g, truncateTable);

    // Instances whose ins_id does not yet carry the NEW_ prefix still need migrating
    pmm.getInstancesToBeMigrated(a_schemaName_11g);

    // The list is read from the static field that getInstancesToBeMigrated just replaced.
    int numInstances = _instancesToBeMigrated.size();
    printTrace("Number of records to be migrated in this run: " + 
               numInstances);

    int successfulCount = 0;
    int step = 0;

    // This uses integer division. With fewer instances than DiscovererPlugin.MAX_PORTLET_STEPS the
    // step is 0, and the check below never advances progress. With a step of 25, progress advances
    // after instances 25, 50, 75 and so on.
    if (numInstances > 0)
      step = numInstances / DiscovererPlugin.MAX_PORTLET_STEPS;

    for (int i = 0; i < numInstances; i++)
    {
      String pKey = _instancesToBeMigrated.get(i);
      // The commit follows all three table rewrites, so an instance that fails part way is rolled
      // back instead of committed, and the loop continues with the next key.
      try
      {
        pmm.migrateInstanceKey(pKey, a_schemaName_11g);
        pmm.commit(pKey);
        successfulCount++;
      }
      catch (PortletMetadataMigrationException e)
      {
        // The log entry names the failing key and gives the DELETE statements from deleteCommand
        // for that key.
        printError("DISCO_10G_CORRUPT_RECORD",
                   new Object[] { pKey, deleteCommand(pKey) });

        printToLog(DiscovererPlugin.dumpStackTrace(e));
        rollback(_con);
      }
      if (step > 0 && (i + 1) % step == 0)
      {
        printTrace("**Portlet - Incrementing** ");
        upgProgress.incCurrentCount();
      }
    }
    // A count comparison: one failed instance among many makes the whole run report false, even
    // though the others stay committed.
    if (successfulCount == numInstances)
      return true;
    return false;
  }


  /**
   * The instance table is rewritten first. addGuidInInsProperty stores an owner's existing
   * name-to-GUID pair in _cacheGuid, so later cache and custominfo lookups for that name can avoid
   * the directory.
   */
  private void migrateInstanceKey(String pKey,
                                  String a_schemaName_11g) throws PortletMetadataMigrationException
  {

    printTrace("Upgrading ins_id: " + pKey);
    migrateInstance(pKey, a_schemaName_11g);
    migrateCache(pKey, a_schemaName_11g);
    migrateCustomInfo(pKey, a_schemaName_11g);
  }

  /**
   * The blob is parsed before it is set to EMPTY_BLOB, because the parsed document is then the
   * only copy of its content. The FOR UPDATE select then returns the emptied blob, which
   * updateResultSetInstance fills with the changed document.
   */
  private void migrateInstance(String pKey,
                               String a_schemaName_11g) throws PortletMetadataMigrationException
  {
    updateInsID(getQueryUpdateInstance(a_schemaName_11g), pKey);

    XMLDocument doc =
      readBlob(PTM5_INSTANCE, getQueryInstancesBlob(a_schemaName_11g), pKey);
    executeUpdate(getQueryInstanceEmptyBlob(a_schemaName_11g), pKey);
    updateInstanceKey(PTM5_INSTANCE, getQueryInstancesForUpdate(a_schemaName_11g),
                      pKey, doc);
  }

  /**
   * Cache rows hold no XML, so no document is read; only the URL and owner columns of the
   * instance's cache rows change.
   */
  private void migrateCache(String pKey,
                            String a_schemaName_11g) throws PortletMetadataMigrationException
  {
    updateInstanceKey(PTM5_CACHE, getQueryCacheForUpdate(a_schemaName_11g), pKey,
                      null);
  }

  /**
   * readBlob parses every custominfo row of the instance into _cinfoDocs before the update empties
   * all of those rows' blobs. Each row must therefore be written back from its saved document.
   */
  private void migrateCustomInfo(String pKey,
                                 String a_schemaName_11g) throws PortletMetadataMigrationException
  {
    XMLDocument doc =
      readBlob(PTM5_CUSTOMINFO, getQueryCustomInfoBlob(a_schemaName_11g),
               pKey);
    executeUpdate(getQueryCustomInfoEmptyBlob(a_schemaName_11g), pKey);
    updateInstanceKey(PTM5_CUSTOMINFO,
                      getQueryCustomInfoForUpdate(a_schemaName_11g), pKey,
                      doc);
  }

  /**
   * When no connection is set this returns without committing; SQLException is wrapped so that
   * migrate's catch rolls the instance back.
   */
  private void commit(String ins) throws PortletMetadataMigrationException
  {
    if (_con == null)
      return;

    printTrace("Committing: " + ins);
    try
    {
      _con.commit();
    }
    catch (SQLException e)
    {
      throw new PortletMetadataMigrationException(e);
    }
  }

  /**
   * Applies the NEW_ prefix to the instance's ins_id. pKey must be a decimal long after trimming,
   * or Long.parseLong throws NumberFormatException.
   */
  private void updateInsID(String a_query,
                           String pKey) throws PortletMetadataMigrationException
  {
    PreparedStatement stmt = null;
    try
    {
      stmt = _con.prepareStatement(a_query);
      stmt.setLong(1, Long.parseLong(pKey.trim()));
      stmt.execute();
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + a_query, e);
    }
    finally
    {
      closeStatement(stmt);
    }
  }

  /**
   * Opens a forward-only, updatable cursor on the rows selected FOR UPDATE for the key, and hands
   * it to the table-specific rewrite. Those routines close the result set; this method closes only
   * the statement.
   */
  private void updateInstanceKey(String table, String a_query, String pKey,
                                 XMLDocument doc) throws PortletMetadataMigrationException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long insPK = Long.parseLong(pKey.trim());
    try
    {
      stmt =
          _con.prepareStatement(a_query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      stmt.setLong(1, insPK);
      rs = stmt.executeQuery();

      updateResultSet(table, rs, doc);
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + a_query, e);
    }
    finally
    {
      closeStatement(stmt);
    }
  }

  /**
   * Dispatches by table name. A null or unrecognised name raises DISCO_INVALID_TABLE_NAME, and for
   * PTM5_CACHE the document is ignored.
   */
  private void updateResultSet(String tableName, ResultSet rs,
                               XMLDocument doc) throws PortletMetadataMigrationException,
                                                       SQLException
  {
    if (rs == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_RESULTSET");
      throw new PortletMetadataMigrationException(msg);
    }
    if (tableName == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_TABLE_NAME");
      throw new PortletMetadataMigrationException(msg);
    }
    if (tableName.equals(PTM5_INSTANCE))
    {
      updateResultSetInstance(rs, doc);
    }
    else if (tableName.equals(PTM5_CACHE))
    {
      updateResultSetCache(rs);
    }
    else if (tableName.equals(PTM5_CUSTOMINFO))
    {
      updateResultSetCustomInfo(rs, doc);
    }
    else
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_TABLE_NAME");
      throw new PortletMetadataMigrationException(msg);
    }
  }

  /**
   * Only the first matching row's document is returned. For custominfo, every row's document is
   * also kept in _cinfoDocs, in the order read, for updateResultSetCustomInfo. No matching row
   * raises DISCO_NO_RECORDS, and a null parse result raises DISCO_INVLAID_BLOB.
   */
  private XMLDocument readBlob(String tableName, String a_query,
                               String pKey) throws PortletMetadataMigrationException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long insPK = Long.parseLong(pKey.trim());
    XMLDocument instanceDoc = null;
    String blobColumn = null;
    // The table name selects the blob column to read; the cache table has no blob here and is
    // rejected.
    if (tableName.equals(PTM5_INSTANCE))
    {
      blobColumn = INS_PROPERTY;
    }
    else if (tableName.equals(PTM5_CUSTOMINFO))
    {
      blobColumn = CINF_PROPERTY;
    }
    else
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_TABLE_NAME");
      throw new PortletMetadataMigrationException(msg);
    }
    try
    {
      // The statement has no FOR UPDATE; the rows are locked later by the separate FOR UPDATE
      // query in updateInstanceKey.
      stmt =
          _con.prepareStatement(a_query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      stmt.setLong(1, insPK);
      rs = stmt.executeQuery();

      Blob blob = null;
      if (rs.next())
      {
        blob = rs.getBlob(blobColumn);
      }
      else
      {
        String msg =
          PluginResourceBundle.getResBundle().getString("DISCO_NO_RECORDS");
        throw new PortletMetadataMigrationException(msg);
      }
      instanceDoc = getXMLDocument(blob.getBinaryStream());
      if (tableName.equals(PTM5_CUSTOMINFO))
      {
        // A new list is created for each custominfo read, so documents from the previous instance
        // never carry over; the first row's document is also the returned one.
        _cinfoDocs = new ArrayList<>();
        _cinfoDocs.add(instanceDoc);
        while (rs.next())
          _cinfoDocs.add(getXMLDocument(rs.getBlob(blobColumn).getBinaryStream()));
      }
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + a_query, e);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    // getXMLDocument returns whatever the parser produced, and a null result is reported as an
    // invalid blob.
    if (instanceDoc == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVLAID_BLOB");
      throw new PortletMetadataMigrationException(msg);
    }
    return instanceDoc;
  }

  /**
   * Binds the parsed key, runs the query and closes its result set without reading any row.
   */
  private void executeQuery(String a_query,
                            String pKey) throws PortletMetadataMigrationException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = _con.prepareStatement(a_query);
      long key = Long.parseLong(pKey.trim());
      stmt.setLong(1, key);
      rs = stmt.executeQuery();
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + a_query, e);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
  }

  /**
   * Runs a single-key update, here the statements that reset a blob column to EMPTY_BLOB() for one
   * instance.
   */
  private void executeUpdate(String a_query,
                             String pKey) throws PortletMetadataMigrationException
  {
    PreparedStatement stmt = null;
    try
    {
      stmt = _con.prepareStatement(a_query);
      stmt.setLong(1, Long.parseLong(pKey.trim()));
      stmt.execute();
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + a_query, e);
    }
    finally
    {
      closeStatement(stmt);
    }
  }

  /**
   * Uses only the first row of the FOR UPDATE result. It adds the owner GUID to the document and
   * writes it as UTF-8 into that row's blob through BlobStream. The stream is closed before
   * updateRow so that the written bytes are in place when the row is saved.
   */
  private void updateResultSetInstance(ResultSet rs,
                                       XMLDocument instanceDoc) throws PortletMetadataMigrationException,
                                                                       SQLException
  {

    Blob insProperty = null;

    if (rs.next())
    {
      insProperty = rs.getBlob(INS_PROPERTY);
    }
    else
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_NO_RECORDS");
      throw new PortletMetadataMigrationException(msg);
    }
    // The stream wraps the blob selected after it was emptied, so the document is written into an
    // empty value.
    BlobStream bStream = new BlobStream(insProperty);
    if (instanceDoc == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVLAID_BLOB");
      throw new PortletMetadataMigrationException(msg);
    }
    try
    {
      // addGuidInInsProperty may throw PortletMetadataMigrationException before anything is
      // written; it is not caught here and leads to the rollback in migrate.
      addGuidInInsProperty(instanceDoc);
      instanceDoc.print(bStream.getOut(), "UTF-8");
    }
    catch (IOException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_WRITING_BLOB");
      throw new PortletMetadataMigrationException(msg, e);
    }
    bStream.close();
    rs.updateRow();
    rs.close();
  }

  /**
   * Rewrites every cache row of the instance. The SSO owner name is resolved to a GUID, the URL
   * key is rebuilt around it, and the owner column itself is replaced with the GUID. For example,
   * owner user1 with GUID ab12 turns "[sso=user1]" in the URL into "[guid=AB12]".
   */
  private void updateResultSetCache(ResultSet rs) throws PortletMetadataMigrationException,
                                                         SQLException
  {
    String newUrl = null;
    String guid = null;
    String ssoUsername = null;

    while (rs.next())
    {
      ssoUsername = rs.getString(CCH_CONN_OWNER);
      guid = getGuid(ssoUsername);
      newUrl = getNewCacheUrl(rs.getString(CCH_URL), guid);
      rs.updateString(CCH_URL, newUrl);
      rs.updateString(CCH_CONN_OWNER, guid);
      rs.updateRow();
    }

    rs.close();
  }


  /**
   * Every row of the instance's custominfo is rewritten with its own document, which readBlob kept
   * in _cinfoDocs: the rows are read in the same order by the same key in the same transaction. A
   * row whose cinf_id is "0" after trimming keeps that id and is written back unchanged. Any other
   * id is looked up as an SSO name, and the resulting GUID replaces both cinf_id and the
   * customizations id attribute.
   */
  private void updateResultSetCustomInfo(ResultSet rs,
                                         XMLDocument cinfoDoc) throws PortletMetadataMigrationException,
                                                                      SQLException
  {
    String guid = null;
    String ssoUsername = null;
    int row = 0;

    while (rs.next())
    {
      // The parameter is replaced by the document saved for this row position; the first saved
      // entry is the same document that was passed in.
      cinfoDoc = _cinfoDocs.get(row++);
      Blob cinfProperty = rs.getBlob(CINF_PROPERTY);
      BlobStream bStream = new BlobStream(cinfProperty);

      if (cinfoDoc == null)
      {
        String msg =
          PluginResourceBundle.getResBundle().getString("DISCO_INVLAID_BLOB");
        throw new PortletMetadataMigrationException(msg);
      }
      try
      {
        ssoUsername = rs.getString(CINF_ID);

        // A row with a null id or the default id gets no GUID, but it is still printed back below.
        // Without that step its blob would stay empty after migrateCustomInfo reset every row.
        if (ssoUsername != null && !ssoUsername.trim().equals(CINF_ID_DEFAULT))
        {
          guid = getGuid(ssoUsername);
          addGuidRemoveSSOuserInCinfProperty(cinfoDoc, guid);
          rs.updateString(CINF_ID, guid);
        }

        // The UTF-8 output goes into the blob that was emptied earlier, and the cinf_id update
        // from above is saved by updateRow along with it.
        cinfoDoc.print(bStream.getOut(), "UTF-8");
      }
      catch (IOException e)
      {
        String msg =
          PluginResourceBundle.getResBundle().getString("DISCO_ERROR_WRITING_BLOB");
        throw new PortletMetadataMigrationException(msg, e);
      }
      bStream.close();
      rs.updateRow();
    }
    rs.close();
  }

  /**
   * Requires exactly one owner element. When its guid attribute is missing or blank, the GUID is
   * looked up from the name attribute and added, and the name attribute stays in place. When a
   * guid is already present, the name-to-GUID pair is cached for later lookups.
   */
  private void addGuidInInsProperty(XMLDocument instanceDoc) throws PortletMetadataMigrationException
  {
    if (instanceDoc == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_XML_DOC");
      throw new PortletMetadataMigrationException(msg);
    }
    NodeList nl = instanceDoc.getElementsByTagName(TAG_OWNER);
    if (nl == null || nl.getLength() != 1)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_XML_DOC");
      throw new PortletMetadataMigrationException(msg);
    }

    else
    {
      Element el = (Element)nl.item(0);
      String guid = null;

      Attr attrSsouser = el.getAttributeNode(ATTR_SSOUSER);
      String ssouser = null;
      if (attrSsouser != null)
        ssouser = attrSsouser.getValue();


      Attr attrGuid = el.getAttributeNode(ATTR_GUID);
      if (attrGuid == null || attrGuid.getValue().trim().equals(""))
      {
        // A missing name attribute passes null to getGuid. A lookup that yields no GUID raises
        // DISCO_INVALID_SSO_USERNAME.
        guid = getGuid(ssouser);

        if (guid == null)
        {
          String msg =
            PluginResourceBundle.getResBundle().getString("DISCO_INVALID_SSO_USERNAME");
          throw new PortletMetadataMigrationException(msg);
        }

        attrGuid = instanceDoc.createAttribute(ATTR_GUID);
        attrGuid.setValue(guid);
        el.setAttributeNodeNS(attrGuid);
      }
      else
      {
        guid = attrGuid.getValue();
        if (_cacheGuid != null && ssouser != null)
          _cacheGuid.put(ssouser, guid);
      }
    }
  }

  /**
   * Requires exactly one customizations element with a non-blank id attribute, and sets that id to
   * the GUID. A missing element, several elements or a blank id raise DISCO_INVALID_XML_DOC.
   */
  private void addGuidRemoveSSOuserInCinfProperty(XMLDocument xmlDoc,
                                                  String guid) throws PortletMetadataMigrationException
  {
    if (xmlDoc == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_XML_DOC");
      throw new PortletMetadataMigrationException(msg);
    }
    if (guid == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_GUID");
      throw new PortletMetadataMigrationException(msg);
    }
    NodeList nl = xmlDoc.getElementsByTagName(TAG_CUSTOMIZATIONS);
    if (nl == null || nl.getLength() != 1)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_XML_DOC");
      throw new PortletMetadataMigrationException(msg);
    }
    else
    {
      Element el = (Element)nl.item(0);
      Attr attrId = el.getAttributeNode(ATTR_ID);
      if (attrId == null || attrId.getValue().trim().equals(""))
      {
        String msg =
          PluginResourceBundle.getResBundle().getString("DISCO_INVALID_XML_DOC");
        throw new PortletMetadataMigrationException(msg);
      }

      else
      {
        attrId.setValue(guid);
        el.setAttributeNodeNS(attrId);
      }
    }
  }

  /**
   * Parses the stream with validation mode 0 and warnings shown, and always closes the stream. On
   * any parse or I/O error it traces what remains unread in the stream, which may be little once
   * the parser has consumed it, and throws DISCO_INVLAID_BLOB.
   */
  private XMLDocument getXMLDocument(InputStream raw_instream) throws PortletMetadataMigrationException
  {
    if (raw_instream == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_INPUT_STREAM");
      throw new PortletMetadataMigrationException(msg);
    }

    XMLDocument xmlDoc = null;
    DOMParser parser = null;

    try
    {
      parser = new DOMParser();
      parser.setValidationMode(0);
      parser.showWarnings(true);
      parser.parse(raw_instream);
      xmlDoc = parser.getDocument();
    }
    catch (IOException e)
    {
      printTrace("XML content in blob: " + dumpStreamToString(raw_instream));
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVLAID_BLOB");
      throw new PortletMetadataMigrationException(msg, e);
    }
    catch (XMLParseException e)
    {
      printTrace("XML content in blob: " + dumpStreamToString(raw_instream));
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVLAID_BLOB");
      throw new PortletMetadataMigrationException(msg, e);
    }
    catch (SAXException e)
    {
      printTrace("XML content in blob: " + dumpStreamToString(raw_instream));
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVLAID_BLOB");
      throw new PortletMetadataMigrationException(msg, e);
    }
    finally
    {
      if (raw_instream != null)
      {
        try
        {
          raw_instream.close();
        }
        catch (IOException ex)
        {
        }
      }
    }
    return xmlDoc;

  }

  /**
   * Reads in 4096-byte chunks and decodes each chunk with the platform default charset. An I/O
   * error ends the read and returns what was gathered so far, and a null stream gives an empty
   * result.
   */
  private String dumpStreamToString(InputStream in)
  {
    if (in == null)
    {
      return "";
    }
    StringBuffer out = new StringBuffer();
    try
    {
      byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) != -1;)
      {
        out.append(new String(b, 0, n));
      }
    }
    catch (IOException e)
    {
      // ignore
    }

    return out.toString();
  }

  /**
   * The pattern becomes \[sso=\w*\], so only letters, digits and underscores match between the
   * markers, and only the first match is replaced. A URL without such a key is returned unchanged,
   * and the GUID is upper-cased in the new key.
   */
  private String getNewCacheUrl(String oldUrl, String guid)
  {
    String guidTag =
      CACHEKEY_GUID + guid.toUpperCase() + CACHEKEY_DELIMITER;

    String findRegex = "\\" + CACHEKEY_SSOUSER + "\\w*" + "\\" + CACHEKEY_DELIMITER;
    String newUrl = oldUrl.replaceFirst(findRegex, guidTag);
    return newUrl;
  }



  /**
   * Checks the cache first and queries the directory only on a miss. A null result is not cached,
   * so the same name is looked up again the next time.
   */
  private String getGuid(String aSsoUsername) throws PortletMetadataMigrationException
  {
    String guid = _cacheGuid.get(aSsoUsername);
    if (guid == null)
    {
      guid = getGuidFromOID(aSsoUsername);
      if (guid != null)
      {
        _cacheGuid.put(aSsoUsername, guid);
      }
    }
    return guid;
  }

  /**
   * Takes the default subscriber from the directory context set in the constructor, finds the user
   * by simple name and returns its GUID. A UtilException from the directory utilities becomes
   * DISCO_INVALID_SSO_USERNAME.
   */
  private String getGuidFromOID(String aSSOUsername) throws PortletMetadataMigrationException
  {

    try
    {
      RootOracleContext roc = new RootOracleContext(_ctx);
      Subscriber sub =
        roc.getSubscriber(_ctx, Util.IDTYPE_DEFAULT, null, null);
      User user =
        sub.getUser(_ctx, Util.IDTYPE_SIMPLE, aSSOUsername, null);

      return user.getGUID(_ctx);
    }
    catch (UtilException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_SSO_USERNAME");
      throw new PortletMetadataMigrationException(msg, e);
    }
  }


  /**
   * Any SQLException from the rollback is swallowed, so the caller's own error stays the one
   * reported.
   */
  private static void rollback(Connection con)
  {
    if (con == null)
      return;
    try
    {
      con.rollback();
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * The field is cleared only when close succeeds; after a failed close it still refers to the
   * connection.
   */
  private void closeConnection()
  {
    if (_con == null)
      return;
    try
    {
      _con.close();
      _con = null;
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * Closes quietly; null is allowed so that finally blocks can call this whether or not prepare
   * succeeded.
   */
  private static void closeStatement(Statement stmt)
  {
    if (stmt == null)
      return;
    try
    {
      stmt.close();
    }
    catch (SQLException e)
    {
    }
  }

  private static void closeResultSet(ResultSet rs)
  {
    if (rs == null)
      return;
    try
    {
      rs.close();
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * Null connection or directory context is rejected with IllegalArgumentException. A null logger
   * is replaced by one named from this object's toString. The statics are set before init, because
   * init and everything after it read them.
   */
  private PortletMetadataMigration(Connection con, Logger log,
                                   InitialDirContext ctx,
                                   String a_schemaName_11g) throws PortletMetadataMigrationException
  {
    if (con == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_DB_CONNECTION");
      throw new IllegalArgumentException(msg);
    }
    if (ctx == null)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_INVALID_OID_CONTEXT");
      throw new IllegalArgumentException(msg);
    }

    if (log == null)
    {
      log = Logger.getLogger(this.toString());

    }
    _con = con;
    _log = log;
    _ctx = ctx;

    init(a_schemaName_11g);

  }

  /**
   * Only the GUID cache is reset here, so names resolved in an earlier run are looked up again.
   */
  private void init(String a_schemaName_11g) throws PortletMetadataMigrationException
  {

    createGuidCache();
  }


  /**
   * Replaces the pending-key list with the ins_surrgt_pk of every 11g instance whose ins_id does
   * not start with NEW_, skipping null keys. The schema name is concatenated into the SQL text.
   */
  private void getInstancesToBeMigrated(String a_schemaName_11g) throws PortletMetadataMigrationException
  {
    Statement stmt = null;
    ResultSet rs = null;
    _instancesToBeMigrated = new ArrayList<>();
    try
    {
      stmt = _con.createStatement();
      rs = stmt.executeQuery(getQueryInstanceKeysToMigrate(a_schemaName_11g));
      printTrace("Query to select instances to migrate: \n" + 
                 getQueryInstanceKeysToMigrate(a_schemaName_11g));
      printTrace("Resultset: " + rs);
      String primaryKey = null;
      while (rs.next())
      {
        primaryKey = rs.getString(INS_SURRGT_PK);
        printTrace("Ins_surrgt_pk = " + primaryKey);
        if (primaryKey != null)
          _instancesToBeMigrated.add(primaryKey);
      }
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg +
                                                  getQueryInstanceKeysToMigrate(a_schemaName_11g),
                                                  e);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
  }



  private void createGuidCache()
  {
    _cacheGuid = new HashMap<>();
  }

  /**
   * Counts all instance rows in the 10g schema; a missing count row raises DISCO_NO_RECORDS.
   */
  private static int countRecordsIn10g(String schemaName_10g) throws PortletMetadataMigrationException
  {
    Statement stmt = null;
    ResultSet rs = null;
    int count = 0;
    String query = getQueryNumRecordsIn10g(schemaName_10g);
    try
    {
      stmt = _con.createStatement();
      rs = stmt.executeQuery(query);
      if (rs.next())
      {
        count = rs.getInt(1);
      }
      else
      {
        String msg =
          PluginResourceBundle.getResBundle().getString("DISCO_NO_RECORDS");
        throw new PortletMetadataMigrationException(msg);
      }
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + query, e);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return count;
  }

  /**
   * Counts 10g instances whose key is not among the NEW_-prefixed 11g instances. This includes
   * both rows not yet copied and rows copied but not yet migrated.
   */
  private static int countInstancesToBeMigrated(String schemaName_10g,
                                                String schemaName_11g) throws PortletMetadataMigrationException
  {
    Statement stmt = null;
    ResultSet rs = null;
    int count = 0;
    String query = getQueryAlreadyUpgraded(schemaName_10g, schemaName_11g);
    try
    {
      stmt = _con.createStatement();
      rs = stmt.executeQuery(query);
      if (rs.next())
      {
        count = rs.getInt(1);
      }
      else
      {
        String msg =
          PluginResourceBundle.getResBundle().getString("DISCO_NO_RECORDS");
        throw new PortletMetadataMigrationException(msg);
      }
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + query, e);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return count;
  }

  /**
   * Binds the owner into VERIFY_COLUMN_NAMES and returns the single COUNT value.
   */
  private static int countColumns(String schemaName) throws PortletMetadataMigrationException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int count = 0;
    try
    {
      stmt = _con.prepareStatement(VERIFY_COLUMN_NAMES);
      stmt.setString(1, schemaName);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        count = rs.getInt(1);
      }
      else
      {
        String msg =
          PluginResourceBundle.getResBundle().getString("DISCO_NO_RECORDS");
        throw new PortletMetadataMigrationException(msg);
      }
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + VERIFY_COLUMN_NAMES,
                                                  e);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return count;
  }

  /**
   * Truncation is optional. Without it, the NOT IN filters in the copy queries insert only rows
   * missing from 11g, so a rerun does not duplicate rows. Sequences are recreated after the copy.
   */
  private void copyDataFrom10gTo11g(String schemaName_10g,
                                    String schemaName_11g, boolean truncate) throws PortletMetadataMigrationException
  {
    if (truncate)
      truncateTables(schemaName_11g);
    bulkCopyPstoreDataTo_11g(schemaName_10g, schemaName_11g);
    updateSequenceObjects(schemaName_10g, schemaName_11g);
  }

  /**
   * Runs the statements in array order and stops at the first failure, wrapping it as
   * DISCO_ERROR_TRUNCATE_DATA.
   */
  private void truncateTables(String schemaName_11g) throws PortletMetadataMigrationException
  {
    String[] truncateQueries = getQueriesTruncateTable(schemaName_11g);
    Statement stmt = null;
    try
    {
      stmt = _con.createStatement();
      for (int i = 0; i < truncateQueries.length; i++)
      {
        stmt.execute(truncateQueries[i]);
      }
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_TRUNCATE_DATA");
      throw new PortletMetadataMigrationException(msg, e);
    }
    finally
    {
      closeStatement(stmt);
    }
  }

  /**
   * Inserts partitions, then instances, then the custominfo, cache and schedule rows that
   * reference instances through their *_INS_SURRGT_FK columns. All five inserts share one commit,
   * and any SQLException rolls back the uncommitted inserts.
   */
  private void bulkCopyPstoreDataTo_11g(String schemaName_10g,
                                        String schemaName_11g) throws PortletMetadataMigrationException
  {
    String queryCopyPartition =
      getQueryCopyPartition(schemaName_10g, schemaName_11g);
    String queryCopyInstance =
      getQueryCopyInstance(schemaName_10g, schemaName_11g);
    String queryCopyCustomInfo =
      getQueryCopyCustomInfo(schemaName_10g, schemaName_11g);
    String queryCopyCache = getQueryCopyCache(schemaName_10g, schemaName_11g);
    String queryCopySchedule =
      getQueryCopySchedule(schemaName_10g, schemaName_11g);

    Statement stmt = null;
    try
    {
      stmt = _con.createStatement();
      printTrace("Partition: " + queryCopyPartition);
      stmt.executeUpdate(queryCopyPartition);
      printTrace("Instance: " + queryCopyInstance);
      stmt.executeUpdate(queryCopyInstance);
      printTrace("CustomInfo: " + queryCopyCustomInfo);
      stmt.executeUpdate(queryCopyCustomInfo);
      printTrace("Cache: " + queryCopyCache);
      stmt.executeUpdate(queryCopyCache);
      printTrace("Schedule: " + queryCopySchedule);
      stmt.executeUpdate(queryCopySchedule);
      _con.commit();
    }
    catch (SQLException e)
    {
      rollback(_con);
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_COPY_DATA");
      throw new PortletMetadataMigrationException(msg, e);
    }
    finally
    {
      closeStatement(stmt);
    }
  }


  // Update values of sequence objects in 11g
  private void updateSequenceObjects(String schemaName_10g,
                                     String schemaName_11g) throws PortletMetadataMigrationException
  {

    for (int i = 0; i < SEQUENCE_NAME_ARRAY.length; i++)
    {
      long restartNumber =
        SEQ_OFFSET + getNextValueInSequence(schemaName_10g, SEQUENCE_NAME_ARRAY[i]);
      dropAndCreateSequence(schemaName_11g, SEQUENCE_NAME_ARRAY[i],
                            restartNumber);
    }
  }

  /**
   * Returns the value from the last row read, or 0 if the query returned no row. A failure is
   * reported with the query text but without the SQLException as cause.
   */
  private long getNextValueInSequence(String schemaName_10g,
                                      String sequenceName) throws PortletMetadataMigrationException
  {
    String query =
      "SELECT " + schemaName_10g + "." + sequenceName + ".NEXTVAL FROM DUAL";
    Statement stmt = null;
    ResultSet rs = null;
    long seq = 0;
    try
    {
      stmt = _con.createStatement();
      rs = stmt.executeQuery(query);
      while (rs.next())
      {
        seq = rs.getLong(1);
      }
    }
    catch (SQLException e)
    {
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + query);
    }
    finally
    {
      closeResultSet(rs);
      closeStatement(stmt);
    }
    return seq;
  }

  /**
   * The DROP runs first, so the sequence must already exist in the 11g schema. No START WITH is
   * given, and an ascending Oracle sequence then starts at its MINVALUE, which is the restart
   * number.
   */
  private void dropAndCreateSequence(String schemaName_11g,
                                     String sequenceName,
                                     long restartNumber) throws PortletMetadataMigrationException
  {
    String drop = "DROP SEQUENCE " + schemaName_11g + "." + sequenceName;
    String create =
      "CREATE SEQUENCE " + schemaName_11g + "." + sequenceName +
      " INCREMENT BY 1 MINVALUE " + restartNumber;
    Statement stmt = null;
    try
    {
      stmt = _con.createStatement();
      stmt.executeUpdate(drop);
      stmt.executeUpdate(create);
      _con.commit();
    }
    catch (SQLException e)
    {
      rollback(_con);
      String msg =
        PluginResourceBundle.getResBundle().getString("DISCO_ERROR_EXECUTING_QUERY");
      throw new PortletMetadataMigrationException(msg + drop + create);
    }
    finally
    {
      closeStatement(stmt);
    }
  }

  /**
   * Builds four DELETE statements for one instance key, child tables before PTM5_INSTANCE, joined
   * by the platform line separator. They always name the DISCOVERER5 schema, whatever schema names
   * the run used. For key 42, the last line is "DELETE FROM DISCOVERER5.PTM5_INSTANCE WHERE
   * INS_SURRGT_PK = 42;".
   */
  private static String deleteCommand(String key)
  {
    String lineSep = System.getProperty("line.separator");
    String delCommand =
      "DELETE FROM DISCOVERER5.PTM5_SCHEDULE WHERE SCD_INS_SURRGT_FK = " +
      key + ";" + lineSep +
      "DELETE FROM DISCOVERER5.PTM5_CACHE WHERE CCH_INS_SURRGT_FK = " +
      key + ";" + lineSep +
      "DELETE FROM DISCOVERER5.PTM5_CUSTOMINFO WHERE CINF_INS_SURRGT_FK = " +
      key + ";" + lineSep +
      "DELETE FROM DISCOVERER5.PTM5_INSTANCE WHERE INS_SURRGT_PK = " + 
      key + ";";
    return delCommand;
  }

  // Logging methods
  private static void printToLog(String msg)
  {
    // Logs the text as given at NOTIFICATION level.
    printToLog(ODLLevel.NOTIFICATION, msg);
  }

  private static void printTrace(String msg)
  {
    // Assumes _log is set; isAlreadyUpgraded and verifyExistenceOfNamedTables store the logger
    // argument as passed, without replacing null.
    _log.log(ODLLevel.TRACE, msg);
  }

  private static void printToLog(String key, Object[] values)
  {
    // The key is passed as the log message and the values as its parameters, at NOTIFICATION
    // level.
    _log.log(ODLLevel.NOTIFICATION, key, values);
  }

  private static void printToLog(Level level, String msg)
  {
    _log.log(level, msg);
  }


  private static void printError(String key, Object[] values)
  {
    // Same as the keyed notification but at ERROR level; migrate uses it for instances that
    // failed.
    _log.log(ODLLevel.ERROR, key, values);
  }

  // Query Generation methods
  private static String getQueryNumRecordsIn10g(String schemaName_10g)
  {
    // Schema names are concatenated unquoted into the SQL text in every query builder below.
    String query =
      "SELECT COUNT (INS_SURRGT_PK) " + "FROM " + schemaName_10g +
      ".PTM5_INSTANCE ";

    return query;
  }

  private static String getQueryAlreadyUpgraded(String schemaName_10g,
                                                String schemaName_11g)
  {
    // NOT IN compares 10g keys with the keys of the 11g instances whose INS_ID starts with NEW_.
    String query =
      "SELECT COUNT (INS_SURRGT_PK) " + "FROM " + schemaName_10g +
      ".PTM5_INSTANCE " + "WHERE INS_SURRGT_PK NOT IN " + "(SELECT INS_SURRGT_PK " +
      "FROM " + schemaName_11g + ".PTM5_INSTANCE " +
      "WHERE INS_ID LIKE " + " '" + INSTANCE_PREFIX + "%')";
    return query;
  }

 

  private static String[] getQueriesTruncateTable(String schemaName_11g)
  {
    // Oracle refuses to truncate a parent table while enabled foreign keys reference it, even from
    // empty tables. Hence the child tables are truncated, their FK_1 constraints are disabled,
    // PTM5_INSTANCE is truncated, and the constraints are re-enabled. The same pattern with
    // PTM5_INS_FK_2 wraps truncating PTM5_PARTITION, so the array order matters.
    String trunc[] = new String[13];
    trunc[0] = "TRUNCATE TABLE " + schemaName_11g + ".PTM5_SCHEDULE";
    trunc[1] = "TRUNCATE TABLE " + schemaName_11g + ".PTM5_CACHE";
    trunc[2] = "TRUNCATE TABLE " + schemaName_11g + ".PTM5_CUSTOMINFO";
    trunc[3] =
        "ALTER TABLE " + schemaName_11g + ".PTM5_SCHEDULE " + "DISABLE CONSTRAINT PTM5_SCD_FK_1";
    trunc[4] =
        "ALTER TABLE " + schemaName_11g + ".PTM5_CACHE " + "DISABLE CONSTRAINT PTM5_CCH_FK_1";
    trunc[5] =
        "ALTER TABLE " + schemaName_11g + ".PTM5_CUSTOMINFO " +
        "DISABLE CONSTRAINT PTM5_CINF_FK_1";
    trunc[6] = "TRUNCATE TABLE " + schemaName_11g + ".PTM5_INSTANCE";
    trunc[7] =
        "ALTER TABLE " + schemaName_11g + ".PTM5_SCHEDULE " + "ENABLE CONSTRAINT PTM5_SCD_FK_1";
    trunc[8] =
        "ALTER TABLE " + schemaName_11g + ".PTM5_CACHE " + "ENABLE CONSTRAINT PTM5_CCH_FK_1";
    trunc[9] =
        "ALTER TABLE " + schemaName_11g + ".PTM5_CUSTOMINFO " +
        "ENABLE CONSTRAINT PTM5_CINF_FK_1";
    trunc[10] =
        "ALTER TABLE " + schemaName_11g + ".PTM5_INSTANCE " +
        "DISABLE CONSTRAINT PTM5_INS_FK_2";
    trunc[11] = "TRUNCATE TABLE " + schemaName_11g + ".PTM5_PARTITION";
    trunc[12] =
        "ALTER TABLE " + schemaName_11g + ".PTM5_INSTANCE " +
        "ENABLE CONSTRAINT PTM5_INS_FK_2";

    return trunc;
  }


  // Copy PStore content to 11g repository.

  private static String getQueryCopyPartition(String schemaName_10g,
                                              String schemaName_11g)
  {
    // The APPEND hint asks Oracle for a direct-path insert. The NOT IN subquery skips partitions
    // whose key already exists in 11g.
    String query =
      "INSERT /*+ APPEND */ INTO " + schemaName_11g + 
      ".PTM5_PARTITION (PTN_SURRGT_PK ," + "PTN_ID_UK ,PTN_DESCRIPTION ," +
      "PTN_NAME) " + "(SELECT PTN_SURRGT_PK ," +
      "PTN_ID_UK ,PTN_DESCRIPTION ,PTN_NAME " + "FROM " +
      schemaName_10g + ".PTM5_PARTITION " +
      "WHERE PTN_SURRGT_PK NOT IN " + "(SELECT PTN_SURRGT_PK " +
      "FROM " + schemaName_11g + 
      ".PTM5_PARTITION))";
    return query;
  }

  private static String getQueryCopyInstance(String schemaName_10g,
                                             String schemaName_11g)
  {
    // ins_id and INS_PROPERTY are copied unchanged; the NEW_ prefix and owner GUID are added
    // later, per instance.
    String query =
      "INSERT /*+ APPEND */ INTO " + schemaName_11g + 
      ".PTM5_INSTANCE (INS_SURRGT_PK ," + "INS_ID ," + "INS_CCH_ID_UNAUTH ," +
      "INS_CCH_ID_AUTH ," + "INS_PLT_SURRGT_FK ," + "INS_PTN_SURRGT_FK ," +
      "INS_PROPERTY) " + "(SELECT INS_SURRGT_PK ," + "INS_ID ," +
      "INS_CCH_ID_UNAUTH ," + "INS_CCH_ID_AUTH ," + "INS_PLT_SURRGT_FK ," +
      "INS_PTN_SURRGT_FK ," + "INS_PROPERTY " +
      "FROM " + schemaName_10g + ".PTM5_INSTANCE " +
      "WHERE INS_SURRGT_PK NOT IN " + "(SELECT INS_SURRGT_PK " +
      "FROM " + schemaName_11g + ".PTM5_INSTANCE))";
    return query;
  }

  private static String getQueryCopyCustomInfo(String schemaName_10g,
                                               String schemaName_11g)
  {
    // Rows are copied with their 10g cinf_id, which the later per-instance step turns into a GUID
    // unless it is the default id.
    String query =
      "INSERT /*+ APPEND */ INTO " + schemaName_11g + 
      ".PTM5_CUSTOMINFO (CINF_SURRGT_PK ," + "CINF_ID ," + "CINF_CCH_ID ," +
      "CINF_INS_SURRGT_FK ," + "CINF_PROPERTY) " +
      "(SELECT CINF_SURRGT_PK ," + "CINF_ID ," + "CINF_CCH_ID ," +
      "CINF_INS_SURRGT_FK ," + "CINF_PROPERTY " + "FROM " + schemaName_10g +
      ".PTM5_CUSTOMINFO " + "WHERE CINF_SURRGT_PK NOT IN " +
      "(SELECT CINF_SURRGT_PK " + "FROM " + schemaName_11g +
      ".PTM5_CUSTOMINFO))";
    return query;
  }

  private static String getQueryCopyCache(String schemaName_10g,
                                          String schemaName_11g)
  {
    // CCH_URL and CCH_CONN_OWNER are copied still holding SSO names, and updateResultSetCache
    // rewrites both.
    String query =
      "INSERT /*+ APPEND */ INTO " + schemaName_11g + ".PTM5_CACHE (CCH_SURRGT_PK ," +
      "CCH_ID ," + "CCH_SEQUENCE_ID ," + "CCH_URL ," +
      "CCH_CONN_KEY ," + "CCH_CONN_OWNER ," + "CCH_STATUS_CACHE ," +
      "CCH_ERROR_MSG ," + "CCH_REF_COUNT ," + "CCH_LAST_UPDATED ," +
      "CCH_NEXT_UPDATE ," + "CCH_TYPE ," + "CCH_INS_SURRGT_FK ," +
      "CCH_IMMED_REFRESH ," + "CCH_SCHED_REFRESH ," + "CCH_CONTENT) " +
      "(SELECT CCH_SURRGT_PK ," + "CCH_ID ," + "CCH_SEQUENCE_ID ," +
      "CCH_URL ," + "CCH_CONN_KEY ," + "CCH_CONN_OWNER ," +
      "CCH_STATUS_CACHE ," + "CCH_ERROR_MSG ," + "CCH_REF_COUNT ," +
      "CCH_LAST_UPDATED ," + "CCH_NEXT_UPDATE ," + "CCH_TYPE ," +
      "CCH_INS_SURRGT_FK ," + "CCH_IMMED_REFRESH ," +
      "CCH_SCHED_REFRESH ," + "CCH_CONTENT " + "FROM " +
      schemaName_10g + ".PTM5_CACHE " +
      "WHERE CCH_SURRGT_PK NOT IN " + "(SELECT CCH_SURRGT_PK " + "FROM " +
      schemaName_11g + ".PTM5_CACHE))";
    return query;
  }

  private static String getQueryCopySchedule(String schemaName_10g,
                                             String schemaName_11g)
  {
    // Schedule rows are copied unchanged, and no later step in this class modifies them.
    String query =
      "INSERT /*+ APPEND */ INTO " + schemaName_11g + 
      ".PTM5_SCHEDULE (SCD_SURRGT_PK ,SCD_LAST_UPDATED ," +
      "SCD_NEXT_UPDATE ,SCD_INS_SURRGT_FK) " + "(SELECT SCD_SURRGT_PK ," +
      "SCD_LAST_UPDATED ,SCD_NEXT_UPDATE ,SCD_INS_SURRGT_FK " +
      "FROM " + schemaName_10g + ".PTM5_SCHEDULE " +
      "WHERE SCD_SURRGT_PK NOT IN " + "(SELECT SCD_SURRGT_PK " +
      "FROM " + schemaName_11g + ".PTM5_SCHEDULE))";
    return query;
  }

  private static String getQueryInstanceKeysToMigrate(String schemaName_11g)
  {
    // A row with a null ins_id is not listed, because NOT LIKE on null is not true in SQL.
    String query =
      "SELECT " + INS_SURRGT_PK + " FROM " + schemaName_11g + "." +
      PTM5_INSTANCE + " " + "WHERE " + "ins_id" + " NOT LIKE " +
      " '" + INSTANCE_PREFIX + "%' ";
    return query;
  }

  private static String getQueryInstancesBlob(String schemaName_11g)
  {
    // Reads the blob without locking; the locking select is the FOR UPDATE variant below.
    String query =
      "SELECT " + INS_PROPERTY + " FROM " + schemaName_11g + "." +
      PTM5_INSTANCE + " " + "WHERE " + INS_SURRGT_PK + " = ?" + 
      " ";
    return query;
  }

  private static String getQueryInstancesForUpdate(String schemaName_11g)
  {
    // FOR UPDATE locks the instance row until migrate commits or rolls back the instance.
    String query =
      "SELECT " + INS_PROPERTY + " FROM " + schemaName_11g + "." +
      PTM5_INSTANCE + " " + "WHERE " + INS_SURRGT_PK + " = ?" + " " +
      "FOR UPDATE";
    return query;
  }

  private static String getQueryInstanceEmptyBlob(String schemaName_11g)
  {
    // Resets the property to an empty blob so that the later write through the locked row starts
    // from an empty value.
    String query =
      "UPDATE " + schemaName_11g + "." + PTM5_INSTANCE + " " +
      "SET " + INS_PROPERTY + " = EMPTY_BLOB() " + "WHERE " +
      INS_SURRGT_PK + " = ?" + " ";
    return query;
  }

  private static String getQueryCacheForUpdate(String schemaName_11g)
  {
    // Selects every cache row of the instance for update; updateResultSetCache changes both
    // selected columns.
    String query =
      "SELECT " + CCH_URL + ", " + CCH_CONN_OWNER + " " + 
      "FROM " + schemaName_11g + "." + PTM5_CACHE + " " +
      "WHERE " + "cch_ins_surrgt_fk" + " = ?" + " " + 
      "FOR UPDATE";
    return query;
  }

  private static String getQueryCustomInfoBlob(String schemaName_11g)
  {
    // Neither custominfo select has an ORDER BY; updateResultSetCustomInfo pairs the locked rows
    // with _cinfoDocs by position.
    String query =
      "SELECT " + CINF_ID + ", " + CINF_PROPERTY + " " + "FROM " +
      schemaName_11g + "." + PTM5_CUSTOMINFO + " " + "WHERE " +
      "cinf_ins_surrgt_fk" + " = ?" + " ";
    return query;
  }

  private static String getQueryCustomInfoForUpdate(String schemaName_11g)
  {
    String query =
      "SELECT " + CINF_ID + ", " + CINF_PROPERTY + " " + "FROM " +
      schemaName_11g + "." + PTM5_CUSTOMINFO + " " + "WHERE " +
      "cinf_ins_surrgt_fk" + " = ?" + " " + "FOR UPDATE";
    return query;
  }

  private static String getQueryCustomInfoEmptyBlob(String schemaName_11g)
  {
    // Empties the property blob of every custominfo row of the instance in one statement.
    String query =
      "UPDATE " + schemaName_11g + "." + PTM5_CUSTOMINFO + " " +
      "SET " + CINF_PROPERTY + " = EMPTY_BLOB() " + "WHERE " +
      "cinf_ins_surrgt_fk" + " = ?" + " ";
    return query;
  }

  private static String getQueryUpdateInstance(String schemaName_11g)
  {
    // Prefixes the current id, so an ins_id of "abc" becomes "NEW_abc", which takes the row out of
    // the pending list.
    String query =
      "UPDATE " + schemaName_11g + "." + PTM5_INSTANCE + 
      " " + "SET " + "INS_ID" + "=" + "CONCAT(" + "'" + INSTANCE_PREFIX + "', " +
      "ins_id" + ") " + "where " + INS_SURRGT_PK + " = ?";
    return query;
  }
}
