/*
 * Holds a typed, in-memory table as column names, one Class per column and a list of Object[]
 * rows, and exposes it to Swing through AbstractTableModel. Constructors pass rows to
 * CheckDataTypes. That method walks each row with CheckRowDataTypes to find cells whose class
 * differs from the column type, and hands each such cell to adaptionType, which widens the value
 * in place or throws. The Object[][] constructor first infers the types through detectDataTypes,
 * which runs adaptionType in a promoting pass and then in a strict pass. The remaining methods
 * derive new tables, build a chart dataset, sort rows and write CSV files.
 */
package com.aliyun.odps.xlib.common.table;

import com.aliyun.odps.xlib.common.chart.XCategoryDataset;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.table.AbstractTableModel;

/**
 * Rows keep the same column order as colNames and colTypes; a cell may be null, and the type
 * checks skip null cells.
 */
public class MTable extends AbstractTableModel implements Cloneable
{
	/**
	 * Public, and getColNames returns it directly. Constructors that take a names array clone it,
	 * except the double[][] one, which stores the array as given.
	 */
	public String[] colNames;
	/**
	 * The check methods compare getClass() with == against these entries, so a subclass of the
	 * column type counts as a mismatch.
	 */
	public Class[] colTypes;
	/**
	 * Row arrays are held by reference, so constructors that add the caller's row arrays share
	 * them, and in-place widening changes the caller's data.
	 */
	private ArrayList<Object[]> list = new ArrayList<Object[]>();

	/**
	 * Field separator used only by SaveCsvNoColNames; SaveCsvWithColNames takes its own separator.
	 */
	private static final char schar = ',';

	/**
	 * Every cell is already a Double, so the check that follows finds nothing to change.
	 */
	public MTable(String colName, double[] data) throws Exception
	{
		this.colNames = new String[] { colName };
		this.colTypes = new Class[] { Double.class };
		for (int i = 0; i < data.length; ++i)
			list.add(new Object[] { new Double(data[i]) });
		CheckDataTypes(colTypes, list); 
	}

	/**
	 * Each row takes the first colNames.length entries of data[i], boxed to Double. A shorter row
	 * throws ArrayIndexOutOfBoundsException, and extra entries are dropped.
	 */
	public MTable(String[] colNames, double[][] data)throws Exception
	{
		this.colNames = colNames;
		int m = colNames.length;
		this.colTypes = new Class[m];
		for (int i = 0; i < m; ++i)
			colTypes[i] = Double.class;

		for (int i = 0; i < data.length; ++i) {
			Object[] t = new Object[m];
			for (int j = 0; j < m; ++j)
				t[j] = data[i][j];
			list.add(t);
		}
		CheckDataTypes(colTypes, list); 
	}

	/**
	 * Any type name outside the listed ones, including a misspelled one, maps to String, and the
	 * check then turns numbers in that column into their toString text.
	 */
	public MTable(String[] colNames, String[] colTypes, Object[][] data)throws Exception
	{
		this.colTypes = new Class[colNames.length];
		for (int i = 0; i < colNames.length; ++i) {
			// Reads the String[] parameter, which shadows the field; the field is reached through
			// this.
			String type = colTypes[i];
			if (type.equals("float"))
				this.colTypes[i] = Float.class;
			else if (type.equals("long"))
				this.colTypes[i] = Long.class;
			else if (type.equals("int"))
				this.colTypes[i] = Integer.class;
			else if (type.equals("short"))
				this.colTypes[i] = Short.class;
			else if (type.equals("byte"))
				this.colTypes[i] = Byte.class;
			else if (type.equals("double"))
				this.colTypes[i] = Double.class;
			else
				this.colTypes[i] = String.class;
		}
		
		this.colNames = colNames.clone();
		for (int i = 0; i < data.length; ++i)
			list.add(data[i]);
		
		// Strict check. For example, an Integer 3 in a double column becomes Double 3.0, while a
		// Long in a double column throws.
		CheckDataTypes(this.colTypes, list); 
	}

	/**
	 * Both schema arrays are cloned, but the row arrays are kept by reference.
	 */
	public MTable(String[] colNames, Class[] colTypes, Object[][] data)throws Exception
	{
		this.colNames = colNames.clone();
		this.colTypes = colTypes.clone();
		for (int i = 0; i < data.length; ++i)
			list.add(data[i]);
		
		CheckDataTypes(this.colTypes, list); 
	}

	/**
	 * Column names become col_0, col_1 and so on. The data needs at least one row with no null in
	 * it, because that first row's classes seed the inferred types.
	 */
	public MTable(Object[][] data) throws Exception
	{
		// One-element array used as an out parameter, so detectDataTypes can hand back the type
		// array it creates.
		Class[][] FunColTypes = new Class[1][];
		detectDataTypes(FunColTypes, data);
		colTypes = FunColTypes[0];
		
		colNames = new String[colTypes.length];
		for (int i = 0; i < colNames.length; ++i)
			colNames[i] = "col_" + i;

		for (int i = 0; i < data.length; ++i)
			list.add(data[i]);
	}

