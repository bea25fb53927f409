/*
 * Checks how Prepopulate turns the input file of a temp base dir into the columns to compare per
 * table and the rules to apply per table, for schema and for data runs. Each config gets its own
 * base dir. SRC and DEST differ in the case of table and column names, and each has one table the
 * other lacks.
 */
package com.zoho.dbanalyzer.mickey.config;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.database.model.*;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.input.TableRule;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrepopulateTest {

  @TempDir Path dir;

  /**
   * Columns are nullable INTEGERs with no keys, since only names matter here.
   */
  static Table t(String name, String... columns) {
    return new Table(name, Arrays.stream(columns)
        .map(c -> new Column(c, java.sql.Types.INTEGER, 0, 0, true, null)).toList(),
        null, List.of(), List.of(), List.of());
  }

  static final DataBase SRC =
      new DataBase(List.of(t("Orders", "ID", "NAME", "PRICE"), t("Item", "ID", "QTY"), t("OnlySrc", "A")));
  static final DataBase DEST =
      new DataBase(List.of(t("ORDERS", "id", "NOTE"), t("Item", "ID", "X"), t("OnlyDest", "B")));

  DBAnalyzerConfig config(String name, String input) throws Exception {
    Path base = dir.resolve(name);
    Files.createDirectories(base.resolve("conf"));
    if (input != null) {
      Files.writeString(base.resolve("conf/dbanalyzer-input.json"), input);
    }
    return new DBAnalyzerConfig(new DBAnalyzerConfig.ConfigBuilder().setBaseDir(base.toString()));
  }

  static Map<String, Set<String>> columns(DBAnalyzerConfig config, boolean isSchema) {
    return new Prepopulate(config).getColumnsToCompare(config.getInputConf(), isSchema, SRC, DEST);
  }

  @Test
  void columnsToCompare() throws Exception {
    DBAnalyzerConfig config = config("both",
        "{'tables':{'Orders':['ID','name'],'Item':[]},'dataTables':{'ORDERS':[]}}");
    // isCommonTableInput is static, so it reflects the config built last; it is false when tables
    // and dataTables are both given.
    assertFalse(DBAnalyzerConfig.isCommonTableInput());
    // Listed columns are kept as written, while an empty list takes every column of both sides:
    // Item's ID and QTY, plus X from the destination.
    assertEquals(Map.of("Orders", Set.of("ID", "name"), "Item", Set.of("ID", "QTY", "X")),
        columns(config, true));
    // For data runs dataTables applies: ORDERS matches source Orders and destination ORDERS, and
    // the destination's id folds into ID.
    assertEquals(Map.of("ORDERS", Set.of("ID", "NAME", "NOTE", "PRICE")), columns(config, false));
    config = config("tables", "{'tables':{'item':[]}}");
    assertTrue(DBAnalyzerConfig.isCommonTableInput());
    // With only tables given, the same list serves data runs, and the key keeps its written case,
    // item.
    assertEquals(Map.of("item", Set.of("ID", "QTY", "X")), columns(config, false));
    config = config("none", null);
    assertTrue(DBAnalyzerConfig.isCommonTableInput());
    Map<String, Set<String>> all = columns(config, true);
    // Without input every table is compared, with source tables first and destination-only tables
    // after, and Orders joins the columns of both sides.
    assertEquals(List.of("Orders", "Item", "OnlySrc", "OnlyDest"), new ArrayList<>(all.keySet()));
    assertEquals(Set.of("ID", "NAME", "NOTE", "PRICE"), all.get("Orders"));
    assertEquals(all, columns(config, false));
  }

  @Test
  void rulesToApply() throws Exception {
    DBAnalyzerConfig config = config("rules", "{'rules':["
        + "{'table':'Orders','diffType':'MISSING_COLUMN'},"
        + "{'table':'ORDERS','column':'ID','diffType':'COLUMN_VALUE'},"
        + "{'table':'orders','diffType':'extra_index'},"
        + "{'table':'orders','column':'X','diffType':'missing_column'},"
        + "{'table':'item','diffType':'extra_row'}]}");
    DBComparatorObject obj =
        new DBComparatorObject(config, SRC, DEST, null, null, null, null, null);
    Prepopulate pp = new Prepopulate(config);
    Map<String, List<TableRule>> schema = pp.getRulesToApply(obj, true);
    // Of the schema rules only the two missing-column ones remain, grouped under the first
    // spelling Orders, and get("ORDERS") still finds them.
    assertEquals(List.of("Orders"), new ArrayList<>(schema.keySet()));
    assertEquals(List.of("MISSING_COLUMN", "missing_column"),
        schema.get("ORDERS").stream().map(TableRule::getDiffType).toList());
    Map<String, List<TableRule>> data = pp.getRulesToApply(obj, false);
    // Data rules keep the COLUMN_VALUE and extra_row rules. item sorts before ORDERS though its
    // rule comes later, so keys are ordered and looked up ignoring case.
    assertEquals(List.of("item", "ORDERS"), new ArrayList<>(data.keySet()));
    assertEquals("ID", data.get("orders").get(0).getColumn());
    assertEquals("extra_row", data.get("Item").get(0).getDiffType());
  }
}
