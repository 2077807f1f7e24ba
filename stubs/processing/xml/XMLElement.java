// Stand-in for processing.xml.XMLElement of Processing 1.x, which no registry serves.
// Only what BSDFViewer calls; the file is parsed with the JDK's XML parser.
package processing.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import processing.core.PApplet;

public class XMLElement {

  private final Element element;

  public XMLElement(PApplet parent, String path) throws Exception {
    this(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File(path)).getDocumentElement());
  }

  private XMLElement(Element element) {
    this.element = element;
  }

  // the child elements only: the text between them is not a child
  private List<Element> children() {
    List<Element> list = new ArrayList<Element>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) list.add((Element) n);
    }
    return list;
  }

  public XMLElement getChild(String name) {
    for (Element child : children()) {
      if (child.getTagName().equals(name)) return new XMLElement(child);
    }
    return null;
  }

  public XMLElement getChild(int index) {
    return new XMLElement(children().get(index));
  }

  public String[] listChildren() {
    List<Element> list = children();
    String[] names = new String[list.size()];
    for (int i = 0; i < names.length; i++) names[i] = list.get(i).getTagName();
    return names;
  }

  public String getContent() {
    return element.getTextContent();
  }
}
