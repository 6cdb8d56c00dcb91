package oracle.ias.mrua.plugin;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.MRUAProperties;

/**
 * Stand-in for the host's plug-in base class. The host builds a plug-in with these values and
 * drives it through doPrecheck and doUpgrade. m_logger prints on the console, at the level that
 * logLevel names, and looks each message up in PluginResourceBundle, filling in its values.
 */
public abstract class BasePlugin
{
  protected Logger m_logger;

  private final String m_pluginType;

  public BasePlugin(String pluginName, String displayName, String pluginType, String logLevel,
                    MRUAProperties env)
  {
    m_pluginType = pluginType;
    m_logger = Logger.getLogger(pluginName);
    m_logger.setResourceBundle(PluginResourceBundle.getResBundle());
    m_logger.setUseParentHandlers(false);
    // Reading an ODL level loads ODLLevel, so that Level.parse knows TRACE, NOTIFICATION, ERROR.
    Level defaultLevel = ODLLevel.TRACE;
    m_logger.setLevel(logLevel == null ? defaultLevel : Level.parse(logLevel));
    if (m_logger.getHandlers().length == 0)
    {
      Handler console = new StreamHandler(System.out, new Formatter()
      {
        public String format(LogRecord record)
        {
          return "[" + record.getLevel() + "] " + formatMessage(record) + System.lineSeparator();
        }
      })
      {
        public synchronized void publish(LogRecord record)
        {
          super.publish(record);
          flush();
        }
      };
      console.setLevel(Level.ALL);
      m_logger.addHandler(console);
    }
  }

  public String getPluginType()
  {
    return m_pluginType;
  }

  public abstract int doPrecheck(MRUAProperties env);

  public abstract int doUpgrade(MRUAProperties env);
}
