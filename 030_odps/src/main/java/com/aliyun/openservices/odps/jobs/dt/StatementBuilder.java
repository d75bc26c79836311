/*
 * Renders DT load jobs as LOAD DATA statement text. The first build writes an optional OPTIONS
 * clause, then FROM with the source's toString, then the mode, then INTO with the destination's
 * toString. The second build renders one DTDataSource as its quoted absolute path, followed by
 * optional PROPERTIES, FIELDS, line terminator and null indicator clauses.
 */
package com.aliyun.openservices.odps.jobs.dt;

import java.util.Map;

class StatementBuilder {

  /**
   * Mode, source and destination must be non-null, but the assert checks this only when assertions
   * are enabled.
   */
  public static String build(LoadDataStatement module) {
    assert (module != null && module.getMode() != null && module.getSource() != null && module
        .getDestination() != null);

    StringBuilder builder = new StringBuilder();

    builder.append("LOAD DATA");

    /* options part */
    LoadDataOptions options = module.getOptions();
    if (options != null) {
      final char DELIMETER = ',';
      builder.append(" OPTIONS(");
      if (options.getDiscardBad() != null) {
        builder.append("DISCARD_BAD=").append(options.getDiscardBad().toString().toUpperCase())
            .append(DELIMETER);
      }
      if (options.getBadLimit() != null) {
        builder.append("BAD_LIMIT=").append(options.getBadLimit().toString()).append(DELIMETER);
      }
      if (options.getTrailingFill() != null) {
        builder.append("TRAILING_FILL=").append(options.getTrailingFill().toString().toUpperCase())
            .append(DELIMETER);
      }
      if (options.getTrailingCut() != null) {
        builder.append("TRAILING_CUT=").append(options.getTrailingCut().toString().toUpperCase())
            .append(DELIMETER);
      }

      // Strips the comma left after the last option, so a DiscardBad whose text is true and a
      // BadLimit of 10 give OPTIONS(DISCARD_BAD=TRUE,BAD_LIMIT=10). With every option null the
      // last character is the opening parenthesis, so nothing is removed and OPTIONS() is written.
      if (DELIMETER == builder.charAt(builder.length() - 1)) {
        builder.deleteCharAt(builder.length() - 1);
      }

      builder.append(")");
    }
    /* end options part */

    /* source part */
    builder.append(" FROM ").append(module.getSource().toString());
    /* end source part */

    /* mode part */
    builder.append(" ").append(module.getMode().toString());
    /* end mode part */

    /* destination part */
    builder.append(" INTO ").append(module.getDestination().toString());
    /* end destination part */

    return builder.toString();
  }

  public static String build(DTDataSource ds) {
    assert (ds != null);
    StringBuilder builder = new StringBuilder();

    builder.append("'").append(ds.getAbsolutePath()).append("'");

    /* properties part */
    Map<String, Object> prs = ds.getProperties();
    // Entries are written in the map's iteration order, comma-separated, each as 'key'='value'
    // from the value's toString, so every value must be non-null; an empty map writes no clause.
    if (prs.size() > 0) {
      builder.append(" PROPERTIES(");
      boolean first = true;
      for (Map.Entry<String, Object> pr : prs.entrySet()) {
        if (!first) {
          builder.append(",");
        } else {
          first = false;
        }

        builder.append(String.format("'%s'='%s'", pr.getKey(), pr.getValue().toString()));
      }
      builder.append(")");
    }
    /* end properties part*/

    /* fields part */
    Map<String, DTDataType> fields = ds.getFields();
    // FIELDS is written when either a terminator or a non-empty field map exists. A terminator
    // alone gives FIELDS TERMINATED BY ',' with no column list.
    if (ds.getFieldTerminator() != null || (fields != null && fields.size() > 0)) {

      builder.append(" FIELDS");
      if (ds.getFieldTerminator() != null) {
        builder.append(" TERMINATED BY '").append(ds.getFieldTerminator()).append("'");
      }

      if (fields != null && fields.size() > 0) {
        builder.append(" (");

        boolean first = true;
        for (Map.Entry<String, DTDataType> entry : fields.entrySet()) {
          if (!first) {
            builder.append(",");
          } else {
            first = false;
          }

          builder.append(String.format("%s %s", entry.getKey(), entry.getValue().toString()));
        }

        builder.append(")");

      }
    }
    /* end fields part */

    /* other part */
    if (ds.getLineTerminator() != null) {
      builder.append(" LINE TERMINATED BY '").append(ds.getLineTerminator()).append("'");
    }
    if (ds.getNullIndicator() != null) {
      // The null indicator is wrapped in double quotes, unlike the single-quoted path and
      // terminators.
      builder.append(" NULL_INDICATOR IS \"").append(ds.getNullIndicator()).append("\"");
    }
    /* end other part */

    return builder.toString();
  }
}
