/*
 * Walks the tables in the column map in the map's own order and looks each one up in the source
 * and destination database models. A table found on only one side is reported as missing or extra,
 * with nothing inside it checked. A table found on both sides has its listed columns, primary key,
 * unique keys, indexes and foreign keys compared. Every difference goes through add, which drops
 * it when a table rule matches and otherwise counts it and hands a SchemaDiff to the comparator
 * object's writer. compare writes out the writer's pending schema diffs after the loop, then
 * prints the count.
 */
package com.zoho.dbanalyzer.mickey.compare.schema;

import static com.zoho.dbanalyzer.model.SchemaDiffType.*;

import com.zoho.database.model.Column;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Key;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.compare.DBComparator;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Compares the source (metadata) schema with the destination database's, table by table, and
 * writes each difference no rule leaves out. Names match case-insensitively.
 */
public class SchemaComparatorImpl extends DBComparator {

  private final DBComparatorObject comparatorObj;
  /**
   * Maps each table name to the column names to compare in it. Its iteration order is the order in
   * which tables are compared and reported.
   */
  private final Map<String, Set<String>> tableVsColumns;
  /**
   * Read only in add, with the table name spelled as the model spells it. A table with no entry
   * has no rules.
   */
  private final Map<String, List<TableRule>> rules;
  /**
   * Counts only the diffs actually written, so diffs dropped by a rule are not in the summary
   * figure.
   */
  private int count;

  public SchemaComparatorImpl(
      DBComparatorObject comparatorObj, Map<String, Set<String>> tableVsColumns,
      Map<String, List<TableRule>> rules) {
    this.comparatorObj = comparatorObj;
    this.tableVsColumns = tableVsColumns;
    this.rules = rules;
  }

  @Override
  public void compare() throws Exception {
    ProgressNotifier notifier = comparatorObj.getConfigObj().getProgressNotifier();
    for (Map.Entry<String, Set<String>> entry : tableVsColumns.entrySet()) {
      notifier.printMessage(
          ProgressNotifierMode.VERBOSE, "Schema comparison for the table " + entry.getKey());
      // Both lookups use the map key. A table absent from both models yields no diff at all.
      Table src = comparatorObj.getSourceDatabase().table(entry.getKey()).orElse(null);
      Table dest = comparatorObj.getDestinationDatabase().table(entry.getKey()).orElse(null);
      if (src != null && dest != null) {
        compareTable(src, dest, entry.getValue());
      } else if (src != null) {
        add(src.name(), src.name(), MISSING_TABLE, src.name(), null);
      } else if (dest != null) {
        add(dest.name(), dest.name(), EXTRA_TABLE, null, dest.name());
      }
    }
    // Must follow the loop, because add only passes diffs to the writer and this call flushes the
    // ones it still holds pending.
    comparatorObj.getDbFileWriter().addPendingSchemaDiffsToFile();
    notifier.printMessage(
        ProgressNotifierMode.SUMMARY, "Schema comparison completed: " + count + " differences");
  }

