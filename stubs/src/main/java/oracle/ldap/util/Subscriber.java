package oracle.ldap.util;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Stand-in for a directory subscriber: the subtree below its DN holds its users.
 */
public class Subscriber
{
  private final String m_dn;

  Subscriber(String dn)
  {
    m_dn = dn;
  }

  /**
   * Finds the one user whose uid is the simple name; the name is a filter argument, so the
   * directory escapes it.
   */
  public User getUser(DirContext ctx, int idType, String name, String[] attrs) throws UtilException
  {
    if (idType != Util.IDTYPE_SIMPLE)
    {
      throw new UtilException("Users can only be looked up by simple name");
    }
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    controls.setReturningAttributes(new String[0]);
    try
    {
      NamingEnumeration<SearchResult> found = ctx.search(m_dn, "(uid={0})", new Object[]
          { name }, controls);
      if (!found.hasMore())
      {
        throw new UtilException("No user " + name + " in " + m_dn);
      }
      String userDN = found.next().getNameInNamespace();
      found.close();
      return new User(userDN);
    }
    catch (NamingException e)
    {
      throw new UtilException("Cannot look up user " + name, e);
    }
  }
}
