/*
 * Turns schema differences into SQL statements for the current database and appends them to one
 * script file. Each diff passed to writeDiffToFile goes through getScriptForDiff, which picks a
 * statement by diff type using table meta-data and the adapter's SQL generator. Create-table
 * scripts are held apart and written last by addPendingSchemaDiffsToFile, while other scripts are
 * also flushed when the counter reaches 1000. The sets of handled foreign keys, triggers and
 * columns persist across calls, so the order in which diffs arrive decides which statements get
 * suppressed as duplicates. MSSQL and PostgreSQL get extra handling for triggers, default
 * constraints, check constraints and foreign-key indexes.
 */
package com.zoho.dbanalyzer.mickey.io;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.zoho.conf.Configuration;
import com.zoho.dbanalyzer.io.ConsoleOut;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.io.FileOutputProperties;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Both script lists are synchronized, and writeDiffToFile is synchronized, so several producers
 * may pass diffs to one instance.
 */
public class SQLScriptWriter implements DiffWriter {

    private static final Logger LOGGER = Logger.getLogger(SQLScriptWriter.class.getName());

    /**
     * Static, so it is shared by every instance; it is incremented once per diff and reset only by
     * the deprecated constructor.
     */
    private static int count;

    /**
     * CREATE TABLE scripts wait here until addPendingSchemaDiffsToFile, which writes them after
     * all other scripts.
     */
    private final List<String> missingTableScripts;

    /**
     * Every other non-null script waits here until it is flushed at the 1000th diff or by
     * addPendingSchemaDiffsToFile.
     */
    private final List<String> schemaScripts;

    /**
     * Resolved once at class load; initializeKeyWords uses it to find conf/pgsql_identifiers.txt.
     */
    private static final String SERVER_HOME = getAppHome();


    /**
     * Names of foreign keys already dropped or rebuilt in this run. Later FK diffs for the same
     * key are skipped, and so is the drop of a matching index.
     */
    private final Set<String> modifiedFK = new HashSet<>();
    /**
     * MSSQL trigger names already dropped and recreated, so each parent table's trigger is rebuilt
     * at most once.
     */
    private final Set<String> modifiedTriggers = new HashSet<>();
    /**
     * Table name to the column names already modified, so a column that differs in several
     * attributes gets one MODIFY statement.
     */
    private final Map<String, Set<String>> modifiedCols = new HashMap<String, Set<String>>();

    private final String schemaFileName;
    /**
     * Resolved at class load from the adapter. If there is no adapter it stays null, and every
     * database-specific branch then falls to its generic path.
     */
    private static final DBType DB_TYPE;
    /**
     * Filled lazily by initializeKeyWords on the first isKeyWord call.
     */
    private static List<String> keyWords;
    static {
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        DB_TYPE = dbAdapter != null ? DBType.getDBType(dbAdapter.getDBType()) : null;
        keyWords = null;
    }


    @Deprecated
    public SQLScriptWriter(String diffFileDirPath) {
        missingTableScripts  = Collections.synchronizedList(new LinkedList<String>());
        schemaScripts = Collections.synchronizedList(new LinkedList<String>());

        new File(diffFileDirPath).mkdirs();
        schemaFileName = diffFileDirPath + File.separator + "sql-script-" + getCurrentDateAsString() + ".sql";
        count = 0;
    }

