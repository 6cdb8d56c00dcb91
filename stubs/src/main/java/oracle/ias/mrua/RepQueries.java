package oracle.ias.mrua;

import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * Stand-in for the host's repository queries: reads a schema's password from the directory
 * entry cn=<schema>,cn=<dbGlobalName>,cn=Schemas,cn=OracleContext (attribute userPassword).
 */
public class RepQueries
{
  public String getDBSchemaPassword(String oidHost, String oidSslPort, String admin,
                                    String adminPassword, String schema, String dbGlobalName)
      throws Exception
  {
    InitialDirContext ctx = DirectoryUtils.getDirCtx(oidHost, oidSslPort, admin, adminPassword,
                                                     true);
    try
    {
      Attribute password = ctx.getAttributes("cn=" + schema + ",cn=" + dbGlobalName +
                                             ",cn=Schemas,cn=OracleContext",
                                             new String[] { "userPassword" }).get("userPassword");
      return password == null ? null : new String((byte[]) password.get(), "UTF-8");
    }
    finally
    {
      ctx.close();
    }
  }
}
