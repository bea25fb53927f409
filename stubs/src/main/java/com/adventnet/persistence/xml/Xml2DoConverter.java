/* Small stand-in for the persistence framework's class Xml2DoConverter. */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class Xml2DoConverter {
  /** Each child element of the root is a row of the table it names; its attributes are the values. */
  public static DataObject transform(URL url) throws Exception {
    Element root;
    try (InputStream in = url.openStream()) {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }
    DataObject dataObject = new DataObject();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element e) {
        Map<String, Object> values = new HashMap<>();
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
          values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        dataObject.addRow(e.getTagName(), new Row(values));
      }
    }
    return dataObject;
  }
}
