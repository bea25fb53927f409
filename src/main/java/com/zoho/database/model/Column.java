package com.zoho.database.model;

/**
 * A column: sqlType is a java.sql.Types constant; defaultValue is null when there is none.
 */
public record Column(
    String name, int sqlType, int size, int scale, boolean nullable, String defaultValue) {}
