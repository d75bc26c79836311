/*
 * Holds fifteen string names for one run in a mutable, serializable object that other code fills
 * through setters and reads through getters. Every field starts as null and stays so until set,
 * and no value is checked or derived here. Two instances compare equal, and hash alike, when all
 * fifteen values match pairwise, with null matching only null. Because equals and hashCode read
 * through the getters, not the fields, a subclass that overrides a getter changes how its
 * instances compare and hash.
 */
package com.alibaba.proxima2.ce.common;

import java.io.Serializable;

/**
 * Implements Serializable so an instance can be written out with its fifteen strings. Each String
 * is itself serializable, so nothing beyond the fields needs handling.
 */
public class TmpTableInfo implements Serializable {
    /**
     * The fields have no access modifier, so classes in the same package can read or assign them
     * directly, bypassing the setters. Any code that assumes values only change through setters
     * must account for that.
     */
    String docSplitTableName;
    String docCountTableName;
    String docTmpTableName;
    String multiLabelCategoryOutputTmpTableName;
    String smallCategoryOutputTmpTableName;
    String outputTmpTableName;

    /**
     * This group and the next are laid out like the first six: plain strings with no defaults,
     * compared, hashed and printed in declaration order.
     */
    String categoryDocNumTable;
    String smallCategoryDocTable;
    String bigCategoryDocTable;
    String smallCategoryQueryTable;
    String bigCategoryQueryTable;

    /**
     * The last field in this group holds a resource name rather than a table name. The class
     * treats it the same as the others in equals, hashCode and toString.
     */
    String kmeansCenterTable;
    String kmeansInitCenterTable;
    String kmeansDocSampleTable;
    String kmeansResourceName;

    /**
     * The no-argument constructor leaves all fifteen fields null. A caller must set each needed
     * name before use, since the getters return null for anything unset.
     */
    public TmpTableInfo() {
    }

    /**
     * Each getter returns the stored reference as is, with no fallback, so an unset field reads as
     * null.
     */
    public String getDocSplitTableName() {
        return docSplitTableName;
    }

    public String getDocCountTableName() {
        return docCountTableName;
    }

    public String getDocTmpTableName() {
        return docTmpTableName;
    }

    public String getMultiLabelCategoryOutputTmpTableName() {
        return multiLabelCategoryOutputTmpTableName;
    }

    public String getSmallCategoryOutputTmpTableName() {
        return smallCategoryOutputTmpTableName;
    }

    public String getOutputTmpTableName() {
        return outputTmpTableName;
    }

    public String getCategoryDocNumTable() {
        return categoryDocNumTable;
    }

    public String getSmallCategoryDocTable() {
        return smallCategoryDocTable;
    }

    public String getBigCategoryDocTable() {
        return bigCategoryDocTable;
    }

    public String getSmallCategoryQueryTable() {
        return smallCategoryQueryTable;
    }

    public String getBigCategoryQueryTable() {
        return bigCategoryQueryTable;
    }

    public String getKmeansCenterTable() {
        return kmeansCenterTable;
    }

    public String getKmeansInitCenterTable() {
        return kmeansInitCenterTable;
    }

    public String getKmeansDocSampleTable() {
        return kmeansDocSampleTable;
    }

    public String getKmeansResourceName() {
        return kmeansResourceName;
    }

    /**
     * Each setter overwrites its field without validation. Null, empty or duplicate names across
     * fields are all accepted, and a later call replaces an earlier one.
     */
    public void setDocSplitTableName(String docSplitTableName) {
        this.docSplitTableName = docSplitTableName;
    }

    public void setDocCountTableName(String docCountTableName) {
        this.docCountTableName = docCountTableName;
    }

    public void setDocTmpTableName(String docTmpTableName) {
        this.docTmpTableName = docTmpTableName;
    }

    public void setMultiLabelCategoryOutputTmpTableName(String multiLabelCategoryOutputTmpTableName) {
        this.multiLabelCategoryOutputTmpTableName = multiLabelCategoryOutputTmpTableName;
    }

    public void setSmallCategoryOutputTmpTableName(String smallCategoryOutputTmpTableName) {
        this.smallCategoryOutputTmpTableName = smallCategoryOutputTmpTableName;
    }

