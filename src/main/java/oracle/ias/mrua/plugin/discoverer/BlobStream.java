package oracle.ias.mrua.plugin.discoverer;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * BlobStream
 * 
 * Closure for an input and output stream of an Oracle BLOB
 */

public class BlobStream
{
  /**
   * Both streams are opened when the object is built, so a null Blob or a driver failure is
   * reported here rather than on first use.
   */
  public BlobStream(Blob blob) throws PortletMetadataMigrationException
  {
    if (blob == null)
    {
      throw new PortletMetadataMigrationException("BlobStream:constructor: Blob cannot be null");
    }

    try
    {
      _in = blob.getBinaryStream();
      // JDBC Blob positions start at 1, so writes begin at the first byte and overwrite the
      // existing content.
      _out = blob.setBinaryStream(1);
    }
    catch (SQLException se)
    {
      // An input stream opened before the output stream failed is closed again; the SQL failure
      // is the one reported.
      try
      {
        close();
      }
      catch (PortletMetadataMigrationException ignore)
      {}
      throw new PortletMetadataMigrationException("Error while getting binary streams from blob", se);
    }
  }

  public void close() throws PortletMetadataMigrationException
  {
    try
    {
      if (_in != null)
      {
        _in.close();
      }
      if (_out != null)
      {
        // Flush before closing so buffered bytes reach the Blob.
        _out.flush();
        _out.close();
      }
    }
    catch (java.io.IOException ie)
    {
      throw new PortletMetadataMigrationException("Error while closing binary streams of blob", ie);
    }
  }

  public java.io.InputStream getIn()
  {
    return _in;
  }

  public java.io.OutputStream getOut()
  {
    return _out;
  }

  private java.io.InputStream _in = null;
  private java.io.OutputStream _out = null;

}
