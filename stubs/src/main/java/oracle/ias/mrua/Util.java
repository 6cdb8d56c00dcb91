package oracle.ias.mrua;

/**
 * Stand-in for the host's utilities: the host's out log is standard output.
 */
public class Util
{
  public static void printlnToOutLog(String msg)
  {
    System.out.println(msg);
  }
}
