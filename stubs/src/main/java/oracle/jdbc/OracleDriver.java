package oracle.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the database server's JDBC driver. jdbc:oracle:thin:@host:port:sid opens the
 * database sid of the H2 TCP server at host:port in MODE=Oracle, as the user name without
 * " AS SYSDBA". Every statement is handed on to H2; only what the plug-in's SQL needs and H2
 * lacks is bridged:
 * ALTER SESSION SET CURRENT_SCHEMA (SET SCHEMA, with PUBLIC on the search path so that the view
 * ALL_TAB_COLUMNS stays visible), ALTER TABLE ... DISABLE|ENABLE CONSTRAINT (referential integrity
 * off|on, so that a referenced table can be truncated), EMPTY_BLOB(), the package functions
 * schema.wwsso_api_private.encrypt|decrypt (H2 aliases schema.WWSSO_API_PRIVATE_ENCRYPT|DECRYPT),
 * and result sets prepared CONCUR_UPDATABLE from one table: updateString, writes into a fetched
 * Blob's setBinaryStream and updateRow change the selected row, found by its _ROWID_.
 */
public class OracleDriver implements Driver
{
  private static final String URL_PREFIX = "jdbc:oracle:thin:@";

  private static final Pattern ALTER_SESSION =
    Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\\w+)\\s*");

  private static final Pattern CONSTRAINT =
    Pattern.compile("(?is)\\s*ALTER\\s+TABLE\\s+\\S+\\s+(DISABLE|ENABLE)\\s+CONSTRAINT\\s+\\w+\\s*");

  private static final Pattern EMPTY_BLOB = Pattern.compile("(?i)EMPTY_BLOB\\s*\\(\\s*\\)");

  private static final Pattern PSTORE_FUNCTION =
    Pattern.compile("(?i)(\\w+)\\.wwsso_api_private\\.(encrypt|decrypt)\\s*\\(");

  private static final Pattern SINGLE_TABLE_SELECT =
    Pattern.compile("(?is)\\s*SELECT\\s+(.*?)\\s+FROM\\s+(\\S+)(.*)");

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
    {
      return null;
    }
    String[] hostPortSid = url.substring(URL_PREFIX.length()).split(":");
    if (hostPortSid.length != 3)
    {
      throw new SQLException("Expected " + URL_PREFIX + "host:port:sid, got " + url);
    }
    Properties h2Info = new Properties();
    h2Info.putAll(info);
    String user = info.getProperty("user");
    if (user != null)
    {
      h2Info.setProperty("user", user.replaceFirst("(?i)\\s+AS\\s+SYSDBA\\s*$", ""));
    }
    Connection h2 = new org.h2.Driver().connect("jdbc:h2:tcp://" + hostPortSid[0] + ":" +
                                                hostPortSid[1] + "/" + hostPortSid[2] +
                                                ";MODE=Oracle", h2Info);
    return bridgeConnection(h2);
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(URL_PREFIX);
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

  /**
   * Rewrites the statement forms that H2 lacks into H2's own; passes all else unchanged.
   */
  static String translate(String sql)
  {
    Matcher m = ALTER_SESSION.matcher(sql);
    if (m.matches())
    {
      return "SET SCHEMA " + m.group(1) + "; SET SCHEMA_SEARCH_PATH " + m.group(1) + ", PUBLIC";
    }
    m = CONSTRAINT.matcher(sql);
    if (m.matches())
    {
      return "SET REFERENTIAL_INTEGRITY " +
             (m.group(1).equalsIgnoreCase("ENABLE") ? "TRUE" : "FALSE");
    }
    sql = EMPTY_BLOB.matcher(sql).replaceAll("X''");
    return PSTORE_FUNCTION.matcher(sql).replaceAll("$1.WWSSO_API_PRIVATE_$2(");
  }

  private static Connection bridgeConnection(Connection h2)
  {
    return proxy(Connection.class, (proxy, method, args) -> {
      String name = method.getName();
      if (name.equals("createStatement"))
      {
        return bridgeStatement((Statement) invoke(h2, method, args));
      }
      if (name.equals("prepareStatement") || name.equals("prepareCall"))
      {
        args[0] = translate((String) args[0]);
        if (name.equals("prepareStatement") && args.length == 3 &&
            args[2].equals(ResultSet.CONCUR_UPDATABLE))
        {
          return updatableStatement(h2, (String) args[0]);
        }
      }
      return invoke(h2, method, args);
    });
  }

  private static Statement bridgeStatement(Statement h2)
  {
    return proxy(Statement.class, (proxy, method, args) -> {
      String name = method.getName();
      if ((name.startsWith("execute") || name.equals("addBatch")) && args != null &&
          args[0] instanceof String)
      {
        args[0] = translate((String) args[0]);
      }
      return invoke(h2, method, args);
    });
  }

  /**
   * H2 makes a result set read-only when its select list lacks the table's key, so the select
   * also fetches _ROWID_, and the result set changes the row itself.
   */
  private static PreparedStatement updatableStatement(Connection h2, String sql)
      throws SQLException
  {
    Matcher m = SINGLE_TABLE_SELECT.matcher(sql);
    if (!m.matches())
    {
      return h2.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
    }
    String table = m.group(2);
    PreparedStatement select =
      h2.prepareStatement("SELECT " + m.group(1) + ", _ROWID_ FROM " + table + m.group(3));
    return proxy(PreparedStatement.class, (proxy, method, args) -> {
      Object result = invoke(select, method, args);
      if (method.getName().equals("executeQuery"))
      {
        return updatableRows(h2, table, (ResultSet) result);
      }
      return result;
    });
  }

  private static ResultSet updatableRows(Connection h2, String table, ResultSet rows)
  {
    // Column name to new value for the current row, written by updateRow.
    Map<String, Object> changes = new LinkedHashMap<String, Object>();
    return proxy(ResultSet.class, (proxy, method, args) -> {
      switch (method.getName())
      {
        case "next":
          changes.clear();
          break;
        case "updateString":
          changes.put((String) args[0], args[1]);
          return null;
        case "getBlob":
          Blob blob = rows.getBlob((String) args[0]);
          return blob == null ? null : writableBlob((String) args[0], blob, changes);
        case "updateRow":
          updateRow(h2, table, rows.getLong("_ROWID_"), changes);
          changes.clear();
          return null;
        default:
          break;
      }
      return invoke(rows, method, args);
    });
  }

  private static void updateRow(Connection h2, String table, long rowId, Map<String, Object> changes)
      throws SQLException
  {
    if (changes.isEmpty())
    {
      return;
    }
    PreparedStatement update = h2.prepareStatement("UPDATE " + table + " SET " +
                                                   String.join(" = ?, ", changes.keySet()) +
                                                   " = ? WHERE _ROWID_ = ?");
    try
    {
      int index = 1;
      for (Object value : changes.values())
      {
        update.setObject(index++, value);
      }
      update.setLong(index, rowId);
      update.executeUpdate();
    }
    finally
    {
      update.close();
    }
  }

  /**
   * A copy of the fetched Blob. Bytes written through setBinaryStream(pos) overwrite the content
   * from pos on and, once the stream is closed, become the column's new value at updateRow.
   */
  private static Blob writableBlob(String column, Blob fetched, Map<String, Object> changes)
      throws SQLException
  {
    byte[] content = fetched.getBytes(1, (int) fetched.length());
    return proxy(Blob.class, (proxy, method, args) -> {
      switch (method.getName())
      {
        case "getBinaryStream":
          return new ByteArrayInputStream(content);
        case "length":
          return (long) content.length;
        case "setBinaryStream":
          int offset = (int) ((Long) args[0] - 1);
          return new ByteArrayOutputStream()
          {
            public void close()
            {
              byte[] written = Arrays.copyOf(content, Math.max(content.length, offset + count));
              System.arraycopy(buf, 0, written, offset, count);
              changes.put(column, written);
            }
          };
        default:
          throw new SQLFeatureNotSupportedException("Blob." + method.getName());
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, InvocationHandler handler)
  {
    return (T) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type },
                                      handler);
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }
}