    public SQLScriptWriter(FileOutputProperties properties) {
        missingTableScripts  = Collections.synchronizedList(new LinkedList<String>());
        schemaScripts = Collections.synchronizedList(new LinkedList<String>());

        String diffFileDirPath = properties.getOutputDirectory();
        new File(diffFileDirPath).mkdirs();
        String date = getCurrentDateAsString();
        // A blank or missing configured name falls back to the timestamp pattern.
        String schemaScriptFileName = (properties.getSchemaScriptFileName() != null && !properties.getSchemaScriptFileName().trim().isEmpty()) ? properties.getSchemaScriptFileName() : "sql-script-%TIMESTAMP%.sql";
        // Every %TIMESTAMP% placeholder becomes the current date string; a name such as
        // "upgrade-%TIMESTAMP%" then gets ".sql" appended below.
        schemaScriptFileName  = schemaScriptFileName.replaceAll("%TIMESTAMP%",date);

        schemaScriptFileName = schemaScriptFileName.endsWith(".sql") ?  schemaScriptFileName : schemaScriptFileName+".sql";
        schemaFileName = diffFileDirPath + File.separator + schemaScriptFileName;

        // All writes append, so a leftover file of the same name is removed first to start the
        // script empty.
        deleteFileIfExists(schemaFileName);
    }

