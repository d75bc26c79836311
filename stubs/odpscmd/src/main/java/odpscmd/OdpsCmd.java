/*
 * Stand-in for the service's console client (odpscmd) that 022_pl's CliDriver starts as a child
 * process. It takes the arguments that client gets (-u, -p, --project=, --endpoint=, -M, -e "sql;")
 * and runs the statement on an embedded H2 database: one database file per project in the folder
 * named by the environment variable ODPSCMD_DATA_DIR (default ~/.odpscmd-standin). The endpoint
 * and credentials are accepted and not used. Besides SQL it knows the client's own commands
 * `read T [N]`, `count T` and `show tables`, and the statement forms `insert overwrite table T ...`
 * and `insert into table T ...`. Result rows go to stdout: with -M as CSV with a header line and
 * NULL as \N, else tab-separated. An error goes to stderr with exit code 1.
 */
package odpscmd;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OdpsCmd {
  private static final Pattern INSERT_TABLE =
      Pattern.compile("(?is)\\s*insert\\s+(overwrite|into)\\s+table\\s+(\\S+)(.*)");
  private static final Pattern COMMAND = Pattern.compile("(?is)\\s*(read|count)\\s+(\\S+)\\s*(\\d*)\\s*");

  public static void main(String[] args) {
    String project = "default";
    String sql = null;
    boolean machineReadable = false;
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith("--project=")) {
        project = args[i].substring("--project=".length());
      } else if (args[i].equals("-M")) {
        machineReadable = true;
      } else if (args[i].equals("-e") && i + 1 < args.length) {
        sql = args[++i];
      }
    }
    if (sql == null) {
      System.err.println("usage: odpscmd [-u USER] [-p PASS] [--project=P] [--endpoint=E] [-M] -e \"SQL;\"");
      System.exit(1);
    }
    String dir = System.getenv("ODPSCMD_DATA_DIR");
    if (dir == null) {
      dir = System.getProperty("user.home") + File.separator + ".odpscmd-standin";
    }
    String url = "jdbc:h2:file:" + new File(dir, project).getAbsolutePath();
    try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
      try (Statement st = conn.createStatement()) {
        // the service's type names, as far as H2 lacks them
        st.execute("CREATE DOMAIN IF NOT EXISTS STRING AS VARCHAR");
        st.execute("CREATE DOMAIN IF NOT EXISTS DATETIME AS TIMESTAMP(0)");
      }
      run(conn, sql.trim().replaceAll(";+$", ""), machineReadable, System.out);
    } catch (SQLException e) {
      System.err.println("FAILED: " + e.getMessage());
      System.exit(1);
    }
  }

  static void run(Connection conn, String sql, boolean machineReadable, PrintStream out)
      throws SQLException {
    sql = standardLiterals(sql);
    Matcher command = COMMAND.matcher(sql);
    if (command.matches()) {
      String table = command.group(2);
      sql = command.group(1).equalsIgnoreCase("count") ? "SELECT COUNT(*) FROM " + table
          : "SELECT * FROM " + table + (command.group(3).isEmpty() ? "" : " LIMIT " + command.group(3));
    } else if (sql.matches("(?is)\\s*show\\s+tables\\s*")) {
      sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'";
    }
    Matcher insert = INSERT_TABLE.matcher(sql);
    try (Statement st = conn.createStatement()) {
      if (insert.matches()) {
        conn.setAutoCommit(false);
        // overwrite: the rows there before the insert go, after the insert has read its source
        long last = -1;
        if (insert.group(1).equalsIgnoreCase("overwrite")) {
          try (ResultSet rs = st.executeQuery("SELECT MAX(_ROWID_) FROM " + insert.group(2))) {
            rs.next();
            last = rs.getLong(1);
          }
        }
        int rows = st.executeUpdate("INSERT INTO " + insert.group(2) + insert.group(3));
        if (last >= 0) {
          st.executeUpdate("DELETE FROM " + insert.group(2) + " WHERE _ROWID_ <= " + last);
        }
        conn.commit();
        out.println("OK, " + rows + " rows affected");
      } else if (st.execute(sql)) {
        print(st.getResultSet(), machineReadable, out);
      } else {
        out.println("OK");
      }
    }
  }

  private static void print(ResultSet rs, boolean machineReadable, PrintStream out)
      throws SQLException {
    ResultSetMetaData meta = rs.getMetaData();
    int n = meta.getColumnCount();
    String[] cells = new String[n];
    for (int i = 0; i < n; i++) {
      cells[i] = meta.getColumnLabel(i + 1).toLowerCase();
    }
    out.println(line(cells, machineReadable));
    while (rs.next()) {
      for (int i = 0; i < n; i++) {
        String value = rs.getString(i + 1);
        cells[i] = value == null ? (machineReadable ? "\\N" : "NULL") : value;
      }
      out.println(line(cells, machineReadable));
    }
  }

  private static String line(String[] cells, boolean csv) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < cells.length; i++) {
      String cell = cells[i];
      if (csv && cell.matches("(?s).*[,\"\\r\\n].*")) {
        cell = "\"" + cell.replace("\"", "\"\"") + "\"";
      }
      sb.append(i > 0 ? (csv ? "," : "\t") : "").append(cell);
    }
    return sb.toString();
  }

  /**
   * The service's string literals take '...' or "..." with backslash escapes; H2's take '...'
   * with doubled quotes.
   */
  static String standardLiterals(String sql) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      if (c != '\'' && c != '"') {
        sb.append(c);
        continue;
      }
      sb.append('\'');
      for (i++; i < sql.length() && sql.charAt(i) != c; i++) {
        char d = sql.charAt(i);
        // A backslash keeps only the character after it, so \n becomes the letter n here, while
        // the service reads \n in a literal as a newline.
        if (d == '\\' && i + 1 < sql.length()) {
          d = sql.charAt(++i);
        }
        sb.append(d == '\'' ? "''" : String.valueOf(d));
      }
      sb.append('\'');
    }
    return sb.toString();
  }
}