  /**
   * Iterates the requested column names, not the table's own columns, so a column on neither side
   * is silently skipped.
   */
  private void compareTable(Table src, Table dest, Set<String> columns) {
    String t = src.name();
    for (String name : columns) {
      Column a = src.column(name).orElse(null);
      Column b = dest.column(name).orElse(null);
      if (a != null && b != null) {
        compareColumn(t, a, b);
      } else if (a != null) {
        add(t, a.name(), MISSING_COLUMN, a.name(), null);
      } else if (b != null) {
        add(t, b.name(), EXTRA_COLUMN, null, b.name());
      }
    }
    Key pa = src.primaryKey();
    Key pb = dest.primaryKey();
    // pa and pb are each null or non-null, which gives four cases. If both are null nothing is
    // reported. In the last branch both keys are non-null.
    if (pa != null && pb == null) {
      add(t, pa.name(), MISSING_PRIMARYKEY, join(pa.columns()), null);
    } else if (pa == null && pb != null) {
      add(t, pb.name(), EXTRA_PRIMARYKEY, null, join(pb.columns()));
    } else if (pa != null) {
      // For a MySQL destination only the key columns are compared, never the key name.
      if (comparatorObj.getDestDBType() != DBType.MYSQL && !pa.name().equalsIgnoreCase(pb.name())) {
        add(t, pa.name(), PRIMARY_KEY_NAME, pa.name(), pb.name());
      }
      // Key columns are compared in order, case-insensitively. So (A,B) against (b,a) is a
      // PRIMARY_KEY_COLUMNS diff, while (A,B) against (a,b) is not.
      keyColumns(t, PRIMARY_KEY_COLUMNS, pa, pb);
    }
    compareNamed(t, src.uniqueKeys(), dest.uniqueKeys(), Key::name, Key::columns,
        MISSING_UNIQUEKEY, EXTRA_UNIQUEKEY, (a, b) -> keyColumns(t, UK_COLUMNS, a, b), name -> false);
    // A foreign key's own index carries its name, or its name + "_IDX".
    Set<String> fkIndexes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    // FK names are collected from both sides, so an index named after a foreign key on either side
    // is exempt. For example, FK ORDER_FK exempts ORDER_FK and ORDER_FK_IDX.
    for (ForeignKey fk : src.foreignKeys()) {
      fkIndexes.add(fk.name());
      fkIndexes.add(fk.name() + "_IDX");
    }
    for (ForeignKey fk : dest.foreignKeys()) {
      fkIndexes.add(fk.name());
      fkIndexes.add(fk.name() + "_IDX");
    }
    // The ignored predicate only stops EXTRA_INDEXKEY. A source index that is absent from the
    // destination is still reported as missing.
    compareNamed(t, src.indexes(), dest.indexes(), Key::name, Key::columns, MISSING_INDEXKEY,
        EXTRA_INDEXKEY, (a, b) -> keyColumns(t, INDEX_COLUMNS, a, b), fkIndexes::contains);
    compareNamed(t, src.foreignKeys(), dest.foreignKeys(), ForeignKey::name, ForeignKey::columns,
        MISSING_FOREIGNKEY, EXTRA_FOREIGNKEY, (a, b) -> compareForeignKey(t, a, b), name -> false);
    // For a Postgres destination, each source foreign key also expects a destination index named
    // FK name + "_IDX", compared case-insensitively. This check runs separately from the named
    // index comparison above.
    if (comparatorObj.getDestDBType() == DBType.POSTGRES) {
      for (ForeignKey fk : src.foreignKeys()) {
        String index = fk.name() + "_IDX";
        if (dest.indexes().stream().noneMatch(k -> k.name().equalsIgnoreCase(index))) {
          add(t, index, MISSING_FK_INTERNAL_INDEXKEY, join(fk.columns()), null);
        }
      }
    }
  }

  private void compareColumn(String t, Column a, Column b) {
    String family = family(a.sqlType());
    // Types are compared by family, so VARCHAR against NVARCHAR is no diff, but INTEGER against
    // BIGINT is one, reported with their JDBC names.
    if (!family.equals(family(b.sqlType()))) {
      add(t, a.name(), COLUMN_DATA_TYPE, typeName(a.sqlType()), typeName(b.sqlType()));
    } else if (family.equals("text") || family.equals("decimal")) {
      // Sizes are checked only within the text and decimal families. A text column of size 0
      // against one of size -1 gives MAX_VALUE on both sides and so is equal.
      if (size(a, family) != size(b, family)) {
        add(t, a.name(), COLUMN_MAX_SIZE, Integer.toString(size(a, family)),
            Integer.toString(size(b, family)));
      }
      // The decimal scale is reported under COLUMN_PRECISION.
      if (family.equals("decimal") && a.scale() != b.scale()) {
        add(t, a.name(), COLUMN_PRECISION, Integer.toString(a.scale()), Integer.toString(b.scale()));
      }
    }
    // Nullability and the default value are checked even when the types already differ.
    if (a.nullable() != b.nullable()) {
      add(t, a.name(), COLUMN_NULLABLE, String.valueOf(a.nullable()), String.valueOf(b.nullable()));
    }
    // Values are compared after normalise but reported raw. For example, 'abc'::character varying
    // against abc is equal, and so are TRUE and 1.
    if (!Objects.equals(normalise(a.defaultValue()), normalise(b.defaultValue()))) {
      add(t, a.name(), COLUMN_DEFAULT_VALUE, a.defaultValue(), b.defaultValue());
    }
  }

  private void compareForeignKey(String t, ForeignKey a, ForeignKey b) {
    if (!a.referencedTable().equalsIgnoreCase(b.referencedTable())) {
      add(t, a.name(), FK_PARENT_TABLE, a.referencedTable(), b.referencedTable());
    }
    // When the column counts differ, FK_COLUMNS alone is reported and the per-list comparisons
    // below are skipped.
    if (a.columns().size() != b.columns().size()) {
      add(t, a.name(), FK_COLUMNS, join(a.columns()), join(b.columns()));
    } else {
      if (!join(a.columns()).equalsIgnoreCase(join(b.columns()))) {
        add(t, a.name(), FK_LOCAL_COLUMNS_DIFFER, join(a.columns()), join(b.columns()));
      }
      if (!join(a.referencedColumns()).equalsIgnoreCase(join(b.referencedColumns()))) {
        add(t, a.name(), FK_REFERENCE_COLUMNS_DIFFER, join(a.referencedColumns()),
            join(b.referencedColumns()));
      }
    }
    // String.valueOf turns a null rule into "null", so two null rules match and no
    // NullPointerException is thrown.
    if (!String.valueOf(a.deleteRule()).equalsIgnoreCase(String.valueOf(b.deleteRule()))) {
      add(t, a.name(), FK_DELETE_RULE, a.deleteRule(), b.deleteRule());
    }
  }