    public void setOutputTmpTableName(String outputTmpTableName) {
        this.outputTmpTableName = outputTmpTableName;
    }

    public void setCategoryDocNumTable(String categoryDocNumTable) {
        this.categoryDocNumTable = categoryDocNumTable;
    }

    public void setSmallCategoryDocTable(String smallCategoryDocTable) {
        this.smallCategoryDocTable = smallCategoryDocTable;
    }

    public void setBigCategoryDocTable(String bigCategoryDocTable) {
        this.bigCategoryDocTable = bigCategoryDocTable;
    }

    public void setSmallCategoryQueryTable(String smallCategoryQueryTable) {
        this.smallCategoryQueryTable = smallCategoryQueryTable;
    }

    public void setBigCategoryQueryTable(String bigCategoryQueryTable) {
        this.bigCategoryQueryTable = bigCategoryQueryTable;
    }

    public void setKmeansCenterTable(String kmeansCenterTable) {
        this.kmeansCenterTable = kmeansCenterTable;
    }

    public void setKmeansInitCenterTable(String kmeansInitCenterTable) {
        this.kmeansInitCenterTable = kmeansInitCenterTable;
    }

    public void setKmeansDocSampleTable(String kmeansDocSampleTable) {
        this.kmeansDocSampleTable = kmeansDocSampleTable;
    }

    public void setKmeansResourceName(String kmeansResourceName) {
        this.kmeansResourceName = kmeansResourceName;
    }

