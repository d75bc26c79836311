/*
 * Keeps a table's local partition metadata and partition directories in step. Metadata is a
 * per-table text file of DDL lines. Each line that starts with ALTER TABLE and contains ADD
 * PARTITION is parsed by parsePartitionSpec into ordered key/value pairs, then compared with a
 * caller's spec either exactly or as a subset. Drop methods rewrite the file without the matching
 * lines, and add methods append a line or create a directory holding a data file. Renames are a
 * drop then an add for metadata, and directory renames for data. Metadata I/O failures are logged
 * or printed, not rethrown.
 */
package com.aliyun.odps.sqltask.dependency.localrun.meta;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.DdlMetaGenerator;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunPartition;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class PartitionProcessor {

    public static Logger logger = ConsoleLogger.createLogger();

    /**
     * Matches order-insensitively against a map spec, and returns false rather than throwing when
     * the meta file is missing or unreadable.
     */
    public boolean partitionMetaExists(String projectName, String tableName,
                                       Map<String, Object> partitionSpec) {
        String metaPath = LocalRunConfigs.getTableMetaPath(projectName, tableName);
        try {
            if (!new File(metaPath).exists()) {
                return false;
            }

            List<String> content = Files.readAllLines(Paths.get(metaPath));
            for (String line: content) {
                if (line.startsWith("ALTER TABLE") && line.contains("ADD PARTITION")) {
                    List<ImmutablePair<String, String>> lineSpec = parsePartitionSpec(line);
                    if (partSpecMatch(partitionSpec, lineSpec)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            logger.logWarning("Failed to load meta file content for: " + metaPath);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Order-sensitive variant for a list spec; with no existence check, a missing file surfaces as
     * an IOException, which is logged as a warning and gives false.
     */
    public boolean partitionMetaExists(String projectName, String tableName,
                                       List<ImmutablePair<String, Object>> partitionSpec) {
        String metaPath = LocalRunConfigs.getTableMetaPath(projectName, tableName);
        try {
            List<String> content = Files.readAllLines(Paths.get(metaPath));
            for (String line: content) {
                if (line.startsWith("ALTER TABLE") && line.contains("ADD PARTITION")) {
                    List<ImmutablePair<String, String>> lineSpec = parsePartitionSpec(line);
                    if (partSpecMatch(partitionSpec, lineSpec)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            logger.logWarning("Failed to load meta file content for: " + metaPath);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rewrites the meta file keeping every line except ADD PARTITION lines whose spec matches
     * exactly, so other DDL and other partitions survive. The file is read fully before
     * PrintWriter truncates it, so a failed read leaves it unchanged.
     */
    public void dropPartitionMeta(String projectName, String tableName,
                                  List<ImmutablePair<String, Object>> partitionSpec) {
        String metaPath = LocalRunConfigs.getTableMetaPath(projectName, tableName);
        List<String> newContent = new ArrayList<>();
        try {
            List<String> content = Files.readAllLines(Paths.get(metaPath));
            for (String line: content) {
                if (line.startsWith("ALTER TABLE") && line.contains("ADD PARTITION")) {
                    List<ImmutablePair<String, String>> lineSpec = parsePartitionSpec(line);
                    if (!partSpecMatch(partitionSpec, lineSpec)) {
                        newContent.add(line);
                    } else {
                        logger.logInfo("Find match partition definition: " + line);
                    }
                } else {
                    newContent.add(line);
                }
            }
            PrintWriter writer = new PrintWriter(metaPath);
            newContent.forEach(outLine -> writer.println(outLine));
            writer.close();
        } catch (IOException e) {
            logger.logWarning("Failed to load meta file content for: " + metaPath);
            e.printStackTrace();
        }
    }

    /**
     * Same rewrite as dropPartitionMeta but with subset matching: a spec of (pt,1) drops both
     * (pt=1) and (pt=1, region=cn), and a null or empty spec drops every partition line.
     */
    public void dropMatchingPartitionMeta(String projectName, String tableName,
                                           List<ImmutablePair<String, Object>> partitionSpec) {
        String metaPath = LocalRunConfigs.getTableMetaPath(projectName, tableName);
        List<String> newContent = new ArrayList<>();
        try {
            List<String> content = Files.readAllLines(Paths.get(metaPath));
            for (String line: content) {
                if (line.startsWith("ALTER TABLE") && line.contains("ADD PARTITION")) {
                    List<ImmutablePair<String, String>> lineSpec = parsePartitionSpec(line);
                    if (!partSpecPartialMatch(partitionSpec, lineSpec)) {
                        newContent.add(line);
                    } else {
                        logger.logInfo("Find match partition definition: " + line);
                    }
                } else {
                    newContent.add(line);
                }
            }
            PrintWriter writer = new PrintWriter(metaPath);
            newContent.forEach(outLine -> writer.println(outLine));
            writer.close();
        } catch (IOException e) {
            logger.logWarning("Failed to load meta file content for: " + metaPath);
            e.printStackTrace();
        }
    }

    /**
     * Takes the text between the first '(' and the last ')', splits it on commas and cuts each
     * segment at its first '='. Backticks are stripped from keys and single and double quotes from
     * values, and segments without '=' are skipped. Example: PARTITION (`pt`='1', region="cn")
     * gives [(pt,1),(region,cn)]. A line without a bracket pair gives an empty list, and a value
     * containing a comma is split into separate segments.
     */
    private List<ImmutablePair<String, String>> parsePartitionSpec(String line) {
        List<ImmutablePair<String, String>> ret = new ArrayList<>();
        int sIdx = line.indexOf('(');
        int eIdx = line.lastIndexOf(')');
        if (sIdx == -1 || eIdx == -1 || eIdx <= sIdx) {
            return ret;
        }

        String partBody = line.substring(sIdx + 1, eIdx);
        String[] segs = partBody.split(",");
        for (String seg : segs) {
            int idx = seg.indexOf('=');
            if (idx == -1) {
                continue;
            }
            String key = seg.substring(0, idx).trim();
            String value = seg.substring(idx + 1).trim();
            key = key.replace("`", "");
            value = value.replace("'", "");
            value = value.replace("\"", "");
            ret.add(new ImmutablePair<>(key, value));
        }
        return ret;
    }

    /**
     * Exact positional match: sizes must agree, and each pair needs equal keys ignoring case plus
     * a given value whose toString equals the parsed string. Order matters and Integer 1 matches
     * "1". Given values must be non-null, since toString is called on them.
     */
    private boolean partSpecMatch(List<ImmutablePair<String, Object>> givenSpec,
                                  List<ImmutablePair<String, String>> parsedSpec) {
        if (givenSpec.size() != parsedSpec.size()) {
            return false;
        }
        for (int i = 0; i < givenSpec.size(); ++ i) {
            ImmutablePair<String, Object> part = givenSpec.get(i);
            ImmutablePair<String, String> line = parsedSpec.get(i);
            if (!part.getKey().equalsIgnoreCase(line.getKey())) {
                return false;
            }
            if (!part.getValue().toString().equals(line.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order-insensitive match for map specs. Given keys are copied with lowercased names, then
     * each parsed pair is looked up by its lowercased key. With sizes equal, any parsed key absent
     * from the map fails the match.
     */
    private boolean partSpecMatch(Map<String, Object> givenSpec,
                                  List<ImmutablePair<String, String>> parsedSpec) {
        if (givenSpec.size() != parsedSpec.size()) {
            return false;
        }
        Map<String, Object> lowGivenSpec = new HashMap<>();
        givenSpec.entrySet().forEach(entry -> {
            lowGivenSpec.put(entry.getKey().toLowerCase(), entry.getValue());
        });
        for (ImmutablePair<String, String> pair : parsedSpec) {
            String key = pair.getKey();
            String value = pair.getValue();
            Object parsedVal = lowGivenSpec.get(key.toLowerCase());
            // Values from parsePartitionSpec are never null, so for those lists this branch is
            // reached only when the key is missing, and the match fails.
            if (value == null || parsedVal == null) {
                if (value == null && parsedVal == null) {
                    continue;
                }
                return false;
            }
            if (!parsedVal.toString().equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Subset match: every given key must appear among the parsed keys, ignoring case and order,
     * with values equal as strings. Parsed keys the caller did not name are ignored, and a null or
     * empty given spec matches anything.
     */
    private boolean partSpecPartialMatch(List<ImmutablePair<String, Object>> givenSpec,
                                        List<ImmutablePair<String, String>> parsedSpec) {
        if (givenSpec == null || givenSpec.isEmpty()) {
            return true;
        }
        Map<String, String> parsedSpecMap = new HashMap<>();
        parsedSpec.forEach(pair -> parsedSpecMap.put(pair.getKey().toLowerCase(), pair.getValue()));

        int idx = 0;
        for (; idx < givenSpec.size(); ++ idx) {
            ImmutablePair<String, Object> part = givenSpec.get(idx);
            if (!parsedSpecMap.containsKey(part.getKey().toLowerCase())) {
                return false;
            }
            Object parsedValue = parsedSpecMap.get(part.getKey().toLowerCase());
            // A null parsed value arises from dropMatchingPartitionData's conversion and matches
            // only a null given value.
            if (parsedValue == null) {
                if (part.getValue() != null) {
                    return false;
                }
                continue;
            }
            // The parsed value is compared with the given Object's toString, so a non-String
            // given value (e.g. Integer 1) equals "1"; a null given value does not match.
            if (part.getValue() == null || !parsedValue.toString().equals(part.getValue().toString())) {
                return false;
            }
        }
        return true;
    }

    public void dropPartitionData(String projectName, String tableName,
                                  List<ImmutablePair<String, Object>> partitionSpec) throws IOException {
        // Deletes the partition directory recursively; an absent directory is a no-op, but
        // deletion errors propagate as IOException.
        File partitionDir = new File(LocalRunConfigs.getPartitionPath(projectName, tableName, partitionSpec));
        if (!partitionDir.exists()) {
            return;
        }
        FileUtils.deleteDirectory(partitionDir);
    }

    /**
     * Lists the table's stored partition specs and turns their values into strings, keeping nulls,
     * for partSpecPartialMatch. It then deletes the directory of each spec the given one covers,
     * so an empty spec deletes every partition directory.
     */
    public void dropMatchingPartitionData(String projectName, String tableName,
                                           List<ImmutablePair<String, Object>> partitionSpec) throws IOException {
        List<List<ImmutablePair<String, Object>>> partSpecs = LocalRunPartition.loadPartitionSpecs(projectName, tableName);
        for (List<ImmutablePair<String, Object>> spec : partSpecs) {
            List<ImmutablePair<String, String>> strSpec = spec
                    .stream()
                    .map(pair -> new ImmutablePair<>(pair.getKey(), pair.getValue() == null ? null : pair.getValue().toString()))
                    .collect(Collectors.toList());
            if (!partSpecPartialMatch(partitionSpec, strSpec)) {
                continue;
            }
            dropPartitionData(projectName, tableName, spec);
        }
    }

    /**
     * Appends one generated ADD PARTITION statement in append mode, creating the file if absent;
     * adding a spec that is already present writes a second line for it.
     */
    public void addPartitionMeta(String projectName, String tableName,
                                 List<ImmutablePair<String, Object>> partitionSpec) {
        String metaPath = LocalRunConfigs.getTableMetaPath(projectName, tableName);
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(metaPath, true));
            writer.println(DdlMetaGenerator.generateAddPartitionStmt(projectName, tableName, partitionSpec));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            // ignore error
        }
    }

    /**
     * Creates the partition directory with its parents, and createNewFile adds an empty data file
     * only if none exists, leaving existing data untouched. Any index file beside it is removed.
     */
    public void addPartitionData(String projectName, String tableName,
                                 List<ImmutablePair<String, Object>> partitionSpec) {
        File partitionDir = new File(LocalRunConfigs.getPartitionPath(projectName, tableName, partitionSpec));
        if (!partitionDir.exists()) {
            partitionDir.mkdirs();
        }
        File partitionData = new File(partitionDir, "data");
        File partitionIndex = new File(partitionDir, "index");
        try {
            partitionData.createNewFile();
            if (partitionIndex.exists()) {
                partitionIndex.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void renamePartitionData(String projectName, String tableName,
                                    List<ImmutablePair<String, Object>> partitionSpec,
                                    List<ImmutablePair<String, Object>> newPartitionSpec) {
        String partDir = LocalRunConfigs.getPartitionPath(projectName, tableName, partitionSpec);
        File partFile = new File(partDir);
        // Walks the spec from last key to first, renaming at most one directory level per step,
        // with names compared as key concatenated with value. Inner levels are handled first, so
        // the parent taken after each step keeps its original path. Example: (pt,1),(region,a) to
        // (pt,2),(region,a) leaves the region folder as is and renames the pt-level folder within
        // its parent.
        for (int i = partitionSpec.size() - 1; i >= 0; -- i) {
            ImmutablePair<String, Object> partSeg = partitionSpec.get(i);
            ImmutablePair<String, Object> newPartSeg = newPartitionSpec.get(i);
            String dirName = partSeg.getKey() + partSeg.getValue();
            String newDirName = newPartSeg.getKey() + newPartSeg.getValue();
            if (!dirName.equals(newDirName)) {
                File newPartFile = new File(partFile.getParent(), newDirName);
                logger.logInfo("Renaming partition folder from " + partFile + " to " + newPartFile);
                partFile.renameTo(newPartFile);
            }
            partFile = partFile.getParentFile();
        }
    }

    /**
     * Rename is a drop of the exact old spec followed by an append of the new one, so the renamed
     * partition's line moves to the end of the file.
     */
    public void renamePartitionMeta(String projectName, String tableName,
                                    List<ImmutablePair<String, Object>> partitionSpec,
                                    List<ImmutablePair<String, Object>> newPartitionSpec) {
        dropPartitionMeta(projectName, tableName, partitionSpec);
        addPartitionMeta(projectName, tableName, newPartitionSpec);
    }
}
