/*
 * Supplies keyword completion candidates for ODPS SQL editing, both single keywords and multi-word
 * phrases. A static initializer fills three sets in a fixed order: single keywords are taken from
 * lexer rule names, phrases are grouped under their first word, and the combined set is built from
 * those two. The one shared NextPossibleKeyword instance is an ANTLR error listener. On a syntax
 * error it records the keywords the parser expected, keyed by the character offset where the
 * offending token ends. getNextPossibleKeywords reads that map and falls back to the combined set
 * when the offset has no entry.
 */
package com.aliyun.odps.studio.compiler.codecompetition;

import com.aliyun.odps.compiler.parser.OdpsLexer;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.component.util.CollectionsUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.TokenStream;

public class KeywordCompletion {

    /**
     * Phrases are indexed by their first word, so entries with no space, such as "CREATE" and
     * "REVOKE", never reach moreKeywords. A phrase also becomes a candidate only if its first word
     * is itself a lexer keyword.
     */
    public final static List<String> multiWordKeywords = Arrays.asList(
        new String[]{
            "LOAD DATA LOCAL INPATH", "LOAD DATA INPATH", "INTO TABLE", "OVERWRITE INTO TABLE", "FOR METADATA REPLICATION", "FOR REPLICATION", "EXTERNAL TABLE",
            "IF EXISTS", "IF NOT EXISTS", "STORED AS DIRECTORIES", "OR REPLACE", "IGNORE PROTECTION", "WITH DBPROPERTIES",
            "CREATE TEMPORARY EXTERNAL TABLE", "CREATE TEMPORARY TABLE", "CREATE EXTERNAL TABLE", "CREATE TABLE",
            "TRUNCATE TABLE", "CREATE INDEX", "ON TABLE", "WITH DEFERRED REBUILD", "IN TABLE", "DROP INDEX",
            "DROP TABLE", "ALTER TABLE", "ALTER VIEW", "ALTER INDEX", "PARTITION COLUMN", "SET IDXPROPERTIES",
            "SET DBPROPERTIES", "SET OWNER", "RENAME TO", "ADD COLUMNS", "REPLACE COLUMNS", "CHANGE COLUMN",
            "UPDATE STATISTICS FOR COLUMN", "SET TBLPROPERTIES", "UNSET TBLPROPERTIES", "SET SERDE",
            "SET SERDEPROPERTIES", "SET FILEFORMAT", "NOT CLUSTERED", "NOT SORTED", "SET SKEWED LOCATION",
            "SET LOCATION", "NOT SKEWED", "WITH TABLE", "UPDATE STATISTICS FOR", "NO_DROP CASCADE",
            "DATABASE EXTENDED", "SCHEMA EXTENDED", "FUNCTION EXTENDED", "ANALYZE TABLE", "COMPUTE STATISTICS",
            "FOR COLUMNS", "SHOW TABLES FROM", "SHOW TABLES IN", "SHOW COLUMNS FROM", "SHOW COLUMNS IN",
            "SHOW FUNCTIONS", "SHOW FUNCTIONS LIKE", "SHOW PARTITIONS", "SHOW CREATE TABLE",
            "SHOW TABLE EXTENDED FROM", "SHOW TABLE EXTENDED IN", "SHOW TBLPROPERTIES", "SHOW LOCKS",
            "SHOW INDEX ON", "SHOW INDEXES ON", "SHOW FORMATTED INDEX ON", "SHOW FORMATTED INDEXES ON",
            "SHOW COMPACTIONS", "SHOW TRANSACTIONS", "SHOW CONF", "LOCK TABLE", "UNLOCK TABLE",
            "CREATE ROLE", "DROP ROLE", "REVOKE", "GRANT ROLE", "SHOW ROLE GRANT", "SHOW ROLES",
            "SHOW CURRENT ROLES", "SET ROLE", "SHOW GRANT", "SHOW PRINCIPALS", "WITH GRANT OPTION",
            "GRANT OPTION FOR", "ADMIN OPTION FOR", "WITH ADMIN OPTION", "CREATE", "DROP FUNCTION",
            "DROP TEMPORARY FUNCTION", "RELOAD FUNCTION", "CREATE TEMPORARY MACRO", "DROP TEMPORARY MACRO",
            "PARTITIONED ON", "DROP VIEW", "PARTITIONED BY", "CLUSTERED BY",
            "SORTED BY", "SKEWED BY", "ROW FORMAT SERDE", "WITH SERDEPROPERTIES", "ROW FORMAT DELIMITED",
            "FIELDS TERMINATED BY", "COLLECTION ITEMS TERMINATED BY", "MAP KEYS TERMINATED BY",
            "LINES TERMINATED BY", "NULL DEFINED AS", "STORED AS INPUTFORMAT", "STORED BY", "STORED AS",
            "INTERVAL YEAR TO MONTH", "INTERVAL DAY TO SECOND", "UNION ALL", "UNION DISTINCT",
            "INSERT OVERWRITE", "INSERT INTO", "INSERT INTO TABLE", "LOCAL DIRECTORY", "DELETE FROM",
            "ROWS BETWEEN", "RANGE BETWEEN", "UNBOUNDED PRECEDING", "CURRENT ROW", "INNER JOIN",
            "CROSS JOIN", "LEFT JOIN", "LEFT OUTER JOIN", "RIGHT JOIN", "RIGHT OUTER JOIN",
            "FULL JOIN", "FULL OUTER JOIN", "LEFT SEMI JOIN", "LATERAL VIEW OUTER", "LATERAL VIEW",
            "OUT OF", "GROUP BY", "WITH ROLLUP", "WITH CUBE", "GROUPING SETS", "ORDER BY", "CLUSTER BY",
            "PARTITION BY", "DISTRIBUTE BY", "SORT BY", "YEAR TO MONTH", "DAY TO SECOND", "NOT NULL",
            "NOT IN", "NOT BETWEEN", "WITH CACHEPROPERTIES", "CHANGEOWNER TO", "ENABLE HUBTABLE WITH", "SHARDS HUBLIFECYCLE",
            "SET PROJECTPROTECTION", "SET LABEL", "WITH EXCEPTION", "NOT LIKE", "NOT RLIKE", "NOT REGEXP", "ADD FILE",
            "ADD ARCHIVE", "ADD VOLUMEFILE", "ADD VOLUMEARCHIVE", "ADD TABLE", "ADD PY", "ADD JAR", "DROP RESOURCE",
            "DROP OFFLINEMODEL", "GET RESOURCE", "LIST USERS", "ADD USER", "REMOVE USER", "ADD ACCOUNTPROVIDER",
            "REMOVE ACCOUNTPROVIDER", "SHOW ACL FOR", "ON TYPE", "LIST ROLES", "LIST TRUSTEDPROJECTS",
            "ADD TRUSTEDPROJECT", "REMOVE TRUSTEDPROJECT", "SHOW SECURITYCONFIGURATION", "SHOW PACKAGES",
            "INSTALL PACKAGE", "UNINSTALL PACKAGE", "CREATE PACKAGE", "DELETE PACKAGE", "TO PACKAGE",
            "WITH PRIVILEGES", "FROM PACKAGE", "ALLOW PROJECT", "TO INSTALL PACKAGE", "USING LABEL",
            "DISALLOW PROJECT", "PUT POLICY", "ON ROLE", "GET POLICY", "CLEAR EXPIRED GRANTS", "GRANT LABEL", "WITH EXP",
            "REVOKE LABEL ON TABLE ", "SHOW LABEL", "FOR TABLE", "GRANT SUPER", "TO USER", "REVOKE SUPER", "FROM USER",
            "SHOW GRANTS FOR", "CREATE STREAMJOB", "END STREAMJOB", "CREATE RESULT TABLE", "CREATE TEMP TABLE", "CREATE DIM TABLE",
            "CREATE DIMENSION TABLE", "CREATE STREAM TABLE", "PRIMARY KEY", "REPLACE INTO TABLE", "LOAD DATA", "EXPORT TABLE",
            "IMPORT TABLE", "IMPORT EXTERNAL TABLE", "UNDO TABLE", "REDO TABLE", "PURGE TABLE", "PURGE ALL",
            "CREATE DATABASE", "CREATE SCHEMA", "DROP DATABASE", "DROP SCHEMA", "ALTER DATABASE", "ALTER SCHEMA",
            "ENABLE LIFECYCLE", "DISABLE LIFECYCLE", "SET PARTITIONPROPERTIES", "SET CHANGELOGS", "SET HUBLIFECYCLE",
            "CONCATENATE SMALLFILES", "MERGE SMALLFILES", "SHOW TABLES", "SHOW CHANGELOGS FOR TABLE", "SHOW RECYCLEBIN",
            "LIST PROJECTS", "LIST JOBS", "LIST RESOURCES", "LIST FUNCTIONS", "LIST ACCOUNTPROVIDERS",
            "CREATE FUNCTION", "RANGE CLUSTERED BY", "ESCAPED BY"
        }
    );

