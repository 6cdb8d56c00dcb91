package oracle.core.ojdl.logging;

import java.util.logging.Level;

/**
 * Stand-in for the host's logging levels: the four levels the plug-in logs at, as plain
 * java.util.logging levels. Once this class is loaded, Level.parse finds them by name.
 */
public class ODLLevel extends Level
{
  public static final ODLLevel ERROR = new ODLLevel("ERROR", 1000);
  public static final ODLLevel WARNING = new ODLLevel("WARNING", 900);
  public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", 800);
  public static final ODLLevel TRACE = new ODLLevel("TRACE", 500);

  private ODLLevel(String name, int value)
  {
    super(name, value);
  }
}