    @Override
    public synchronized void writeDiffToFile(Diff diff) {
        ++count;
        try {
            String sql = getScriptForDiff(diff);
            if(sql != null) {
                // Scripts for missing tables go to their own list so that they land after the
                // ALTER statements in the file.
                if(((SchemaDiff)diff).getDiffType() == SchemaDiffType.MISSING_TABLE) {
                    missingTableScripts.add(sql);
                } else {
                    schemaScripts.add(sql);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            ConsoleOut.println("Error during script generation for diff " + diff);
        }
        // Matches only when the counter equals 1000 exactly. Create-table scripts are not part of
        // this flush.
        if(count == 1000) {
            writeSchemaDiffToFile(schemaScripts);
            schemaScripts.clear();
        }
    }

    @Override
    public void addPendingSchemaDiffsToFile() {
        // The order sets the file layout: the ALTER and DROP scripts come first, then the CREATE
        // TABLE scripts. Both lists are emptied even if writing failed.
        writeSchemaDiffToFile(schemaScripts);
        schemaScripts.clear();
        writeSchemaDiffToFile(missingTableScripts);
        missingTableScripts.clear();
    }

    @Override
    public void addPendingDataDiffsToFile() {

    }

    private void writeSchemaDiffToFile(List<String> scripts) {
        File diffFile = new File(schemaFileName);
        try {
            // A newly created file starts with a blank line; an existing file is left as it is and
            // appended to.
            if(diffFile.createNewFile()) {
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                buf.write("\n");
            }
            }

            LOGGER.info("Going to write diff in the location :: "+ diffFile.getAbsolutePath());

            boolean isMssql = DB_TYPE == DBType.MSSQL;

            try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                for (String script : scripts) {

                    // Adds a terminator where none is present, e.g. "DROP TABLE T" becomes "DROP
                    // TABLE T;". On MSSQL a script ending in GO, such as a trigger batch, is
                    // written unchanged.
                    if(script.trim().endsWith(";") || (isMssql && script.trim().endsWith("GO"))) {

                        buf.write(script);
                    }
                    else {
                        buf.write(script + ";");
                    }
                    buf.write("\n");
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while writing diff to file",e);
        }
    }

    /**
     * Returns the SQL for one diff, or null when no statement is needed or it duplicates one
     * already produced. The EXTRA_FOREIGNKEY case mutates modifiedFK, the FK cases read and mutate
     * it, and the column cases mutate modifiedCols, so the result can depend on earlier calls.
     */
    private String getScriptForDiff(Diff diff) throws Exception {
        SchemaDiff sd = (SchemaDiff) diff;
        RelationalAPI relApi = RelationalAPI.getInstance();
        String tableName = sd.getTable();
        try {
            switch (sd.getDiffType()) {
                case MISSING_TABLE:
                    // Uses the exact-name meta-data lookup, unlike the column and FK cases, which
                    // fall back to a case-insensitive match.
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                    return relApi.getCreateTableSQL(td);
                case EXTRA_TABLE:
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForDrop(tableName,false);
                case MISSING_COLUMN:
                    ColumnDefinition cd = getColumnDefinition(tableName,sd.getName());
                    AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                    atq.addColumn(cd);
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case EXTRA_COLUMN:
                    atq = new AlterTableQueryImpl(tableName);
                    atq.removeColumn(sd.getName());
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case MISSING_INDEXKEY:
                    IndexDefinition id = MetaDataUtil.getTableDefinitionByName(tableName).getIndexDefinitionByName(sd.getName());
                    atq = new AlterTableQueryImpl(tableName);
                    atq.addIndex(id);
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case EXTRA_INDEXKEY:
                    atq = new AlterTableQueryImpl(tableName);
                    String index = sd.getName();
                    atq.dropIndex(index);

                    // An index name that is a dropped foreign key's name plus a four-character
                    // suffix (e.g. "FK_ORDER_IDX" with "FK_ORDER" in modifiedFK) is skipped. On
                    // MSSQL the generator's index name for each handled key is compared as well.
                    // This relies on the EXTRA_FOREIGNKEY diff arriving first.
                    if(index.length() > 4) {
                        String fkCanBe = index.substring(0, index.length() - 4);
                        SQLGenerator mssqlGen = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
                        if (modifiedFK.stream().anyMatch(fkCanBe::equalsIgnoreCase) || (DB_TYPE == DBType.MSSQL && modifiedFK.stream().map(mssqlGen::getIndexName).anyMatch(sd.getName()::equalsIgnoreCase))) {
                            return null;
                        }
                    }
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case MISSING_UNIQUEKEY:
                    UniqueKeyDefinition ukd = MetaDataUtil.getTableDefinitionByName(tableName).getUniqueKeyDefinitionByName(sd.getName());
                    atq = new AlterTableQueryImpl(tableName);
                    atq.addUniqueKey(ukd);
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case EXTRA_UNIQUEKEY:
                    atq = new AlterTableQueryImpl(tableName);
                    atq.removeUniqueKey(sd.getName());
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case MISSING_FOREIGNKEY:
                    ForeignKeyDefinition fkd = getFKDefinition(tableName, sd.getName());
                    atq = new AlterTableQueryImpl(tableName);
                    atq.addForeignKey(fkd);
                    String fkSQL = relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                    // On MSSQL the parent table's trigger is also rebuilt after the new key,
                    // unless an earlier diff already rebuilt it.
                    if (DB_TYPE == DBType.MSSQL) {
                        String triggerSQL = getSQLForDropAndCreateTrigger(tableName, sd.getName());
                        return fkSQL + ((triggerSQL != null) ? ("\n" + triggerSQL) : "");
                    }
                    return fkSQL;
                case EXTRA_FOREIGNKEY:
                    atq = new AlterTableQueryImpl(tableName);
                    atq.removeForeignKey(sd.getName());
                    // Recorded before the SQL is built, so the name is kept even if generation
                    // fails and the fallback below is used.
                    modifiedFK.add(sd.getName());
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case MISSING_PRIMARYKEY:
                    PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
                    atq = new AlterTableQueryImpl(tableName);
                    atq.addPrimaryKey(pkd);
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case EXTRA_PRIMARYKEY:
                    atq = new AlterTableQueryImpl(tableName);
                    atq.removePrimaryKey(sd.getName());
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case PRIMARY_KEY_NAME:
                    atq = new AlterTableQueryImpl(tableName);
                    // The key is dropped under the name the database has (the destination) and
                    // re-added from meta-data under its expected name.
                    atq.removePrimaryKey(sd.getDestination());
                    PrimaryKeyDefinition pkn = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
                    atq.addPrimaryKey(pkn);
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case PRIMARY_KEY_COLUMNS:
                    atq = new AlterTableQueryImpl(tableName);
                    PrimaryKeyDefinition pkdd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
                    // Dropped and re-added under the meta-data name, so the new definition carries
                    // the expected columns.
                    atq.removePrimaryKey(pkdd.getName());
                    atq.addPrimaryKey(pkdd);
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case UK_COLUMNS:
                    atq = new AlterTableQueryImpl(tableName);
                    UniqueKeyDefinition ukdd = MetaDataUtil.getTableDefinitionByName(tableName).getUniqueKeyDefinitionByName(sd.getName());
                    atq.removeUniqueKey(ukdd.getName());
                    atq.addUniqueKey(ukdd);
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                case INDEX_COLUMNS:
                    atq = new AlterTableQueryImpl(tableName);
                    IndexDefinition idd = MetaDataUtil.getTableDefinitionByName(tableName).getIndexDefinitionByName(sd.getName());
                    String indexName = idd.getName();
                    atq.dropIndex(indexName);
                    atq.addIndex(idd);
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                // For each of these FK differences the key is dropped and re-added, with both
                // statements joined by "; ". On MSSQL the trigger is rebuilt as well, and a
                // delete-rule change gets only the trigger, because the trigger carries that rule
                // there. A second diff for the same key adds nothing to modifiedFK and so returns
                // only the trigger SQL, or null.
                case FK_DELETE_RULE:
                case FK_COLUMNS:
                case FK_PARENT_TABLE:
                case FK_LOCAL_COLUMNS_DIFFER:
                case FK_REFERENCE_COLUMNS_DIFFER:
                    String triggerSql = null;
                    if (DB_TYPE == DBType.MSSQL) {
                        triggerSql = getSQLForDropAndCreateTrigger(tableName, sd.getName());
                    }
                    if ((DB_TYPE != DBType.MSSQL || sd.getDiffType() != SchemaDiffType.FK_DELETE_RULE) && modifiedFK.add(sd.getName())) {
                        atq = new AlterTableQueryImpl(tableName);
                        ForeignKeyDefinition fkif = getFKDefinition(tableName, sd.getName());
                        atq.removeForeignKey(fkif.getName());
                        String sql = relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);

                        atq = new AlterTableQueryImpl(tableName);
                        atq.addForeignKey(fkif);
                        sql += "; " + relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                        return sql + ((triggerSql != null) ? ("\n" + triggerSql) : "");
                    }
                    return triggerSql;
                // Only PostgreSQL non-DECIMAL columns get a check-constraint script here. Every
                // other case falls through and is treated as a column modification.
                case COLUMN_MAX_SIZE: // return alter table script for postgresql db
                    if (DB_TYPE == DBType.POSTGRES) {
                        cd = getColumnDefinition(tableName, sd.getName());
                        if (!cd.getDataType().equalsIgnoreCase("DECIMAL")) {
                            return maxSizeCheckConstraintSql(sd, cd);
                        }
                    }

                case COLUMN_DATA_TYPE:
                case COLUMN_DEFAULT_VALUE:
                case COLUMN_PRECISION:
                case COLUMN_NULLABLE:
                    // The first differing attribute of a column produces the MODIFY; later diffs
                    // for the same table and column return null, since one MODIFY from meta-data
                    // covers all attributes.
                    modifiedCols.computeIfAbsent(tableName, k -> new HashSet<>());

                    Set<String> cols = modifiedCols.get(tableName);
                    if (cols.add(sd.getName())) {
                        modifiedCols.put(tableName, cols);
                    } else {
                        return null;
                    }
                    atq = new AlterTableQueryImpl(tableName);
                    cd = getColumnDefinition(tableName, sd.getName());
                    atq.modifyColumn(cd.getColumnName(), cd);
                    // On MSSQL this attaches the column's existing default-constraint name to the
                    // operation before the SQL is generated.
                    preAlterTable(atq);
                    return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);

                // PostgreSQL only. The name up to the last "_IDX" is taken as the foreign key,
                // e.g. "FK_A_IDX" gives "FK_A", and an index over that key's local columns is
                // built. A name without "_IDX" makes substring throw, and the catch below logs and
                // rethrows.
                case MISSING_FK_INTERNAL_INDEXKEY:
                    if(DB_TYPE == DBType.POSTGRES){
                        indexName = sd.getName();
                        String fkName = indexName.substring(0,indexName.lastIndexOf("_IDX"));
                        ForeignKeyDefinition fk = getFKDefinition(tableName,fkName);
                        id = new IndexDefinition();
                        id.setName(fk.getName() + "_IDX");
                        for(ForeignKeyColumnDefinition fkcd: fk.getForeignKeyColumns()){
                            id.addIndexColumnDefinition(new IndexColumnDefinition(fkcd.getLocalColumnDefinition()));
                        }
                        atq = new AlterTableQueryImpl(tableName);
                        atq.addIndex(id);
                        return relApi.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                    }
                    return null;
                default:
                    return null;

            }
        }catch(Exception e){
            // If building the drop for an extra foreign key fails, for example because it is
            // absent from meta-data, a hand-written drop is returned for MySQL, MSSQL or
            // PostgreSQL. Every other failure is logged and rethrown to writeDiffToFile.
            if(sd.getDiffType() == SchemaDiffType.EXTRA_FOREIGNKEY) {
                if (DB_TYPE == DBType.MYSQL) {
                    return "ALTER TABLE " + sd.getTable() + " DROP FOREIGN KEY " + sd.getName() + ";";
                }
                else if (DB_TYPE == DBType.MSSQL) {
                    return "ALTER TABLE \"" + sd.getTable() + "\" DROP CONSTRAINT \"" + sd.getName() + "\";";
                }
                else if (DB_TYPE == DBType.POSTGRES) {
                    return "ALTER TABLE " + sd.getTable() + " DROP CONSTRAINT " + sd.getName() + ";";
                }
            }
            LOGGER.log(Level.INFO, "SQL generation skipped for diff {0}", sd);
            throw e;
        }
    }

