package oracle.xml.parser.v2;

import org.xml.sax.SAXException;

/**
 * Stand-in for the XML parser's parse error: carries the error the JDK's parser reported.
 */
public class XMLParseException extends SAXException
{
  public XMLParseException(Exception cause)
  {
    super(cause.getMessage(), cause);
  }
}
