/* Small stand-in for the persistence framework's class DataDictionaryParser. */
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.stream.IntStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/** Reads the stand-in's attribute-only data-dictionary XML. */
public class DataDictionaryParser {

  public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
    Element root;
    try (InputStream in = url.openStream()) {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    } catch (Exception e) {
      throw new MetaDataException("Cannot read " + url + ": " + e.getMessage(), e);
    }
    DataDictionary dd = new DataDictionary(root.getAttribute("name"));
    Map<String, TableDefinition> parsed = new HashMap<>();
    for (Element t : elements(root, "table")) {
      TableDefinition td = new TableDefinition(t.getAttribute("name"));
      parsed.put(td.getTableName(), td);
      for (Element c : elements(t, "column")) {
        ColumnDefinition cd = column(td.getTableName(), c.getAttribute("name"));
        String type = c.getAttribute("type").toUpperCase();
        cd.setDataType(type);
        if (type.equals("CHAR") || type.equals("DECIMAL")) {
          cd.setMaxLength(number(c, "max-size", type.equals("CHAR") ? 255 : 0));
          cd.setPrecision(number(c, "precision", 0));
        }
        cd.setNullable(!c.getAttribute("nullable").equalsIgnoreCase("false"));
        cd.setDefaultValue(c.hasAttribute("default") ? c.getAttribute("default") : null);
        td.getColumnList().add(cd);
      }
      for (Element k : elements(t, "primary-key")) {
        td.setPrimaryKey(new PrimaryKeyDefinition(k.getAttribute("name"), names(k, "columns")));
        td.getPrimaryKey().getColumnList().forEach(n -> column(td, n).setNullable(false));
      }
      for (Element k : elements(t, "unique-key")) {
        td.getUniqueKeys().add(new UniqueKeyDefinition(k.getAttribute("name"), names(k, "columns")));
      }
      for (Element k : elements(t, "index")) {
        IndexDefinition id = new IndexDefinition();
        id.setName(k.getAttribute("name"));
        names(k, "columns").forEach(n -> id.addIndexColumnDefinition(new IndexColumnDefinition(column(td, n))));
        td.getIndexes().add(id);
      }
      for (Element k : elements(t, "foreign-key")) {
        String master = k.getAttribute("reference-table");
        TableDefinition mt = parsed.containsKey(master) ? parsed.get(master) : MetaDataUtil.getTableDefinitionByName(master);
        String rule = k.hasAttribute("on-delete") ? k.getAttribute("on-delete").toUpperCase() : "NO ACTION";
        ForeignKeyDefinition fk = new ForeignKeyDefinition(k.getAttribute("name"), td.getTableName(), master, rule);
        List<String> local = names(k, "local-columns");
        List<String> ref = names(k, "reference-columns");
        for (int i = 0; i < local.size(); i++) {
          fk.getForeignKeyColumns().add(new ForeignKeyColumnDefinition(column(td, local.get(i)),
              mt == null ? column(master, ref.get(i)) : column(mt, ref.get(i))));
        }
        td.getForeignKeyList().add(fk);
      }
      dd.getTableDefinitions().add(td);
    }
    return dd;
  }

  private static List<Element> elements(Element parent, String tag) {
    NodeList nodes = parent.getElementsByTagName(tag);
    return IntStream.range(0, nodes.getLength()).mapToObj(i -> (Element) nodes.item(i)).toList();
  }

  private static List<String> names(Element e, String attribute) {
    return List.of(e.getAttribute(attribute).trim().split("\\s*,\\s*"));
  }

  private static int number(Element e, String attribute, int fallback) {
    return e.hasAttribute(attribute) ? Integer.parseInt(e.getAttribute(attribute).trim()) : fallback;
  }

  /** The table's column of that name, or a bare one with just table and name. */
  private static ColumnDefinition column(TableDefinition td, String name) {
    ColumnDefinition cd = td.getColumnDefinitionByName(name);
    return cd != null ? cd : column(td.getTableName(), name);
  }

  private static ColumnDefinition column(String table, String name) {
    ColumnDefinition cd = new ColumnDefinition();
    cd.setTableName(table);
    cd.setColumnName(name);
    return cd;
  }
}