    /**
     * Applies only on MSSQL. For a modified or dropped column, it looks up the default-value
     * constraint the column has in the database and attaches its name to the operation. Each lookup
     * opens its own connection.
     */
    private void preAlterTable(AlterTableQuery atq) throws Exception {
        if (DB_TYPE == DBType.MSSQL) {
            String tableName = atq.getTableName();
            List<AlterOperation> alterOperations = atq.getAlterOperations();
            int aoSize = atq.getAlterOperations().size();
            // The list size is read once, and operations are visited in order.
            for (int i = 0; i < aoSize; i++) {
                AlterOperation ao = alterOperations.get(i);
                Object alterObject = ao.getAlterObject();
                int operation = ao.getOperationType();
                // a dropped column carries its name, a modified column its definition
                if (operation == AlterOperation.DROP_COLUMN || operation == AlterOperation.MODIFY_COLUMN) {
                    String colName;
                    if (operation == AlterOperation.DROP_COLUMN) {
                        colName = (String) alterObject;
                    } else {
                        ColumnDefinition colDef = (ColumnDefinition) alterObject;
                        colName = colDef.getColumnName();
                    }
                    String defConstraintName = getDefValConstraintName(tableName, colName);
                    ao.setDefaultValueConstraintName(defConstraintName);
                }
            }
        }
    }

