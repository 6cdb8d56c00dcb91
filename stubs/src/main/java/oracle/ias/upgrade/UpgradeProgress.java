package oracle.ias.upgrade;

/**
 * Stand-in for the host's progress counter: counts the steps done and keeps the name of the item
 * being upgraded.
 */
public class UpgradeProgress
{
  private int m_count = 0;
  private String m_currentItemName = null;

  public int getCurrentCount()
  {
    return m_count;
  }

  public void incCurrentCount()
  {
    incCurrentCount(1);
  }

  public void incCurrentCount(int steps)
  {
    m_count += steps;
  }

  public void setCurrentItemName(String name)
  {
    m_currentItemName = name;
  }
}