    /**
     * Compares all fifteen values in declaration order and returns false at the first mismatch.
     * Only the last field's comparison result is returned directly.
     */
    public boolean equals(Object o) {
        // Same reference is equal at once, which also skips the field-by-field work.
        if (o == this) return true;
        // Null and objects of other types fail this instanceof test, so equals(null) returns false
        // without a NullPointerException.
        if (!(o instanceof TmpTableInfo)) return false;
        TmpTableInfo other = (TmpTableInfo) o;
        // Asking the other object whether it accepts this one keeps equality symmetric. A subclass
        // that overrides canEqual to reject plain TmpTableInfo makes both directions return false,
        // not just one.
        if (!other.canEqual(this)) return false;
        // Each pair uses the same null-safe pattern: if this value is null, the other must also be
        // null. Otherwise String.equals decides, so comparison is case-sensitive and exact.
        Object this$docSplitTableName = getDocSplitTableName(), other$docSplitTableName = other.getDocSplitTableName();
        if (this$docSplitTableName == null ? other$docSplitTableName != null : !this$docSplitTableName.equals(other$docSplitTableName))
            return false;
        Object this$docCountTableName = getDocCountTableName(), other$docCountTableName = other.getDocCountTableName();
        if (this$docCountTableName == null ? other$docCountTableName != null : !this$docCountTableName.equals(other$docCountTableName))
            return false;
        Object this$docTmpTableName = getDocTmpTableName(), other$docTmpTableName = other.getDocTmpTableName();
        if (this$docTmpTableName == null ? other$docTmpTableName != null : !this$docTmpTableName.equals(other$docTmpTableName))
            return false;
        Object this$multiLabelCategoryOutputTmpTableName = getMultiLabelCategoryOutputTmpTableName(), other$multiLabelCategoryOutputTmpTableName = other.getMultiLabelCategoryOutputTmpTableName();
        if (this$multiLabelCategoryOutputTmpTableName == null ? other$multiLabelCategoryOutputTmpTableName != null : !this$multiLabelCategoryOutputTmpTableName.equals(other$multiLabelCategoryOutputTmpTableName))
            return false;
        Object this$smallCategoryOutputTmpTableName = getSmallCategoryOutputTmpTableName(), other$smallCategoryOutputTmpTableName = other.getSmallCategoryOutputTmpTableName();
        if (this$smallCategoryOutputTmpTableName == null ? other$smallCategoryOutputTmpTableName != null : !this$smallCategoryOutputTmpTableName.equals(other$smallCategoryOutputTmpTableName))
            return false;
        Object this$outputTmpTableName = getOutputTmpTableName(), other$outputTmpTableName = other.getOutputTmpTableName();
        if (this$outputTmpTableName == null ? other$outputTmpTableName != null : !this$outputTmpTableName.equals(other$outputTmpTableName))
            return false;
        Object this$categoryDocNumTable = getCategoryDocNumTable(), other$categoryDocNumTable = other.getCategoryDocNumTable();
        if (this$categoryDocNumTable == null ? other$categoryDocNumTable != null : !this$categoryDocNumTable.equals(other$categoryDocNumTable))
            return false;
        Object this$smallCategoryDocTable = getSmallCategoryDocTable(), other$smallCategoryDocTable = other.getSmallCategoryDocTable();
        if (this$smallCategoryDocTable == null ? other$smallCategoryDocTable != null : !this$smallCategoryDocTable.equals(other$smallCategoryDocTable))
            return false;
        Object this$bigCategoryDocTable = getBigCategoryDocTable(), other$bigCategoryDocTable = other.getBigCategoryDocTable();
        if (this$bigCategoryDocTable == null ? other$bigCategoryDocTable != null : !this$bigCategoryDocTable.equals(other$bigCategoryDocTable))
            return false;
        Object this$smallCategoryQueryTable = getSmallCategoryQueryTable(), other$smallCategoryQueryTable = other.getSmallCategoryQueryTable();
        if (this$smallCategoryQueryTable == null ? other$smallCategoryQueryTable != null : !this$smallCategoryQueryTable.equals(other$smallCategoryQueryTable))
            return false;
        Object this$bigCategoryQueryTable = getBigCategoryQueryTable(), other$bigCategoryQueryTable = other.getBigCategoryQueryTable();
        if (this$bigCategoryQueryTable == null ? other$bigCategoryQueryTable != null : !this$bigCategoryQueryTable.equals(other$bigCategoryQueryTable))
            return false;
        Object this$kmeansCenterTable = getKmeansCenterTable(), other$kmeansCenterTable = other.getKmeansCenterTable();
        if (this$kmeansCenterTable == null ? other$kmeansCenterTable != null : !this$kmeansCenterTable.equals(other$kmeansCenterTable))
            return false;
        Object this$kmeansInitCenterTable = getKmeansInitCenterTable(), other$kmeansInitCenterTable = other.getKmeansInitCenterTable();
        if (this$kmeansInitCenterTable == null ? other$kmeansInitCenterTable != null : !this$kmeansInitCenterTable.equals(other$kmeansInitCenterTable))
            return false;
        Object this$kmeansDocSampleTable = getKmeansDocSampleTable(), other$kmeansDocSampleTable = other.getKmeansDocSampleTable();
        if (this$kmeansDocSampleTable == null ? other$kmeansDocSampleTable != null : !this$kmeansDocSampleTable.equals(other$kmeansDocSampleTable))
            return false;
        Object this$kmeansResourceName = getKmeansResourceName(), other$kmeansResourceName = other.getKmeansResourceName();
        // For the final field, the ternary's value is the result. Reaching this line means the
        // fourteen earlier pairs all matched.
        return this$kmeansResourceName == null ? other$kmeansResourceName == null : this$kmeansResourceName.equals(other$kmeansResourceName);
    }

    /**
     * Returns true for any TmpTableInfo or subclass instance. Subclasses that add state can
     * override it so their instances never equal a plain TmpTableInfo.
     */
    protected boolean canEqual(Object other) {
        return other instanceof TmpTableInfo;
    }