     /**
      * Runs the catalog query on a fresh connection and returns the name column (index 2) of the
      * last row read, or null if the column has no default constraint.
      */
     private String getDefValConstraintName(String tableName, String columnName) throws SQLException {
        String sql = getSQLToFetchDefValConstraintName(tableName, columnName);
        String defConstraintName = null;
        ResultSet rs = null;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (Statement statement = connection.createStatement()) {
                LOGGER.log(Level.FINE, "alterTable :: Going to execute the SQL :: [{0}]", sql);
                rs = statement.executeQuery(sql);
                while (rs.next()) {
                    defConstraintName = rs.getString(2);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return defConstraintName;
    }

    /**
     * Finds the default constraint (xtype 'D') on the given column of the user table (xtype 'U')
     * through the sysconstraints, sysobjects and syscolumns catalog views.
     */
    protected String getSQLToFetchDefValConstraintName(String tableName, String columnName) {
        // single quotes are doubled so the names stay inside the string literals
        String quotedTableName = tableName == null ? null : tableName.replace("'", "''");
        String quotedColumnName = columnName == null ? null : columnName.replace("'", "''");
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT constid, name, xtype, colid FROM sysconstraints c,sysobjects o WHERE o.id = c.constid AND c.id = (SELECT s.id FROM sysobjects s WHERE xtype = 'U' and name = '");
        sb.append(quotedTableName);
        sb.append("') and xtype = 'D' and colid = (SELECT colid FROM syscolumns WHERE name = '");
        sb.append(quotedColumnName);
        sb.append("' and id = (SELECT id FROM sysobjects WHERE xtype = 'U' and name = '");
        sb.append(quotedTableName);
        sb.append("'))");
        return sb.toString();
    }

    /**
     * Tries an exact-name lookup first, then a case-insensitive scan of the table's keys. Returns
     * null when the table or the key is unknown.
     */
    public ForeignKeyDefinition getFKDefinition(String tableName, String fkName) throws MetaDataException {
        TableDefinition td = getTableDefinition(tableName);
        if (td != null) {
            ForeignKeyDefinition fkd = td.getForeignKeyDefinitionByName(fkName);
            if (fkd == null) {
                for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                    if (fk.getName().equalsIgnoreCase(fkName)) {
                        return fk;
                    }
                }
            }
            return fkd;
        }
        return null;
    }

    /**
     * When the exact name has no definition, all meta-data table names are scanned
     * case-insensitively; the last match wins, and null is returned if none matches.
     */
    public TableDefinition getTableDefinition(String tableName) throws MetaDataException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null) {
            Set<String> metaTables = getMetadataTables();
            if (metaTables != null) {
                for (String metaTable : metaTables) {
                    if (metaTable.equalsIgnoreCase(tableName)) {
                        td = MetaDataUtil.getTableDefinitionByName(metaTable);
                    }
                }
            }
        }
        return td;
    }

