package oracle.ldap.util;

/**
 * Stand-in for the directory utilities' id types: how a subscriber or user is named.
 */
public class Util
{
  /** The default subscriber, which the root context names. */
  public static final int IDTYPE_DEFAULT = 0;

  /** A user's simple name (its uid). */
  public static final int IDTYPE_SIMPLE = 1;
}
