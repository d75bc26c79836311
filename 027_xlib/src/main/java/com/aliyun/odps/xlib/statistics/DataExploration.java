/*
 * Groups tables and aggregates their columns, and works out the histogram intervals of one numeric
 * column, either in memory or on ODPS. Local grouping reads the MTable once. Each distinct group
 * key gets a SummaryResultTable and one MeasureIterator per aggregated column; every row is
 * visited into its group's iterators, and the iterators are then finalized into the summaries. The
 * summaries are read back by statistic name into a new MTable of Double columns. Remote grouping
 * instead builds the output schema, creates the output table, generates a GROUP BY statement and
 * runs it. The histogram path validates the columns first. An MTable is bucketed in memory; an
 * OdpsTable goes to a Fuxi job of one, two or three stages, whose result is read back from a
 * temporary table's interval partition.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.io.MTableInputStream;
import com.aliyun.odps.xlib.common.io.MTableOutputStream;
import com.aliyun.odps.xlib.common.io.StatReadTable;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.DataInputStream_LittleEndian;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

/**
 * Only static methods; nothing is kept between calls, so each call builds its own streams, tables
 * and job description.
 */
public class DataExploration{

    /**
     * Groups an MTable and computes sum, min, max, avg, count and var for every numeric aggregate column
     * (only count for string columns).
     * @param mt
     * @param groupedCols      columns to group by
     * @param aggregateCols    columns to aggregate
     * @return
     * @throws Exception
     */
    public static XTable groupby(MTable mt,String[] groupedCols,String[] aggregateCols) throws Exception {
        // The wrapper resolves column positions and classes by name, so the loop below can skip
        // unknown names and pick functions by column type.
        XTable xt = new XTable(mt);
        int k;
        // The order of this array sets the order of the result columns for every numeric column.
        String funcs1[] = new String[]{"SUM","MIN","MAX","AVG","COUNT","VAR"};
        ArrayList<String[]> comandFuncList = new ArrayList<String[]>();
        for(int i=0;i < aggregateCols.length; i++){
            String colname = aggregateCols[i];
            k = OrderStat.findIndexFromName(xt, colname);
            // A name whose index comes back negative is skipped without an error, so it produces
            // no result columns.
            if(k >= 0){
                // Example: aggregateCols {"age","city"} with age a Long and city a String gives
                // SUM, MIN, MAX, AVG, COUNT and VAR pairs for age and one COUNT pair for city, so
                // seven aggregate columns follow the group columns.
                if(xt.getColTypes()[k] == String.class){
                    String[] comandFunc = new String[2];
                    comandFunc[0] = "COUNT";
                    comandFunc[1] = colname;
                    comandFuncList.add(comandFunc);
                }else{
                    for(int m=0;m<funcs1.length;m++){
                        String[] comandFunc = new String[2];
                        comandFunc[0] = funcs1[m];
                        comandFunc[1] = colname;
                        comandFuncList.add(comandFunc);
                    }
                }
            }        
        }
        // Hands the pairs to the list overload, which does the actual pass over the rows.
        return groupby(xt.getMTable(), groupedCols, comandFuncList);
    }
	/**
	 * Maps a command function name to the name that StatisticsVariable.valueOf is given. Only the
	 * exact spellings "AVG" and "VAR" become "mean" and "variance". "coef_of_Variation" is
	 * returned unchanged, because lowercasing would alter it. Anything else is only lowercased, so
	 * "SUM" becomes "sum" and "avg" stays "avg".
	 */
	private static String convertStatisticsNames(String statVariable){
		if(statVariable.equals("AVG")){
			return "mean";
		}
		else if(statVariable.equals("VAR")){
			return "variance";
		}
		else if(statVariable.equals("coef_of_Variation"))
		{
			return "coef_of_Variation";
		}else {
			return statVariable.toLowerCase();
		}
	}
    