    public ColumnDefinition getColumnDefinition(String tableName, String column) throws MetaDataException {
        return getColumnDef(getTableDefinition(tableName), column);
    }

    /**
     * Same pattern as getFKDefinition: exact name first, then a case-insensitive scan; null for a
     * null table or an unknown column.
     */
    public ColumnDefinition getColumnDef(TableDefinition td, String column) {
        if (td != null) {
            ColumnDefinition cd = td.getColumnDefinitionByName(column);
            if (cd == null) {
                for (ColumnDefinition col : td.getColumnList()) {
                    if (col.getColumnName().equalsIgnoreCase(column)) {
                        return col;
                    }
                }
            }
            return cd;
        }
        return null;
    }

    /**
     * Returns null when this parent table's trigger was already emitted in this run. Otherwise the
     * drop and the create are each given a ";" and wrapped in GO lines, e.g. "DROP TRIGGER X"
     * becomes "GO\nDROP TRIGGER X;\nGO", so writeDiffToFile adds no extra terminator.
     */
    private String getSQLForDropAndCreateTrigger(String tableName, String fkName) throws MetaDataException {
        ForeignKeyDefinition fkd = getFKDefinition(tableName, fkName);
        String parentTableName = fkd.getMasterTableName();
        MssqlSQLGenerator mssqlGen = (MssqlSQLGenerator) RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
        String triggerName = mssqlGen.getTriggerName(parentTableName);
        if (modifiedTriggers.add(triggerName)) {
            // The new trigger is built from every foreign key referring to the parent, not just
            // the changed one.
            List<ForeignKeyDefinition> fkDefs = MetaDataUtil.getReferringForeignKeyDefinitions(parentTableName);
            String deleteSql = mssqlGen.getSQLForDeleteTrigger(triggerName);
            String createSQL = mssqlGen.getSQLForCreateTrigger(parentTableName, fkDefs);
            if (deleteSql != null && !deleteSql.trim().equals("")) {
                if (!deleteSql.trim().endsWith(";")) {
                    deleteSql += ";";
                }
                deleteSql = "GO\n" + deleteSql + "\nGO";
            }
            if (createSQL != null && !createSQL.trim().equals("")) {
                if (!createSQL.trim().endsWith(";")) {
                    createSQL += ";";
                }
                createSQL = "GO\n" + createSQL + "\nGO";
            }
            return deleteSql + "\n" + createSQL;
        }
        return null;
    }

