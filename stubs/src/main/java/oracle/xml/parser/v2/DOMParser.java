package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Stand-in for the XML parser: parses with the JDK's DOM parser. Validation mode 0 does not
 * validate; showWarnings prints the parser's warnings on standard error.
 */
public class DOMParser
{
  private int m_validationMode = 0;
  private boolean m_showWarnings = false;
  private XMLDocument m_document = null;

  public void setValidationMode(int mode)
  {
    m_validationMode = mode;
  }

  public void showWarnings(boolean show)
  {
    m_showWarnings = show;
  }

  public void parse(InputStream in) throws IOException, XMLParseException, SAXException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Any nonzero mode only turns on the JDK parser's DTD validation here; the XML parser's own
    // class tells its validation modes apart, schema validation included.
    factory.setValidating(m_validationMode != 0);
    try
    {
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new ErrorHandler()
      {
        public void warning(SAXParseException e)
        {
          if (m_showWarnings)
          {
            System.err.println("XML warning: " + e.getMessage());
          }
        }

        public void error(SAXParseException e) throws SAXException
        {
          throw new XMLParseException(e);
        }

        public void fatalError(SAXParseException e) throws SAXException
        {
          throw new XMLParseException(e);
        }
      });
      m_document = new XMLDocument(builder.parse(in));
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException(e);
    }
  }

  public XMLDocument getDocument()
  {
    return m_document;
  }
}