    /**
     * Marks keyword token names in the lexer and is stripped to get the keyword text, so a name
     * like "KW_TABLE" yields "TABLE".
     */
    private final static String KEY_WORD_PREFIX = "KW_";
    private static final Set<String> singleKeywords = ConcurrentHashMap.newKeySet();
    /**
     * Maps a first word to every phrase that starts with it, in list order, so "LEFT" maps to
     * "LEFT JOIN", "LEFT OUTER JOIN" and "LEFT SEMI JOIN".
     */
    public static Map<String, List<String>> moreKeywords = new HashMap<>();
    /**
     * Fallback candidate set used when no error-based suggestions exist for an offset.
     */
    private final static Set<String> allKeywords = ConcurrentHashMap.newKeySet();

    private static NextPossibleKeyword nextPossibleKeyword;

    static {
        // The order matters: loadAllKeyword reads both singleKeywords and moreKeywords, so it
        // would produce nothing if it ran before the other two loaders.
        loadSingleKeyword();
        loadMoreKeyword();
        loadAllKeyword();
        nextPossibleKeyword = new NextPossibleKeyword();
    }

    public static void loadSingleKeyword() {
        Arrays.stream(OdpsLexer.ruleNames).filter(s -> s.startsWith(KEY_WORD_PREFIX)).forEach(s -> {
            singleKeywords.add(s.substring(KEY_WORD_PREFIX.length()));
        });
    }