    private Set<String> getMetadataTables() throws MetaDataException {
        // Collects the table names of all loaded definitions for the case-insensitive fallback
        // lookup.
        return MetaDataUtil.getTableDefinitions().stream().map(definition -> definition.getTableName()).collect(Collectors.toSet());
    }

    /**
     * Runs only while keyWords is null. It loads the built-in reserved words plus each line of
     * conf/pgsql_identifiers.txt that does not start with '#'; a missing or unreadable file is
     * logged and the built-in words are still used.
     */
    protected static void initializeKeyWords() {
        if (keyWords == null) {
            keyWords = new ArrayList<>();
            String dbKeyWords = "all, analyse, analyze, and, any, array, as, asc, asymmetric, both, case, cast, check, collate, " +
                    "column, constraint, create, current_catalog, current_date, current_role, current_time, current_timestamp, " +
                    "current_user, default, deferrable, desc, distinct, do, else, end, except, false, fetch, for, foreign, from, " +
                    "grant, group, having, in, initially, intersect, into, lateral, leading, limit, localtime, localtimestamp, " +
                    "not, null, offset, on, only, or, order, placing, primary, references, returning, select, session_user, some, " +
                    "symmetric, table, then, to, trailing, true, union, unique, user, using, variadic, when, where, window, with";
            String[] dbReservedKeyWords = dbKeyWords.split(",");

            List<String> keyWordList = new ArrayList<>();
            String fileName = null;
            try {

                for (String dbReservedKeyWord : dbReservedKeyWords) {
                    keyWordList.add(dbReservedKeyWord.trim());
                }

                fileName = "pgsql_identifiers.txt";
                File identifierFile = new File(SERVER_HOME + File.separator + "conf" + File.separator + fileName);
                if (identifierFile.exists()) {
                    try (BufferedReader br = new BufferedReader(new FileReader(identifierFile))) {
                        String keyWord;
                        while ((keyWord = br.readLine()) != null) {
                            if (!keyWord.startsWith("#")) {
                                keyWordList.add(keyWord.trim());
                            }
                        }
                    }
                } else {
                    LOGGER.log(Level.WARNING, "Identifier [{0}] file not exist for this database", fileName);
                }
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "{0} file not exist", fileName);
            } catch (UnsupportedOperationException usoe) {
                LOGGER.warning("AUTO_QUOTE_IDENTIFIERS not supported for this DB...");
            }
            keyWords.addAll(keyWordList);
        }
    }

    /**
     * Identifiers with an inner space or a dot count as keywords so that callers quote them;
     * otherwise the match is case-insensitive, e.g. "ORDER" is true and "amount" is false.
     */
    protected boolean isKeyWord(String identifier) {
        initializeKeyWords();
        if (identifier != null && (identifier.trim().contains(" ") || identifier.contains("."))) {
            return true;
        }
        for (String reservedKeyword : keyWords) {
            if (reservedKeyword.equalsIgnoreCase(identifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null unless the database is PostgreSQL and the diff is a max-size diff. A
     * non-numeric source or destination value throws NumberFormatException to the caller.
     */
    private String maxSizeCheckConstraintSql(SchemaDiff sd,ColumnDefinition cd){
        if (DB_TYPE == DBType.POSTGRES && sd.getDiffType() == SchemaDiffType.COLUMN_MAX_SIZE) {
            StringBuilder sb = new StringBuilder();
            // A destination of Integer.MAX_VALUE, or none, emits no drop. The source value becomes
            // the new limit, e.g. source "100" gives CHECK (LENGTH(col) <= 100).
            Integer destSize = sd.getDestination() == null || sd.getDestination().trim().equals("") ? null : Integer.parseInt(sd.getDestination());
            boolean isDropConstraintRequired = !(destSize == null || destSize == Integer.MAX_VALUE);
            if (isDropConstraintRequired) {
                sb.append(getSQLForDropMaxSizeCheckConstraint(cd.getTableName(), cd.getColumnName()));
                sb.append("; ");
            }
            sb.append(getSQLForCreateMaxSizeCheckConstraint(cd.getTableName(), cd.getColumnName(),Integer.parseInt(sd.getSource())));
            sb.append("; ");
            return sb.toString();
        }
        return null;
    }

    /**
     * Derived from the table name and the column name's hash code with any minus sign removed,
     * e.g. a hash of -123 on table T gives "T_123_C". The name is quoted only if it contains a
     * space and quoting is on or either name is a keyword.
     */
    protected String getMaxSizeCheckConstraintName(String tableName, String columnName) {
        boolean isAutoQuoteEnabled = Boolean.parseBoolean(RelationalAPI.getInstance().getDBAdapter().getDBProps().getOrDefault("AUTO_QUOTE_IDENTIFIERS", "false").toString());

        String columnHashcode = String.valueOf(columnName.hashCode()).replace("-", "");
        String checkConstraintName = tableName + "_" + columnHashcode + "_C";
        return (checkConstraintName.trim().contains(" ") && (isAutoQuoteEnabled || isKeyWord(tableName) || isKeyWord(columnName))) ? "\"" + checkConstraintName + "\"" : checkConstraintName;

    }

    /**
     * Builds e.g. "ALTER TABLE T ADD CONSTRAINT T_123_C CHECK (LENGTH(col) <= 100)", with the
     * column quoted as getDBSpecificColumnName decides.
     */
    protected String getSQLForCreateMaxSizeCheckConstraint(String tableName, String columnName, int maxSize) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(tableName);
        sb.append(" ADD CONSTRAINT ");
        sb.append(getMaxSizeCheckConstraintName(tableName, columnName));
        sb.append(" CHECK (LENGTH(");
        sb.append(getDBSpecificColumnName(columnName));
        sb.append(") <= ");
        sb.append(maxSize);
        sb.append(")");
        return sb.toString();
    }

    /**
     * The constraint name comes from the same derivation as the create, so the drop targets the
     * constraint that create added for that table and column.
     */
    protected String getSQLForDropMaxSizeCheckConstraint(String tableName, String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(tableName);
        sb.append(" DROP CONSTRAINT ");
        sb.append(getMaxSizeCheckConstraintName(tableName, columnName));
        return sb.toString();
    }

    /**
     * "*" is returned as is. Otherwise double quotes are doubled, and the name is quoted when
     * quoting is on or it holds a quote, "--" or a keyword, e.g. order becomes "order".
     */
    public String getDBSpecificColumnName(String columnName) {
        boolean isAutoQuoteEnabled = Boolean.parseBoolean(RelationalAPI.getInstance().getDBAdapter().getDBProps().getOrDefault("AUTO_QUOTE_IDENTIFIERS","false").toString());
        if(columnName.equals("*")){
            return columnName ;
        }
        columnName = columnName.replaceAll("\"", "\"\"");
        if (isAutoQuoteEnabled || (columnName != null && (columnName.contains("\"") || columnName.contains("--") || isKeyWord(columnName)))) {
            return "\"" + columnName + "\"";
        }
        return columnName;
    }

    /**
     * Prefers app.home and falls back to server.home when that is not set.
     */
    private static String getAppHome() {
        String appHome = Configuration.getString("app.home");
        return (appHome != null) ? appHome : Configuration.getString("server.home");
    }
}
