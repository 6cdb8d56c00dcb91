package oracle.ldap.util;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 * Stand-in for a directory user: its GUID is the attribute guid of its entry.
 */
public class User
{
  private final String m_dn;

  User(String dn)
  {
    m_dn = dn;
  }

  public String getGUID(DirContext ctx) throws UtilException
  {
    try
    {
      Attribute guid = ctx.getAttributes(m_dn, new String[] { "guid" }).get("guid");
      if (guid == null)
      {
        throw new UtilException(m_dn + " has no guid");
      }
      return (String) guid.get();
    }
    catch (NamingException e)
    {
      throw new UtilException("Cannot read the guid of " + m_dn, e);
    }
  }
}
