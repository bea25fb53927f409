/*
 * Prepares a comparison run. Either buildComparatorObj overload initialises the metadata, sets up
 * the DBAdapters and builds the comparator object. Its source model is converted from the
 * metadata's table definitions, and its destination model is loaded from JDBC properties.
 * getColumnsToCompare and getRulesToApply then derive the per-table column sets and rules that a
 * comparator such as SchemaComparatorImpl takes. In both overloads, writer() comes last among the
 * constructor arguments, after the adapter work it depends on.
 */
package com.zoho.dbanalyzer.mickey.config;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.DataSourceManager;
import com.zoho.database.model.Column;
import com.zoho.database.model.DataBase;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Key;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.utils.DatabaseUtil;
import com.zoho.dbanalyzer.io.DBFileWriter;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.mickey.io.SQLScriptWriter;
import com.zoho.dbanalyzer.mickey.metadata.MetadataInitializer;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.input.InputConf;
import com.zoho.dbanalyzer.model.input.TableRule;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Loads the metadata and the databases and builds what the comparisons need: the comparator
 * object, the columns to compare per table and the rules per table.
 */
public class Prepopulate {

  /** The data-dictionary types as java.sql.Types. */
  private static final Map<String, Integer> SQL_TYPES = Map.of(
      "CHAR", Types.VARCHAR, "INTEGER", Types.INTEGER, "BIGINT", Types.BIGINT,
      "BOOLEAN", Types.BOOLEAN, "DECIMAL", Types.DECIMAL, "DOUBLE", Types.DOUBLE,
      "DATE", Types.DATE, "TIMESTAMP", Types.TIMESTAMP);

  /**
   * Supplies the -D destination settings, the writer format and the input conf's rules.
   */
  private final DBAnalyzerConfig config;

  public Prepopulate(DBAnalyzerConfig config) {
    this.config = config;
  }

  /**
   * Inside the application: the metadata and its own database come from the persistence layer. The
   * destination is the -D database, or without it the application's own database.
   */
  public ExtendedDBComparatorObject buildComparatorObj() throws Exception {
    MetadataInitializer.initializeDB(null);
    MetadataInitializer.initializeMetadata(true, false);
    // getDBType returns null when the initializer reports a name it does not know.
    DBType sourceType = DBType.getDBType(MetadataInitializer.initSrcDBType());
    DBAdapter sourceAdapter = RelationalAPI.getInstance().getDBAdapter();
    Properties sourceProps = sourceAdapter.getDBProps();
    DBType destType = config.getDestDbType();
    // By default the destination reuses the source's adapter and properties.
    DBAdapter destAdapter = sourceAdapter;
    Properties destProps = sourceProps;
    if (destType != null) {
      destProps = config.getDestDBProperties();
      // The new adapter is registered with DataSourceManager under the enum constant's name, such
      // as POSTGRES.
      destAdapter = new DBAdapter(destType.value(), destProps);
      DataSourceManager.addDSAdapter(destType.name(), destAdapter);
    } else {
      // After this branch, destType is never null.
      destType = sourceType;
    }
    // The source side is always the metadata model. Without -D, the application's own database is
    // checked against its own metadata.
    return new ExtendedDBComparatorObject(config, metadataModel(),
        DatabaseUtil.loadDatabase(destProps), sourceType, destType, sourceProps, destProps,
        writer(), sourceAdapter, destAdapter);
  }

  /**
   * Stand-alone: the metadata is read from the app home's files and compared with the -D database,
   * which the config holds as its source settings.
   */
  public ExtendedDBComparatorObject buildComparatorObj(String appHome) throws Exception {
    MetadataInitializer.initializeDB(appHome);
    MetadataInitializer.initializeMetadata(true, true);
    // The config's source settings describe the one database that serves as the destination, so
    // type, props and adapter each appear twice below.
    DBType type = config.getSourceDbType();
    Properties props = config.getSourceDBProperties();
    DBAdapter adapter = new DBAdapter(type.value(), props);
    // This runs before writer() is evaluated, so a SQLScriptWriter sees this adapter.
    RelationalAPI.getInstance().setDBAdapter(adapter);
    return new ExtendedDBComparatorObject(config, metadataModel(),
        DatabaseUtil.loadDatabase(props), type, type, props, props, writer(), adapter, adapter);
  }

  /** SQLScriptWriter reads RelationalAPI's adapter once, so it is made after the adapter is set. */
  private DiffWriter writer() {
    // The match is exact and case-sensitive. Any other format, including null, gives a
    // DBFileWriter.
    return "sql".equals(config.getFileWriterFormat())
        ? new SQLScriptWriter(config.getFileOutputProperties())
        : new DBFileWriter(config);
  }

  private static DataBase metadataModel() throws MetaDataException {
    List<Table> tables = new ArrayList<>();
    // Builds one Table per definition, in MetaDataUtil's order.
    for (TableDefinition definition : MetaDataUtil.getTableDefinitions()) {
      tables.add(table(definition));
    }
    return new DataBase(tables);
  }

