package oracle.ias.mrua;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Stand-in for the host's directory helper: a JNDI LDAP context bound as the given user, over
 * LDAPS when ssl is true. The JVM must trust the server's certificate (javax.net.ssl.trustStore).
 */
public class DirectoryUtils
{
  public static InitialDirContext getDirCtx(String host, String port, String user, String password,
                                            boolean ssl) throws NamingException
  {
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host + ":" + port);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, user);
    env.put(Context.SECURITY_CREDENTIALS, password);
    return new InitialDirContext(env);
  }
}
