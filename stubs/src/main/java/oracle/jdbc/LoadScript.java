package oracle.jdbc;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.RunScript;

/**
 * Stand-in tooling: runs SQL script files, statement by statement, through OracleDriver, so that
 * its bridges apply. Usage: LoadScript host:port:sid user password script.sql...
 */
public class LoadScript
{
  public static void main(String[] args) throws Exception
  {
    Class.forName("oracle.jdbc.OracleDriver");
    try (Connection connection = DriverManager.getConnection("jdbc:oracle:thin:@" + args[0],
                                                             args[1], args[2]))
    {
      for (int i = 3; i < args.length; i++)
      {
        try (Reader script = Files.newBufferedReader(Paths.get(args[i])))
        {
          RunScript.execute(connection, script);
        }
      }
    }
  }
}
