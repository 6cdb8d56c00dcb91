package oracle.ias.mrua.plugin;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Stand-in for the host's plug-in message bundle: a text for every key the plug-in logs or looks
 * up, with {0}, {1} where the caller passes values.
 */
public class PluginResourceBundle extends ListResourceBundle
{
  private static final Object[][] CONTENTS =
  {
    { "CANNOT_CONNECT_TO_SOURCE_DATABASE", "Cannot connect to the source database as SYS." },
    { "MRUA_MISSING_COMPONENT_10G", "Component {0} has no entry in the source version registry." },
    { "DISCO_PRECHECK_START", "Discoverer precheck started." },
    { "DISCO_PRECHECK_END", "Discoverer precheck ended." },
    { "DISCO_UPGRADE_START", "Discoverer upgrade started." },
    { "DISCO_UPGRADE_END", "Discoverer upgrade ended." },
    { "DISCO_UNEXPECTED_ERROR", "Unexpected error during the Discoverer {0}: {1}" },
    { "DISCO_TEST_DB_CONNECT", "Testing the database connection." },
    { "DISCO_TEST_SCHEMA_OBJECTS", "Testing the {0} Discoverer schema objects." },
    { "DISCO_TEST_VERSION_REGISTRY", "Testing the {0} version registry entry." },
    { "DISCO_TEST_TABLES_COLS", "Testing the upgraded tables and columns." },
    { "DISCO_UPGRADE_VALIDATE", "Upgrading and validating the Discoverer schemas." },
    { "DISCO_10G_DB_OBJECTS_NOT_FOUND", "The 10g Discoverer tables were not found or are incomplete." },
    { "DISCO_11G_DB_OBJECTS_NOT_FOUND", "The 11g Discoverer tables were not found or are incomplete." },
    { "DISCO_10G_SCHEMA_INVALID", "The 10g Discoverer version registry entry is not valid." },
    { "DISCO_11G_SCHEMA_INVALID", "The 11g Discoverer version registry entry is not valid." },
    { "DISCO_11G_SCHEMA_NOT_FOUND", "No 11g Discoverer schema: the target MRC is empty or APPSERVER." },
    { "DISCO_SCHEMA_NULL", "The schema name is null." },
    { "DISCO_NUM_COLUMNS", "Schema {0} has {1} distinct columns in the named tables." },
    { "DISCO_NUM_RECORDS", "{0} records to upgrade: {1}" },
    { "DISCO_PORTLET_ZERO_RECORDS", "The 10g portlet instance table has no records." },
    { "DISCO_PSTORE_ZERO_RECORDS", "The 10g password store has no records." },
    { "DISCO_10G_CORRUPT_RECORD", "Instance {0} could not be upgraded and was rolled back. To remove it from the source, run:\n{1}" },
    { "DISCO_PORTLET_PROVIDER_UPGRADING", "Discoverer portlet provider" },
    { "DISCO_PSTORE_UPGRADING", "Discoverer password store" },
    { "DISCO_ERROR_EXECUTING_QUERY", "Error executing query: " },
    { "DISCO_ERROR_COPY_DATA", "Error copying the 10g data into the 11g schema." },
    { "DISCO_ERROR_TRUNCATE_DATA", "Error truncating the 11g tables." },
    { "DISCO_ERROR_WRITING_BLOB", "Error writing the XML document into the blob." },
    { "DISCO_INVALID_DB_CONNECTION", "The database connection is null." },
    { "DISCO_INVALID_OID_CONTEXT", "The directory context is null." },
    { "DISCO_INVALID_OWNER", "The schema owner name is empty." },
    { "DISCO_INVALID_RESULTSET", "The result set is null." },
    { "DISCO_INVALID_TABLE_NAME", "Unknown table name." },
    { "DISCO_INVALID_XML_DOC", "The XML document does not have the expected element." },
    { "DISCO_INVALID_GUID", "The GUID is null." },
    { "DISCO_INVALID_INPUT_STREAM", "The blob input stream is null." },
    { "DISCO_INVALID_SSO_USERNAME", "The SSO user name was not found in the directory." },
    { "DISCO_INVLAID_BLOB", "The blob does not hold a valid XML document." },
    { "DISCO_NO_RECORDS", "The query returned no records." },
  };

  protected Object[][] getContents()
  {
    return CONTENTS;
  }

  public static ResourceBundle getResBundle()
  {
    return ResourceBundle.getBundle(PluginResourceBundle.class.getName());
  }
}
