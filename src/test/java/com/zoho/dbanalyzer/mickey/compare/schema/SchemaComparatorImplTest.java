/*
 * Runs SchemaComparatorImpl on hand-built source and destination models and checks the diffs it
 * writes, gathered as sorted "table type name source destination" strings. run writes an optional
 * rules file into conf of a temp base dir, then builds the config and the comparator object with a
 * Postgres source. It takes the columns and rules from Prepopulate before calling compare.
 */
package com.zoho.dbanalyzer.mickey.compare.schema;

import static java.sql.Types.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.database.model.*;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.mickey.config.Prepopulate;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.diff.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaComparatorImplTest {

  @TempDir Path dir;

  /**
   * Records each schema diff as one string; the two pending-diff methods do nothing.
   */
  static class Capture implements DiffWriter {
    final List<String> diffs = new ArrayList<>();

    public void writeDiffToFile(Diff diff) {
      SchemaDiff d = (SchemaDiff) diff;
      diffs.add(d.getTable() + " " + d.getDiffType() + " " + d.getName() + " " + d.getSource()
          + " " + d.getDestination());
    }

    public void addPendingSchemaDiffsToFile() {}

    public void addPendingDataDiffsToFile() {}
  }

  static Key k(String name, String columns) {
    // Columns are given as one comma-separated string, such as "NAME,PRICE".
    return new Key(name, List.of(columns.split(",")));
  }

  static ForeignKey fk(String name, String cols, String parent, String refs, String rule) {
    return new ForeignKey(name, List.of(cols.split(",")), parent, List.of(refs.split(",")), rule);
  }

  static Table t(String name, Key pk, List<Key> uks, List<Key> idx, List<ForeignKey> fks,
      Column... columns) {
    return new Table(name, List.of(columns), pk, uks, idx, fks);
  }

  static Table t(String name, Key pk, Column... columns) {
    return t(name, pk, List.of(), List.of(), List.of(), columns);
  }

  static Column c(String name, int type, int size, int scale, boolean nullable, String def) {
    return new Column(name, type, size, scale, nullable, def);
  }

  /**
   * When input is null no input file is written, and Prepopulate's defaults apply.
   */
  List<String> run(DataBase src, DataBase dest, DBType destType, String input) throws Exception {
    if (input != null) {
      Files.createDirectories(dir.resolve("conf"));
      Files.writeString(dir.resolve("conf/dbanalyzer-input.json"), input);
    }
    DBAnalyzerConfig config =
        new DBAnalyzerConfig(new DBAnalyzerConfig.ConfigBuilder().setBaseDir(dir.toString()));
    Capture capture = new Capture();
    // Only the destination type varies between runs, and the key expectations differ by it.
    DBComparatorObject obj =
        new DBComparatorObject(config, src, dest, DBType.POSTGRES, destType, null, null, capture);
    Prepopulate pp = new Prepopulate(config);
    new SchemaComparatorImpl(obj, pp.getColumnsToCompare(config.getInputConf(), true, src, dest),
        pp.getRulesToApply(obj, true)).compare();
    return capture.diffs.stream().sorted().toList();
  }

  /**
   * Paired with DEST, each column shows one case: a type, size, scale, nullability or default that
   * is equal or differs, plus a column and a table that exist on one side only.
   */
  static final DataBase SRC = new DataBase(List.of(
      t("T", null, c("ID", INTEGER, 0, 0, true, null), c("NAME", VARCHAR, 100, 0, true, null),
          c("NOTE", VARCHAR, 255, 0, true, null), c("FLAG", BOOLEAN, 0, 0, true, null),
          c("PRICE", DECIMAL, 10, 2, true, null), c("AMT", DECIMAL, 10, 2, true, null),
          c("NN", INTEGER, 0, 0, true, null), c("D1", VARCHAR, 9, 0, true, "none"),
          c("D2", BOOLEAN, 0, 0, true, "true"), c("D3", INTEGER, 0, 0, true, null),
          c("D4", INTEGER, 0, 0, true, "0"), c("D5", VARCHAR, 9, 0, true, "a"),
          c("ONLY_S", INTEGER, 0, 0, true, null)),
      t("ONLY_SRC", null)));
  static final DataBase DEST = new DataBase(List.of(
      t("t", null, c("id", BIGINT, 0, 0, true, null), c("name", LONGVARCHAR, 100, 0, true, null),
          c("NOTE", VARCHAR, 0, 0, true, null), c("FLAG", BIT, 0, 0, true, null),
          c("PRICE", NUMERIC, 12, 3, true, null), c("amt", NUMERIC, 10, 2, true, null),
          c("NN", INTEGER, 0, 0, false, null),
          c("D1", VARCHAR, 9, 0, true, "'none'::character varying"),
          c("D2", BOOLEAN, 0, 0, true, "1"), c("D3", INTEGER, 0, 0, true, "NULL"),
          c("D4", INTEGER, 0, 0, true, "(0)"), c("D5", VARCHAR, 9, 0, true, "'b'::text"),
          c("only_d", INTEGER, 0, 0, true, null)),
      t("ONLY_DEST", null)));

  @Test
  void tablesAndColumnsWithRules() throws Exception {
    // The expectations show what counts as equal: T and t match, with diffs named after the
    // source. VARCHAR and LONGVARCHAR, BOOLEAN and BIT, and DECIMAL and NUMERIC of the same size
    // are not reported, while a size of 0 shows as 2147483647. The defaults none, true, null and 0
    // match 'none'::character varying, 1, NULL and (0), but a and 'b'::text do not.
    List<String> all = List.of(
        "ONLY_DEST EXTRA_TABLE ONLY_DEST null ONLY_DEST",
        "ONLY_SRC MISSING_TABLE ONLY_SRC ONLY_SRC null",
        "T COLUMN_DATA_TYPE ID INTEGER BIGINT",
        "T COLUMN_DEFAULT_VALUE D5 a 'b'::text",
        "T COLUMN_MAX_SIZE NOTE 255 2147483647",
        "T COLUMN_MAX_SIZE PRICE 10 12",
        "T COLUMN_NULLABLE NN true false",
        "T COLUMN_PRECISION PRICE 2 3",
        "T EXTRA_COLUMN only_d null only_d",
        "T MISSING_COLUMN ONLY_S ONLY_S null");
    assertEquals(all, run(SRC, DEST, DBType.POSTGRES, null));
    // Rules match table, column and diff type ignoring case. The t rule drops NN's nullable diff,
    // and the d5 and NOTE rules drop their columns' diffs. The rule for column X leaves PRICE's
    // precision diff, and the COLUMN_VALUE rule has no schema diff to drop.
    String rules = "{'rules':[{'table':'t','diffType':'column_nullable'},"
        + "{'table':'T','column':'d5','diffType':'COLUMN_DEFAULT_VALUE'},"
        + "{'table':'T','column':'NOTE','diffType':'COLUMN_MAX_SIZE'},"
        + "{'table':'T','column':'X','diffType':'COLUMN_PRECISION'},"
        + "{'table':'T','diffType':'COLUMN_VALUE'}]}";
    List<String> kept = new ArrayList<>(all);
    kept.removeAll(List.of("T COLUMN_NULLABLE NN true false", "T COLUMN_DEFAULT_VALUE D5 a 'b'::text",
        "T COLUMN_MAX_SIZE NOTE 255 2147483647"));
    assertEquals(kept, run(SRC, DEST, DBType.POSTGRES, rules));
  }

  @Test
  void keys() throws Exception {
    // The same not-null ID column serves every table, so only the keys differ.
    Column id = c("ID", INTEGER, 0, 0, false, null);
    DataBase src = new DataBase(List.of(
        t("A", k("A_PK", "ID"), List.of(k("A_UK1", "NAME"), k("A_UK2", "Y")),
            List.of(k("A_IDX1", "NAME,PRICE"), k("A_IDX2", "X")),
            List.of(fk("A_FK1", "C1", "P", "ID", "CASCADE"), fk("A_FK2", "C2", "P", "ID", "NO ACTION"),
                fk("A_FK3", "C3", "P", "ID", "NO ACTION"), fk("A_FK4", "C5", "P", "ID", "NO ACTION")),
            id),
        t("B", k("B_PK", "ID"), id), t("C", null, id)));
    // Against src, A differs in every kind of key, B loses its primary key and C gains one.
    DataBase dest = new DataBase(List.of(
        t("a", k("a_pkey", "ID,NAME"), List.of(k("a_uk1", "X"), k("A_UK3", "Z")),
            List.of(k("a_idx1", "NAME"), k("A_IDX3", "Z"), k("a_fk1_idx", "C1"), k("A_FK2", "C2"),
                k("A_FK3_IDX", "C3"), k("A_FK4_IDX", "C5")),
            List.of(fk("a_fk1", "C1", "Q", "ID", "NO ACTION"),
                fk("A_FK2", "C2,C3", "P", "ID,K", "NO ACTION"),
                fk("A_FK3", "C4", "p", "K", "no action"), fk("A_FK5", "C6", "P", "ID", "NO ACTION")),
            id),
        t("B", null, id), t("C", k("C_PK", "ID"), id)));
    // Equal column counts (A_FK3, C3 against C4) give separate local and reference diffs, while
    // A_FK2's one column against two gives a single FK_COLUMNS diff. Parent p and rule "no action"
    // match P and NO ACTION. None of the four destination indexes on C1, C2, C3 and C5 is reported
    // as an extra index.
    List<String> common = List.of(
        "A EXTRA_FOREIGNKEY A_FK5 null C6",
        "A EXTRA_INDEXKEY A_IDX3 null Z",
        "A EXTRA_UNIQUEKEY A_UK3 null Z",
        "A FK_COLUMNS A_FK2 C2 C2,C3",
        "A FK_DELETE_RULE A_FK1 CASCADE NO ACTION",
        "A FK_LOCAL_COLUMNS_DIFFER A_FK3 C3 C4",
        "A FK_PARENT_TABLE A_FK1 P Q",
        "A FK_REFERENCE_COLUMNS_DIFFER A_FK3 ID K",
        "A INDEX_COLUMNS A_IDX1 NAME,PRICE NAME",
        "A MISSING_FOREIGNKEY A_FK4 C5 null",
        "A MISSING_INDEXKEY A_IDX2 X null",
        "A MISSING_UNIQUEKEY A_UK2 Y null",
        "A PRIMARY_KEY_COLUMNS A_PK ID ID,NAME",
        "A UK_COLUMNS A_UK1 NAME X",
        "B MISSING_PRIMARYKEY B_PK ID null",
        "C EXTRA_PRIMARYKEY C_PK null ID");
    assertEquals(common, run(src, dest, DBType.MYSQL, null));
    List<String> postgres = new ArrayList<>(common);
    // Two diffs appear only with a Postgres destination. The first is the missing A_FK2_IDX for
    // A_FK2, whose index is named plain A_FK2, whereas a_fk1_idx for A_FK1 passes despite its
    // case. The second is the primary key name a_pkey against A_PK.
    postgres.add("A MISSING_FK_INTERNAL_INDEXKEY A_FK2_IDX C2 null");
    postgres.add("A PRIMARY_KEY_NAME A_PK A_PK a_pkey");
    assertEquals(postgres.stream().sorted().toList(), run(src, dest, DBType.POSTGRES, null));
  }
}
