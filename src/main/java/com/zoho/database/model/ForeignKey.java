package com.zoho.database.model;

import java.util.List;

/**
 * A foreign key. deleteRule is "CASCADE", "SET NULL" or "NO ACTION" (RESTRICT counts as NO
 * ACTION).
 */
public record ForeignKey(
    String name,
    List<String> columns,
    String referencedTable,
    List<String> referencedColumns,
    String deleteRule) {}
