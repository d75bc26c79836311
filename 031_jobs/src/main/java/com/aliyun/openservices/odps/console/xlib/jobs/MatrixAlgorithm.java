/*
 * Builds MatrixTask objects for singular value decomposition, for the append_table method over a
 * left and a right table, and for sparse matrix import. Each builder sets a method name plus
 * string properties. Convenience overloads forward to fuller ones, filling in nulls or defaults.
 * The overload alone picks the decomposition: signatures without k produce full_svd, and those
 * with k produce partial_svd.
 */
package com.aliyun.openservices.odps.console.xlib.jobs;

import com.aliyun.odps.Project;
import com.aliyun.odps.Task;
import com.aliyun.odps.Task.Properties;
import com.aliyun.odps.Task.Property;
import com.aliyun.odps.task.MatrixTask;

public class MatrixAlgorithm {

	static Project myProject;

	/**
	 * With no k this stays a full decomposition, sending no column selection and no partition
	 * list.
	 */
	public static Task svdTask(String a, String u, String s, String v) {

		return svdTask(a, u, s, v, null, null);
	}

	/**
	 * The property keys differ from the partial variant: SelectedCol and
	 * InputTablePartitionListStr here, versus selectedcol and apartitionlist there.
	 */
	public static Task svdTask(String a, String u, String s, String v,
			String selectedcolstr, String tablePartition) {
		MatrixTask matrixtask = new MatrixTask("matrixtask");
		matrixtask.setMethod("full_svd");

		Properties xpro = new Properties();
		xpro.addProperty(new Property("A", a));
		xpro.addProperty(new Property("U", u));
		xpro.addProperty(new Property("S", s));
		xpro.addProperty(new Property("V", v));
		// Full SVD skips both null and empty strings, while the partial builder only skips null.
		if ((selectedcolstr != null) && (!selectedcolstr.isEmpty())) {
			xpro.addProperty(new Property("SelectedCol", selectedcolstr));
		}
		if ((tablePartition != null) && (!tablePartition.isEmpty())) {
			xpro.addProperty(new Property("InputTablePartitionListStr", tablePartition));
		}

		matrixtask.setXLibProperties(xpro);

		return matrixtask;
	}

	/**
	 * Defaults the tolerance to 1.0E-6; give an explicit tol through the six-argument overload
	 * instead.
	 */
	public static Task svdTask(String a, String u, String s, String v, int k) {
		return svdTask(a, u, s, v, k, 1.0E-6D, null, null);
	}

	public static Task svdTask(String a, String u, String s, String v, int k,
			double tol) {
		return svdTask(a, u, s, v, k, tol, null, null);
	}

	/**
	 * The partition list comes before the selected columns, the reverse of the full SVD overload,
	 * so callers must not swap them.
	 */
	public static Task svdTask(String a, String u, String s, String v, int k,
			double tol, String partitionlist, String selectedcol) {
		MatrixTask matrixtask = new MatrixTask("matrixtask");
		matrixtask.setMethod("partial_svd");

		Properties xpro = new Properties();
		xpro.addProperty(new Property("A", a));
		xpro.addProperty(new Property("U", u));
		xpro.addProperty(new Property("S", s));
		xpro.addProperty(new Property("V", v));
		// k and tol are always sent as text; for example, tol 1.0E-6 becomes "1.0E-6" via
		// Double.toString.
		xpro.addProperty(new Property("k", Integer.toString(k)));
		xpro.addProperty(new Property("tol", Double.toString(tol)));

		// Only null leaves these out; an empty string is still sent as the property value.
		if (partitionlist != null) {
			xpro.addProperty(new Property("apartitionlist", partitionlist));
		}

		if (selectedcol != null) {
			xpro.addProperty(new Property("selectedcol", selectedcol));
		}

		matrixtask.setXLibProperties(xpro);

		return matrixtask;
	}
	
    /**
     * Appends with no column selection, no partitions and no rename.
     */
    public static Task appendTableTask(String left, String right, String output) {
        return appendTableTask(left, null, null, right, null, null, output, null);
    }
    
    public static Task appendTableTask(String left, String leftSelectedCol, String right, String rightSelectedCol,
                                       String output, String rename) {
        return appendTableTask(left, leftSelectedCol, null, right, rightSelectedCol, null, output, rename);
    }
    
    /**
     * left, right and output are always sent. Each selection, partition and rename is sent only
     * when it is non-empty.
     */
    public static Task appendTableTask(String left, String leftSelectedCol, String leftPartition, String right,
            String rightSelectedCol, String rightPartition, String output, String rename) {
        MatrixTask matrixtask = new MatrixTask("matrixtask");
        matrixtask.setMethod("append_table");

        Properties xpro = new Properties();
        xpro.addProperty(new Property("left", left));
        if ((leftSelectedCol != null) && (!leftSelectedCol.isEmpty())) {
            xpro.addProperty(new Property("leftSelectedCol", leftSelectedCol));
        }
        if ((leftPartition != null) && (!leftPartition.isEmpty())) {
            xpro.addProperty(new Property("leftPartition", leftPartition));
        }
        
        xpro.addProperty(new Property("right", right));
        if ((rightSelectedCol != null) && (!rightSelectedCol.isEmpty())) {
            xpro.addProperty(new Property("rightSelectedCol", rightSelectedCol));
        }
        if ((rightPartition != null) && (!rightPartition.isEmpty())) {
            xpro.addProperty(new Property("rightPartition", rightPartition));
        }

        xpro.addProperty(new Property("output", output));
        if ((rename != null) && (!rename.isEmpty())) {
            xpro.addProperty(new Property("rename", rename));
        }

        matrixtask.setXLibProperties(xpro);

        return matrixtask;
    }
    
    /**
     * Every argument is sent unchecked. selectedCol is converted with String.valueOf, so 2 becomes
     * "2".
     */
    public static Task importSparseMatrixTask(String inputTableName, String outputMapTableName, String outputTableName,
                                        String pairSetDelim, String pairDelim, int selectedCol) {
        MatrixTask matrixtask = new MatrixTask("matrixtask");
        matrixtask.setMethod("import_sparse_matrix");

        Properties prop = new Properties();
        prop.addProperty(new Property("srcTableName", inputTableName));
        prop.addProperty(new Property("mapTableName", outputMapTableName));
        prop.addProperty(new Property("destTableName", outputTableName));
        prop.addProperty(new Property("pairSetDelim", pairSetDelim));
        prop.addProperty(new Property("pairDelim", pairDelim));
        prop.addProperty(new Property("selectedCol", String.valueOf(selectedCol)));
        matrixtask.setXLibProperties(prop);

        return matrixtask;
    }
}
