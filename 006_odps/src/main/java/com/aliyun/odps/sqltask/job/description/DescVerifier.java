/*
 * Checks a regenerated job description against a reference one, and checks input split files
 * against file-system metadata. verifyJobDesc parses both JSON texts and walks them in parallel
 * from the reference side: verify dispatches on the reference element's kind to verifyMap,
 * verifyArray or verifyPrimitive, which recurse back into verify. Mismatches are gathered by
 * addErrorMessage into the shared buffer together with the current key path, which verifyMap
 * pushes and pops around each key. The success flag and buffer are never reset, so results
 * accumulate across calls on one instance.
 */
package com.aliyun.odps.sqltask.job.description;

import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DescVerifier {
    private Logger logger = SqlTaskLogger.getLogger();
    /**
     * Turns false on the first recorded mismatch and stays false.
     */
    private boolean success = true;
    StringBuilder sb = new StringBuilder();
    /**
     * Stack of map keys leading to the element under comparison; each push in verifyMap is matched
     * by a pop.
     */
    ArrayList<String> path = new ArrayList<String>();

    /**
     * Returns false, and logs every collected mismatch as a single warning, when any difference is
     * found.
     */
    public boolean verifyJobDesc(String newDesc, String jobConf) {
        Gson gson = new Gson();
        JsonObject newConf = gson.fromJson(newDesc, JsonObject.class);
        JsonObject oldConf = gson.fromJson(jobConf, JsonObject.class);

        verify(newConf, oldConf);

        if (!success) {
            logger.logWarning(sb.toString());
        }
        return success;
    }

    /**
     * The directory path is joined to file names with no separator, so it must end with one; the
     * method always returns true and reports problems only as warnings.
     */
    public boolean verifySplit(String path) {
        File p = new File(path);
        String[] files = p.list();
        for (String fn : files) {
            if (fn.endsWith("_inputsplit")) {
                ArrayList<String> lines = getFileContent(path + fn);
                if (!lines.isEmpty()) {
                    String sample = lines.get(0);
                    // The directory to list comes from the first line alone: strip the "range:"
                    // prefix and cut at the last slash.
                    sample = sample.replace("range:", "");
                    sample = sample.substring(0, sample.lastIndexOf("/"));
                    FileStatus[] status = getDirMeta(sample);
                    if (status != null) {
                        compareSplit(lines, status);
                    }
                }
            }
        }
        return true;
    }

    private ArrayList<String> getFileContent(String file) {
        ArrayList<String> lines = new ArrayList<String>();
        try {
            // The reader is closed in the finally block; a read failure logs a warning and returns
            // the lines read so far.
            BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(new File(file))));

            try {
                String line;
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        } catch (IOException e) {
            logger.logWarning("Failed to read file:" + file);
        }
        return lines;
    }

    /**
     * Returns null when listing fails, which the caller treats as nothing to compare.
     */
    private FileStatus[] getDirMeta(String path) {
        FileStatus[] stList = null;
        FileSystem fs = DependencyProvider.getDependencyFactory().getPanguFileSystem();
        try {
            stList = fs.listStatus(new Path(path));
        } catch (IOException e) {
            logger.logWarning("Failed to get dir meta:" + path);
        }
        return stList;
    }

    private boolean compareSplit(List<String> lines, FileStatus[] metas) {
        Map<String, Integer> files = new HashMap<String, Integer>();
        String name;
        Integer size;

        // Range lines drop the prefix and their last two colon-separated fields to get the name,
        // and take an inclusive size from the final start-end field: "range:/d/f:7:0-99" gives
        // name "/d/f" and size 100. Other lines are read as name, colon, size.
        for (String line : lines) {
            if (line.startsWith("range")) {
                name = line.replace("range:", "");
                name = name.substring(0, name.lastIndexOf(":"));
                name = name.substring(0, name.lastIndexOf(":"));
                String tmp = line.substring(line.lastIndexOf(":") + 1, line.length());
                int end = Integer.parseInt(tmp.substring(tmp.indexOf("-") + 1, tmp.length()));
                int start = Integer.parseInt(tmp.substring(0, tmp.indexOf("-")));
                size = end - start + 1;
            } else {
                name = line.substring(0, line.lastIndexOf(":"));
                size = Integer.valueOf(line.substring(line.lastIndexOf(":") + 1, line.length()));
            }

            // Sizes for a file that appears on several lines are summed.
            if (!files.containsKey(name)) {
                files.put(name, size);
            } else {
                Integer orisize = files.get(name);
                size = orisize + size;
                files.put(name, size);
            }
        }

        // Only files in the listing are checked, so split entries with no matching file are not
        // reported.
        for (FileStatus status : metas) {
            String path = status.getPath().toString();
            if (!files.containsKey(path)) {
                logger.logWarning("Less of file:" + status.getPath());
            } else {
                if (status.getLen() != files.get(path)) {
                    logger.logWarning("File length is not equal:" + status.getPath().toString()
                                      + ", MetaLen:" + String.valueOf(status.getLen())
                                      + ", SplitLen:" + String.valueOf(files.get(path)));
                }
            }
        }

        return true;
    }

    /**
     * The message is followed by ". in patch:" and the key path list.
     */
    private void addErrorMessage(String msg) {
        sb.append(msg);
        sb.append(". in patch:");
        sb.append(path.toString());
        sb.append("\n");
        success = false;
    }

    /**
     * A reference element that is JSON null matches anything, since none of the branches handles
     * it.
     */
    private void verify(JsonElement newObj, JsonElement origObj) {
        if (origObj.isJsonObject()) {
            if (newObj.isJsonObject()) {
                verifyMap(newObj.getAsJsonObject(), origObj.getAsJsonObject());
            } else {
                addErrorMessage(
                    "type mismatched:" + newObj.toString() + " and " + origObj.toString());
            }
        } else if (origObj.isJsonArray()) {
            if (newObj.isJsonArray()) {
                verifyArray(newObj.getAsJsonArray(), origObj.getAsJsonArray());
            } else {
                addErrorMessage(
                    "type mismatched:" + newObj.toString() + " and " + origObj.toString());
            }
        } else if (origObj.isJsonPrimitive()) {
            if (newObj.isJsonPrimitive()) {
                verifyPrimitive(newObj.getAsJsonPrimitive(), origObj.getAsJsonPrimitive());
            } else {
                addErrorMessage(
                    "type mismatched:" + newObj.toString() + " and " + origObj.toString());
            }
        }
    }

    private void verifyMap(JsonObject newMap, JsonObject oldMap) {
        // Only reference keys are checked, so extra keys in the new description are not reported;
        // keys ending in "Capability" are skipped entirely.
        for (Map.Entry entry : oldMap.entrySet()) {
            String key = (String) entry.getKey();
            if (key.endsWith("Capability")) {
                continue;
            }
            path.add(key);
            // FilePattern values are compared only by how many semicolon-separated entries they
            // hold, not by content.
            if (key.equalsIgnoreCase("FilePattern")) {
                if (!newMap.has(key)) {
                    addErrorMessage("new desc is lack of map key:" + key);
                    path.remove(path.size() - 1);
                    continue;
                }
                String[] newSplit = StringUtils.split(newMap.get(key).getAsString(), ';');
                String[] oldSplit = StringUtils.split(oldMap.get(key).getAsString(), ';');
                if (newSplit.length != oldSplit.length) {
                    addErrorMessage(
                        "size of FilePattern is not equal. " + newSplit.length + ":" + oldSplit.length);
                }
                path.remove(path.size() - 1);
            } else {
                String newKey = key;
                // Keys starting with M, R or J that contain an underscore are looked up in the new
                // description by the part before the first underscore, e.g. "M1_3" is matched
                // against "M1".
                if ((key.startsWith("M") || key.startsWith("R") || key.startsWith("J"))
                    && key.indexOf("_") != -1) {
                    newKey = newKey.substring(0, key.indexOf("_"));
                }
                if (newMap.has(newKey)) {
                    verify(newMap.get(newKey), oldMap.get(key));
                } else {
                    addErrorMessage("new desc is lack of map key:" + key);
                }

                path.remove(path.size() - 1);
            }
        }
        for (Map.Entry entry : newMap.entrySet()) {
            String key = (String) entry.getKey();
            if (key.endsWith("Capability")) {
                continue;
            }
        }
    }

    private void verifyArray(JsonArray newArr, JsonArray oldArr) {
        if (newArr.size() != oldArr.size()) {
            addErrorMessage("array size mismatched:" + newArr.toString() + " and "
                            + oldArr.toString());
            return;
        }

        // Both arrays are sorted by their JSON text before pairing, so element order does not
        // matter; equal sizes were ensured above.
        List<JsonElement> newList = sortJsonArray(newArr);
        List<JsonElement> oldList = sortJsonArray(oldArr);
        for (int idx = 0; idx < oldList.size(); idx++) {
            verify(newList.get(idx), oldList.get(idx));
        }
        return;
    }

    private void verifyPrimitive(JsonPrimitive newVal, JsonPrimitive oldVal) {
        if (oldVal.getClass() != newVal.getClass()) {
            addErrorMessage(
                "type mismatched for primitive obj:" + newVal.toString() + " and " + oldVal
                    .toString());
            return;
        }

        // The reference value decides the kind; booleans compare by value and strings through
        // compareStr.
        if (oldVal.isBoolean()) {
            if (newVal.getAsBoolean() != oldVal.getAsBoolean()) {
                addErrorMessage(
                    "boolean data mismatched for obj:" + newVal.toString() + " and " + oldVal
                        .toString());
            }
        } else if (oldVal.isString()) {
            if (!compareStr(newVal.getAsString(), oldVal.getAsString())) {
                addErrorMessage(
                    "string data mismatched for obj:" + newVal.toString() + " and " + oldVal
                        .toString());
            }
        } else if (oldVal.isNumber()) {
            Number newNum = newVal.getAsNumber();
            Number oldNum = oldVal.getAsNumber();
            // Numbers compare by text form, so 1 and 1.0 count as different.
            if (!oldNum.toString().equals(newNum.toString())) {
                addErrorMessage(
                    "number data mismatched for obj:" + newNum.toString() + " and " + oldNum
                        .toString());
            }
        }
    }

    private List<JsonElement> sortJsonArray(JsonArray array) {
        List<JsonElement> ret = new ArrayList<JsonElement>();
        for (int i = 0; i < array.size(); i++) {
            ret.add(array.get(i));
        }
        Collections.sort(ret, new Comparator<JsonElement>() {
            @Override
            public int compare(JsonElement o1, JsonElement o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });

        return ret;
    }

    /**
     * When both contain "_REL", only the parts before it are compared, otherwise the same applies
     * to "SINK_"; case is ignored, so "m1_REL_2" equals "M1_REL_5".
     */
    private boolean compareStr(String newStr, String oldStr) {
        if (newStr.contains("_REL") && oldStr.contains("_REL")) {
            newStr = newStr.substring(0, newStr.indexOf("_REL"));
            oldStr = oldStr.substring(0, oldStr.indexOf("_REL"));
        } else if (newStr.contains("SINK_") && oldStr.contains("SINK_")) {
            newStr = newStr.substring(0, newStr.indexOf("SINK_"));
            oldStr = oldStr.substring(0, oldStr.indexOf("SINK_"));
        }

        return newStr.equalsIgnoreCase(oldStr);
    }

    /**
     * Applies the same truncation as verifyMap: "R2_1" becomes "R2", while names not starting with
     * M, R or J pass through unchanged.
     */
    private String formatTaskName(String tName) {
        String ret = tName;
        if ((ret.startsWith("M") || ret.startsWith("R") || ret.startsWith("J"))
            && ret.indexOf("_") != -1) {
            ret = tName.substring(0, tName.indexOf("_"));
        }

        return ret;
    }
}
