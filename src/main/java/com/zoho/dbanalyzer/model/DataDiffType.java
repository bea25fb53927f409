/*
 * The kinds of data difference. A data rule's diffType must name one of these, ignoring case.
 */
package com.zoho.dbanalyzer.model;

public enum DataDiffType {
  PRIMARY_KEYS_DIFFERENT,
  MISSING_TABLE,
  EXTRA_TABLE,
  MISSING_ROW,
  EXTRA_ROW,
  COLUMN_VALUE
}