	/**
	 * Keeps the given list itself rather than a copy, so changes made through either reference are
	 * seen by both until clearData replaces the list.
	 */
	public MTable(String[] colNames, Class[] colTypes, ArrayList<Object[]> list)throws Exception
	{
		this.colNames = colNames.clone();
		this.colTypes = colTypes.clone();
		this.list = list;
		if (this.list.size() > 0) 
			CheckDataTypes(this.colTypes, this.list); 
	}

	/**
	 * Empty table with a fixed schema; rows come later through append, which does not check types.
	 */
	public MTable(String[] colNames, Class[] colTypes)
	{
		this.colNames = colNames.clone();
		this.colTypes = colTypes.clone();
		this.list = new ArrayList<Object[]>();
	}
	
	/**
	 * Types start as the classes found in row 0. The first pass, over rows 1 onward, runs
	 * adaptionType in promoting mode, where a wider value changes the column type instead of
	 * failing. The second pass, strict and over all rows, converts earlier cells to the final
	 * type. Example: a column holding Integer 1 then Double 2.5 becomes Double in pass one, and
	 * pass two turns the 1 into Double 1.0.
	 */
	private void detectDataTypes(Class[][] FunParameterColTypes, Object[][] FunData) throws Exception {
		if (null == FunData)
			throw new Exception("detectDataTypes FunList parameter error!");
		if (FunParameterColTypes.length != 1)
			throw new Exception("detectDataTypes FunParameterColTypes parameter error!");
		
		
		Class[][] ColTypes = new Class[1][];
		Boolean[][] StateTypesChange = new Boolean[1][];
		setColTypes(ColTypes, StateTypesChange, FunData[0]);
		Class[] FunColTypes = ColTypes[0];
		Boolean[] FunStateTypesChange = StateTypesChange[0];
		FunParameterColTypes[0] = FunColTypes;
		
		Boolean dataSetIsRegular = false;
		for (int i = 1; i < FunData.length; i++) {
			Object[] rowData = FunData[i];
			int Position = CheckRowDataTypes(FunColTypes, rowData, 0);
			// After each adaptation the scan resumes one column further on. Reaching the end of
			// the row raises PositionException, which ends the loop; the same pattern is used in
			// the strict pass.
			while (-1 != Position) {
				adaptionType(FunColTypes, FunStateTypesChange, FunData, i,
						Position, dataSetIsRegular);
				try {
					Position = CheckRowDataTypes(FunColTypes, rowData,
							Position + 1);
				} catch (PositionException e) {
					Position = -1;
				}
			}
		}
		
		for (int i = 0; i < FunStateTypesChange.length; ++i)
			FunStateTypesChange[i] = false;

		// From here on, a mismatch that cannot be widened into the settled column type throws.
		dataSetIsRegular = true;
		for (int i = 0; i < FunData.length; i++) {
			Object[] rowData = FunData[i];
			int Position = CheckRowDataTypes(FunColTypes, rowData, 0);
			while (-1 != Position) {
				adaptionType(FunColTypes, FunStateTypesChange, FunData, i, Position,
						dataSetIsRegular);
				try {
					Position = CheckRowDataTypes(FunColTypes, rowData,
							Position + 1);
				} catch (PositionException e) {
					Position = -1;
				}
			}
		}
	}
	
