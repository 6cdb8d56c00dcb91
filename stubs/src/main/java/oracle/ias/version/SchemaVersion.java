package oracle.ias.version;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the host's version registry: the table SCHEMA_VERSION_REGISTRY (MRC_NAME, COMP_ID,
 * OWNER, VERSION, STATUS, UPGRADED) in the database, one row per component and MRC namespace.
 * The component calls work in the namespace that setMRCNamespace picked.
 */
public class SchemaVersion
{
  private static final String URL_PREFIX = "jdbc:oracle:thin:@";

  private final String m_user;
  private final String m_password;
  private final String m_connectString;
  private Connection m_connection = null;
  private String m_mrc = null;

  public SchemaVersion(String user, String password, String connectString, String dbType)
  {
    m_user = user;
    m_password = password;
    m_connectString = connectString;
  }

  public void setMRCNamespace(String mrc)
  {
    m_mrc = mrc;
  }

  /**
   * Whether a login with these credentials works.
   */
  public boolean connectToDatabase(String user, String password, String connectString,
                                   String dbType)
  {
    try
    {
      login(user, password, connectString).close();
      return true;
    }
    catch (SQLException e)
    {
      return false;
    }
  }

  public boolean hasRegistryEntry(String comp) throws SQLException
  {
    return hasRegistryEntry(comp, m_mrc);
  }

  public boolean hasRegistryEntry(String comp, String mrc) throws SQLException
  {
    return read("COMP_ID", comp, mrc) != null;
  }

  public String getStatusFromRegistry(String comp) throws SQLException
  {
    return read("STATUS", comp, m_mrc);
  }

  public String getVersionFromRegistry(String comp) throws SQLException
  {
    return read("VERSION", comp, m_mrc);
  }

  public boolean schemaHasBeenUpgraded(String comp, String schema) throws SQLException
  {
    return schema.equals(read("OWNER", comp, m_mrc)) && "Y".equals(read("UPGRADED", comp, m_mrc));
  }

  public void setComponentUpgrading(String comp, String schema) throws SQLException
  {
    update("STATUS = 'UPGRADING', OWNER = ?", schema, comp);
  }

  public void setComponentUpgraded(String comp, String version) throws SQLException
  {
    update("STATUS = 'UPGRADED', UPGRADED = 'Y', VERSION = ?", version, comp);
  }

  public void setComponentValid(String comp) throws SQLException
  {
    update("STATUS = ?", "VALID", comp);
  }

  public void setComponentInvalid(String comp) throws SQLException
  {
    update("STATUS = ?", "INVALID", comp);
  }

  private String read(String column, String comp, String mrc) throws SQLException
  {
    PreparedStatement stmt = getConnection().prepareStatement("SELECT " + column +
        " FROM SCHEMA_VERSION_REGISTRY WHERE COMP_ID = ? AND MRC_NAME = ?");
    try
    {
      stmt.setString(1, comp);
      stmt.setString(2, mrc);
      ResultSet rs = stmt.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
    finally
    {
      stmt.close();
    }
  }

  private void update(String assignments, String value, String comp) throws SQLException
  {
    PreparedStatement stmt = getConnection().prepareStatement("UPDATE SCHEMA_VERSION_REGISTRY SET " +
        assignments + " WHERE COMP_ID = ? AND MRC_NAME = ?");
    try
    {
      stmt.setString(1, value);
      stmt.setString(2, comp);
      stmt.setString(3, m_mrc);
      stmt.executeUpdate();
    }
    finally
    {
      stmt.close();
    }
  }

  private Connection getConnection() throws SQLException
  {
    if (m_connection == null)
    {
      m_connection = login(m_user, m_password, m_connectString);
    }
    return m_connection;
  }

  private static Connection login(String user, String password, String connectString)
      throws SQLException
  {
    try
    {
      Class.forName("oracle.jdbc.OracleDriver");
    }
    catch (ClassNotFoundException e)
    {
      throw new SQLException(e);
    }
    return DriverManager.getConnection(URL_PREFIX + connectString, user, password);
  }
}
