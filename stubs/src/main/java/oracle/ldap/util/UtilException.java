package oracle.ldap.util;

/**
 * Stand-in for the directory utilities' checked exception: a lookup that found nothing or failed.
 */
public class UtilException extends Exception
{
  public UtilException(String message)
  {
    super(message);
  }

  public UtilException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