    /**
     * Single pass over a local table that returns one finished summary per distinct group key.
     * Both name arrays must be non-empty or an exception is thrown. For a remote table it returns
     * null without reading any rows.
     */
    private static HashMap<MulTypesList,SummaryResultTable> groupBy4LessGroupMap(XTable xt,
    		String[] groupedCols,String[] aggregateCols) throws Exception{

        if(aggregateCols.length==0 )
        	throw new Exception("exprStat cannot be empty!");
        if(groupedCols.length==0)
        	throw new Exception("exprGroup cannot be empty!");
        
        // idxStat[j] is the table position of aggregateCols[j]; the same j indexes each group's
        // iterators and the summary's src slots.
        int nStat = aggregateCols.length;
        int[] idxStat = new int[nStat]; 
        for(int i=0;i<nStat;i++)
        	idxStat[i]=OrderStat.findIndexFromName(xt, aggregateCols[i]);
        
        int[] idxGroup = new int[groupedCols.length]; 
        for(int i=0;i<groupedCols.length;i++)
        	idxGroup[i]=OrderStat.findIndexFromName(xt, groupedCols[i]);

        // remote tables are not aggregated locally
        if ( xt.isRemote() ) {
            return null;
        }
        
        // Both maps use the same keys. srtsMap holds the output summaries, and misMap holds the
        // running accumulators that are folded into them at the end.
        HashMap<MulTypesList,SummaryResultTable> srtsMap = new HashMap<MulTypesList,SummaryResultTable>();
        HashMap<MulTypesList,MeasureIterator[]> misMap = new HashMap<MulTypesList,MeasureIterator[]>();
        
        MTableInputStream xis = new MTableInputStream(xt.getMTable());
        // One list is reused for every row, so values must be copied into the key before the next
        // read overwrites it.
        ArrayList vals = new ArrayList();
        
        Class[] colTypes = xt.getColTypes();
        
        while( xis.read(vals) ){
        	// The key holds the grouped values in groupedCols order. HashMap lookup goes through
        	// MulTypesList's equals and hashCode, so two rows share a group only when those
        	// methods treat their value lists as equal.
        	MulTypesList tempMTList=new MulTypesList();
        	for( int j : idxGroup ){
        		tempMTList.Add(vals.get(j));
        	}
        	// The first row of a new key creates its summary and one accumulator per aggregate
        	// column. Each accumulator is typed from the column class through
        	// Summary.TransFormDataType.
        	if(!srtsMap.containsKey(tempMTList)){
        		SummaryResultTable srtTemp=new SummaryResultTable(aggregateCols);
        		srtsMap.put(tempMTList, srtTemp);
        		MeasureIterator[] misTemp=new MeasureIterator[nStat];
        		for(int j=0;j < nStat;j++){
        			misTemp[j]=new MeasureIterator(Summary.TransFormDataType(colTypes[idxStat[j]]));
        		}
        		misMap.put(tempMTList, misTemp);
        	}

        	// Every row, including the one that created the group, is fed to all of its group's
        	// accumulators.
        	for(int j=0;j < nStat;j++){
        		misMap.get(tempMTList)[j].Visit(vals.get(idxStat[j]));
        	}
        }
        // Finalizing happens only after all rows are read. FinalResult writes accumulator j into
        // src[j], which lines up with the aggregateCols order given to the SummaryResultTable
        // constructor.
        Iterator<Map.Entry<MulTypesList,SummaryResultTable>> it =  srtsMap.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<MulTypesList,SummaryResultTable> enTemp=it.next();
            for(int j=0;j < nStat;j++){
            	misMap.get(enTemp.getKey())[j].FinalResult(enTemp.getValue().src[j]);
            }
        }
        // The stream is closed after the last row and finalization, on the normal path only.
        xis.close();
        return srtsMap;
    
    }
	/**
	 * Groups an ODPS table with SQL and writes the result into a new output table.
	 * @param tableName
	 * @param partitionList
	 * @param groupedColNames
	 * @param aggregateCols
	 * @param func
	 * @param outputTableName
	 * @param jel
	 * @return
	 * @throws Exception
	 */
    public static XTable groupby(String tableName,
                                        String[] partitionList,
                                        String[] groupedColNames,
                                        String[] aggregateCols,
                                        String[] func,
                                        String outputTableName, JobEventListener jel) throws Exception{
        // func[i] is applied to aggregateCols[i], so the two arrays must be the same length; each
        // position becomes one {function, column} pair.
        if(aggregateCols.length != func.length){
            throw new Exception("aggregateCols.length != func.length");
        }
        ArrayList<String[]> comandFuncList = new ArrayList<String[]>();
        for(int i=0;i<aggregateCols.length;i++){
            String[] comandFunc = new String[2];
            comandFunc[0] = func[i];
            comandFunc[1] = aggregateCols[i];
            comandFuncList.add(comandFunc);
        }    
    	
    	// The source table supplies the column types used for the output schema.
    	OdpsTable ct = new OdpsTable(tableName);
    	// The output schema has the grouped columns first, then one column per pair named
    	// function_column; for example ("sum","price") gives "sum_price".
    	String[] colNames = new String[groupedColNames.length+comandFuncList.size()];
    	Class[] colTypes = new Class[colNames.length];
    	
    	for(int i=0;i<groupedColNames.length;i++){
    		colNames[i] = groupedColNames[i];
    		colTypes[i] = ct.getColClassByName(groupedColNames[i]);
    	}
    	for(int i=0;i<comandFuncList.size();i++){
    		String func1 = comandFuncList.get(i)[0];
    		String col = comandFuncList.get(i)[1];
    		colNames[groupedColNames.length+i] = func1+"_"+col;
    		// The type rules ignore case. Any count gets Long and any var gets Double. Every other
    		// function, avg included, keeps the type of its source column.
    		if(func1.toLowerCase().equals("count")){
    			colTypes[groupedColNames.length+i] = Long.class;
    		}else if(func1.toLowerCase().equals("var")){
    			colTypes[groupedColNames.length+i] = Double.class;
    		}else{
    			colTypes[groupedColNames.length+i] = ct.getColClassByName(col);
    		}
    	}
    	
    	// The output table is created here, before the statement naming outputTableName is
    	// generated and run.
    	OdpsTable.create(outputTableName, colNames, colTypes);
    	
    	String sql = "";
    	// A null list means the statement covers the whole table; otherwise each spec is parsed
    	// into a partition filter.
    	if ( partitionList == null ) {
    	    sql = SQLGenerator.generateGroupby(new OdpsTable(tableName), groupedColNames, comandFuncList, outputTableName);
    	} else {
    	    ArrayList<OdpsTablePartition> partitionInfos = new ArrayList<OdpsTablePartition>();
    	    for(int i=0;i<partitionList.length;i++){
                // Each spec has the form key=value joined by '/', for example
                // "region=east/type=a", which gives the ordered pairs {region:east, type:a}. A
                // piece without '=' throws on tmp1[1]. A piece such as "a=b=c" keeps only "b" as
                // the value.
                String[] tmp = partitionList[i].split("/");
                LinkedHashMap<String,String> partitionPair = new LinkedHashMap<String,String>();
                for(int j=0;j<tmp.length;j++){
                    String[] tmp1 = tmp[j].split("=");
                    partitionPair.put(tmp1[0], tmp1[1]);
                }
                OdpsTablePartition otp = new OdpsTablePartition();
                otp.setPartitionPair(partitionPair);
                partitionInfos.add(otp);
            }
    	    sql = SQLGenerator.generateGroupby(new OdpsTable(tableName), partitionInfos, groupedColNames, comandFuncList, outputTableName);
    	}
    	// Runs synchronously with the caller's listener; the returned XTable wraps the table the
    	// statement wrote to.
    	SQLExecutor.execSQL(sql, jel);
    	return new XTable(new OdpsTable(outputTableName));
    }
	/**
	 * Groups an ODPS table with SQL and writes the result into a new partitioned output table.
	 * @param tableName
	 * @param partitionList
	 * @param groupedColNames
	 * @param aggregateCols
	 * @param func
	 * @param outputTableName
	 * @param partition          partition column of the output table
	 * @param jel
	 * @return
	 * @throws Exception
	 */
    public static XTable groupby(String tableName,
                                        String[] partitionList,
                                        String[] groupedColNames,
                                        String[] aggregateCols,
                                        String[] func,
                                        String outputTableName, String partition, JobEventListener jel) throws Exception {
        // Same as the overload above, except that the output table gets one extra string partition
        // column named by partition.
        if(aggregateCols.length != func.length){
            throw new Exception("aggregateCols.length != func.length");
        }
        ArrayList<String[]> comandFuncList = new ArrayList<String[]>();
        for(int i=0;i<aggregateCols.length;i++){
            String[] comandFunc = new String[2];
            comandFunc[0] = func[i];
            comandFunc[1] = aggregateCols[i];
            comandFuncList.add(comandFunc);
        }    
        
        OdpsTable ct = new OdpsTable(tableName);
        String[] colNames = new String[groupedColNames.length+comandFuncList.size()];
        Class[] colTypes = new Class[colNames.length];
        
        for(int i=0;i<groupedColNames.length;i++){
            colNames[i] = groupedColNames[i];
            colTypes[i] = ct.getColClassByName(groupedColNames[i]);
        }
        for(int i=0;i<comandFuncList.size();i++){
            String func1 = comandFuncList.get(i)[0];
            String col = comandFuncList.get(i)[1];
            colNames[groupedColNames.length+i] = func1+"_"+col;
            if(func1.toLowerCase().equals("count")){
                colTypes[groupedColNames.length+i] = Long.class;
            }else if(func1.toLowerCase().equals("var")){
                colTypes[groupedColNames.length+i] = Double.class;
            }else{
                colTypes[groupedColNames.length+i] = ct.getColClassByName(col);
            }
        }
        // The partition column is typed STRING, with an empty comment.
        List<Column> otp = new ArrayList<Column>();
        otp.add(new Column(partition,OdpsType.STRING,""));
        OdpsTable.create(outputTableName, colNames, colTypes,otp);
        
        String sql = "";
        if ( partitionList == null ) {
            // With no input partitions, null is passed as the partition list, and the output
            // partition name is still given.
            sql = SQLGenerator.generateGroupby(new OdpsTable(tableName),null,groupedColNames, comandFuncList, outputTableName,partition);
        } else {
            ArrayList<OdpsTablePartition> partitionInfos = new ArrayList<OdpsTablePartition>();
            for(int i=0;i<partitionList.length;i++){
                String[] tmp = partitionList[i].split("/");
                LinkedHashMap<String,String> partitionPair = new LinkedHashMap<String,String>();
                for(int j=0;j<tmp.length;j++){
                    String[] tmp1 = tmp[j].split("=");
                    partitionPair.put(tmp1[0], tmp1[1]);
                }
                OdpsTablePartition otp1 = new OdpsTablePartition();
                otp1.setPartitionPair(partitionPair);
                partitionInfos.add(otp1);
            }
            sql = SQLGenerator.generateGroupby(new OdpsTable(tableName), partitionInfos, groupedColNames, comandFuncList, outputTableName,partition);
        }
        SQLExecutor.execSQL(sql, jel);
        return new XTable(new OdpsTable(outputTableName));
    }

    /**
     * Groups an MTable locally and computes the requested aggregate functions.
     * @param inputMt
     * @param groupedColNames
     * @param comandFuncList   pairs of {function, column}
     * @return
     * @throws Exception
     */
    public static XTable groupby( MTable inputMt,
    		                           String[] groupedColNames,
    		                           ArrayList<String[]> comandFuncList) throws Exception{

    	// Collects each distinct aggregate column once, in first-seen order. For example
    	// {SUM,x},{MAX,x},{COUNT,y} gives [x,y], so x is accumulated once and read by both
    	// functions.
    	ArrayList<String> aggregateCols = new ArrayList<String>();
    	for(int i=0;i < comandFuncList.size();i++){
        	if(!aggregateCols.contains(comandFuncList.get(i)[1]))
        		aggregateCols.add(comandFuncList.get(i)[1]);
        }

        XTable xt = new XTable(inputMt);
        // One summary per distinct group; the iteration below turns each into one output row.
        HashMap<MulTypesList,SummaryResultTable> grpsrtMap = groupBy4LessGroupMap(xt,
        		                                             groupedColNames,aggregateCols.toArray(new String[0]));
        
        int lenID = groupedColNames.length;
        
        int[] idxGroup = new int[lenID]; 
        Class[] groupedColTypes = new Class[lenID];
        Class[] colTypes = xt.getColTypes();
        for(int i=0;i<groupedColNames.length;i++){
        	// The group column classes are copied so the key values keep their original types in
        	// the output.
        	idxGroup[i]=OrderStat.findIndexFromName(xt, groupedColNames[i]);
        	groupedColTypes[i] = colTypes[idxGroup[i]];
        }
        
        int n = comandFuncList.size();        
        // The result layout is the group columns, then one column per pair named FUNCTION_column
        // (for example "SUM_x"), in comandFuncList order.
        String[] colNamesMT = new String[n+lenID];
        Class[] colTypesMT=new Class[n+lenID];
        System.arraycopy(groupedColNames, 0, colNamesMT, 0, lenID);
        System.arraycopy(groupedColTypes, 0, colTypesMT, 0, lenID);

        for(int i = lenID;i < colNamesMT.length ;i++ ){
             colNamesMT[i] = comandFuncList.get(i - lenID)[0] + "_"+comandFuncList.get(i-lenID)[1];
             // Every aggregate column is declared Double, count included, which is why counts are
             // converted below.
             colTypesMT[i] = Double.class;
        }
        
        MTable mt = MTable.creatMTable(colNamesMT, colTypesMT);
        MTableOutputStream mos = new MTableOutputStream(mt);
        
        // Output rows follow HashMap iteration order, not the order in which groups first appear
        // in the input.
        Iterator<Map.Entry<MulTypesList,SummaryResultTable>> it =  grpsrtMap.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<MulTypesList,SummaryResultTable> enTemp = it.next();
        	// The key values go first in the row, in groupedColNames order, matching the schema
        	// built above.
        	Object[] IDItems = enTemp.getKey().getValues();
        	ArrayList alist = new ArrayList();
        	alist.addAll(Arrays.asList(IDItems)); 
            
        	for( int i = 0; i < comandFuncList.size();i++)
            {
               String colName = comandFuncList.get(i)[1];
               String statVariable = comandFuncList.get(i)[0];
               statVariable = convertStatisticsNames(statVariable);
               // Takes the finalized summary of colName from this group and extracts the statistic
               // named by the converted function name.
               Object d = StatisticsVariable.value(StatisticsVariable.valueOf(statVariable), enTemp.getValue().col(colName));
               
               // count is stored as double like the other result columns
               if(statVariable.equals("count")){
            	   // The count comes back as a Long and is widened to Double so that it matches
            	   // the Double column declared for it.
            	   Object c= (Double)((Long)d).doubleValue();
            	   alist.add(c);
               }else{
            	   alist.add(d);
               }
            }
        	// Each row holds lenID key values plus one value per pair, the same width as the
        	// schema.
        	mos.write(alist);
        }
        
        // The stream is closed before the table is wrapped and returned, so all written rows are
        // in mt.
        mos.close();
        return new XTable(mt);
    }
    
    /**
     * Works on either kind of table. A remote OdpsTable is grouped with SQL into a newly created
     * outputTableName. Any other remote table is rejected. A local table is grouped in memory
     * exactly like the MTable overload.
     */
    public static XTable groupby(XTable xt,
            ArrayList<OdpsTablePartition> partitionInfos,
            String[] groupedColNames,
            ArrayList<String[]> comandFuncList,
            String outputTableName, JobEventListener jel) throws Exception
    {
		if (xt.isRemote()) {
			if (xt.isOdpsTable()) {
		    	OdpsTable ct = xt.getOdpsTable();
		    	// Same schema rules as the name-based overloads: group columns first, then
		    	// function_column, with count typed Long, var typed Double and the rest typed from
		    	// the source.
		    	String[] colNames = new String[groupedColNames.length+comandFuncList.size()];
		    	Class[] colTypes = new Class[colNames.length];
		    	
		    	for(int i=0;i<groupedColNames.length;i++){
		    		colNames[i] = groupedColNames[i];
		    		colTypes[i] = ct.getColClassByName(groupedColNames[i]);
		    	}
		    	for(int i=0;i<comandFuncList.size();i++){
		    		String func1 = comandFuncList.get(i)[0];
		    		String col = comandFuncList.get(i)[1];
		    		colNames[groupedColNames.length+i] = func1+"_"+col;
		    		if(func1.toLowerCase().equals("count")){
		    			colTypes[groupedColNames.length+i] = Long.class;
		    		}else if(func1.toLowerCase().equals("var")){
		    			colTypes[groupedColNames.length+i] = Double.class;
		    		}else{
		    			colTypes[groupedColNames.length+i] = ct.getColClassByName(col);
		    		}
		    	}
		    	
		    	OdpsTable.create(outputTableName, colNames, colTypes);
		    	
		    	String sql = "";
		    	// Null partitionInfos selects the whole-table form of the generated statement.
		    	if ( partitionInfos == null ) {
		    	    sql = SQLGenerator.generateGroupby(xt.getOdpsTable(), groupedColNames, comandFuncList, outputTableName);
		    	} else {
		    	    sql = SQLGenerator.generateGroupby(xt.getOdpsTable(), partitionInfos, groupedColNames, comandFuncList, outputTableName);
		    	}
		    	SQLExecutor.execSQL(sql, jel);
		    	return new XTable(new OdpsTable(outputTableName));

			} else {
				throw new Exception("Not support this remote table format!");
			}
		}
		else {
            // The local branch repeats the MTable overload: distinct aggregate columns, one pass
            // through groupBy4LessGroupMap, then one Double-typed result row per group.
            ArrayList<String> aggregateCols = new ArrayList<String>();
            for(int i=0;i < comandFuncList.size();i++){
                if(!aggregateCols.contains(comandFuncList.get(i)[1]))
                    aggregateCols.add(comandFuncList.get(i)[1]);
            }

            HashMap<MulTypesList,SummaryResultTable> grpsrtMap = groupBy4LessGroupMap(xt,
                                                     groupedColNames,aggregateCols.toArray(new String[0]));

            int lenID = groupedColNames.length;

            int[] idxGroup = new int[lenID];
            Class[] groupedColTypes = new Class[lenID];
            Class[] colTypes = xt.getColTypes();
            for(int i=0;i<groupedColNames.length;i++){
                idxGroup[i]=OrderStat.findIndexFromName(xt, groupedColNames[i]);
                groupedColTypes[i] = colTypes[idxGroup[i]];
            }

            int n = comandFuncList.size();
            String[] colNamesMT = new String[n+lenID];
            Class[] colTypesMT=new Class[n+lenID];
            System.arraycopy(groupedColNames, 0, colNamesMT, 0, lenID);
            System.arraycopy(groupedColTypes, 0, colTypesMT, 0, lenID);

            for(int i = lenID;i < colNamesMT.length ;i++ ){
                 colNamesMT[i] = comandFuncList.get(i - lenID)[0] + "_"+comandFuncList.get(i-lenID)[1];
                 // All aggregate columns are Double here as well, so the count conversion below is
                 // still needed.
                 colTypesMT[i] = Double.class;
            }

            MTable mt = MTable.creatMTable(colNamesMT, colTypesMT);
            MTableOutputStream mos = new MTableOutputStream(mt);

            Iterator<Map.Entry<MulTypesList,SummaryResultTable>> it =  grpsrtMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<MulTypesList,SummaryResultTable> enTemp = it.next();
                Object[] IDItems = enTemp.getKey().getValues();
                ArrayList alist = new ArrayList();
                alist.addAll(Arrays.asList(IDItems));

                for( int i = 0; i < comandFuncList.size();i++)
                {
                   String colName = comandFuncList.get(i)[1];
                   String statVariable = comandFuncList.get(i)[0];
                   statVariable = convertStatisticsNames(statVariable);
                   Object d = StatisticsVariable.value(StatisticsVariable.valueOf(statVariable), enTemp.getValue().col(colName));

                   // count is stored as double like the other result columns
                   if(statVariable.equals("count")){
                       // Counts arrive as Long and are stored as Double, like the other aggregate
                       // values.
                       Object c= (Double)((Long)d).doubleValue();
                       alist.add(c);
                   }else{
                       alist.add(d);
                   }
                }
                mos.write(alist);
            }

            mos.close();
            return new XTable(mt);
		}

   }

    /**
     * Computes the histogram intervals of an OdpsTable column with a Fuxi job.
     * @param tableName
     * @param partitionInfos
     * @param colName
     * @param filter
     * @param selectedColNames
     * @param jel
     * @return
     * @throws Exception
     */
    static IntervalCalculator create(String tableName, ArrayList<OdpsTablePartition> partitionInfos, String colName, String filter,
		                             List<String> selectedColNames, JobEventListener jel) throws Exception{

        // the column must have values left after filtering
        GISS giss = Summary.simpleSummaryByClasses(tableName, OdpsTablePartition.toString(partitionInfos), new String[]{colName},new String[]{"1"}, filter, new EmptyJobEventListener());

		// The summary runs with an EmptyJobEventListener, so the caller's listener is not told
		// about this preliminary job; a zero count stops the histogram job before it is built.
		if (giss.getSRT().col(0).count == 0)
			throw new Exception(colName + " count is zero after filter!");
		
        // result table
      	String resultTableName = XLibSession.getTempTableName();
      	SimpleDateFormat dateFormat4TempTableName = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      	// Each run's output is separated by four string partition keys: tablename, time, part and
      	// class.
      	List<Column> otpk = new ArrayList<Column>();
      	Column key1 = new Column("tablename",OdpsType.STRING,"table name");
      	otpk.add(key1);
     	Column key2 = new Column("time",OdpsType.STRING,"compute time");
      	otpk.add(key2);
       	Column key3 = new Column("part",OdpsType.STRING,"md5");
      	otpk.add(key3);
       	Column key4= new Column("class",OdpsType.STRING,"class");
      	otpk.add(key4);
      	// The result table has 1024 string columns, v0 to v1023. The same names and types are
      	// passed to the job's output description.
      	int maxColNum = 1024;
      	String[] nameCols = new String[maxColNum];
      	Class[] types = new Class[maxColNum];
 	  	for(int i=0;i<maxColNum;i++){
 	  	   nameCols[i] = "v"+String.valueOf(i);
 	  	   types[i] = String.class;
 	  	}
 	  	OdpsTable.create(resultTableName, nameCols, types, otpk);

 	  	 // selected columns, columns used by the filter and colName, without duplicates
 	  	 String[] filterColNames = LogicFuncUtil.getSymbolsFromExpr(filter);
 	     int tmpSize = selectedColNames.size();
 	     String[] colNamesNew = new String[tmpSize + filterColNames.length +1];
		 for(int i=0;i<tmpSize;i++){
		    	colNamesNew[i] = selectedColNames.get(i);
		 }
		 System.arraycopy(filterColNames, 0, colNamesNew, tmpSize, filterColNames.length);
		 colNamesNew[tmpSize+filterColNames.length] =colName;
		 // Duplicates are dropped, keeping the first occurrence. For example, selected [y1],
		 // filter symbols [y1,z] and colName x give [y1,z,x]. colName therefore sits last unless
		 // it already appeared earlier.
		 List<String> colSet=new ArrayList<String>();
		 for(String colNamesNew1:colNamesNew){
			 if(!colSet.contains(colNamesNew1))
				 colSet.add(colNamesNew1);
		 }
		 colNamesNew=colSet.toArray(new String[1]);
		 
		 // time and uuid are computed once, so all partitions of this run share them and differ
		 // only in class.
		 String time = dateFormat4TempTableName.format(new Date());
 	  	 String uuid = UUID.randomUUID().toString().replaceAll("-", "_");
 	  	 // Output partition i (class i) belongs to input column i. The extra last slot, at index
 	  	 // colNamesNew.length, is the "interval" partition that is read back after the job.
 	  	 String[] outPartitions = new String[colNamesNew.length+1];
 	  	 String[] outPartitionsSpec = new String[colNamesNew.length+1];
 	  	 for(int i=0;i<outPartitions.length;i++){
 	  	     LinkedHashMap<String,String> partitionPair = new LinkedHashMap<String,String>();
 	  	     partitionPair.put("tablename", tableName);
 	  	     partitionPair.put("time", time);
 	  	     partitionPair.put("part",uuid);
 	  	     partitionPair.put("class",String.valueOf(i));
 	  	     OdpsTablePartition otp = new OdpsTablePartition();
 	  	     otp.setPartitionPair(partitionPair);
 	  	     outPartitions[i] = otp.getPartitionPath();
 	  	     outPartitionsSpec[i] = otp.getPartitionPath();
 	  	 }
 	  	 {
	 	  	LinkedHashMap<String,String> partitionPair = new LinkedHashMap<String,String>();
		    partitionPair.put("tablename", tableName);
		    partitionPair.put("time", time);
		    partitionPair.put("part",uuid);
		    partitionPair.put("class","interval");
		    OdpsTablePartition otp = new OdpsTablePartition();
		    otp.setPartitionPair(partitionPair);
		    outPartitions[colNamesNew.length] = otp.getPartitionPath();
		    outPartitionsSpec[colNamesNew.length] = otp.getPartitionPath();
 	  	 }

 	  	 // This spec leaves out class and is passed to the tasks as "Partition".
 	  	 LinkedHashMap<String,String> partitionPair = new LinkedHashMap<String,String>();
 	  	 partitionPair.put("tablename", tableName);
 	  	 partitionPair.put("time", time);
 	  	 partitionPair.put("part",uuid);
 	  	 OdpsTablePartition otp = new OdpsTablePartition();
 	  	 otp.setPartitionPair(partitionPair);
 	  	
        ArrayList<OdpsTablePartition> arrayList = new ArrayList<OdpsTablePartition>();
        arrayList.add(otp);
        
        OdpsTable ot = new OdpsTable(tableName);
        // Here col is the position in colNamesNew, the job's input column order. Before reading
        // the result, it is reset to the position in the source table.
        int col = OrderStat.findIndexFromName(colNamesNew,colName);
        
        int usageCPU = 100;
        int usageMemory = 2000;
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "histogram_summary";
        OdpsInputData oid = new OdpsInputData(tableName,OdpsTablePartition.toString(partitionInfos),colNamesNew);
        // The data size assumes eight bytes per value; for example, 3 columns times 1,000,000 rows
        // gives 24,000,000.
        long dataSize = oid.getColSize()*oid.getRowSize()*8L;
        int instanceCount = ResourceEstimator.getInstanceNum(dataSize,false);
        OdpsOutputData ood = new OdpsOutputData(resultTableName,outPartitions,nameCols,types);
        
		// 3: date, 2: double, 1: long or boolean
		int IsDateTime = 0;
		// The x column type picks the IsDateTime code sent to the tasks. Only Date, Double, Long
		// and Boolean are accepted; any other type throws.
		int colTmp = OrderStat.findIndexFromName(ot.getColNames(), colName);
        if(ot.getTypes()[colTmp] == Date.class){
        	IsDateTime = 3;
        }else if(ot.getTypes()[colTmp] == Double.class){
        	IsDateTime = 2;
        }else if(ot.getTypes()[colTmp] == Long.class || ot.getTypes()[colTmp] == Boolean.class){
	        IsDateTime = 1;
		}else{
			throw new Exception("col type not be string!");
		}
		
		// The number reported to the listener matches the tasks built below. One instance reports
		// 1. From 2 to 99 it reports mappers plus one reducer. From 100 up it reports mappers plus
		// the first-stage reducers plus one; for example, 400 gives 400 + 20 + 1 = 421.
		if (instanceCount <= 0) {
			throw new Exception("instance count is less than zero!");
		} else if (instanceCount == 1) {
			if (jel != null)
				jel.setInstanceNum(instanceCount);
		} else if (instanceCount > 1 && instanceCount < 100) {
			if (jel != null)
				jel.setInstanceNum(instanceCount + 1);
		} else {
			int instanceCount2 = (int) (Math.sqrt(instanceCount) + 0.5);
			if (jel != null)
				jel.setInstanceNum(instanceCount + instanceCount2 + 1);
		}
		
		// The filter is serialized against colNamesNew, so its column references follow the job's
		// input column order.
		String filterJson = LogicFuncUtil.serializedCreate(filter,colNamesNew);
		
		// With one instance, a single map-only task, HistogramMapTaskSimple, receives the output
		// tables and partition directly, and no pipes are declared.
		if(instanceCount == 1){
			FuxiTaskNode mapTask = new FuxiTaskNode();
		    mapTask.Parameters.put("InputTableJsonStr", oid.toJson());
		    mapTask.Parameters.put("OutPutTables", ood.toJson());
		    mapTask.Parameters.put("Partition",otp.getPartitionPath());
		    mapTask.Parameters.put("InstanceCount",String.valueOf(instanceCount));
		    mapTask.Parameters.put("col",String.valueOf(col));
		    mapTask.Parameters.put("IsDateTime",String.valueOf(IsDateTime));
		    mapTask.Parameters.put("Filter", filterJson);
		    mapTask.Parameters.put("/SetLimit/core", "unlimited");
		    mapTask.InstanceCount = instanceCount;
		    mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		    mapTask.Resource.CPU = usageCPU;
		    mapTask.Resource.Memory = usageMemory;
		    mapTask.RetryTimes = 5;
		    mapTask.TaskWorkerClassName = "HistogramMapTaskSimple";	    
		    mj.Description.Tasks.put("MapTask", mapTask);		    
		}else if(instanceCount > 1 && instanceCount < 100){
		    FuxiTaskNode mapTask = new FuxiTaskNode();
		    mapTask.Parameters.put("InputTableJsonStr", oid.toJson());
		    mapTask.Parameters.put("InstanceCount",String.valueOf(instanceCount));
		    mapTask.Parameters.put("col",String.valueOf(col));
		    mapTask.Parameters.put("Filter", filterJson);
		    mapTask.InstanceCount = instanceCount;
		    mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		    mapTask.Resource.CPU = usageCPU;
		    mapTask.Resource.Memory = usageMemory;
		    mapTask.RetryTimes = 5;
		    mapTask.TaskWorkerClassName = "HistogramMapTask";
		    
		    FuxiTaskNode reduceTask = new FuxiTaskNode();
		    reduceTask.Parameters.put("IsDateTime",String.valueOf(IsDateTime));
		    reduceTask.Parameters.put("OutPutTables", ood.toJson());
		    reduceTask.Parameters.put("Partition",otp.getPartitionPath());
		    reduceTask.InstanceCount = 1;
		    reduceTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		    reduceTask.Resource.CPU = usageCPU;
		    reduceTask.Resource.Memory = usageMemory;
		    reduceTask.RetryTimes = 5;
		    reduceTask.TaskWorkerClassName = "HistogramReduceTask";

		    mj.Description.Tasks.put("MapTask", mapTask);
		    mj.Description.Tasks.put("ReduceTask", reduceTask);
		    
		    mj.Description.Pipes = new FuxiPipeNode[1];
		    mj.Description.Pipes[0] = new FuxiPipeNode();
		    // The access point names have to match the task keys put into Tasks ("MapTask",
		    // "ReduceTask"), or the pipe does not connect them.
		    mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		    mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
		    mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";
		}else{
		    FuxiTaskNode mapTask = new FuxiTaskNode();
		    mapTask.Parameters.put("InputTableJsonStr", oid.toJson());
		    mapTask.Parameters.put("InstanceCount",String.valueOf(instanceCount));
		    mapTask.Parameters.put("col",String.valueOf(col));
		    mapTask.Parameters.put("Filter", filterJson);
		    mapTask.InstanceCount = instanceCount;
		    mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		    mapTask.Resource.CPU = usageCPU;
		    mapTask.Resource.Memory = usageMemory;
		    mapTask.RetryTimes = 5;
		    mapTask.TaskWorkerClassName = "HistogramMapTask";

		    FuxiTaskNode reduceTask = new FuxiTaskNode();
		    reduceTask.Parameters.put("IsDateTime",String.valueOf(IsDateTime));
		    reduceTask.Parameters.put("OutPutTables", ood.toJson());
		    reduceTask.Parameters.put("Partition",otp.getPartitionPath());
		    reduceTask.InstanceCount = (int)(Math.sqrt(instanceCount)+0.5);
		    reduceTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		    reduceTask.Resource.CPU = usageCPU;
		    reduceTask.Resource.Memory = usageMemory;
		    reduceTask.RetryTimes = 5;
		    reduceTask.TaskWorkerClassName = "HistogramReduceTask1";

			FuxiTaskNode reduceTask2 = new FuxiTaskNode();
		    reduceTask2.Parameters.put("IsDateTime",String.valueOf(IsDateTime));
		    reduceTask2.Parameters.put("OutPutTables", ood.toJson());
		    reduceTask2.Parameters.put("Partition",otp.getPartitionPath());
		    reduceTask2.InstanceCount = 1;
		    reduceTask2.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		    reduceTask2.Resource.CPU = usageCPU;
		    reduceTask2.Resource.Memory = usageMemory;
		    reduceTask2.RetryTimes = 5;
		    reduceTask2.TaskWorkerClassName = "HistogramReduceTask2";

		    mj.Description.Tasks.put("MapTask", mapTask);
		    mj.Description.Tasks.put("ReduceTask", reduceTask);
		    mj.Description.Tasks.put("ReduceTask2", reduceTask2);

		    mj.Description.Pipes = new FuxiPipeNode[2];
		    mj.Description.Pipes[0] = new FuxiPipeNode();
		    mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
		    mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
		    mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		    mj.Description.Pipes[1] = new FuxiPipeNode();
		    // The second pipe links the first reduce stage to the final single reducer, again by
		    // task key names.
		    mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask:toReduceTask2";
		    mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask";
		    mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";
		}
		
		// submit the job and wait for it
		String[] calcResult = new String[1];
		// The whole job description is serialized to JSON with GSON and run synchronously; the
		// status is checked before any output is read.
		String json = XLibConstant.GSON.toJson(mj);
		Instance.TaskStatus result = XLibExecutor.syncExec( new MRJson(json), calcResult,jel);

		if (Instance.TaskStatus.Status.CANCELLED == result.getStatus())
			throw new Exception("job is cancelled");

		// Any status other than SUCCESS, apart from the cancelled case above, raises an exception
		// carrying the returned message.
		if (Instance.TaskStatus.Status.SUCCESS != result.getStatus())
			throw new Exception("job is failed " + calcResult[0]);

		// parse the output to get start,step,intervalCount
		int intervalSize = Integer
				.parseInt(StatReadTable.readTableThread(resultTableName,
						outPartitions[colNamesNew.length],0,1));
		// The first read of the interval partition is parsed as an integer that bounds the second
		// read. The second read's text is Base64-decoded into a binary buffer.
		InputStream is1 = new ByteArrayInputStream(Base64.decodeBase64(StatReadTable
				.readTableThread(resultTableName,
						outPartitions[colNamesNew.length],1,(intervalSize + 1))));
		BufferedInputStream bis1 = new BufferedInputStream(is1, 1024 * 1024);
		// The buffer is little-endian and is read in this order: start, end and step as doubles,
		// the interval count n as a long, two ints that are skipped, then n long counts.
		DataInputStream_LittleEndian cis1 = new DataInputStream_LittleEndian(
				bis1);

		double start = cis1.readDouble();
		// end value, not used
		cis1.readDouble();
		double step = cis1.readDouble();
		int n = (int) (cis1.readLong());
		// magnitude is not read from the buffer; it is passed unchanged to every
		// IntervalCalculator built here.
		int magnitude=10000;
		cis1.readInt();
		cis1.readInt();
		// count[i] holds the frequency of interval i, and its length is the n read from the
		// buffer.
		long[] count = new long[n];
		for (int i = 0; i < n; i++) {
			count[i] = cis1.readLong();
		}
		cis1.close();
		bis1.close();
		is1.close();
		
		// double columns keep a double step, date and long columns use long start and step
		col = OrderStat.findIndexFromName(ot.getColNames(),colName);
		if(new OdpsTable(tableName).getTypes()[col] == Double.class) {
			 // A Double column with a single interval gets a step of 0.01 instead of the decoded
			 // step.
			 if(n==1){
				 return new IntervalCalculator(start, 0.01, new int[] {},
							count, colNamesNew.length, magnitude,resultTableName,otp.getPartitionPath());
			 }else{
				return new IntervalCalculator(start, step, new int[] {},
							count, colNamesNew.length, magnitude,resultTableName,otp.getPartitionPath());
			 }
		}	else if(new OdpsTable(tableName).getTypes()[col] == Date.class){
			// For Date, and below for Long and Boolean, start and step are rounded by adding 0.5
			// and truncating. For example, 2.6 becomes 3, but -2.6 becomes -2, because the cast
			// truncates toward zero.
			return new IntervalCalculator(Date.class, (long) (start + 0.5),
						(long) (step + 0.5), new int[] {}, count, colNamesNew.length, magnitude,resultTableName,otp.getPartitionPath());
		}else {
			return new IntervalCalculator(Long.class, (long) (start + 0.5),
						(long) (step + 0.5), new int[] {}, count, colNamesNew.length, magnitude,resultTableName,otp.getPartitionPath());
		}
    }

	/**
	 * Goes through the five-argument overload, which passes a null listener.
	 */
	public static IntervalCalculator create(XTable xtable,
			String colName) throws Exception {
		List<String> exprStat = new ArrayList<String>();
		// No partitions, filter "1" and an empty y list: the intervals of colName alone.
		return create(xtable,null,"1",colName,exprStat);
	}
    
    /**
     * Computes the histogram intervals of a column of an XTable.
     * @param xtable
     * @param partitionInfos
     * @param filter
     * @param xColName
     * @param selectedColNames
     * @return
     * @throws Exception
     */
	public static IntervalCalculator create(XTable xtable, ArrayList<OdpsTablePartition> partitionInfos, String filter, String xColName, 
			List<String> selectedColNames) throws Exception {
		// The job listener is null here; the ODPS path checks jel for null before reporting
		// instance counts.
		return create(xtable, partitionInfos, filter, xColName, selectedColNames, null);
	}
	
    /**
     * Computes the histogram intervals of a column of an XTable; MTables are handled locally,
     * OdpsTables with a Fuxi job.
     * @param xtable
     * @param partitionInfos
     * @param filter
     * @param xColName
     * @param selectedColNames
     * @param jel
     * @return
     * @throws Exception
     */
	public static IntervalCalculator create(XTable xtable, ArrayList<OdpsTablePartition> partitionInfos, String filter, String xColName, 
			List<String> selectedColNames, JobEventListener jel) throws Exception {
		// Both in-memory branches use the same magnitude as the ODPS path.
		int magnitude =10000;
		String[] colNames = xtable.getColNames();
		Class[] colTypes = xtable.getColTypes();
		int col = OrderStat.findIndexFromName(colNames, xColName);
		Class[] dataColTypes = xtable.getColTypes();
		// The column must exist and must not be a String; the y column list may be empty.
		if (col < 0 || col > dataColTypes.length) {
			throw new Exception(xColName + " not found!");
		}
		if(dataColTypes[col] == String.class)
			throw new Exception(xColName + " is String Type!");
		if(selectedColNames == null){
			throw new Exception("it must select cols!");
		}
				
		// Each y column must not be String or Date and must differ from the x column; the y column
		// lookup result is used directly as an index.
		for (String colName:selectedColNames){
			int colIdx = OrderStat.findIndexFromName(colNames, colName);
			if(colTypes[colIdx] == String.class || colTypes[colIdx] == Date.class){
				throw new Exception(colName + " type is string or date");
			}
			else if(colName.equals(xColName))
				throw new Exception("y colName must not equal with x colName!");
		}
		// Duplicates are caught by size: [a,b,a] gives a set of 2 against a list of 3.
		HashSet<String> colNameSet =new HashSet<String>();
		for(String colName:selectedColNames){
			colNameSet.add(colName);
		}
		if(colNameSet.size()!=selectedColNames.size())
			throw new Exception("y colNames has duplicate!");
		// At most 50 y columns are accepted; an empty list passes all of these checks.
		if(selectedColNames.size()>50)
			throw new Exception("col size is larger than 50!");
		

		// MTable
		if (xtable.isMTable()) {

			// The y column positions are resolved again, and the lookups are checked for the
			// MTable branch.
			int[] colIdx = new int[selectedColNames.size()];
			for(int i=0;i<selectedColNames.size();i++){
			 colIdx[i] = OrderStat.findIndexFromName(xtable.getColNames(), selectedColNames.get(i));
			 if (colIdx[i] < 0 || colIdx[i] > dataColTypes.length)
					throw new Exception(selectedColNames.get(i) + " not found!");
			 else if (dataColTypes[colIdx[i]] == String.class)
					throw new Exception("some exprStat col type is string!");
				
			}
			MTableInputStream xis = new MTableInputStream(xtable.getMTable());
			// The arrays are sized from the row count, and each read fills row i.
			int count = xtable.getMTable().getRowCount();
			// Date, Long and Boolean x columns are bucketed as longs, and everything else (Double)
			// as doubles. The long or double array decides which IntervalCalculator.create
			// overload runs.
			if(dataColTypes[col] == Date.class || dataColTypes[col] == Long.class || dataColTypes[col] == Boolean.class ){
						long[] dates = new long[count];
						double[][] vals = new double[count][selectedColNames.size()];
						ArrayList r = xis.getRecordTemplate();
						int i=0;
						while(xis.read(r)){
						    if (dataColTypes[col] == Date.class) {
							    // Date cells are expected as Strings in "yyyy-MM-dd HH:mm:ss" and
							    // become epoch milliseconds; a cell in another format throws a
							    // ParseException.
							    dates[i] = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse
									((String) r.get(col))).getTime();
		    		        } else if (dataColTypes[col] == Long.class) {
		    			        dates[i] = Long.parseLong(String.valueOf(r.get(col)));
		    		        } else if (dataColTypes[col] == Boolean.class) {
		    			        // Boolean.valueOf(String) is true only for "true", ignoring case,
		    			        // so any other text counts as 0.
		    			        boolean tmp = Boolean.valueOf(String.valueOf(r
		    					.get(col)));
		    			        if(tmp){
		    			        	dates[i] = 1;
		    			        }else{
		    			        	dates[i] = 0;
		    			        }
		    		        }
							// Each y value goes through its text into a double. A column class not
							// handled here keeps the array default of 0.0.
							for(int j=0;j<selectedColNames.size();j++){
								if (dataColTypes[colIdx[j]] == Double.class) {
		    			            vals[i][j]= Double.parseDouble(String.valueOf(r
		    					         .get(colIdx[j])));
		    		            } else if (dataColTypes[colIdx[j]] == Long.class) {
		    			             vals[i][j]= Long.parseLong(String.valueOf(r
		    					         .get(colIdx[j])));
		    		            } else if (dataColTypes[colIdx[j]] == Boolean.class) {
		    			        boolean tmp = Boolean.parseBoolean(String.valueOf(r
		    					     .get(colIdx[j])));
		    			        if(tmp){
		    			        	vals[i][j] = 1;
		    			        }else{
		    			        	vals[i][j] = 0;
		    			        }
		    		            }
							}
							
						    i++;
						}
						return IntervalCalculator.create(dates, vals, magnitude);
		    		
		    		
			}else{
						// A Double x column is parsed from its text into a double array.
						double[] dates = new double[count];
						double[][] vals = new double[count][selectedColNames.size()];
						ArrayList r = xis.getRecordTemplate();
						int i=0;
						while(xis.read(r)){
							
						    dates[i] = Double.parseDouble(String.valueOf(r.get(col)));
							for(int j=0;j<selectedColNames.size();j++){
								if (dataColTypes[colIdx[j]] == Double.class) {
		    			            vals[i][j]= Double.parseDouble(String.valueOf(r
		    					         .get(colIdx[j])));
		    		            } else if (dataColTypes[colIdx[j]] == Long.class) {
		    			             vals[i][j]= Long.parseLong(String.valueOf(r
		    					         .get(colIdx[j])));
		    		            } else if (dataColTypes[colIdx[j]] == Boolean.class) {
		    			        boolean tmp = Boolean.parseBoolean(String.valueOf(r
		    					     .get(colIdx[j])));
		    			        if(tmp){
		    			        	vals[i][j] = 1;
		    			        }else{
		    			        	vals[i][j] = 0;
		    			        }
		    		            }
							}
						    i++;
						}
						return IntervalCalculator.create(dates, vals, magnitude);
		    		
			}
			
		}
		// OdpsTable
		else
	        return create(xtable.getOdpsTable().getTableName(), partitionInfos, xColName, filter, selectedColNames, jel);

	}
}