    /**
     * Folds the fifteen values in the same order equals checks them. Objects that are equal
     * therefore always produce the same hash.
     */
    public int hashCode() {
        int PRIME = 59;
        // Starts at 1 and, for each field, multiplies by 59 and adds that field's hash, or 43 when
        // it is null. With all fields null, the first step gives 1*59+43=102 and the second gives
        // 102*59+43=6061. Later steps overflow int and wrap silently, which is harmless for
        // hashing.
        int result = 1;
        Object $docSplitTableName = getDocSplitTableName();
        // Using 43 for null, rather than 0, means a null field still shifts the result. This keeps
        // "null here" apart from an empty contribution.
        result = result * 59 + (($docSplitTableName == null) ? 43 : $docSplitTableName.hashCode());
        Object $docCountTableName = getDocCountTableName();
        result = result * 59 + (($docCountTableName == null) ? 43 : $docCountTableName.hashCode());
        Object $docTmpTableName = getDocTmpTableName();
        result = result * 59 + (($docTmpTableName == null) ? 43 : $docTmpTableName.hashCode());
        Object $multiLabelCategoryOutputTmpTableName = getMultiLabelCategoryOutputTmpTableName();
        result = result * 59 + (($multiLabelCategoryOutputTmpTableName == null) ? 43 : $multiLabelCategoryOutputTmpTableName.hashCode());
        Object $smallCategoryOutputTmpTableName = getSmallCategoryOutputTmpTableName();
        result = result * 59 + (($smallCategoryOutputTmpTableName == null) ? 43 : $smallCategoryOutputTmpTableName.hashCode());
        Object $outputTmpTableName = getOutputTmpTableName();
        result = result * 59 + (($outputTmpTableName == null) ? 43 : $outputTmpTableName.hashCode());
        Object $categoryDocNumTable = getCategoryDocNumTable();
        result = result * 59 + (($categoryDocNumTable == null) ? 43 : $categoryDocNumTable.hashCode());
        Object $smallCategoryDocTable = getSmallCategoryDocTable();
        result = result * 59 + (($smallCategoryDocTable == null) ? 43 : $smallCategoryDocTable.hashCode());
        Object $bigCategoryDocTable = getBigCategoryDocTable();
        result = result * 59 + (($bigCategoryDocTable == null) ? 43 : $bigCategoryDocTable.hashCode());
        Object $smallCategoryQueryTable = getSmallCategoryQueryTable();
        result = result * 59 + (($smallCategoryQueryTable == null) ? 43 : $smallCategoryQueryTable.hashCode());
        Object $bigCategoryQueryTable = getBigCategoryQueryTable();
        result = result * 59 + (($bigCategoryQueryTable == null) ? 43 : $bigCategoryQueryTable.hashCode());
        Object $kmeansCenterTable = getKmeansCenterTable();
        result = result * 59 + (($kmeansCenterTable == null) ? 43 : $kmeansCenterTable.hashCode());
        Object $kmeansInitCenterTable = getKmeansInitCenterTable();
        result = result * 59 + (($kmeansInitCenterTable == null) ? 43 : $kmeansInitCenterTable.hashCode());
        Object $kmeansDocSampleTable = getKmeansDocSampleTable();
        result = result * 59 + (($kmeansDocSampleTable == null) ? 43 : $kmeansDocSampleTable.hashCode());
        Object $kmeansResourceName = getKmeansResourceName();
        // The last field is folded into the return value directly. Adding a field to the class
        // requires a matching step here and in equals, or equal objects could hash differently.
        return result * 59 + (($kmeansResourceName == null) ? 43 : $kmeansResourceName.hashCode());
    }

    /**
     * Builds "TmpTableInfo(name=value, ...)" with all fifteen fields in declaration order. String
     * concatenation prints unset fields as the text null, so the output never throws on missing
     * values.
     */
    public String toString() {
        return "TmpTableInfo(docSplitTableName=" + getDocSplitTableName() + ", docCountTableName=" + getDocCountTableName() + ", docTmpTableName=" + getDocTmpTableName() + ", multiLabelCategoryOutputTmpTableName=" + getMultiLabelCategoryOutputTmpTableName() + ", smallCategoryOutputTmpTableName=" + getSmallCategoryOutputTmpTableName() + ", outputTmpTableName=" + getOutputTmpTableName() + ", categoryDocNumTable=" + getCategoryDocNumTable() + ", smallCategoryDocTable=" + getSmallCategoryDocTable() + ", bigCategoryDocTable=" + getBigCategoryDocTable() + ", smallCategoryQueryTable=" + getSmallCategoryQueryTable() + ", bigCategoryQueryTable=" + getBigCategoryQueryTable() + ", kmeansCenterTable=" + getKmeansCenterTable() + ", kmeansInitCenterTable=" + getKmeansInitCenterTable() + ", kmeansDocSampleTable=" + getKmeansDocSampleTable() + ", kmeansResourceName=" + getKmeansResourceName() + ")";
    }
}