    public static void loadMoreKeyword() {
        for (String mkey : multiWordKeywords) {
            // indexOf returns -1 for a phrase without a space, and 0 for one that starts with a
            // space, so the check below skips both cases.
            int firstSpace = mkey.indexOf(" ");
            if (firstSpace > 0) {
                String key = mkey.substring(0, firstSpace);
                List<String> words = moreKeywords.get(key);
                if (words == null) {
                    words = CollectionsUtil.newArrayList();
                }
                words.add(mkey);
                // Writing the list back is needed only when it was just created, because an
                // existing list has already been changed in place.
                moreKeywords.put(key, words);
            }
        }
    }

    public static void loadAllKeyword() {
        // Phrases are added only under a lexer keyword, which keeps moreKeywords entries with an
        // unknown first word out of the fallback set.
        for (String value : singleKeywords) {
            allKeywords.add(value);
            List<String> multiWords = moreKeywords.get(value);
            if (CollectionsUtil.isNotEmpty(multiWords)) {
                allKeywords.addAll(multiWords);
            }
        }
    }

    public static NextPossibleKeyword nextPossibleKeywordGetter() {
        return nextPossibleKeyword;
    }

    /**
     * Returns the internal set itself rather than a copy, so callers should only read it. The
     * offset must equal the inclusive stop index of the token where parsing failed: a token
     * spanning characters 10 to 13 is found only under 13. An empty or missing entry falls back to
     * allKeywords.
     */
    public static Set<String> getNextPossibleKeywords(int offset) {
        Map<Integer, Set<String>> map = nextPossibleKeyword.nextPossibleKeywords;
        if (map != null && !map.isEmpty()) {
            Set<String> set = map.get(offset);
            if (set != null && !set.isEmpty()) {
                return set;
            }
        }
        return allKeywords;
    }

    public static boolean isSingleKeyword(String word) {
        return singleKeywords.contains(word);
    }

    public static class NextPossibleKeyword extends BaseErrorListener {

        private Map<Integer, Set<String>> nextPossibleKeywords = new HashMap<>();
        private String latestScript;

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
            OdpsParser parser = (OdpsParser) recognizer;
            TokenStream tokenStream = parser.getInputStream();
            String script = tokenStream.getTokenSource().getInputStream().toString();
            // Any script containing this marker leaves the recorded suggestions untouched.
            if (script.contains("_OdpsStudioZZZ")) {
                return;
            }
            // Suggestions are kept for one script text at a time. When the text changes, the old
            // offsets are cleared so they cannot match positions in the new text.
            if (!script.equals(latestScript)) {
                nextPossibleKeywords.clear();
                latestScript = script;
            }
            CommonToken commonToken = (CommonToken) offendingSymbol;
            int position = commonToken.getStopIndex();
            Set<String> set = nextPossibleKeywords.get(position);
            // Only the first error reported at a given stop index is recorded. Later errors at the
            // same position return early, even if the parser would expect different tokens by
            // then.
            if (set == null) {
                set = new HashSet<>();
                nextPossibleKeywords.put(position, set);
            } else {
                return;
            }
            // Expected tokens reflect the parser state at the moment of this error, which is why
            // the set is gathered here rather than later.
            Set<Integer> expectedTokens = parser.getExpectedTokens().toSet();
            for (Integer tokenId : expectedTokens) {
                String text = OdpsLexer.VOCABULARY.getSymbolicName(tokenId);
                // Only keyword tokens are kept and identifiers or symbols are ignored. An expected
                // KW_GROUP therefore adds "GROUP" and also "GROUP BY" from moreKeywords.
                if (text.startsWith(KEY_WORD_PREFIX)) {
                    text = text.substring(KEY_WORD_PREFIX.length());
                    set.add(text);
                    List<String> multiwords = moreKeywords.get(text);
                    if (CollectionsUtil.isNotEmpty(multiwords)) {
                        set.addAll(multiwords);
                    }
                }
            }
        }
    }
}
