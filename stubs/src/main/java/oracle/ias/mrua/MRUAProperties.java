package oracle.ias.mrua;

import java.util.Properties;

import oracle.ias.upgrade.UpgradeProgress;

/**
 * Stand-in for the host's upgrade environment: the settings of one run, read from a properties
 * file whose keys are the getters' names without "get" (DBConnectString, SYSPassword, SourceMrc,
 * TargetMrc, OIDHost, OIDSSLPort, ...). A setting that is not there reads as null.
 */
public class MRUAProperties
{
  /**
   * The host's command environment, which holds the progress counter of the run.
   */
  public static class CmdEnv
  {
    private final UpgradeProgress m_upgradeProgress = new UpgradeProgress();

    public UpgradeProgress getUpgradeProgress()
    {
      return m_upgradeProgress;
    }
  }

  private final Properties m_settings;
  private final CmdEnv m_cmdEnv = new CmdEnv();

  public MRUAProperties(Properties settings)
  {
    m_settings = settings;
  }

  public CmdEnv getCmdEnv()
  {
    return m_cmdEnv;
  }

  public String getTypeOfUpgrade()
  {
    return m_settings.getProperty("TypeOfUpgrade");
  }

  public String getOracleHome()
  {
    return m_settings.getProperty("OracleHome");
  }

  public String getDBConnectString()
  {
    return m_settings.getProperty("DBConnectString");
  }

  public String getHostPortSid()
  {
    return m_settings.getProperty("HostPortSid");
  }

  public String getOracleSid()
  {
    return m_settings.getProperty("OracleSid");
  }

  public String getRepcaOracleHome()
  {
    return m_settings.getProperty("RepcaOracleHome");
  }

  public String getOIDAdministrator()
  {
    return m_settings.getProperty("OIDAdministrator");
  }

  public String getOIDAdministratorPassword()
  {
    return m_settings.getProperty("OIDAdministratorPassword");
  }

  public String getOIDHost()
  {
    return m_settings.getProperty("OIDHost");
  }

  public String getOIDSSLPort()
  {
    return m_settings.getProperty("OIDSSLPort");
  }

  public String getDBGlobalName()
  {
    return m_settings.getProperty("DBGlobalName");
  }

  public String getDBConnectAlias()
  {
    return m_settings.getProperty("DBConnectAlias");
  }

  public String getTempDir()
  {
    return m_settings.getProperty("TempDir");
  }

  public String getDBVersion()
  {
    return m_settings.getProperty("DBVersion");
  }

  public String getVersioningPackage()
  {
    return m_settings.getProperty("VersioningPackage");
  }

  public String getMainLogPath()
  {
    return m_settings.getProperty("MainLogPath");
  }

  public String getOutLogPath()
  {
    return m_settings.getProperty("OutLogPath");
  }

  public String getMRCDir()
  {
    return m_settings.getProperty("MRCDir");
  }

  public String getMrcVersion()
  {
    return m_settings.getProperty("MrcVersion");
  }

  public String getSourceMrc()
  {
    return m_settings.getProperty("SourceMrc");
  }

  public String getTargetMrc()
  {
    return m_settings.getProperty("TargetMrc");
  }

  public String getErrorMode()
  {
    return m_settings.getProperty("ErrorMode");
  }

  public String getCheckMode()
  {
    return m_settings.getProperty("CheckMode");
  }

  public String getUpgradeMode()
  {
    return m_settings.getProperty("UpgradeMode");
  }

  public String getXmlFileName()
  {
    return m_settings.getProperty("XmlFileName");
  }

  public String getDatabaseProductName()
  {
    return m_settings.getProperty("DatabaseProductName");
  }

  public String getDatabaseProductVersion()
  {
    return m_settings.getProperty("DatabaseProductVersion");
  }

  public String getDriverName()
  {
    return m_settings.getProperty("DriverName");
  }

  public String getDriverVersion()
  {
    return m_settings.getProperty("DriverVersion");
  }

  public String getSourceType()
  {
    return m_settings.getProperty("SourceType");
  }

  public String getSourceConnectString()
  {
    return m_settings.getProperty("SourceConnectString");
  }

  public String getSourceUserName()
  {
    return m_settings.getProperty("SourceUserName");
  }

  public String getSourceDatabaseProductName()
  {
    return m_settings.getProperty("SourceDatabaseProductName");
  }

  public String getSourceDatabaseProductVersion()
  {
    return m_settings.getProperty("SourceDatabaseProductVersion");
  }

  public String getSourceDriverName()
  {
    return m_settings.getProperty("SourceDriverName");
  }

  public String getSourceDriverVersion()
  {
    return m_settings.getProperty("SourceDriverVersion");
  }

  public String getTargetType()
  {
    return m_settings.getProperty("TargetType");
  }

  public String getTargetConnectString()
  {
    return m_settings.getProperty("TargetConnectString");
  }

  public String getTargetUserName()
  {
    return m_settings.getProperty("TargetUserName");
  }

  public String getTargetDatabaseProductName()
  {
    return m_settings.getProperty("TargetDatabaseProductName");
  }

  public String getTargetDatabaseProductVersion()
  {
    return m_settings.getProperty("TargetDatabaseProductVersion");
  }

  public String getTargetDriverName()
  {
    return m_settings.getProperty("TargetDriverName");
  }

  public String getTargetDriverVersion()
  {
    return m_settings.getProperty("TargetDriverVersion");
  }

  public String getSYSUserName()
  {
    return m_settings.getProperty("SYSUserName");
  }

  public String getSYSPassword()
  {
    return m_settings.getProperty("SYSPassword");
  }
}