	/**
	 * Resolves one mismatched cell FunData[row][Position] against FunColTypes[Position]. A
	 * narrower numeric value is widened in place, and a number in a String column becomes its
	 * text. In promoting mode (dataSetIsRegular false), a wider value replaces the column type and
	 * sets its flag. Anything else throws, naming the column and row.
	 */
	private void adaptionType(Class[] FunColTypes,
			Boolean[] FunStateTypesChange, Object[][] FunData, int row,
			int Position, Boolean dataSetIsRegular) throws Exception {
		if (null == FunColTypes)
			throw new Exception("adaptionType FunColTypes parameter error!");
		if (null == FunStateTypesChange)
			throw new Exception(
					"adaptionType FunStateTypesChange parameter error!");
		if (null == FunData)
			throw new Exception("adaptionType FunData parameter error!");
		if ((row < 0) || (row >= FunData.length))
			throw new Exception("adaptionType row parameter error!");
		if ((FunColTypes.length != FunData[row].length)
				|| (FunColTypes.length != FunStateTypesChange.length))
			throw new Exception("adaptionType parameter length is different!");
		if ((Position < 0) || (Position >= FunColTypes.length))
			throw new Exception("adaptionType Position is not in range!");
		if ((FunColTypes.length == 0 || FunStateTypesChange.length == 0 || FunData.length == 0)
				&& dataSetIsRegular)
			throw new Exception("adaptionType fail!");

		Class type = FunColTypes[Position];
		Class dataType = FunData[row][Position].getClass();
		// NaN returns before any conversion, so a NaN in an Integer column stays a Double and the
		// scan simply moves past it.
		if ((dataType == Double.class)
				&& (Double.isNaN(((Double) FunData[row][Position])
						.doubleValue())))
			return;

		// A Byte column never converts a value. In strict mode any other class throws; in
		// promoting mode a wider numeric class or String becomes the column type.
		if (Byte.class == type) {
			if (Byte.class != dataType) {
				if (dataSetIsRegular) {
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				} else if ((Short.class == dataType)
						|| (Integer.class == dataType)
						|| (Long.class == dataType)
						|| (Float.class == dataType)
						|| (Double.class == dataType)
						|| (String.class == dataType)) {
					FunColTypes[Position] = dataType;
					FunStateTypesChange[Position] = true;
				} else {
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				}
			}
		} else if (Short.class == type) {
			if (Short.class != dataType) {
				// In either mode a Byte widens to Short, and a Boolean becomes Short 1 or 0.
				if (Byte.class == dataType) {
					FunData[row][Position] = new Short(
							((Byte) FunData[row][Position]).shortValue());
				} else if (Boolean.class == dataType) {
					boolean _v = ((Boolean) FunData[row][Position])
							.booleanValue();
					short _t = (short) ((_v) ? 1 : 0);
					FunData[row][Position] = _t;
				} else if (dataSetIsRegular)
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row + " type:"
							+ type + " dataType:" + dataType
							+ FunData[row][Position]);
				else if ((Integer.class == dataType)
						|| (Long.class == dataType)
						|| (Float.class == dataType)
						|| (Double.class == dataType)
						|| (String.class == dataType)) {
					FunColTypes[Position] = dataType;
					FunStateTypesChange[Position] = true;
				} else {
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				}
			}
		} else if (Integer.class == type) {
			// Byte and Short widen to Integer in either mode. Long, Float, Double or String
			// promote the column only in the promoting pass.
			if (Integer.class != dataType) {
				if (Byte.class == dataType)
					FunData[row][Position] = new Integer(
							((Byte) FunData[row][Position]).intValue());
				else if (Short.class == dataType)
					FunData[row][Position] = new Integer(
							((Short) FunData[row][Position]).intValue());
				else if (dataSetIsRegular)
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				else if ((Long.class == dataType)
						|| (Float.class == dataType)
						|| (Double.class == dataType)
						|| (String.class == dataType)) {
					FunColTypes[Position] = dataType;
					FunStateTypesChange[Position] = true;
				} else {
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				}
			}
		} else if (Long.class == type) {
			// Only String promotes a Long column. A Float or Double value throws even in the
			// promoting pass, so a column mixing Long and Double values cannot be inferred.
			if (Long.class != dataType) {
				if (Byte.class == dataType)
					FunData[row][Position] = new Long(
							((Byte) FunData[row][Position]).longValue());
				else if (Short.class == dataType)
					FunData[row][Position] = new Long(
							((Short) FunData[row][Position]).longValue());
				else if (Integer.class == dataType)
					FunData[row][Position] = new Long(
							((Integer) FunData[row][Position]).longValue());
				else if (dataSetIsRegular)
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				else if (String.class == dataType) {
					FunColTypes[Position] = dataType;
					FunStateTypesChange[Position] = true;
				} else {
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				}
			}
		} else if (Float.class == type) {
			// Byte, Short and Integer widen to Float. Long matches no branch here, so it throws in
			// either mode.
			if (Float.class != dataType) {
				if (Byte.class == dataType)
					FunData[row][Position] = new Float(
							((Byte) FunData[row][Position]).floatValue());
				else if (Short.class == dataType)
					FunData[row][Position] = new Float(
							((Short) FunData[row][Position]).floatValue());
				else if (Integer.class == dataType)
					FunData[row][Position] = new Float(
							((Integer) FunData[row][Position]).floatValue());
				else if (dataSetIsRegular)
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				else if ((Double.class == dataType)
						|| (String.class == dataType)) {
					FunColTypes[Position] = dataType;
					FunStateTypesChange[Position] = true;
				} else {
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				}
			}
		} else if (Double.class == type) {
			// No outer class test is needed, because CheckRowDataTypes only reports cells whose
			// class differs. Byte through Float widen to Double, Long throws in either mode, and
			// only String promotes.
			if (Byte.class == dataType)
				FunData[row][Position] = new Double(
						((Byte) FunData[row][Position]).doubleValue());
			else if (Short.class == dataType)
				FunData[row][Position] = new Double(
						((Short) FunData[row][Position]).doubleValue());
			else if (Integer.class == dataType)
				FunData[row][Position] = new Double(
						((Integer) FunData[row][Position]).doubleValue());
			else if (Float.class == dataType)
				FunData[row][Position] = new Double(
						((Float) FunData[row][Position]).doubleValue());
			else if (dataSetIsRegular)
				throw new Exception("the types of Col: " + Position
						+ " are inconsistent at row:" + row);
			else if (String.class == dataType) {
				FunColTypes[Position] = dataType;
				FunStateTypesChange[Position] = true;
			} else {
				throw new Exception("the types of Col: " + Position
						+ " are inconsistent at row:" + row);
			}
		} else if (String.class == type) {
			// Numbers are stored as their text: Integer 7 becomes "7" and Double 2.5 becomes
			// "2.5". Other classes, such as Boolean, throw, and the column type never changes in
			// this branch.
			if (String.class != dataType)
				if (Byte.class == dataType) {
					FunData[row][Position] = ((Byte) FunData[row][Position])
							.toString();
				} else if (Short.class == dataType) {
					FunData[row][Position] = ((Short) FunData[row][Position])
							.toString();
				} else if (Integer.class == dataType) {
					FunData[row][Position] = ((Integer) FunData[row][Position])
							.toString();
				} else if (Long.class == dataType) {
					FunData[row][Position] = ((Long) FunData[row][Position])
							.toString();
				} else if (Float.class == dataType) {
					FunData[row][Position] = ((Float) FunData[row][Position])
							.toString();
				} else if (Double.class == dataType) {
					FunData[row][Position] = ((Double) FunData[row][Position])
							.toString();
				} else {
					throw new Exception("the types of Col: " + Position
							+ " are inconsistent at row:" + row);
				}
		}
	}
	
	/**
	 * Seeds the inferred types with the exact classes in rowData; a null cell there throws
	 * NullPointerException. Results come back through slot 0 of the two array parameters.
	 */
	private void setColTypes(Class[][] FunColTypes,
			Boolean[][] FunStateTypesChange, Object[] rowData) throws Exception {
		if (null == rowData)
			throw new Exception("setColTypes rowData parameter error!");
		
		FunColTypes[0] = new Class[rowData.length];
		FunStateTypesChange[0] = new Boolean[rowData.length];
		for (int i = 0; i < FunColTypes[0].length; i++) {
			FunColTypes[0][i] = rowData[i].getClass();
			FunStateTypesChange[0][i] = false;
		}
	}
	
	/**
	 * Strict validation used by the constructors. Every non-null cell must end up with its
	 * column's class, widened in place where adaptionType allows, or an exception names the column
	 * and row. An empty list or a zero-column schema passes untouched.
	 */
	private void CheckDataTypes(Class[] FunColTypes, 
			ArrayList<Object[]> FunList) throws Exception{
		
		if (null == FunColTypes)
			throw new Exception("CheckDataTypes FunColTypes parameter error!");
		if (null == FunList)
			throw new Exception("CheckDataTypes FunList parameter error!");
		if (FunList.isEmpty() || (FunColTypes.length == 0))
			return;
		
		Boolean dataSetIsRegular = true;
		
		// Copies only the row references, so conversions land in the rows held by FunList.
		Object[][] FunData = new Object[FunList.size()][];
		for (int i = 0; i < FunList.size(); i++)
			FunData[i] = FunList.get(i);

		// The flag array's length comes from the first row, and adaptionType throws if it differs
		// from the column count.
		Boolean[] FunStateTypesChange = new Boolean[FunList.get(0).length];
		for (int i = 0; i < FunStateTypesChange.length; ++i)
			FunStateTypesChange[i] = false;

		// A null type would make every non-null cell a mismatch, so it is rejected up front.
		for (int i = 0; i < FunColTypes.length; i++)
			if (FunColTypes[i] == null)
				throw new Exception("ColTypes is null at col:" + i);

		// this [for do while] loop adapts data and colTypes
		for (int i = 0; i < FunData.length; i++) {
			Object[] rowData = FunData[i];
			int Position = this.CheckRowDataTypes(FunColTypes, rowData, 0);
			while (-1 != Position) {
				adaptionType(FunColTypes, FunStateTypesChange, FunData, i, Position,
						dataSetIsRegular);
				try {
					Position = CheckRowDataTypes(FunColTypes, rowData,
							Position + 1);
				} catch (PositionException e) {
					Position = -1;
				}
			}
		}
	}
	
	/**
	 * Signals a scan start one past the last column; the row loops catch it to mean the row is
	 * finished.
	 */
	private class PositionException extends Exception {
		private PositionException(String string) {
			super(string);
		}
	}
	
	/**
	 * Returns the index of the first cell at or after startPosition whose exact class differs from
	 * its column type, or -1 if there is none; null cells always pass. A start equal to the row
	 * length throws PositionException instead of returning -1. The row length must match the
	 * column count.
	 */
	private int CheckRowDataTypes(Class[] FunColTypes,
			Object[] rowData, int startPosition) throws Exception {
		if (null == FunColTypes)
			throw new Exception("CheckRowDataTypes colTypes parameter error!");
		if (null == rowData)
			throw new Exception("CheckRowDataTypes rowData parameter error!");
		if (FunColTypes.length != rowData.length)
			throw new Exception(
					"CheckRowDataTypes parameter length is different!");
		if ((startPosition < 0) || (startPosition > FunColTypes.length))
			throw new Exception(
					"CheckRowDataTypes startPosition is not in range!");
		if (startPosition == FunColTypes.length)
			throw new PositionException(
					"CheckRowDataTypes startPosition is not in range!");
		for (int i = startPosition; i < rowData.length; i++)
			if ((rowData[i] != null)
					&& (rowData[i].getClass() != FunColTypes[i]))
				return i;
		return -1;
	}
	
	/**
	 * Boxes a primitive column. A null array comes back as null, which init turns into an empty
	 * table.
	 */
	private Object[] toObjectArr(double[] col) {
		Double[] t = null;
		if (col != null) {
			t = new Double[col.length];
			for (int i = 0; i < col.length; ++i)
				t[i] = new Double(col[i]);
		}
		return t;
	}

	private Object[] toObjectArr(float[] col) {
		Float[] t = null;
		if (col != null) {
			t = new Float[col.length];
			for (int i = 0; i < col.length; ++i)
				t[i] = new Float(col[i]);
		}
		return t;
	}

	private Object[] toObjectArr(long[] col) {
		Long[] t = null;
		if (col != null) {
			t = new Long[col.length];
			for (int i = 0; i < col.length; ++i)
				t[i] = new Long(col[i]);
		}
		return t;
	}

	private Object[] toObjectArr(int[] col) {
		Integer[] t = null;
		if (col != null) {
			t = new Integer[col.length];
			for (int i = 0; i < col.length; ++i)
				t[i] = new Integer(col[i]);
		}
		return t;
	}

	private Object[] toObjectArr(short[] col) {
		Short[] t = null;
		if (col != null) {
			t = new Short[col.length];
			for (int i = 0; i < col.length; ++i)
				t[i] = new Short(col[i]);
		}
		return t;
	}

	private Object[] toObjectArr(byte[] col) {
		Byte[] t = null;
		if (col != null) {
			t = new Byte[col.length];
			for (int i = 0; i < col.length; ++i)
				t[i] = new Byte(col[i]);
		}
		return t;
	}

	/**
	 * The primitive-array constructors box the array and defer to init. The column is named col_1,
	 * unlike the col_0 numbering of the Object[][] constructor.
	 */
	public MTable(double[] col)throws Exception
	{
		init(toObjectArr(col));
	}

	public MTable(float[] col)throws Exception
	{
		init(toObjectArr(col));
	}

	public MTable(long[] col)throws Exception
	{
		init(toObjectArr(col));
	}

	public MTable(int[] col)throws Exception
	{
		init(toObjectArr(col));
	}

	public MTable(short[] col)throws Exception
	{
		init(toObjectArr(col));
	}

	public MTable(byte[] col)throws Exception
	{
		init(toObjectArr(col));
	}

	/**
	 * The first element's class becomes the column type, and later elements must be that class or
	 * widen to it.
	 */
	public MTable(Object[] col)throws Exception
	{
		init(col);
	}

	/**
	 * Null or empty input gives a table with no columns and no rows. Otherwise col[0] must be
	 * non-null, because its class fixes the type. Example: {Integer 1, Short 2} gives an Integer
	 * column, and the Short is widened to Integer 2 inside a fresh row array.
	 */
	private void init(Object[] col) throws Exception
	{
		if (col != null && col.length > 0) {
			colNames = new String[1];
			colNames[0] = "col_1";
			colTypes = new Class[1];
			colTypes[0] = col[0].getClass();
			list = new ArrayList<Object[]>();
			for (int i = 0; i < col.length; ++i)
				list.add(new Object[] { col[i] });
			
			CheckDataTypes(colTypes, list); 
		} else {
			colNames = new String[0];
			colTypes = new Class[0];
			list = new ArrayList<Object[]>();
		}
	}

	public MTable()
	{
		colNames = new String[0];
		colTypes = new Class[0];
		list = new ArrayList<Object[]>();
	}

	/**
	 * The arrays are cloned here and again by the constructor.
	 */
	public static MTable creatMTable(String[] colNames, Class[] colTypes)throws Exception
	{
		Class[] colTypesMT = colTypes.clone();
		String[] colNamesMT = colNames.clone();
		ArrayList<Object[]> dataMT = new ArrayList<Object[]>();
		return new MTable(colNamesMT, colTypesMT, dataMT);
	}

	/**
	 * Copies the name and type arrays and each row array, so row edits on the copy do not reach
	 * this table; the cell objects themselves are shared.
	 */
	public MTable clone() throws CloneNotSupportedException
	{
		MTable mt_new = (MTable) super.clone();
		int k = colNames.length;
		mt_new.colNames = colNames.clone();
		mt_new.colTypes = colTypes.clone();
		mt_new.list = new ArrayList<Object[]>();
		for (int i = 0; i < list.size(); ++i)
			mt_new.list.add(list.get(i).clone());

		return mt_new;
	}

	/**
	 * Builds a table from chosen rows and columns in the order given, and indices may repeat.
	 * Cells are shared with this table, and the Class[] constructor checks the result again.
	 * Example: rows {2,0} and columns {1} give one column holding row 2's value, then row 0's
	 * value.
	 */
	public MTable subTable(int[] rowIndexSelected, int[] colIndexSelected)throws Exception
	{
		int ncol = colIndexSelected.length;
		int nrow = rowIndexSelected.length;
		String[] subColNames = new String[ncol];
		Class[] subColTypes = new Class[ncol];
		Object[][] subData = new Object[nrow][ncol];

		for (int i = 0; i < ncol; ++i) {
			subColNames[i] = colNames[colIndexSelected[i]];
			subColTypes[i] = colTypes[colIndexSelected[i]];
		}

		for (int i = 0; i < nrow; ++i) {
			for (int j = 0; j < ncol; ++j) {
				subData[i][j] = list.get(rowIndexSelected[i])[colIndexSelected[j]];
			}

		}

		return new MTable(subColNames, subColTypes, subData);
	}

	
	/**
	 * default: item using string
	 * @return XCategoryDataset
	 * @throws Exception 
	 */
	public XCategoryDataset toXCategoryDataset() throws Exception { 
		return toXCategoryDataset(true);
	}
	
	/**
	 * Categories are columns and items are rows: nrow counts columns, ncol counts rows, and cdata
	 * is indexed [category][item]. The first column supplies item labels when its type is neither
	 * Double nor Long, or when isItemUsingString is false; otherwise items are labelled 0, 1, 2
	 * and every column is data. Example: columns name:String, a:Integer and b:Double over two rows
	 * give categories a and b, items named from the two name cells, and a 2 by 2 cdata.
	 */
	public XCategoryDataset toXCategoryDataset(boolean isItemUsingString) throws Exception {
		int i; 
		int j;
		int nrow = colNames.length;
		String[] categoryArray = colNames;
		
		int ncol = list.size(); 
		String[] itemArray = new String[ncol]; 
		double cdata[][];
		
		int startColIndex = 0;
		boolean isItemString = true;
		boolean hasItem = true;
		boolean isItemDate = false;
		
		
		// Only Double and Long are tested, so an Integer, Float, Short or Byte first column is
		// also taken as labels here.
		if (colTypes[0] != Double.class && colTypes[0] != Long.class) { // first column holds string items
			for (j = 0; j < ncol; j++) 
				if (list.get(j)[0] == null) 
					throw new Exception("Unsupport null.");
			
			nrow = nrow - 1;
			String[] tmp = new String[nrow];
			for (i = 0; i < nrow; i++) 
				tmp[i] = colNames[i+1]; //skip first column
			
			categoryArray = tmp;
			startColIndex = 1;
			for (i = 0; i < ncol; i++) 
				itemArray[i] = String.valueOf(list.get(i)[0]);
			
			hasItem = true; 
			isItemString = true;
		}
		else if (!isItemUsingString) {
			for (j = 0; j < ncol; j++) //Verify item string 
				if (list.get(j)[0] == null) 
					throw new Exception("Unsupport null.");
			
			nrow = nrow - 1;
			String[] tmp = new String[nrow];
			for (i = 0; i < nrow; i++) 
				tmp[i] = colNames[i+1]; //skip first column
			
			categoryArray = tmp;
			startColIndex = 1;
			for (i = 0; i < ncol; i++) 
				itemArray[i] = String.valueOf(list.get(i)[0]);
			
			hasItem = true; 
			isItemString = false;
		}
		else { 
			for (i = 0; i < ncol; i++) 
				itemArray[i] = String.valueOf(i); 
			hasItem = false; 
			isItemString = false;
			isItemDate = false; 
		}  
		
		cdata = new double[nrow][ncol];
		// Each data column must be free of nulls and be one of the six boxed numeric types; any
		// other column type throws.
		for (i = startColIndex; i < startColIndex + nrow; ++i) { 
				// reject null values
				for (j = 0; j < ncol; j++)
					if (list.get(j)[i] == null)
						throw new Exception("Unsupport null.");
				
				if (colTypes[i] == Integer.class)
					for (j = 0; j < ncol; j++)
						cdata[i - startColIndex][j] = (Integer) list.get(j)[i];
				else if (colTypes[i] == Long.class)
					for (j = 0; j < ncol; j++)
						cdata[i - startColIndex][j] = (Long) list.get(j)[i];
				else if (colTypes[i] == Float.class)
					for (j = 0; j < ncol; ++j)
						cdata[i - startColIndex][j] = (Float) list.get(j)[i];
				else if (colTypes[i] == Byte.class)
					for (j = 0; j < ncol; ++j)
						cdata[i - startColIndex][j] = (Byte) list.get(j)[i];
				else if (colTypes[i] == Short.class)
					for (j = 0; j < ncol; ++j)
						cdata[i - startColIndex][j] = (Short) list.get(j)[i];
				else if (colTypes[i] == Double.class)
					for (j = 0; j < ncol; ++j) {
						if (null == list.get(j)[i])
							cdata[i - startColIndex][j] = Double.NaN;
						else
							cdata[i - startColIndex][j] = (Double) list.get(j)[i];
					}
				else {
					throw new Exception("Unsupport type.");
				}
		}
		
		XCategoryDataset ds = new XCategoryDataset(categoryArray, itemArray, cdata); 
		ds.setHasItem(hasItem);
		ds.setIsItemString(isItemString);
		return ds;
	}

	/**
	 * With rows present, the width comes from the first row rather than from colTypes; with no
	 * rows it falls back to colTypes.
	 */
	public int getColumnCount()
	{
		return list.isEmpty() ? colTypes.length : list.get(0).length;
	}

	public int getRowCount()
	{
		return list.size();
	}

	public Object getValueAt(int r, int c)
	{
		return list.get(r)[c];
	}

	public String[] getColNames()
	{
		return colNames;
	}

	public Class[] getColTypes()
	{
		return colTypes;
	}

	public String getColumnName(int column)
	{
		return colNames[column];
	}

	public Class getColumnClass(int c)
	{
		return colTypes[c];
	}

	/**
	 * Every cell reports as editable, and setValueAt stores any object without checking it against
	 * colTypes.
	 */
	public boolean isCellEditable(int r, int c)
	{
		return true;
	}

	/**
	 * Writes into the stored row array, then notifies Swing listeners of the single changed cell.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		list.get(rowIndex)[columnIndex] = aValue;
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/**
	 * Stores a copy of rec, so later changes to the caller's array do not reach the table. Cell
	 * types and the record length are not checked.
	 */
	public void append(Object[] rec)
	{
		Object[] recNew = new Object[rec.length];
		System.arraycopy(rec, 0, recNew, 0, rec.length);
		list.add(recNew);
	}
	/**
	 * Replaces the list instead of clearing it, so a list handed to the list constructor keeps its
	 * rows; the schema is kept.
	 */
	public void clearData()
	{
		list = new ArrayList<Object[]>();
	}

	/**
	 * Sorts rows in place with Collections.sort, which is stable, using a comparator built from
	 * the chosen column indices, the column types and the per-column orders.
	 */
	public void sort (int[] idxCols, int[] sortOrders)throws Exception {
		Collections.sort(list, new ObjectArray_Comparator(idxCols, colTypes, sortOrders));
	}
	
	/**
	 * Writes every row with no header, using the comma separator and the platform default charset.
	 * A field holding a quote or a comma is wrapped in quotes with inner quotes doubled, so a"b,c
	 * becomes "a""b,c"; other values use toString. Any exception, including one raised by a null
	 * cell, is printed and returns false.
	 */
	public boolean SaveCsvNoColNames(String path) {
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path)));
			
			int ncol = getColumnCount(), j;
			
			for (int i = 0; i < list.size(); ++i) {
				final StringBuilder sb = new StringBuilder();
				for (j = 0; j < ncol; ++j) { 
					if (colTypes[j] == String.class) {
						Object obj = list.get(i)[j];
						String temp = (String) obj;

						//Double "" for string contains "
						if (temp.contains("\"") || temp.contains(String.valueOf(schar))) {
							temp = temp.replaceAll("\"", "\"\"");
							temp = "\"" + temp + "\"";
							sb.append(temp);
						} else {
							sb.append(temp);
						}
					} else {
						sb.append(list.get(i)[j].toString());
					}

					if (j != ncol - 1) { // throw the last point
						sb.append(String.valueOf(schar));
					}
				}
				sb.append('\n');
				bw.write(sb.toString());
			}
			bw.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes a header of column names, then every row, with fields separated by myschar. Names and
	 * String cells that contain a quote or myschar are quoted the same way as in
	 * SaveCsvNoColNames.
	 */
	public boolean SaveCsvWithColNames(String path, char myschar) { 
		try {
			BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(path)) ); 
			StringBuilder nameLine = new StringBuilder(); 
			for (int i = 0; i < colNames.length; i++) {
				String temp = colNames[i]; 
				if (temp.contains("\"") || temp.contains(String.valueOf(myschar))) { 
					temp = temp.replaceAll("\"", "\"\""); 
					temp = "\"" + temp + "\"";
					nameLine.append(temp);
				}
				else
					nameLine.append(temp);
				
					
				if (i != colNames.length - 1) // throw the last point
					nameLine.append(String.valueOf(myschar));
			}
			nameLine.append("\n");
			bw.write(nameLine.toString());
			
			int nrow = getRowCount(), ncol = getColumnCount(), i, j; 
			String temp; 
			StringBuilder sb;
			for (i = 0; i < nrow; ++i) { 
				sb = new StringBuilder(); 
				for (j = 0; j < ncol; ++j) { 
					 
					// A null cell adds nothing, but the separator below is still written, so the
					// columns stay aligned.
					if (list.get(i)[j] == null)
						;
					else {
						if (colTypes[j] == String.class) { 
							Object obj = list.get(i)[j]; 
							temp = (String) obj; 
							
							if (temp.contains("\"") || temp.contains(String.valueOf(myschar))) { 
								temp = temp.replaceAll("\"", "\"\""); 
								temp = "\"" + temp + "\"";
								sb.append(temp);
							}
							else
								sb.append(temp);
						}
						else {
							
							sb.append(list.get(i)[j].toString());
						}
					}
					
					if (j != ncol - 1) // throw the last point
						sb.append(String.valueOf(myschar));
				}
				sb.append("\n"); 
				bw.write(sb.toString());
			} 
			bw.close(); 
			return true; 
		} 
		catch (Exception ex) { 
			ex.printStackTrace(); 
			return false;
		} 
	
	} 
	
	/**
	 * Transposes around the first column: its values, through toString, become the new column
	 * names, and the remaining columns become rows, all typed Double. Example: rows [x, 1.0, 2.0]
	 * and [y, 3.0, 4.0] give columns x and y with rows [1.0, 3.0] and [2.0, 4.0]. The constructor
	 * widens Byte, Short, Integer and Float cells, while Long or String cells throw.
	 */
	public MTable tMTable() throws Exception {
		int col = getRowCount();
		int row = getColumnCount() - 1;

		String[] colNames_new = new String[col];
		Class[] colTypes_new = new Class[col];
		for (int i = 0; i < col; ++i) {
			colNames_new[i] = list.get(i)[0].toString();
			colTypes_new[i] = Double.class;
		}

		Object[][] data_new = new Object[row][col];
		for (int i = 0; i < row; ++i)
			for (int j = 0; j < col; ++j)
				data_new[i][j] = list.get(j)[i + 1];

		return new MTable(colNames_new, colTypes_new, data_new);
	}

	/**
	 * Returns mt unchanged unless every String cell survives an ISO-8859-1 round trip. If they all
	 * do, it builds a new table with the names and String cells re-decoded, and other cells
	 * shared.
	 */
	public static MTable changeCharset(MTable mt, String oldCharset) throws UnsupportedEncodingException, Exception
	{
		int i, k;
		int nrow = mt.getRowCount();
		int ncol = mt.getColumnCount();
		String encode = "ISO-8859-1";
		boolean is8859 = true;
		// Exceptions in this scan are swallowed, so a null String cell, for instance, ends the
		// scan early and leaves is8859 as it stood.
		try {
			for (k = 0; k < ncol; ++k) {
				if (mt.colTypes[k].equals(String.class)) {
					for (i = 0; i < nrow; ++i) {
						String str = (String) mt.getValueAt(i, k);
						if (!str.equals(new String(str.getBytes(encode), encode))) {
							is8859 = false;
							// Only the inner loop exits; the outer loop goes on but can no longer
							// change the outcome.
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		if (is8859) {
			String[] names = new String[mt.colNames.length];
			for (i = 0; i < mt.colNames.length; ++i)
				names[i] = new String(mt.colNames[i].getBytes(oldCharset));

			Object[][] val = new Object[nrow][ncol];
			for (k = 0; k < ncol; ++k) {
				if (mt.colTypes[k].equals(String.class)) {
					for (i = 0; i < nrow; ++i) {
						String s = (String) mt.getValueAt(i, k);
						// getBytes(oldCharset) encodes the text, and the one-argument String
						// constructor decodes it with the platform default charset.
						val[i][k] = new String(s.getBytes(oldCharset));
					}
				}
				else {
					for (i = 0; i < nrow; ++i)
						val[i][k] = mt.getValueAt(i, k);
				}
			}
			return new MTable(names, mt.colTypes, val);
		}
		return mt;
	}

	/**
	 * Prints a summary line, the column names and then each row, tab-separated, to standard
	 * output; a null cell appears as the text null.
	 */
	public void Print()
	{
		int c, r;
		StringBuilder sbd = new StringBuilder();
		sbd.append("This XTable has ");
		sbd.append(colNames.length); 
		sbd.append(" columns and ");
		sbd.append(getRowCount());
		sbd.append(" records.\n");
		sbd.append("\n");
		sbd.append(colNames[0]);
		for (c = 1; c < colNames.length; ++c) {
			sbd.append("\t");
			sbd.append(colNames[c]);
		}

		if (colNames.length > 0) {
			for (r = 0; r < list.size(); ++r) {
				sbd.append("\n");
				sbd.append((list.get(r))[0]);
				for (c = 1; c < colNames.length; ++c) {
					sbd.append("\t");
					sbd.append((list.get(r))[c]);
				}
			}
		}
		System.out.println(sbd.toString());
	}
}
