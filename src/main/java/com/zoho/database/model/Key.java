package com.zoho.database.model;

import java.util.List;

/**
 * A primary key, unique key or index: its name and its columns in order.
 */
public record Key(String name, List<String> columns) {}
