/*
 * Holds summary statistics per group. srts maps a group expression string to its
 * SummaryResultTable, and xts can map such keys to data tables. Lookups default to the key "1" and
 * call GetSRT on a result table before reading it. The MTable views put a label column first
 * ("Classification", "colName" or "index") and take their group order from srts, a LinkedHashMap,
 * so rows follow insertion order. Per-column views take their column order from colNames.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.XTable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// Summary result tables (and optional data tables) keyed by group expression
public class GISS {
	/**
	 * Source column order for every reshaped view; the constructors store a clone, so later edits
	 * to the caller's array do not reach this object.
	 */
	public String[] colNames;	
	LinkedHashMap<String, XTable> xts;
	LinkedHashMap<String, SummaryResultTable> srts;
    /**
     * Only the no-argument constructor sets this flag.
     */
    private boolean bEmpty = false;
    
    public boolean isEmpty(){
    	return bEmpty;
    }
    
    /**
     * An empty result leaves xts and srts null, so check isEmpty before calling the lookups.
     */
    GISS(){
    	bEmpty = true;
    }
	
	GISS(String[] ColNames, LinkedHashMap<String, SummaryResultTable> srts) {
		this.colNames = ColNames.clone();
		// With no data tables, getXTable cannot be used on this instance; only the srts-based
		// views apply.
		this.xts = null;
		this.srts = srts;
	}
	
	GISS(String[] ColNames, LinkedHashMap<String, SummaryResultTable> srts, LinkedHashMap<String, XTable> resultXT) {
		this.colNames = ColNames.clone();
		this.xts = resultXT;
		this.srts = srts;
	}

	/**
	 * Starts with empty maps that are filled after construction.
	 */
	GISS(String[] ColNames) {
		this.colNames = ColNames.clone();
		xts = new LinkedHashMap<String, XTable>();
		srts = new LinkedHashMap<String, SummaryResultTable>();
	}

	// Only checks that both column lists match; no merged result is built
	public static GISS combinGiss(GISS left, GISS right) throws Exception {
		if (left.colNames.length != right.colNames.length) {
			throw new Exception("two giss colNames not equal!");
		}
		for (int i = 0; i < left.colNames.length; i++) {
			if(!left.colNames[i].equals(right.colNames[i]))
			throw new Exception("two giss colNames not equal!");
		}

		return null;
	}

	public XTable getXTable() throws Exception {
		return getXTable("1");
	}

	public XTable getXTable(String expression) throws Exception{
		// Throws only when no data table exists at all; a key missing from a non-empty map returns
		// null.
		if(xts.isEmpty()){
			throw new Exception("No data table");
		}
		return xts.get(expression);
	}
	
	public SummaryResultTable getSRT() throws Exception{
		return getSRT("1");
	}
	
	public SummaryResultTable getSRT(String expression) throws Exception{
		SummaryResultTable srt = srts.get(expression);
		// If the expression is not a key, srt is null and this call throws a NullPointerException.
		srt.GetSRT();
		return srt;
	}
	
	/**
	 * Builds one row per group and one column per source column, with each cell holding
	 * String.valueOf of the chosen statistic. For example, two groups and colNames {a,b} give a
	 * 2x3 table.
	 */
	public MTable getMTableByStatistics(StatisticsVariable statVar) throws Exception{
		int col = colNames.length;
		// Slot 0 is the Classification column, so types and names are shifted right by one.
		Class[] colTypes = new Class[col + 1];
		colTypes[0] = String.class;
		if (statVar == StatisticsVariable.count
				|| statVar == StatisticsVariable.countMissValue
				|| statVar == StatisticsVariable.countNanValue
				|| statVar == StatisticsVariable.countNegativInfinity
				|| statVar == StatisticsVariable.countPositiveInfinity
				|| statVar == StatisticsVariable.countTotal) {
			for (int i = 1; i < col + 1; i++) {
				colTypes[i] = String.class;
			}

		} else {
			for (int i = 1; i < col + 1; i++) {
				colTypes[i] = String.class;
			}
		}
		int size = srts.size();
		String[] colNameMT = new String[col + 1];
		colNameMT[0] = "Classification";
		for (int i = 1; i < col + 1; i++) {
			colNameMT[i] = colNames[i - 1];
		}
		Object[][] data = new Object[size][col + 1];
		
		Iterator it=srts.entrySet().iterator();
		int row = 0;
		while(it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next(); 
			data[row][0] = (String) e.getKey();
			SummaryResultTable srt = (SummaryResultTable) e.getValue();
			srt.GetSRT();
			for (int i = 1; i < col + 1; i++) {
				// i - 1 maps the shifted output column back to the source column index.
				data[row][i] = String.valueOf(StatisticsVariable.value(statVar, srt.col(i - 1)));
			}
			row++;
		}
		return new MTable(colNameMT, colTypes, data);

	}
	

	/**
	 * Transposes one source column across groups into a new SummaryResultTable whose columns are
	 * the group keys. The first pass collects the keys for the constructor, and the second copies
	 * each group's column idx into the same position. This relies on both iterations of the
	 * LinkedHashMap visiting entries in the same order.
	 */
	private SummaryResultTable getSRTByColumn(int idx) throws Exception{
		int size = srts.size();
		String[] colN = new String[size];
		Iterator it=srts.entrySet().iterator();
		int col = 0;
		while(it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next(); 
			colN[col] = (String) e.getKey();
			col++;
		}
		SummaryResultTable srt = new SummaryResultTable(colN);
		it=srts.entrySet().iterator();
		col = 0;
		while(it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next(); 
			SummaryResultTable srt1 = (SummaryResultTable) e.getValue();
			srt1.GetSRT();
			srt.SetSummaryResultCol(srt1.col(idx), col);
			col++;
		}
		return srt;
	}

	public MTable getMTableByColumn(String colName) throws Exception{
		int idx;
		// Linear search where the first match wins; with no match, idx ends at colNames.length,
		// which the next check turns into an exception.
		for (idx = 0; idx < colNames.length; idx++) {
			if (colName.equals(colNames[idx]))
				break;
		}
		if (idx == colNames.length) {
			throw new Exception("Not a valid Column name!");
		}
		return getSRTByColumn(idx).toMTableNoCov();
	}
	
	public SummaryResultTable getSRTByColumn(String colName) throws Exception{
		int idx;
		for (idx = 0; idx < colNames.length; idx++) {
			if (colName.equals(colNames[idx]))
				break;
		}
		if (idx == colNames.length) {
			throw new Exception("Not a valid Column name!");
		}
		return getSRTByColumn(idx);
		
	}

	/**
	 * Takes row idx of each group's covariance matrix, so cell (g, j) holds the covariance of
	 * colName with column j inside group g.
	 */
	public MTable getCovByColumne(String colName) throws Exception {
		int idx;
		for (idx = 0; idx < colNames.length; idx++) {
			if (colName.equals(colNames[idx]))
				break;
		}
		if (idx == colNames.length) {
			throw new Exception("Not a valid Column name!");
		}

		int col = colNames.length;
		Class[] colTypes = new Class[col + 1];
		colTypes[0] = String.class;

		for (int i = 1; i < col + 1; i++) {
			colTypes[i] = Double.class;
		}

		int size = srts.size();
		String[] colNameMT = new String[col + 1];
		colNameMT[0] = "Classification";
		for (int i = 1; i < col + 1; i++) {
			colNameMT[i] = colNames[i - 1];
		}
		Object[][] data = new Object[size][col + 1];
		Iterator it=srts.entrySet().iterator();
		int row = 0;
		while(it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next(); 
			data[row][0] = (String) e.getKey();
			SummaryResultTable srt = (SummaryResultTable) e.getValue();
			srt.GetSRT();
			for (int i = 1; i < col + 1; i++) {
				// Indexing [idx][i - 1] means the matrix rows and columns follow colNames order.
				data[row][i] = srt.getCov()[idx][i - 1];
			}
			row++;
		}
		return new MTable(colNameMT, colTypes, data);
	}

	public MTable getCov(String expression) throws Exception{
		return getSRT(expression).getCovMTable();
	}

	public MTable getCorrelatioCoefficent(String expression) throws Exception{
		return getSRT(expression).getCorrelatioCoefficentMTable();
	}
	
	/**
	 * Rows are the source columns and columns are the requested statistic names. Each name is
	 * parsed through StatisticsVariable.valueOf, so a name that is not a constant fails there.
	 */
	public MTable getSubSRT(String expression, String[] statisticVar) throws Exception{
		SummaryResultTable srt = getSRT(expression);
		srt.GetSRT();
        
        int length=statisticVar.length;
        // This local colNames shadows the field; the rows below use this.colNames.
        String[] colNames = new String[length+1];
        colNames[0]="colName";
        for(int i=0;i<length;i++)
            colNames[i+1]=statisticVar[i];
        Class[] colTypes = new Class[length+1];
        colTypes[0]=String.class;
        for(int i=1;i<length+1;i++){
            if(colNames[i].equals("count"))
                colTypes[i]=String.class;
            else
                colTypes[i]=String.class;
        }
        Object[][] data = new Object[this.colNames.length][length+1];
        for(int i=0;i<this.colNames.length;i++){
        	data[i][0]=this.colNames[i];
        }
        for(int i=0;i<this.colNames.length;i++){
        	SummaryResultCol src = srt.col(this.colNames[i]);
            for(int j=0;j<length;j++)
                data[i][j+1] = String.valueOf(StatisticsVariable.value(StatisticsVariable.valueOf(statisticVar[j]), src));
        }
        return new MTable(colNames, colTypes, data);
	}
	
	/**
	 * Same layout as getSubSRT, but each row is a group key from getSRTByColumn, giving the
	 * statistics of colName within that group.
	 */
	public MTable getSubSRTByColumn(String colName, String[] statisticVar) throws Exception{
		int idx;
		for (idx = 0; idx < this.colNames.length; idx++) {
			if (colName.equals(this.colNames[idx]))
				break;
		}
		if (idx == this.colNames.length) {
			throw new Exception("Not a valid Column name!");
		}
		SummaryResultTable srt = getSRTByColumn(idx);        
        int length=statisticVar.length;
        String[] colNames = new String[length+1];
        colNames[0]="colName";
        for(int i=0;i<length;i++)
            colNames[i+1]=statisticVar[i];
        Class[] colTypes = new Class[length+1];
        colTypes[0]=String.class;
        for(int i=1;i<length+1;i++){
            if(colNames[i].startsWith("count"))
                colTypes[i]=String.class;
            else
                colTypes[i]=String.class;
        }
        Object[][] data = new Object[srt.colNames.length][length+1];
        for(int i=0;i<srt.colNames.length;i++){
        	data[i][0]=srt.colNames[i];
        }
        for(int i=0;i<srt.colNames.length;i++){
        	SummaryResultCol src = srt.col(srt.colNames[i]);
            for(int j=0;j<length;j++)
                data[i][j+1] = String.valueOf(StatisticsVariable.value(StatisticsVariable.valueOf(statisticVar[j]), src));
        }
        return new MTable(colNames, colTypes, data);
	}
	
	
	public MTable getMTableTop100ByCol(String colName) throws Exception {
		return getMTableTopBottom100ByCol(colName, true);
	}
	
	public MTable getMTableBottom100ByCol(String colName) throws Exception {
		return getMTableTopBottom100ByCol(colName, false);
	}
	
	/**
	 * Builds a fixed 100-row table with one column per group, holding that group's top or bottom
	 * items of colName. Shorter lists are padded with null; for example, 30 items leave rows 30 to
	 * 99 null. Returns null if the column has type String in any group.
	 */
	private MTable getMTableTopBottom100ByCol(String colName, boolean isTop) throws Exception {
		String[] expr_names = ls();
		int len = expr_names.length;
		int row = 100;
		String[] colNamesTemp = new String[len + 1];
		colNamesTemp[0] = "index";

		Class[] colType = new Class[len + 1];
		colType[0] = String.class;
		// Each inner array is replaced by topItems or bottomItems below, so the width of 100 here
		// only applies until then.
		Object[][] r = new Object[len][100];
		int[] lenr = new int[len];
		for (int i = 0; i < len; i++) {
			colNamesTemp[i + 1] = expr_names[i];
			SummaryResultCol srctemp = getSRT(expr_names[i]).col(colName);
			if (String.class == srctemp.dataType) {
				return null;
			} else {
				colType[i + 1] = srctemp.dataType;
			}
           if(isTop)
			r[i] = srctemp.topItems;
           else
   			r[i] = srctemp.bottomItems;

			if (r[i] == null)
				lenr[i] = 0;
			else
				lenr[i] = r[i].length;
		}
		Object[][] data = new Object[row][len + 1];
		for (int i = 0; i < row; i++) {
			// The row position 0 to 99 serves as the index value.
			data[i][0] = i;
			for (int j = 0; j < len; j++) {
				if (i < lenr[j])
					data[i][j + 1] = r[j][i];
				else
					data[i][j + 1] = null;
			}
		}
		return new MTable(colNamesTemp, colType, data);
	}

	public MTable getMTableBottom100(String expression, String colName) throws Exception{
		return getSRT(expression).getMTableBottom100(colName);
	}
	
	public MTable getMTableBottom100(String expression) throws Exception{
		return getSRT(expression).getMTableBottom100();
	}
	
	public MTable getMTableTop100(String expression, String colName) throws Exception{
		return getSRT(expression).getMTableTop100(colName);
	}
	
	public MTable getMTableTop100(String expression) throws Exception{
		return getSRT(expression).getMTableTop100();
	}
	
	public HistoData getHistogram(String expression, String colName) throws Exception{
		// Reads srts directly instead of going through getSRT; an expression that is not a key
		// gives a null srt, and the next call fails.
		SummaryResultTable srt = srts.get(expression);
		srt.GetSRT();
		return srt.col(colName).getHistogram();
	}
	
	/**
	 * Group keys in insertion order, which is also the column order of the top and bottom tables.
	 */
	public String[] ls() throws Exception{
		Object[] tmp = srts.keySet().toArray();

		int length = tmp.length;
		String[] result = new String[length];

		for(int i = 0; i < length; i++){
			result[i] = (String)tmp[i];
		}
		return result;
	}
	
	/**
	 * Throws when the name is absent instead of returning a sentinel index.
	 */
	private int findIndexFromCols(String colname) throws Exception {
		for (int i = 0; i < colNames.length; i++) {
			if (colname.equals(colNames[i]))
				return i;
		}
		throw new Exception("Column Name [" + colname + "] not exist!");
	}
}
