package oracle.ias.mrua;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.ias.mrua.plugin.discoverer.DiscovererPlugin;

/**
 * Stand-in for the upgrade host program: reads a settings file into MRUAProperties, builds the
 * plug-in with the PluginName, DisplayName, PluginType and LogLevel settings, runs one step,
 * prints the status and the progress count, and exits with the status.
 * Usage: Launcher settings.properties precheck|upgrade
 */
public class Launcher
{
  public static void main(String[] args) throws IOException
  {
    if (args.length != 2 || !(args[1].equals("precheck") || args[1].equals("upgrade")))
    {
      System.err.println("Usage: Launcher <settings.properties> precheck|upgrade");
      System.exit(2);
    }
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(args[0]))
    {
      settings.load(in);
    }
    MRUAProperties env = new MRUAProperties(settings);
    DiscovererPlugin plugin = new DiscovererPlugin(settings.getProperty("PluginName"),
                                                   settings.getProperty("DisplayName"),
                                                   settings.getProperty("PluginType"),
                                                   settings.getProperty("LogLevel"), env);
    int status = args[1].equals("precheck") ? plugin.doPrecheck(env) : plugin.doUpgrade(env);
    System.out.println(args[1] + " status: " + status + ", progress: " +
                       env.getCmdEnv().getUpgradeProgress().getCurrentCount());
    System.exit(status);
  }
}
