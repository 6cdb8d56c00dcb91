package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the XML parser's document: a JDK DOM document with the three members the plug-in
 * calls.
 */
public class XMLDocument
{
  private final Document m_document;

  XMLDocument(Document document)
  {
    m_document = document;
  }

  public NodeList getElementsByTagName(String tagName)
  {
    return m_document.getElementsByTagName(tagName);
  }

  public Attr createAttribute(String name)
  {
    return m_document.createAttribute(name);
  }

  /**
   * Writes the document to out in the given encoding.
   */
  public void print(OutputStream out, String encoding) throws IOException
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
      transformer.transform(new DOMSource(m_document), new StreamResult(out));
    }
    catch (TransformerException e)
    {
      throw new IOException(e);
    }
  }
}
