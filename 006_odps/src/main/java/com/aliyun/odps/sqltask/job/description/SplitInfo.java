/*
 * Holds one input split, a file path with its size and byte range, and converts it to and from a
 * colon-separated text form that parse can read back from dump.
 */
package com.aliyun.odps.sqltask.job.description;

public class SplitInfo {
    public String filePath;
    public long fileSize;
    public long start;
    public long end;

    public SplitInfo(String name, long size, long begin, long end) {
        filePath = name;
        fileSize = size;
        start = begin;
        this.end = end;
    }

    /**
     * A split is a range when its length differs from the file size; a whole 100-byte file is
     * 0-100 and not a range.
     */
    public boolean isRange() {
        return (fileSize != (end - start));
    }

    @Override
    public String toString() {
        return new String("FilePath:" + filePath + "; Size:" + fileSize + "; Start:" + start + "; End:" + end);
    }

    public String dump() {
        StringBuilder sb = new StringBuilder();
        if (isRange()) {
            sb.append("range:");
        }

        sb.append(filePath);
        sb.append(":");
        sb.append(fileSize);
        if (isRange()) {
            sb.append(":");
            sb.append(start);
            sb.append("-");
            sb.append(end);
        }

        return sb.toString();
    }

    public static SplitInfo parse(String content) {
        // <filePath>:<fileSize>:<startPos>-<endPos>
        // memory:<memoryName>
        boolean isRange = content.startsWith("range:");
        // range: is stripped first, so range:memory:x is still read as a memory split.
        content = isRange ? content.substring(6) : content;

        if (content.startsWith("memory:")) {
            return new SplitInfo(content.substring("memory:".length()), 0, 0, 0);
        }

        // Fields are cut from the right with lastIndexOf, so a path containing colons stays whole.
        long start = -1, end = -1;
        int endIndex = content.length();
        // Example: range:/d/f:100:10-50 gives end 50, start 10, size 100 and path /d/f; /d/f:100
        // gives start 0 and end 100.
        if (isRange) {
            int startIndex = content.lastIndexOf("-", endIndex);
            end = Long.parseLong(content.substring(startIndex + 1, endIndex));
            endIndex = startIndex;

            startIndex = content.lastIndexOf(":", endIndex - 1);
            start = Long.parseLong(content.substring(startIndex + 1, endIndex));
            endIndex = startIndex;
        }

        int startIndex = content.lastIndexOf(":", endIndex - 1);
        long fileSize = Long.parseLong(content.substring(startIndex + 1, endIndex));
        endIndex = startIndex;

        return new SplitInfo(content.substring(0, endIndex), fileSize, isRange ? start : 0, isRange ? end : fileSize);
    }
}
