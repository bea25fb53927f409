/*
 * Builds the SELECT statement text that the data comparison runs against each side of a table. The
 * two public methods take the same steps. They resolve a metadata TableDefinition, falling back to
 * the live database model when none is found. They keep only the requested columns and primary
 * keys that the definition lists, build ascending sort columns on the primary keys sorted by name,
 * and rebuild those sort columns for text keys when either side is MySQL. Finally they render the
 * query with that side's DBAdapter, which requires comparatorObj to be an
 * ExtendedDBComparatorObject.
 */
package com.zoho.dbanalyzer.mickey.compare.data.query;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.database.model.DataBase;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.query.QueryGenerator;
import com.zoho.dbanalyzer.data.utils.DatabaseUtil;
import com.zoho.dbanalyzer.mickey.config.ExtendedDBComparatorObject;
import com.zoho.dbanalyzer.model.DBType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MickeyQueryGenerator implements QueryGenerator {

	private final DBComparatorObject comparatorObj;
	private static final Logger LOGGER = Logger.getLogger(MickeyQueryGenerator.class.getName());

	public MickeyQueryGenerator(DBComparatorObject comparatorObj) {
		this.comparatorObj = comparatorObj;
	}

	@Override
	public String getSourceTableQuery(String tableName, Collection<String> columns) throws Exception {
		// Stays null when the lookup throws MetaDataException or finds nothing, which sends the
		// method down the database-model branch below.
		TableDefinition tableDefinition = null;

		try {
			tableDefinition = getMetaTableDefinition(tableName);
		} catch (MetaDataException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting table definition " + tableName, ex);
		}

		String srcTable = null;
		List<Column> srcColumnList = null;

		if (tableDefinition != null) {
			srcTable = tableDefinition.getTableName();

			// Matching on an uppercased copy makes it case-insensitive. The result takes the
			// definition's spelling and column order, not the caller's. For example, requested
			// ["name","ID"] against definition columns [ID, NAME, EXTRA] gives [ID, NAME].
			Collection<String> columnCopy = columns.stream().map(String::toUpperCase).collect(Collectors.toList());

			// to filter the meta columns which are not present in real database columns.
			columns = tableDefinition.getColumnNames().stream()
					.filter(name -> columnCopy.contains(name.toUpperCase())).collect(Collectors.toList());

			srcColumnList = selectColumns(srcTable, columns);
		}

		else {
			LOGGER.info("No metadata found " + tableName);
			// Without metadata, the table name comes from the source database model and the
			// requested columns are used exactly as given.
			Table srcTableModel = comparatorObj.getSourceDatabase().table(tableName)
					.orElse(null);
			srcTable = srcTableModel.name();
			srcColumnList = selectColumns(srcTable, columns);
		}

		List<String> srcPrimaryKeys = DatabaseUtil.getPrimaryKeys(tableName, comparatorObj.getSourceDatabase());

		List<String> srcPrimaryKeysCopy = srcPrimaryKeys.stream().map(key -> key.toLowerCase())
				.collect(Collectors.toList());

		// Primary keys are cut down to the definition's columns, in the definition's order and
		// spelling. Without a definition, the key names are used as the database reports them.
		if (tableDefinition != null) {
			// to filter the meta columns which are not present in real database columns.

			srcPrimaryKeys = tableDefinition.getColumnNames().stream()
					.filter(name -> srcPrimaryKeysCopy.contains(name.toLowerCase())).collect(Collectors.toList());
		}

		// The sort columns must be built before handleMYSQLSpecificChange, which may clear and
		// refill this same list in place.
		List<SortColumn> srcSortColumns = sortByColumns(srcTable, srcPrimaryKeys);
		handleMYSQLSpecificChange(comparatorObj.getSourceDBType().value(), srcTable,
				comparatorObj.getSourceDatabase(), srcPrimaryKeys, srcSortColumns);
		SelectQuery selectQuery = SelectQueryUtil.formSelectQueryWithAllColumns(srcTable, srcColumnList,
				srcSortColumns);

		// Only queries for tables with metadata are passed through RelationalAPI; the others are
		// rendered unchanged.
		selectQuery = getModifiedQuery(tableDefinition, selectQuery);

		DBAdapter dbAdapter = ((ExtendedDBComparatorObject) comparatorObj).getSourceDBAdapter();

		return dbAdapter.getSQLGenerator().getSQLForSelect(selectQuery);
	}

	@Override
	public String getDestinationTableQuery(String tableName, Collection<String> columns) throws Exception {

		// Mirrors getSourceTableQuery step for step. The fallback table name, the primary keys and
		// the SQL-rendering adapter all come from the destination side instead.
		TableDefinition tableDefinition = null;
		try {
			tableDefinition = getMetaTableDefinition(tableName);
		} catch (MetaDataException ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting table definition " + tableName, ex);
		}

		String destTable = null;
		List<Column> destColumnList = null;

		if (tableDefinition != null) {
			destTable = tableDefinition.getTableName();
			Collection<String> columnCopy = columns.stream().map(String::toUpperCase).collect(Collectors.toList());

			// to filter the meta columns which are not present in real database columns.
			columns = tableDefinition.getColumnNames().stream()
					.filter(name -> columnCopy.contains(name.toUpperCase())).collect(Collectors.toList());

			destColumnList = selectColumns(destTable, columns);
		}

		else {
			LOGGER.info("No metadata found " + tableName);
			Table destTableModel = comparatorObj.getDestinationDatabase().table(tableName)
					.orElse(null);
			destTable = destTableModel.name();
			destColumnList = selectColumns(destTable, columns);
		}
		List<String> destPrimaryKeys = DatabaseUtil.getPrimaryKeys(tableName, comparatorObj.getDestinationDatabase());

		List<String> destPrimaryKeysCopy = destPrimaryKeys.stream().map(key -> key.toLowerCase())
				.collect(Collectors.toList());

		if (tableDefinition != null) {
			// to filter the meta columns which are not present in real database columns.
			destPrimaryKeys = tableDefinition.getColumnNames().stream()
					.filter(name -> destPrimaryKeysCopy.contains(name.toLowerCase())).collect(Collectors.toList());
		}

		List<SortColumn> destSortColumns = sortByColumns(destTable, destPrimaryKeys);
		handleMYSQLSpecificChange(comparatorObj.getDestDBType().value(), destTable,
				comparatorObj.getDestinationDatabase(), destPrimaryKeys, destSortColumns);
		SelectQuery selectQuery = SelectQueryUtil.formSelectQueryWithAllColumns(destTable, destColumnList,
				destSortColumns);
		selectQuery = getModifiedQuery(tableDefinition, selectQuery);

		DBAdapter dbAdapter = ((ExtendedDBComparatorObject) comparatorObj).getDestinationDBAdapter();

		return dbAdapter.getSQLGenerator().getSQLForSelect(selectQuery);
	}

	/**
	 * 
	 * @param table
	 * @param columnNames
	 * @return List of Columns
	 * 
	 *         This method will get selected list of columns
	 */
	private List<Column> selectColumns(String table, Collection<String> columnNames) {
		// Makes one table-qualified Column per name, in the order given.
		List<Column> columnList = new ArrayList<Column>();
		for (String columnName : columnNames) {
			Column column = new Column(table, columnName);
			columnList.add(column);
		}
		return columnList;
	}

	/**
	 * 
	 * @param table
	 * @param primaryKeysList
	 * @return List of SortColumn
	 * 
	 *         This method builds ascending sort columns for the primary keys,
	 *         ordered by key name
	 */
	private List<SortColumn> sortByColumns(String table, List<String> primaryKeysList) {
		List<SortColumn> sortColumns = new ArrayList<SortColumn>();
		// Sorting a copy leaves the caller's list untouched. String sorting is case-sensitive, so
		// ["ID","CODE"] sorts as CODE, ID, and "Zeta" sorts before "alpha".
		List<String> primaryKeys = new ArrayList<String>(primaryKeysList);
		Collections.sort(primaryKeys);
		for (String key : primaryKeys) {
			Column column = new Column(table, key);
			SortColumn sortColumn = new SortColumn(column, true);
			sortColumns.add(sortColumn);
		}
		return sortColumns;
	}

	private SelectQuery getModifiedQuery(TableDefinition tableDefinition, SelectQuery selectQuery)
			throws QueryConstructionException {
		// Data types are set on the query both before and after RelationalAPI rewrites it, so the
		// returned query also carries them.
		if (tableDefinition != null) {
			RelationalAPI relApi = RelationalAPI.getInstance();
			relApi.setDataType(selectQuery);
			selectQuery = (SelectQuery) relApi.getModifiedQuery(selectQuery);
			relApi.setDataType(selectQuery);
		}
		return selectQuery;
	}

	/**
	 * 
	 * @param dbType
	 * @param table
	 * @param dataBase
	 * @param primaryKeysList
	 * @param sortColumns
	 * 
	 *                        When either database is MYSQL, this method rebuilds
	 *                        the sort columns so that text-typed primary keys are
	 *                        sorted on lower(replace(column, '_', ' '))
	 */
	private void handleMYSQLSpecificChange(String dbType, String table, DataBase dataBase, List<String> primaryKeysList,
			List<SortColumn> sortColumns) {
		// The check is on both sides rather than on the dbType argument, so whenever either
		// database is MySQL, source and destination queries get the same rebuilt ordering.
		if ((comparatorObj.getSourceDBType() == DBType.MYSQL) || (comparatorObj.getDestDBType() == DBType.MYSQL)) {
			sortColumns.clear();
			// Uses the same name order as sortByColumns, so the rebuilt list keeps the key
			// sequence and changes only how text keys are expressed.
			List<String> primaryKeys = new ArrayList<String>(primaryKeysList);
			Collections.sort(primaryKeys);
			for (String columnName : primaryKeys) {
				// The column's SQL type is read from the supplied database model. Optional.get
				// throws if the table or key column is missing there.
				int sqlType = dataBase.table(table).get().column(columnName).get().sqlType();
				// Text-like keys, including OTHER, take the function branch.
				if (sqlType != Types.VARCHAR && sqlType != Types.LONGVARCHAR && sqlType != Types.NVARCHAR && sqlType != Types.LONGNVARCHAR
						&& sqlType != Types.OTHER) {
					sortColumns.add(new SortColumn(new Column(table, columnName), true));

				} else {

					// Builds lower(replace(column, '_', ' ')) as a VARCHAR expression. For
					// example, key values "Foo_Bar" and "foo bar" both sort as "foo bar".
					Column column = Column.createFunction("replace",
							new Object[] { new Column(table, columnName), "_", " " });
					column.setType(Types.VARCHAR);
					Column lowerColumn = Column.createFunction("lower", new Object[] { column });
					lowerColumn.setType(Types.VARCHAR);
					SortColumn sortColumn = new SortColumn(lowerColumn, true);
					sortColumns.add(sortColumn);

				}
			}
		}
	}

	/**
	 * 
	 * @param tableName
	 * @return TableDefinition
	 * @throws MetaDataException to retrieve the table definition; on SAS with a
	 *                           POSTGRES source database the table name is
	 *                           matched case-insensitively
	 */
	private TableDefinition getMetaTableDefinition(String tableName) throws MetaDataException {
		// On SAS with a POSTGRES source, every table definition is scanned and the first whose
		// name equals tableName ignoring case is returned. If there is no such match, or that
		// condition is false, the lookup uses the exact name given.
		if (PersistenceInitializer.onSAS() && comparatorObj.getSourceDBType() == DBType.POSTGRES) {

			List<String> metaTables = MetaDataUtil.getTableDefinitions().stream()
					.map(definition -> definition.getTableName()).collect(Collectors.toList());
			for (String metaTableName : metaTables) {
				if (metaTableName.equalsIgnoreCase(tableName)) {
					return MetaDataUtil.getTableDefinitionByName(metaTableName);
				}
			}
		}
		return MetaDataUtil.getTableDefinitionByName(tableName);
	}

}