  /**
   * Matches keys by name: MISSING for a source-only key, EXTRA for a destination-only one that is
   * not ignored, and compares the pairs with both.
   */
  private <T> void compareNamed(
      String t, List<T> src, List<T> dest, Function<T, String> name,
      Function<T, List<String>> columns, SchemaDiffType missing, SchemaDiffType extra,
      BiConsumer<T, T> both, Predicate<String> ignored) {
    // Pairs are made by case-insensitive name through find. If one side holds duplicate names, the
    // first one wins.
    for (T a : src) {
      T b = find(dest, name, name.apply(a));
      if (b == null) {
        add(t, name.apply(a), missing, join(columns.apply(a)), null);
      } else {
        both.accept(a, b);
      }
    }
    for (T b : dest) {
      // A destination item counts as extra only if no source item has its name and the ignored
      // predicate rejects that name.
      if (find(src, name, name.apply(b)) == null && !ignored.test(name.apply(b))) {
        add(t, name.apply(b), extra, null, join(columns.apply(b)));
      }
    }
  }

  private static <T> T find(List<T> list, Function<T, String> name, String wanted) {
    // A linear scan that returns the first case-insensitive name match, or null when there is
    // none.
    return list.stream().filter(x -> name.apply(x).equalsIgnoreCase(wanted)).findFirst().orElse(null);
  }

  private void keyColumns(String t, SchemaDiffType type, Key a, Key b) {
    if (!join(a.columns()).equalsIgnoreCase(join(b.columns()))) {
      add(t, a.name(), type, join(a.columns()), join(b.columns()));
    }
  }

  /** Writes the diff unless a rule of its table names its type (and its name, when set). */
  private void add(String table, String name, SchemaDiffType type, String source, String dest) {
    List<TableRule> tableRules = rules.get(table);
    // A rule matches when its diffType equals the type's constant name, ignoring case, and its
    // column is null or equals name. For key and index diffs, name is the key's name. So the rule
    // {T, MISSING_COLUMN, A} drops only column A's MISSING_COLUMN on T.
    if (tableRules != null && tableRules.stream().anyMatch(rule ->
        type.name().equalsIgnoreCase(rule.getDiffType())
            && (rule.getColumn() == null || rule.getColumn().equalsIgnoreCase(name)))) {
      return;
    }
    count++;
    comparatorObj.getDbFileWriter().writeDiffToFile(new SchemaDiff(table, name, type, source, dest));
  }

  private static String join(List<String> names) {
    return String.join(",", names);
  }

  /**
   * Groups the JDBC codes that count as the same type. Any other code becomes its own JDBC name,
   * so it only matches itself.
   */
  private static String family(int type) {
    return switch (type) {
      case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR,
          Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> "text";
      case Types.BIT, Types.BOOLEAN -> "boolean";
      case Types.NUMERIC, Types.DECIMAL -> "decimal";
      case Types.FLOAT, Types.DOUBLE, Types.REAL -> "double";
      case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "timestamp";
      default -> typeName(type);
    };
  }

  private static String typeName(int type) {
    try {
      return JDBCType.valueOf(type).getName();
    } catch (IllegalArgumentException e) {
      // A code that JDBCType does not know is reported as its number.
      return Integer.toString(type);
    }
  }

  /** Text without a limit counts as Integer.MAX_VALUE. */
  private static int size(Column column, String family) {
    // Example: a VARCHAR of size 0 gives MAX_VALUE, while a DECIMAL of size 0 stays 0.
    return family.equals("text") && column.size() <= 0 ? Integer.MAX_VALUE : column.size();
  }

  /** Drops casts, quotes and parentheses; NULL is no default; true/false are 1/0. */
  private static String normalise(String value) {
    if (value == null) {
      return null;
    }
    // First strips ::type casts, with an optional [] suffix, then strips quotes and parentheses.
    // For example, ('x'::text) becomes x.
    String v = value.replaceAll("::[\\w ]+(\\[\\])?", "").replaceAll("['\"()]", "").trim();
    return v.equalsIgnoreCase("null") ? null
        : v.equalsIgnoreCase("true") ? "1" : v.equalsIgnoreCase("false") ? "0" : v;
  }
}
