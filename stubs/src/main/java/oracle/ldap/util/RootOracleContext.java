package oracle.ldap.util;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 * Stand-in for the directory's root context: the entry cn=OracleContext, whose attribute
 * defaultSubscriber holds the DN of the default subscriber.
 */
public class RootOracleContext
{
  private static final String ROOT_CONTEXT_DN = "cn=OracleContext";

  private final String m_defaultSubscriberDN;

  public RootOracleContext(DirContext ctx) throws UtilException
  {
    try
    {
      Attribute subscriber = ctx.getAttributes(ROOT_CONTEXT_DN, new String[]
          { "defaultSubscriber" }).get("defaultSubscriber");
      if (subscriber == null)
      {
        throw new UtilException(ROOT_CONTEXT_DN + " names no default subscriber");
      }
      m_defaultSubscriberDN = (String) subscriber.get();
    }
    catch (NamingException e)
    {
      throw new UtilException("Cannot read " + ROOT_CONTEXT_DN, e);
    }
  }

  public Subscriber getSubscriber(DirContext ctx, int idType, String id, String[] attrs)
      throws UtilException
  {
    // Only the default id type works in this stub; the directory's own class also accepts DN, GUID
    // and simple-name ids.
    if (idType != Util.IDTYPE_DEFAULT)
    {
      throw new UtilException("Only the default subscriber can be looked up");
    }
    return new Subscriber(m_defaultSubscriberDN);
  }
}