  private static Table table(TableDefinition td) {
    Key pk = td.getPrimaryKey() == null
        ? null
        : new Key(td.getPrimaryKey().getName(), td.getPrimaryKey().getColumnList());
    List<Column> columns = new ArrayList<>();
    for (ColumnDefinition cd : td.getColumnList()) {
      // A primary-key column is always modelled as non-nullable, whatever its definition says.
      boolean pkColumn = pk != null && pk.columns().contains(cd.getColumnName());
      Object def = cd.getDefaultValue();
      // A type name missing from SQL_TYPES becomes Types.OTHER, and CHAR becomes VARCHAR. A
      // default value of any type is kept as its String.valueOf text.
      columns.add(new Column(cd.getColumnName(), SQL_TYPES.getOrDefault(cd.getDataType(), Types.OTHER),
          cd.getMaxLength(), cd.getPrecision(), cd.isNullable() && !pkColumn,
          def == null ? null : String.valueOf(def)));
    }
    List<Key> uniqueKeys = new ArrayList<>();
    for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
      uniqueKeys.add(new Key(uk.getName(), uk.getColumns()));
    }
    List<Key> indexes = new ArrayList<>();
    for (IndexDefinition index : td.getIndexes()) {
      indexes.add(new Key(index.getName(), index.getColumns().stream()
          .map(c -> c.getColumnDefinition().getColumnName()).collect(Collectors.toList())));
    }
    List<ForeignKey> foreignKeys = new ArrayList<>();
    for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
      List<String> local = new ArrayList<>();
      List<String> referenced = new ArrayList<>();
      // local and referenced are parallel lists: the i-th local column refers to the i-th
      // referenced column.
      for (ForeignKeyColumnDefinition fkc : fk.getForeignKeyColumns()) {
        local.add(fkc.getLocalColumnDefinition().getColumnName());
        referenced.add(fkc.getReferencedColumnDefinition().getColumnName());
      }
      foreignKeys.add(new ForeignKey(
          fk.getName(), local, fk.getMasterTableName(), referenced, fk.getDeleteRule()));
    }
    return new Table(td.getTableName(), columns, pk, uniqueKeys, indexes, foreignKeys);
  }

  /**
   * Table -> columns to compare: the input's tables (for data, its dataTables when given), else
   * every table of both models, in the metadata's order (the order its tables can be created in).
   * A table with no listed columns gets all columns of both sides.
   */
  public Map<String, Set<String>> getColumnsToCompare(
      InputConf inputConf, boolean isSchema, DataBase src, DataBase dest) {
    // A schema run always uses tables. A data run uses dataTables when it is non-null and falls
    // back to tables otherwise.
    Map<String, List<String>> input = isSchema || inputConf.getDataTables() == null
        ? inputConf.getTables()
        : inputConf.getDataTables();
    Map<String, Set<String>> result = new LinkedHashMap<>();
    // The seen set is case-insensitive, so ORDERS and orders are compared once, under the first
    // spelling met. For example, with no input, source [A,B] and destination [b,C] give A, B, C.
    Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    List<String> tables = new ArrayList<>();
    if (input != null) {
      tables.addAll(input.keySet());
    } else {
      src.tables().forEach(t -> tables.add(t.name()));
      dest.tables().forEach(t -> tables.add(t.name()));
    }
    for (String table : tables) {
      if (!seen.add(table)) {
        continue;
      }
      Set<String> columns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      List<String> listed = input == null ? null : input.get(table);
      // A null or empty list means the union of both sides' columns. A table on neither side gets
      // an empty set.
      if (listed == null || listed.isEmpty()) {
        src.table(table).ifPresent(t -> columns.addAll(t.columnNames()));
        dest.table(table).ifPresent(t -> columns.addAll(t.columnNames()));
      } else {
        // Listed columns are taken as given, without checking that either side has them.
        columns.addAll(listed);
      }
      result.put(table, columns);
    }
    return result;
  }

  /** The input's schema rules (isSchema) or data rules, grouped by table. */
  public Map<String, List<TableRule>> getRulesToApply(
      DBComparatorObject comparatorObj, boolean isSchema) {
    Enum<?>[] types = isSchema ? SchemaDiffType.values() : DataDiffType.values();
    // The case-insensitive keys let add find a rule written for orders when the table is ORDERS.
    Map<String, List<TableRule>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (TableRule rule : comparatorObj.getConfigObj().getInputConf().getRules()) {
      // Keeps a rule only if its diffType names a constant of the relevant enum. A MISSING_TABLE
      // rule names a constant in both enums, so it applies to both runs.
      if (Arrays.stream(types).anyMatch(type -> type.name().equalsIgnoreCase(rule.getDiffType()))) {
        result.computeIfAbsent(rule.getTable(), table -> new ArrayList<>()).add(rule);
      }
    }
    return result;
  }
}
