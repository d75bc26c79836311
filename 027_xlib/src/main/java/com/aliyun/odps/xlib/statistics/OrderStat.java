package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.io.MTableInputStream;
import com.aliyun.odps.xlib.common.io.MTableOutputStream;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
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
import com.aliyun.odps.xlib.util.XLibConstant;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class OrderStat {

	/**
	 * sort(MTable but String...)
	 * @param mt
	 * @param sortColNames - sort column names
	 * @param sortOrders - sort orders. asc means ascending, anything else means descending
	 * @return MTable after sorting
	 * @throws Exception
	 */
	public static MTable sort(MTable mt, String[] sortColNames,
			String[] sortOrders) throws Exception {
		return sort(mt, sortColNames, sortOrders, null);
	}
	
	public static MTable sort(MTable mt, String[] sortColNames,
			String[] sortOrders, JobEventListener jel) throws Exception {
		if (sortColNames.length != sortOrders.length)
			throw new Exception("Invalid parameter");
		for (String sortColName: sortColNames) {
			if (OrderStat.findIndexFromName(mt, sortColName) == -1)
				throw new Exception("Invalid parameter");
		}
		int[] od = new int[sortOrders.length];
		for (int i = 0; i < sortOrders.length; i++) {
			if (sortOrders[i].equals("asc"))
				od[i] = 1;
			else
				od[i] = -1;
		}
		return ExternSorting(mt, sortColNames, od);
	}

	private static MTable ExternSorting(MTable xt, String[] stringIdx,
			int[] sortOrders) throws FileNotFoundException, Exception {
		MTable xt1 = xt.clone();
		sortMTable(xt1, stringIdx, sortOrders);
		return xt1;
	}
	
	static void sortMTable(MTable mt, String[] stringIdx, int[] sortOrders)
			throws Exception {
		int[] idxCols = new int[stringIdx.length];
		for (int i = 0; i < stringIdx.length; i++)
			idxCols[i] = OrderStat.findIndexFromName(mt, stringIdx[i]);

		mt.sort(idxCols, sortOrders);
	}
	

	
	public static XTable getTopN(String tableName, int N, String[] keyColNames,
			String[] monotonicity, String outTableName) throws Exception {
		return getTopN(new XTable(tableName), N, keyColNames, monotonicity, outTableName, System.out);
	}

	
	public static XTable getTopN(XTable xt, int N, String[] keyColNames,
			String[] monotonicity, String outTableName,PrintStream ps) throws Exception{
		return getTopN(xt, N, keyColNames, monotonicity, outTableName,ps,null);
	}

	public static XTable getTopN(XTable xt, int N, String[] keyColNames,
			String[] monotonicity, String outTableName) throws Exception{
		return getTopN(xt, N, keyColNames, monotonicity, outTableName,System.out,null);
	}

	
	
	/**
	 * 
	 * @param tableName table name
	 * @param N top N 
	 * @param keyColName sort by which
	 * @param outTableName output table
	 * @return out put table
	 * @throws Exception
	 */
	public static XTable getTopN(String tableName, int N, String keyColName,
			String outTableName) throws Exception {
		return getTopN(tableName, N, keyColName,outTableName,System.out);
	}

	/**
	 * 
	 * @param tableName table name
	 * @param N top N 
	 * @param keyColName sort by which
	 * @param outTableName output table
	 * @param ps - PrintStream
	 * @return out put table
	 * @throws Exception
	 */
	public static XTable getTopN(String tableName, int N, String keyColName,
			String outTableName, PrintStream ps) throws Exception {
		return OrderStat.getTopN(new XTable(tableName), N,
				new String[] { keyColName }, new String[] { "-" }, outTableName, ps);
	}

	/**
	 * 
	 * @param tableName table name
	 * @param N bottom N 
	 * @param keyColName sort by which
	 * @param outTableName output table
	 * @param ps
	 * @return
	 * @throws Exception
	 */
	public static XTable getBotN(String tableName, int N, String keyColName,
			String outTableName, PrintStream ps) throws Exception {
		return OrderStat.getTopN(new XTable(tableName), N,
				new String[] { keyColName }, new String[] { "+" }, outTableName, ps);
	}
	
	public static String[] getColNames(String exprStr, String[] colNames) {
		ArrayList<String> selectedColNames = new ArrayList<String>();
		for (int i = 0; i < colNames.length; i++) {
			if (exprStr.contains(colNames[i]))
			   selectedColNames.add(colNames[i]);
		}
		String[] tmp = new String[selectedColNames.size()];
		for (int i = 0; i < selectedColNames.size(); i++)
			tmp[i] = selectedColNames.get(i);
		
		return tmp;
	}
	
	private static String[] combinColNames(String[] colName1,String[] colName2){
		ArrayList<String> selectedColNames = new ArrayList<String>();
		
		for (String colName11 : colName1)
			if(selectedColNames.indexOf(colName11)==-1)
				selectedColNames.add(colName11);
		
		for (String colName21 : colName2)
			if(selectedColNames.indexOf(colName21)==-1)
				selectedColNames.add(colName21);
		
		String[] tmp = new String[selectedColNames.size()];
		for (int i = 0; i < selectedColNames.size(); i++)
			tmp[i] = selectedColNames.get(i);
		
		return tmp;
	}
	
	private static String[] getColNames(TopStatPara[] rankingPara, String[] colNamesTmp, XTable xt){
		String[] colNames = xt.getColNames().clone();
		String[] tmp = OrderStat.getColNames(rankingPara[0].filter, colNames);
		tmp = combinColNames(tmp, rankingPara[0].topGroupColNames);
		if(rankingPara[0].groupColNames != null){
			tmp = combinColNames(tmp, rankingPara[0].groupColNames);
		}
		tmp = combinColNames(tmp, rankingPara[0].valColName);
		
		for (int i = 1; i < rankingPara.length; i++){
			tmp = combinColNames(tmp, OrderStat.getColNames(rankingPara[i].filter, colNames));
			tmp = combinColNames(tmp, rankingPara[i].topGroupColNames);
			tmp = combinColNames(tmp, rankingPara[i].valColName);
			if(rankingPara[i].groupColNames != null){
				tmp = combinColNames(tmp, rankingPara[i].groupColNames);
			}
		}
		if(colNamesTmp != null){
			tmp = combinColNames(tmp,colNamesTmp);
		}
		String[] tmp1 = new String[tmp.length];
		int k=0;
        class StringComparator implements Comparator {
            public int compare(Object o1, Object o2) {
				if (((String)o1).length()==((String)o2).length())
					return 0-((String)o1).compareTo((String)o2);
                return ((String)o2).length() - ((String)o1).length();
            }
        }
        Arrays.sort(colNames, new StringComparator());
        for (String tmp2 : tmp) {
            for (String colName : colNames) {
                if (tmp2.contains(colName)) {
                    tmp1[k] = colName;
                    k++;
                    break;
                }
            }
		}

        List<String> tmp2 = new ArrayList<String>();
        for (String tmp11 : tmp1) {
            if (tmp11 != null)
                tmp2.add(tmp11);
        }
        String[] tmp3 = new String[tmp2.size()];
        for (int i = 0; i < tmp2.size(); i++)
            tmp3[i] = tmp2.get(i);

        return tmp3;
	}

    public static String[] getColNames(TopStatPara2[] rankingPara, String[] colNamesTmp, XTable xt) {
        String[] colNames = xt.getColNames();
        String[] tmp = OrderStat.getColNames(rankingPara[0].filter, colNames);
        tmp = combinColNames(tmp, rankingPara[0].topGroupColNames);
        tmp = combinColNames(tmp, rankingPara[0].valColName);


        for (int i = 1; i < rankingPara.length; i++) {
            tmp = combinColNames(tmp, OrderStat.getColNames(rankingPara[i].filter, colNames));
            tmp = combinColNames(tmp, rankingPara[i].topGroupColNames);
            tmp = combinColNames(tmp, rankingPara[i].valColName);
        }
        if (colNamesTmp != null) {
            tmp = combinColNames(tmp, colNamesTmp);
        }
        String[] tmp1 = new String[tmp.length];
        int k = 0;

        for (String colName : colNames) {
            for (String tmp2 : tmp) {
                if (colName.equals(tmp2)) {
                    tmp1[k] = colName;
                    k++;
                }
            }
        }
        List<String> tmp2 = new ArrayList<String>();
        for (String tmp11 : tmp1) {
            if (tmp11 != null)
                tmp2.add(tmp11);
        }
        String[] tmp3 = new String[tmp2.size()];
        for (int i = 0; i < tmp2.size(); i++)
            tmp3[i] = tmp2.get(i);

        return tmp3;
    }

    private static String[] getColNames(TopStatPara[] rankingPara,  XTable xt){
    	return getColNames(rankingPara, null, xt);
	}

	public static XTable getTopN(XTable xt, int N, String[] keyColNames,
								 String[] monotonicity, String outTableName,JobEventListener jel) throws Exception{
		return getTopN(xt, N, keyColNames, monotonicity, outTableName,System.out,jel);
	}


	public static XTable getTopN(XTable xt, int N, String[] keyColNames,
								 String[] monotonicity, String outTableName,PrintStream ps,JobEventListener jel) throws Exception{
		return getTopN(xt,null,N, keyColNames, monotonicity, outTableName,ps,jel);
	}

	/**
	 *
	 * @param xt
	 * @param partitionInfos
	 * @param N
	 * @param keyColNames
	 * @param monotonicity
	 * @param outTableName
	 * @param ps
	 * @return
	 * @throws Exception
	 */
	public static XTable getTopN(XTable xt,ArrayList<OdpsTablePartition> partitionInfos, int N, String[] keyColNames,
			String[] monotonicity, String outTableName,PrintStream ps,JobEventListener jel) throws Exception {
		
		if (keyColNames.length != monotonicity.length)
			throw new Exception("Invalid parameter");
		
		for (String keyColName: keyColNames) {
			if (OrderStat.findIndexFromName(xt, keyColName)==-1)
				throw new Exception("Invalid parameter");
		}
		
		for (int i= 0; i < monotonicity.length;i++) {
			if (!monotonicity[i].equals("+")&&!monotonicity[i].equals("-"))
				throw new Exception("the" + String.valueOf(i) + "th monotonicity is not + or - !");
		}
		
		if (!xt.isRemote()) {
			int[] mon = new int[monotonicity.length];
			for (int i = 0; i < monotonicity.length; i++) {
				if (monotonicity[i].equals("+"))
					mon[i] = 1;
				else
					mon[i] = -1;
			}
			int[] idxGroup = new int[keyColNames.length];
			for (int i = 0; i < keyColNames.length; i++)
				idxGroup[i] = OrderStat.findIndexFromName(xt,  keyColNames[i]);

			String[] colNames = xt.getColNames();
			Class[] colTypes = xt.getColTypes();
			ArrayList vals = new ArrayList();	
			if (xt.isMTable()) {		
				MTable mt = xt.getMTable().clone();
				
				OrderStat.sortMTable(mt, keyColNames, mon);

				int row = Math.min(N, mt.getRowCount());
				Object[][] dataMT=new Object[row][colNames.length];
				MTableInputStream xis = new MTableInputStream(mt);
				for (int i = 0; i < row; i++)
				{
					xis.read(vals);
					dataMT[i] = vals.toArray();
				}
				xis.close();
				return new XTable(new MTable(colNames, colTypes, dataMT));				
			}
			else
				throw new RuntimeException();
		}
		else {

			String sql = "";
			OdpsTable.create(outTableName, xt.getColNames(), xt.getColTypes());
			if(partitionInfos==null)
				sql = SQLGenerator.generateTopN(xt.getOdpsTable(), N, keyColNames, monotonicity, outTableName);
			else
				sql = SQLGenerator.generateTopN(xt.getOdpsTable(), partitionInfos,N, keyColNames, monotonicity, outTableName);
			SQLExecutor.execSQL(sql,ps,jel);
			return new XTable(new OdpsTable(outTableName));
		}
	}


	public static Percentile percentile(String inputTableName, String colName) throws Exception {
		return percentile(inputTableName, null, null, colName, null, System.out);
	}

	public static Percentile percentile(String inputTableName, String[] partitions, String colName) throws Exception {
		return percentile(inputTableName, partitions, null, colName,  null, System.out);
	}

	public static Percentile percentile(String inputTableName, String colName, PrintStream ps) throws Exception {
		return percentile(inputTableName, null, null, colName, null, ps);
	}

	public static Percentile percentile(String inputTableName, String colName, String tmpRankTableName) throws Exception {
		return percentile(inputTableName, null, null, colName, tmpRankTableName, System.out);
	}

	public static Percentile percentile(String inputTableName, String colName, String tmpRankTableName, PrintStream ps) throws Exception {
		return percentile(inputTableName, null, null, colName, tmpRankTableName, ps);
	}

	public static Percentile percentile(String inputTableName, String[] inputTablePartitions, String colName, String tmpRankTableName) throws Exception {
		return percentile(inputTableName, inputTablePartitions, null, colName, tmpRankTableName, System.out);
	}

	/**
	 *
	 * @param inputTableName
	 * @param inputTablePartitionList
	 * @param expression
	 * @param colName
	 * @param tmpRankTableName
	 * @param ps PrintStream
	 * @return null, if no result is returned directly and the tmpRankTableName is empty
	 * @throws Exception
	 */
	public static Percentile percentile(String inputTableName, String[] inputTablePartitionList,
										String expression, String colName, String tmpRankTableName, PrintStream ps)
			throws Exception {
		OdpsTable otable = new OdpsTable(inputTableName);
		int idx = findIndexFromName(otable.getColNames(), colName);
		Class type = otable.getTypes()[idx];
		List<Object> rst = OdpsTableSort.percentile(inputTableName, idx, inputTablePartitionList, expression, tmpRankTableName, 100, ps);
		if (rst == null) {
			if (tmpRankTableName == null || tmpRankTableName.isEmpty())
				return null;
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			OdpsTableInputStream oti = new OdpsTableInputStream(tmpRankTableName);
			ArrayList r = oti.getRecordTemplate();
			Percentile dpr = new Percentile(type);
			int n = 0;
			while (oti.read(r)){
				if (Double.class == type) {
					dpr.items[n] = (Double) r.get(2);
				} else if (Long.class == type) {
					dpr.items[n] = (Long) r.get(2);
				} else if (Date.class == type) {
					dpr.items[n] = (Date) r.get(2);
				}
				n++;
			}
			oti.close();
			if (n != 101)
				throw new Exception("n != 101");
			dpr.median = dpr.items[(n - 1) / 2];
			dpr.Q1 = dpr.items[(n - 1) / 4];
			dpr.Q3 = dpr.items[3 * (n - 1) / 4];
			dpr.min = dpr.items[0];
			dpr.max = dpr.items[dpr.items.length - 1];
			return dpr;
		} else {
			Percentile dpr = new Percentile(type);
			int n = rst.size();
			if (n != 101)
				throw new Exception("n != 101");
			for (int i = 0; i < n; i++) {
				dpr.items[i] = rst.get(i);
			}
			dpr.median = dpr.items[(n - 1) / 2];
			dpr.Q1 = dpr.items[(n - 1) / 4];
			dpr.Q3 = dpr.items[3 * (n - 1) / 4];
			dpr.min = dpr.items[0];
			dpr.max = dpr.items[dpr.items.length - 1];
			return dpr;
		}
	}


	/** The percentiles of each of the columns, in their order. */
	public static Percentile[] percentile(String inputTableName, String[] inputTablePartitions,
			String[] colNames, String expression) throws Exception {
		Percentile[] pcts = new Percentile[colNames.length];
		for (int i = 0; i < colNames.length; i++) {
			pcts[i] = percentile(inputTableName, inputTablePartitions, expression, colNames[i], null, System.out);
		}
		return pcts;
	}

	/**
	 *
	 * @param inputTableName
	 * @param selectColNames
	 * @param inputTablePartitions
	 * @param expression
	 * @param pctTableName
	 * @throws Exception
	 */
	public static void percentile(String inputTableName,String[] inputTablePartitions, String[] selectColNames,
									 String expression, String pctTableName)throws Exception {

		OdpsTable otable = new OdpsTable(inputTableName);
		String[] colNames;
		if(selectColNames == null || selectColNames.length == 0)
			colNames = otable.colNames;
		else
			colNames = selectColNames;
		Class[] colTypes = new Class[colNames.length];
		for(int i=0;i<colNames.length;i++){
			int index = findIndexFromName(otable.getColNames(), colNames[i]);
			if(index <0 || index>otable.getColNum()-1)
				throw new Exception("col "+ colNames[i] +" does not exist!");
			else if(otable.getTypes()[index] == String.class)
				throw new Exception("unsupport string type!");
			else
				colTypes[i] = otable.getTypes()[index];
		}
		// finished precondition testing
		Percentile[] pctList = new Percentile[colNames.length];
		final CountDownLatch countDownLatch = new CountDownLatch(colNames.length);
		OdpsInputData inputTable = new OdpsInputData(inputTableName);

		int threadSize = 1;
		if(inputTable.getRowSize()<=500000000l)
			threadSize = 20;
		else if(inputTable.getRowSize()<=1000000000l)
			threadSize = 10;
		else if(inputTable.getRowSize()<=5000000000l)
			threadSize = 5;
		else
			threadSize = 1;
		ExecutorService exec = Executors.newFixedThreadPool(threadSize);
		for (int i = 0; i < colNames.length; i++) {
			class MyRunner implements Runnable {

				String inputTableName;
				String[] inputTablePartitions;
				String expression;
				String colName;
				Percentile[] pctList;
				int index;
				CountDownLatch countDownLatch;

				public MyRunner(String inputTableName,
								String[] inputTablePartitions, String expression,
								String colName, Percentile[] pctList,
								int index, CountDownLatch countDownLatch) {

					this.inputTableName = inputTableName;
					this.inputTablePartitions = inputTablePartitions;
					this.expression = expression;
					this.colName = colName;
					this.pctList = pctList;
					this.index = index;
					this.countDownLatch = countDownLatch;
				}

				@Override
				public void run() {

					try {
						pctList[index] = OrderStat.percentile(inputTableName,
								inputTablePartitions, expression, colName, null, System.out);
					} catch (Exception ex) {
						pctList[index] = null;
						Logger.getLogger(OrderStat.class.getName()).log(
								Level.SEVERE, null, ex);
					} finally {
						countDownLatch.countDown();
					}
				}
			}
			;

			Runnable myRunner = new MyRunner(inputTableName, inputTablePartitions,
					expression, colNames[i], pctList, i,
					countDownLatch);
			exec.execute(myRunner);
		}

		countDownLatch.await();
		exec.shutdown();

		String[] colNamesMT = new String[colNames.length+1];
		Class[] colTypesMT = new Class[colNames.length+1];
		colNamesMT[0] = "percentile";
		colTypesMT[0] = Long.class;
		for(int i=1;i<colNames.length+1;i++){
			colNamesMT[i] = colNames[i-1];
			colTypesMT[i] = colTypes[i-1];
		}
		MTable mt = MTable.creatMTable(colNamesMT, colTypesMT);
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MTableOutputStream mtos = new MTableOutputStream(mt);
		for (int i = 0; i < 101; i++) {
			ArrayList rec = mtos.getRecordTemplate();
			rec.set(0, (long) i);
			for (int j = 1; j < colNames.length+1; j++) {
				if(pctList[j-1] == null)
					throw new Exception("percentile job fail!");
				rec.set(j, pctList[j-1].getPercentile(i));
			}
			mtos.write(rec);
		}
		mtos.close();
		mt.Print();
		OdpsTableWriter.write(pctTableName, mt);
	}

	public static int findIndexFromName(XTable xt, String name) throws Exception {

		int idx=-1;
			String[] colNames = xt.getColNames();
			for(int i=0;i<colNames.length;i++)
				if ((name.compareToIgnoreCase(colNames[i]))==0)
				{
					idx=i;
				}
		return idx;
	}

	public static int findIndexFromName(MTable mt, String name) throws  Exception {
		int idx=-1;
		String[] colNames = mt.getColNames();
		for(int i=0;i<colNames.length;i++)
			if ((name.compareToIgnoreCase(colNames[i]))==0)
			{
				idx=i;
			}
		return idx;		
	}
	
	public static int findIndexFromName(String[] colNames, String name)   {
		
		int idx=-1;
		for(int i=0;i<colNames.length;i++)
			if ((name.compareToIgnoreCase(colNames[i]))==0)
			{
				idx=i;
			}
		return idx;		
	}
	
	
	public static int[] findIndexFromNames(XTable xt, String[] writeCols)  throws Exception{
		
		int[] ids = new int[writeCols.length];
		for(int i=0;i<writeCols.length;i++)
			ids[i] = OrderStat.findIndexFromName(xt, writeCols[i]);
		return ids;
	}
	
	
	public static int findIndexFromName(String name, String[] colNames)  {
		
		int idx=-100;
		for(int i=0;i<colNames.length;i++)
			if ((name.compareToIgnoreCase(colNames[i]))==0)
			{
				idx=i;
			}
		return idx;		
	}
	
	public static XTable calcTopStat2(
			String tableName, String tableNameB,String[] joinColNames,String[] joinColNamesB,String[] partitionInfos,
			TopStatPara[] topStatPara,String outputTableName,int k) throws Exception {
		//实现了两张表的合并
		String[] newColNames = OrderStat.getColNames(topStatPara,joinColNames, new XTable(tableName));
		OdpsInputData otj = new OdpsInputData(tableName, partitionInfos,newColNames);
		OdpsInputData otjB = new OdpsInputData(tableNameB);
		long oneInstaceMem = 1024*1024*1000;
		long dataSize = otj.getColSize()*otj.getRowSize()*8;
		int instanceCount = (int)(dataSize/(oneInstaceMem-1024*1024*2*otj.getColSize())+1);
		instanceCount = instanceCount*5;
		if(instanceCount>20000)
			instanceCount=20000;
		String[] colNamesTmp2 = new XTable(tableNameB).getColNames();
		String[] colNamesTmp3 = new String[newColNames.length+colNamesTmp2.length];
		for(int i=0;i<newColNames.length;i++)
			colNamesTmp3[i]=newColNames[i];
		for(int i=0;i<colNamesTmp2.length;i++)
			colNamesTmp3[newColNames.length+i]=colNamesTmp2[i];
		
		
		XTable xt = new XTable(tableName);
		StringBuilder sbd = new StringBuilder();
		sbd.append(topStatPara[0].toString(xt,colNamesTmp3));
		for(int i=1;i<topStatPara.length;i++){
			sbd.append("#");
			sbd.append(topStatPara[i].toString(xt,colNamesTmp3));
		}
		String conditionConfig = sbd.toString();
		
		
		StringBuilder sbd2 = new StringBuilder();
		sbd2.append(topStatPara[0].toString2(xt));
		for(int i=1;i<topStatPara.length;i++){
			sbd2.append("#");
			sbd2.append(topStatPara[i].toString2(xt));
		}
		String conditionConfig2 = sbd2.toString();
		
		
		String joinIdxStr="";
		for(int i=0;i<joinColNames.length;i++){
			joinIdxStr+=String.valueOf(findIndexFromName(joinColNames[i], newColNames));
			if(i!=joinColNames.length-1)
				joinIdxStr+=",";
		}
		String joinIdxStrB="";
		for(int i=0;i<joinColNamesB.length;i++){
			joinIdxStrB+=String.valueOf(findIndexFromName(joinColNamesB[i], colNamesTmp2));
			if(i!=joinColNamesB.length-1)
				joinIdxStrB+=",";
		}
		String resultIdxStr="";
		for(int i=0;i<newColNames.length;i++){
			resultIdxStr+=String.valueOf(i);
			if(i!=newColNames.length-1)
				resultIdxStr+=",";
		}
		String resultIdxStrB="";
		for(int i=0;i<colNamesTmp2.length;i++){
			resultIdxStrB+=String.valueOf(i);
			if(i!=colNamesTmp2.length-1)
				resultIdxStrB+=",";
		}

		int usageCPU = 100;
		int usageMemory = 4000;		

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "ranking_list";
		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("InstanceCount", instanceCount);
		mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
		mapTask.Parameters.put("InputTableJsonStrB", otjB.toJson());
		mapTask.Parameters.put("joinIdxStr", joinIdxStr);
		mapTask.Parameters.put("joinIdxStrB", joinIdxStrB);
		mapTask.Parameters.put("resultIdxStr", resultIdxStr);
		mapTask.Parameters.put("resultIdxStrB", resultIdxStrB);
		mapTask.Parameters.put("conditionConfig", conditionConfig);
		mapTask.Parameters.put("K", String.valueOf(k));
		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri = "package://odps_xlib_dbg_mr_cn/mr_stat";
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "RankingListMapTask";
		mapTask.Parameters.put("/SetLimit/core", "unlimited");

		FuxiTaskNode reduceTask1 = new FuxiTaskNode();
		reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
		reduceTask1.Parameters.put("conditionConfig", conditionConfig);
		reduceTask1.Parameters.put("K", String.valueOf(k));
		reduceTask1.Parameters.put("InputTableJsonStrB", otjB.toJson());
		reduceTask1.Parameters.put("joinIdxStr", joinIdxStr);
		reduceTask1.Parameters.put("joinIdxStrB", joinIdxStrB);
		reduceTask1.Parameters.put("resultIdxStr", resultIdxStr);
		reduceTask1.Parameters.put("resultIdxStrB", resultIdxStrB);
		reduceTask1.Parameters.put("/SetLimit/core", "unlimited");
		reduceTask1.InstanceCount = instanceCount;
		reduceTask1.ExecutableUri = "package://odps_xlib_dbg_mr_cn/mr_stat";
		reduceTask1.Resource.CPU = usageCPU;
		reduceTask1.Resource.Memory = usageMemory;
		reduceTask1.RetryTimes = 5;
		reduceTask1.TaskWorkerClassName = "RankingListReduceTask";
		
		FuxiTaskNode reduceTask2 = new FuxiTaskNode();
		reduceTask2.Parameters.put("conditionConfig", conditionConfig);
		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		OdpsOutputData output = null;
		if (!outputTableName.isEmpty()) {
			String[] colNames = {"thedate"," toprank_id"," if_test"," object_id"," idx"," idx_rank"," idx_last",
					" idx_rank_last"," idx_rank_chg","chg_idx"," idx_up_rank"," idx_down_rank"," added_quantity1"," added_quantity2",
					"added_quantity3","partition_by1","partition_by2","partition_by3","partition_by4","partition_by5"};
			Class[] types = {String.class,long.class,long.class,String.class,double.class,long.class,double.class,
					long.class,long.class,
					double.class,long.class,long.class,String.class,String.class,
					String.class,
					String.class,String.class,String.class,String.class,String.class};
			output = new OdpsOutputData(outputTableName, colNames, types);			
			reduceTask2.Parameters.put("OutputTable", output.toJson());
		}
		reduceTask2.Parameters.put("conditionConfigStr", conditionConfig2);
		reduceTask2.Parameters.put("K", String.valueOf(k));
		reduceTask2.Parameters.put("InputTableJsonStrB", otjB.toJson());
		reduceTask2.Parameters.put("joinIdxStr", joinIdxStr);
		reduceTask2.Parameters.put("joinIdxStrB", joinIdxStrB);
		reduceTask2.Parameters.put("resultIdxStr", resultIdxStr);
		reduceTask2.Parameters.put("resultIdxStrB", resultIdxStrB);
		reduceTask2.InstanceCount = 1;
		reduceTask2.ExecutableUri = "package://odps_xlib_dbg_mr_cn/mr_stat";
		reduceTask2.Resource.CPU = usageCPU;
		reduceTask2.Resource.Memory = usageMemory;
		reduceTask2.RetryTimes = 5;
		reduceTask2.TaskWorkerClassName = "RankingListReduceTask2";
		reduceTask2.Parameters.put("/SetLimit/core", "unlimited");

		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask1", reduceTask1);
		mj.Description.Tasks.put("ReduceTask2", reduceTask2);
		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask1";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask1:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";
		
		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask1:toReduceTask2";
		mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask1";
		mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";
		

		String json = XLibConstant.GSON.toJson(mj);
		String[] calcResult = new String[1];

		Instance.TaskStatus result;
		result = XLibExecutor.syncExec(new MRJson(json), calcResult);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}

		if (!outputTableName.isEmpty())
			return new XTable(outputTableName);

		int len = 3;
		String[] colNames = {"condition","group","value"};
		Class[] colTypes = {String.class,String.class,String.class};
		
		String tmp = new String(Base64.decodeBase64(calcResult[0]));
		String[] split = tmp.split("\\\\\\\\u0003");
		
		if (split.length % len != 0)
			throw new Exception("result error");
		Object data[][] = new Object[split.length / len][len];
		for (int i = 0; i < split.length; i++)
			data[i / len][i % len] = split[i];

		MTable mt = new MTable(colNames, colTypes, data);
		return new XTable(mt);
	}

	public static XTable calcTopStat2(
			String tableName, String tableNameB,String[] joinColNames,String[] joinColNamesB,String[] partitionInfos,
			TopStatPara[] topStatPara,String outputTableName,int k, String outTableDebug,String tableCompare,String comparePartition) throws Exception {
		//与calcTopStat2类似,但ReduceTask1和ReduceTask2引入了比较表tableCompare
		String[] newColNames = OrderStat.getColNames(topStatPara,joinColNames, new XTable(tableName));
		OdpsInputData otj = new OdpsInputData(tableName, partitionInfos,newColNames);
		OdpsInputData otjB = new OdpsInputData(tableNameB);
		long oneInstaceMem = 1024*1024*1000;
		long dataSize = otj.getColSize()*otj.getRowSize()*8;
		int instanceCount = (int)(dataSize/(oneInstaceMem-1024*1024*2*otj.getColSize())+1);
		instanceCount = instanceCount*20;
		if(instanceCount>20000)
			instanceCount=20000;
		String[] colNamesTmp2 = new XTable(tableNameB).getColNames();
		String[] colNamesTmp3 = new String[newColNames.length+colNamesTmp2.length];
		for(int i=0;i<newColNames.length;i++)
			colNamesTmp3[i]=newColNames[i];
		for(int i=0;i<colNamesTmp2.length;i++)
			colNamesTmp3[newColNames.length+i]=colNamesTmp2[i];
		
		
		XTable xt = new XTable(tableName);
		StringBuilder sbd = new StringBuilder();
		sbd.append(topStatPara[0].toString(xt,colNamesTmp3));
		for(int i=1;i<topStatPara.length;i++){
			sbd.append("#");
			sbd.append(topStatPara[i].toString(xt,colNamesTmp3));
		}
		String conditionConfig = sbd.toString();
		
		
		StringBuilder sbd2 = new StringBuilder();
		sbd2.append(topStatPara[0].toString2(xt));
		for(int i=1;i<topStatPara.length;i++){
			sbd2.append("#");
			sbd2.append(topStatPara[i].toString2(xt));
		}
		String conditionConfig2 = sbd2.toString();
		
		
		String joinIdxStr="";
		for(int i=0;i<joinColNames.length;i++){
			joinIdxStr+=String.valueOf(findIndexFromName(joinColNames[i], newColNames));
			if(i!=joinColNames.length-1)
				joinIdxStr+=",";
		}
		String joinIdxStrB="";
		for(int i=0;i<joinColNamesB.length;i++){
			joinIdxStrB+=String.valueOf(findIndexFromName(joinColNamesB[i], colNamesTmp2));
			if(i!=joinColNamesB.length-1)
				joinIdxStrB+=",";
		}
		String resultIdxStr="";
		for(int i=0;i<newColNames.length;i++){
			resultIdxStr+=String.valueOf(i);
			if(i!=newColNames.length-1)
				resultIdxStr+=",";
		}
		String resultIdxStrB="";
		for(int i=0;i<colNamesTmp2.length;i++){
			resultIdxStrB+=String.valueOf(i);
			if(i!=colNamesTmp2.length-1)
				resultIdxStrB+=",";
		}
		OdpsTable ot1 = new OdpsTable(tableName);
		OdpsTable ot2 = new OdpsTable(tableNameB);

		Class[] types = new Class[newColNames.length+colNamesTmp2.length];
		String[] colNames1=new String[newColNames.length+colNamesTmp2.length];
		for(int i=0;i<newColNames.length;i++){
			colNames1[i]= newColNames[i];
			types[i] = ot1.getTypes()[OrderStat.findIndexFromName(newColNames[i], ot1.getColNames())];
		}
		for(int i=0;i<colNamesTmp2.length;i++){
			colNames1[newColNames.length+i]=colNamesTmp2[i]+"_1";
			types[newColNames.length+i] = ot2.getTypes()[OrderStat.findIndexFromName(colNamesTmp2[i], ot2.getColNames())];
		}

		OdpsInputData otj_compare = new OdpsInputData(tableCompare,new String[]{comparePartition});


		int usageCPU = 100;
		int usageMemory = 4000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "ranking_list";
		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("InstanceCount", instanceCount);
		mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
		mapTask.Parameters.put("InputTableJsonStrB", otjB.toJson());
		mapTask.Parameters.put("joinIdxStr", joinIdxStr);
		mapTask.Parameters.put("joinIdxStrB", joinIdxStrB);
		mapTask.Parameters.put("resultIdxStr", resultIdxStr);
		mapTask.Parameters.put("resultIdxStrB", resultIdxStrB);
		mapTask.Parameters.put("conditionConfig", conditionConfig);
		mapTask.Parameters.put("K", String.valueOf(k));
		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri = "package://odps_xlib_dbg_mr_cn/mr_stat";
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "RankingListMapTask";
		mapTask.Parameters.put("/SetLimit/core", "unlimited");

		FuxiTaskNode reduceTask1 = new FuxiTaskNode();
		reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
		reduceTask1.Parameters.put("conditionConfig", conditionConfig);
		reduceTask1.Parameters.put("K", String.valueOf(k));
		reduceTask1.Parameters.put("InputTableJsonStrB", otjB.toJson());
		reduceTask1.Parameters.put("joinIdxStr", joinIdxStr);
		reduceTask1.Parameters.put("joinIdxStrB", joinIdxStrB);
		reduceTask1.Parameters.put("resultIdxStr", resultIdxStr);
		reduceTask1.Parameters.put("resultIdxStrB", resultIdxStrB);

		reduceTask1.Parameters.put("InputTableJsonStrCompare", otj_compare.toJson());

		reduceTask1.Parameters.put("InstanceCount", instanceCount);
		reduceTask1.Parameters.put("/SetLimit/core", "unlimited");
		reduceTask1.InstanceCount = instanceCount;
		reduceTask1.ExecutableUri = "package://odps_xlib_dbg_mr_cn/mr_stat";
		reduceTask1.Resource.CPU = usageCPU;
		reduceTask1.Resource.Memory = usageMemory;
		reduceTask1.RetryTimes = 5;
		reduceTask1.TaskWorkerClassName = "RankingListReduceTask";

		FuxiTaskNode reduceTask2 = new FuxiTaskNode();
		reduceTask2.Parameters.put("conditionConfig", conditionConfig);
		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		OdpsOutputData output = null;
		if (!outputTableName.isEmpty()) {
			String[] colNames = {"thedate"," toprank_id"," if_test"," object_id"," idx"," idx_rank"," idx_last",
					" idx_rank_last"," idx_rank_chg","chg_idx"," idx_up_rank"," idx_down_rank"," added_quantity1"," added_quantity2",
					"added_quantity3","partition_by1","partition_by2","partition_by3","partition_by4","partition_by5"};
			Class[] types1 = {String.class,long.class,long.class,String.class,double.class,long.class,double.class,
					long.class,long.class,
					double.class,long.class,long.class,String.class,String.class,
					String.class,
					String.class,String.class,String.class,String.class,String.class};
			output = new OdpsOutputData(outputTableName, colNames, types1);
			reduceTask2.Parameters.put("OutputTable", output.toJson());
		}
		reduceTask2.Parameters.put("conditionConfigStr", conditionConfig2);
		reduceTask2.Parameters.put("K", String.valueOf(k));
		reduceTask2.Parameters.put("InputTableJsonStrB", otjB.toJson());
		reduceTask2.Parameters.put("joinIdxStr", joinIdxStr);
		reduceTask2.Parameters.put("joinIdxStrB", joinIdxStrB);
		reduceTask2.Parameters.put("resultIdxStr", resultIdxStr);
		reduceTask2.Parameters.put("resultIdxStrB", resultIdxStrB);
		reduceTask2.Parameters.put("InputTableJsonStrCompare", otj_compare.toJson());

		reduceTask2.InstanceCount = instanceCount;
		reduceTask2.ExecutableUri = "package://odps_xlib_dbg_mr_cn/mr_stat";
		reduceTask2.Resource.CPU = usageCPU;
		reduceTask2.Resource.Memory = usageMemory;
		reduceTask2.RetryTimes = 5;
		reduceTask2.TaskWorkerClassName = "RankingListReduceTask2";
		reduceTask2.Parameters.put("/SetLimit/core", "unlimited");

		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask1", reduceTask1);
		mj.Description.Tasks.put("ReduceTask2", reduceTask2);

		mj.Description.Pipes = new FuxiPipeNode[3];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask1";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask1:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask1:toReduceTask2";
		mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask1";
		mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

		mj.Description.Pipes[2] = new FuxiPipeNode();
		mj.Description.Pipes[2].Source.AccessPoint = "ReduceTask1:toReduceTask2Compare";
		mj.Description.Pipes[2].Destination.AccessPoint = "ReduceTask2:fromReduceTask1Compare";
		mj.Description.Pipes[2].Mode = "MODE_MAP_REDUCE";

		String json = XLibConstant.GSON.toJson(mj);
		String[] calcResult = new String[1];

		Instance.TaskStatus result;

		result = XLibExecutor.syncExec(new MRJson(json), calcResult);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}

		if (!outputTableName.isEmpty())
			return new XTable(outputTableName);

		int len = 3;
		String[] colNames = {"condition","group","value"};
		Class[] colTypes = {String.class,String.class,String.class};
		
		String tmp = new String(Base64.decodeBase64(calcResult[0]));
		String[] split = tmp.split("\\\\\\\\u0003");
		
		if (split.length % len != 0)
			throw new Exception("result error");
		Object data[][] = new Object[split.length / len][len];
		for (int i = 0; i < split.length; i++)
			data[i / len][i % len] = split[i];

		MTable mt = new MTable(colNames, colTypes, data);
		return new XTable(mt);
	}

	/**
	 *
	 * @param tableName 源数据表
	 * @param partitionInfos 分区
	 * @param topStatPara
	 * @param outputTableName 输出表
	 * @param outTablePartition
	 * @param tableCompare 比较表
	 * @param comparePartition 比较分区
	 * @param idx_up_rank_limit
	 * @param idx_rank_limit
	 * @return
	 * @throws Exception
	 */
	public static XTable calcTopStat3(
			String tableName,String[] partitionInfos,
			TopStatPara[] topStatPara, String outputTableName,String outTablePartition,
			String tableCompare,String comparePartition,
			int idx_up_rank_limit,int idx_rank_limit) throws Exception {
		return calcTopStat3(tableName, partitionInfos, topStatPara, outputTableName, outTablePartition, tableCompare, comparePartition, idx_up_rank_limit, idx_rank_limit, "");
	}

	/**
	 * 使用mrd框架
	 *
	 * @param tableName 源数据表
	 * @param partitionInfos 分区
	 * @param topStatPara
	 * @param outputTableName 输出表
	 * @param outTablePartition
	 * @param tableCompare 比较表
	 * @param comparePartition 比较分区
	 * @param idx_up_rank_limit
	 * @param idx_rank_limit
	 * @param fillingValues 填充数据
	 * @return
	 * @throws Exception
	 */
	public static XTable calcTopStat3(
			String tableName,String[] partitionInfos,
			TopStatPara[] topStatPara, String outputTableName,String outTablePartition,
			String tableCompare,String comparePartition,
			int idx_up_rank_limit,int idx_rank_limit,String fillingValues) throws Exception {
		//加入了比较表(tableCompare)
		if(outTablePartition==null)
			outTablePartition = "";
		String package_name ="package://odps_xlib_mrd_a/rank_mr_stat";
		String[] newColNames = OrderStat.getColNames(topStatPara,new XTable(tableName));
		OdpsInputData otj = new OdpsInputData(tableName, partitionInfos,newColNames);
		if(otj.getRowSize()<=0)
			throw new Exception("table is empty!");
		long dataSize = otj.getColSize()*otj.getRowSize()*8;
		int instanceCount = ResourceEstimator.getInstanceNum(dataSize*topStatPara.length,false);
		if(instanceCount>20000)
			instanceCount=20000;
		XTable xt = new XTable(tableName);

		StringBuilder sbd = new StringBuilder();
		sbd.append(topStatPara[0].toString(xt,newColNames));
		for(int i=1;i<topStatPara.length;i++){
			sbd.append("#");
			sbd.append(topStatPara[i].toString(xt,newColNames));
		}
		String conditionConfig = sbd.toString();

		StringBuilder sbd2 = new StringBuilder();
		sbd2.append(topStatPara[0].toString2(xt));
		for(int i=1;i<topStatPara.length;i++){
			sbd2.append("#");
			sbd2.append(topStatPara[i].toString2(xt));
		}
		String conditionConfig2 = sbd2.toString();

		OdpsInputData otj_compare = new OdpsInputData(tableCompare,new String[]{comparePartition});

		int usageCPU = 100;
		int usageMemory = 4000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "ranking_list";
		int k=100;
		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("InstanceCount", instanceCount);
		mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
		mapTask.Parameters.put("conditionConfig", conditionConfig);
		mapTask.Parameters.put("K", String.valueOf(k));
		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri =package_name;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "RankingListMapTask";

		FuxiTaskNode reduceTask1 = new FuxiTaskNode();
		reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
		reduceTask1.Parameters.put("conditionConfig", conditionConfig);
		reduceTask1.Parameters.put("K", String.valueOf(k));
		reduceTask1.Parameters.put("InputTableJsonStrCompare", otj_compare.toJson());
		reduceTask1.Parameters.put("InstanceCount", instanceCount);
		reduceTask1.InstanceCount = instanceCount;
		reduceTask1.ExecutableUri = package_name;
		reduceTask1.Resource.CPU = usageCPU;
		reduceTask1.Resource.Memory = usageMemory;
		reduceTask1.RetryTimes = 5;
		reduceTask1.TaskWorkerClassName = "RankingListReduceTask";


		FuxiTaskNode reduceTask2 = new FuxiTaskNode();
		reduceTask2.Parameters.put("conditionConfig", conditionConfig);
		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		OdpsOutputData output = null;
		if (!outputTableName.isEmpty()) {
			String[] colNames = {"thedate"," toprank_id"," if_test"," object_id"," idx"," idx_rank"," idx_last",
					" idx_rank_last"," idx_rank_chg","chg_idx"," idx_up_rank"," idx_down_rank"," added_quantity1"," added_quantity2",
					"added_quantity3","partition_by1","partition_by2","partition_by3","partition_by4","partition_by5"};
			Class[] types = {String.class,long.class,long.class,String.class,double.class,long.class,double.class,
					long.class,long.class,
					double.class,long.class,long.class,String.class,String.class,
					String.class,
					String.class,String.class,String.class,String.class,String.class};
			if(outTablePartition.trim().equals(""))
			{
				output = new OdpsOutputData(outputTableName, colNames, types);
			}
			else{
				String[] targetPartitions=new String[]{outTablePartition};
				output = new OdpsOutputData(outputTableName, targetPartitions,colNames, types);
			}

			reduceTask2.Parameters.put("OutputTable", output.toJson());
			reduceTask2.Parameters.put("OutputTablePartition", outTablePartition);
		}
		reduceTask2.Parameters.put("conditionConfigStr", conditionConfig2);
		reduceTask2.Parameters.put("K", String.valueOf(k));
		reduceTask2.Parameters.put("InputTableJsonStrCompare", otj_compare.toJson());
		reduceTask2.Parameters.put("IdxRankLimit", idx_rank_limit);
		reduceTask2.Parameters.put("IdxUpRankLimit", idx_up_rank_limit);

		reduceTask2.InstanceCount = instanceCount;
		reduceTask2.ExecutableUri = package_name;
		reduceTask2.Resource.CPU = usageCPU;
		reduceTask2.Resource.Memory = usageMemory;
		reduceTask2.RetryTimes = 5;
		reduceTask2.TaskWorkerClassName = "RankingListReduceTask2";

		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		reduceTask2.Parameters.put("FillingValues", fillingValues);

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask1", reduceTask1);
		mj.Description.Tasks.put("ReduceTask2", reduceTask2);

		mj.Description.Pipes = new FuxiPipeNode[3];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask1";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask1:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask1:toReduceTask2";
		mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask1";
		mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

		mj.Description.Pipes[2] = new FuxiPipeNode();
		mj.Description.Pipes[2].Source.AccessPoint = "ReduceTask1:toReduceTask2Compare";
		mj.Description.Pipes[2].Destination.AccessPoint = "ReduceTask2:fromReduceTask1Compare";
		mj.Description.Pipes[2].Mode = "MODE_MAP_REDUCE";

		//允许坏管道（出现shuffle失败时不会导致作业失败）
		mj.Description.HandleBrokenPipe = true;

		String json = XLibConstant.GSON.toJson(mj);
		String[] calcResult = new String[1];

		Instance.TaskStatus result;

		result = XLibExecutor.syncExec(new MRJson(json), calcResult);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}

		if (!outputTableName.isEmpty())
			return new XTable(outputTableName);

		int len = 3;
		String[] colNames = {"condition","group","value"};
		Class[] colTypes = {String.class,String.class,String.class};

		String tmp = new String(Base64.decodeBase64(calcResult[0]));
		String[] split = tmp.split("\\\\\\\\u0003");

		if (split.length % len != 0)
			throw new Exception("result error");
		Object data[][] = new Object[split.length / len][len];
		for (int i = 0; i < split.length; i++)
			data[i / len][i % len] = split[i];

		MTable mt = new MTable(colNames, colTypes, data);
		return new XTable(mt);
	}

	/**
	 * 与calcTopStat3类似，但去掉了比较表（Compare）操作
	 * @param tableName 源数据表
	 * @param partitionInfos 分区
	 * @param topStatPara
	 * @param outputTableName 输出表
	 * @param outTablePartition
	 * @return
	 * @throws Exception
	 */
	public static XTable topStat(String tableName,String[] partitionInfos,
				   TopStatPara[] topStatPara, String outputTableName,String outTablePartition) throws Exception {
		return topStat(tableName, partitionInfos, topStatPara, outputTableName,outTablePartition,null);
	}
	/**
	 * 与calcTopStat3类似，但去掉了比较表（Compare）操作
	 * @param tableName 源数据表
	 * @param partitionInfos 分区
	 * @param topStatPara
	 * @param outputTableName 输出表
	 * @param jel 事件回调接口
	 * @return
	 * @throws Exception
	 */
	public static XTable topStat(String tableName,String[] partitionInfos,
								 TopStatPara[] topStatPara, String outputTableName,String outTablePartition,JobEventListener jel) throws Exception {
		if(outTablePartition==null)
			outTablePartition = "";
		String package_name ="package://odps_xlib_mrd_a/rank_mr_stat_normal";
		String[] newColNames = OrderStat.getColNames(topStatPara,new XTable(tableName));
		OdpsInputData otj = new OdpsInputData(tableName, partitionInfos,newColNames);
		if(otj.getRowSize()<=0)
			throw new Exception("table is empty!");

		long dataSize = otj.getColSize()*otj.getRowSize()*8;
		int instanceCount = ResourceEstimator.getInstanceNum(dataSize*topStatPara.length,false);
		if(instanceCount>20000)
			instanceCount=20000;
		if(jel!=null)
			jel.setInstanceNum(instanceCount*3);

		XTable xt = new XTable(tableName);

		StringBuilder sbd = new StringBuilder();
		sbd.append(topStatPara[0].toString(xt, newColNames));
		for(int i=1;i<topStatPara.length;i++){
			sbd.append("#");
			sbd.append(topStatPara[i].toString(xt, newColNames));
		}
		String conditionConfig = sbd.toString();

		StringBuilder sbd2 = new StringBuilder();
		sbd2.append(topStatPara[0].toString2(xt));
		for(int i=1;i<topStatPara.length;i++){
			sbd2.append("#");
			sbd2.append(topStatPara[i].toString2(xt));
		}
		String conditionConfig2 = sbd2.toString();

		int usageCPU = 100;
		int usageMemory = 4000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "ranking_list";
		int k=100;
		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("InstanceCount", instanceCount);
		mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
		mapTask.Parameters.put("conditionConfig", conditionConfig);
		mapTask.Parameters.put("K", String.valueOf(k));
		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri =package_name;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "RankingListMapTask";

		FuxiTaskNode reduceTask1 = new FuxiTaskNode();
		reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
		reduceTask1.Parameters.put("conditionConfig", conditionConfig);
		reduceTask1.Parameters.put("K", String.valueOf(k));
		reduceTask1.Parameters.put("InstanceCount", instanceCount);
		reduceTask1.InstanceCount = instanceCount;
		reduceTask1.ExecutableUri = package_name;
		reduceTask1.Resource.CPU = usageCPU;
		reduceTask1.Resource.Memory = usageMemory;
		reduceTask1.RetryTimes = 5;
		reduceTask1.TaskWorkerClassName = "RankingListReduceTask";


		FuxiTaskNode reduceTask2 = new FuxiTaskNode();
		reduceTask2.Parameters.put("conditionConfig", conditionConfig);
		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		OdpsOutputData output = null;
		if (!outputTableName.isEmpty()) {
			String[] colNames = {"thedate"," toprank_id"," if_test"," object_id"," idx"," idx_rank"," idx_last",
					" idx_rank_last"," idx_rank_chg","chg_idx"," idx_up_rank"," idx_down_rank"," added_quantity1"," added_quantity2",
					"added_quantity3","partition_by1","partition_by2","partition_by3","partition_by4","partition_by5"};
			Class[] types = {String.class,long.class,long.class,String.class,double.class,long.class,double.class,
					long.class,long.class,
					double.class,long.class,long.class,String.class,String.class,
					String.class,
					String.class,String.class,String.class,String.class,String.class};
			if(outTablePartition.trim().equals(""))
			{
				output = new OdpsOutputData(outputTableName, colNames, types);
			}
			else{
				String[] targetPartitions=new String[]{outTablePartition};
				output = new OdpsOutputData(outputTableName, targetPartitions,colNames, types);
			}

			reduceTask2.Parameters.put("OutputTable", output.toJson());
			reduceTask2.Parameters.put("OutputTablePartition", outTablePartition);
		}
		reduceTask2.Parameters.put("conditionConfigStr", conditionConfig2);
		reduceTask2.Parameters.put("K", String.valueOf(k));

		reduceTask2.InstanceCount = instanceCount;
		reduceTask2.ExecutableUri = package_name;
		reduceTask2.Resource.CPU = usageCPU;
		reduceTask2.Resource.Memory = usageMemory;
		reduceTask2.RetryTimes = 5;
		reduceTask2.TaskWorkerClassName = "RankingListReduceTask2";

		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask1", reduceTask1);
		mj.Description.Tasks.put("ReduceTask2", reduceTask2);

		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask1";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask1:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask1:toReduceTask2";
		mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask1";
		mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

		//允许坏管道（出现shuffle失败时不会导致作业失败）
		mj.Description.HandleBrokenPipe = true;

		String json = XLibConstant.GSON.toJson(mj);
		String[] calcResult = new String[1];

		Instance.TaskStatus result;

		result = XLibExecutor.syncExec(new MRJson(json), calcResult,jel);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}

		if (!outputTableName.isEmpty())
			return new XTable(outputTableName);

		int len = 3;
		String[] colNames = {"condition","group","value"};
		Class[] colTypes = {String.class,String.class,String.class};

		String tmp = new String(Base64.decodeBase64(calcResult[0]));
		String[] split = tmp.split("\\\\\\\\u0003");

		if (split.length % len != 0)
			throw new Exception("result error");
		Object data[][] = new Object[split.length / len][len];
		for (int i = 0; i < split.length; i++)
			data[i / len][i % len] = split[i];

		MTable mt = new MTable(colNames, colTypes, data);
		return new XTable(mt);
	}

	/**
	 * 只使用一个TopStatPara的统计函数
	 * @param tableName
	 * @param partitionInfos
	 * @param topStatPara
	 * @param outputTableName
	 * @param outTablePartition
	 * @return
	 * @throws Exception
	 */
	public static XTable topStatOneGroup(String tableName,String[] partitionInfos,
								 TopStatPara topStatPara, String outputTableName,String outTablePartition) throws Exception {
		return topStatOneGroup(tableName, partitionInfos, topStatPara, outputTableName,outTablePartition,null);
	}
	/**
	 * 只使用一个TopStatPara的统计函数
	 * @param tableName
	 * @param partitionInfos
	 * @param topStatPara
	 * @param outputTableName
	 * @param outTablePartition
	 * @param jel
	 * @return
	 * @throws Exception
	 */
	public static XTable topStatOneGroup(String tableName,String[] partitionInfos,
								 TopStatPara topStatPara, String outputTableName,String outTablePartition,JobEventListener jel) throws Exception {
		if(outTablePartition==null)
			outTablePartition = "";
		String package_name ="package://odps_xlib_mrd_a/rank_mr_stat_normal";
		XTable xt = new XTable(tableName);
		String[] newColNames = OrderStat.getColNames(new TopStatPara[]{topStatPara},xt);
		Class[] colTypes = xt.getColTypes();
		OdpsInputData otj = new OdpsInputData(tableName, partitionInfos,newColNames);

		if(otj.getRowSize()<=0)
			throw new Exception("table is empty!");

		long dataSize = otj.getColSize()*otj.getRowSize()*8;
		int instanceCount = ResourceEstimator.getInstanceNum(dataSize,false);
		if(instanceCount>20000)
			instanceCount=20000;
		if(jel!=null)
			jel.setInstanceNum(instanceCount*3);

		String conditionConfig = topStatPara.toString(xt,newColNames);
		String conditionConfig2 = topStatPara.toString2(xt);

		int usageCPU = 100;
		int usageMemory = 4000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "ranking_list";
		int k=100;
		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("InstanceCount", instanceCount);
		mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
		mapTask.Parameters.put("conditionConfig", conditionConfig);
		mapTask.Parameters.put("K", String.valueOf(k));
		mapTask.Parameters.put("/SetLimit/core", "unlimited");
		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri =package_name;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "RankingListMapTask";

		FuxiTaskNode reduceTask1 = new FuxiTaskNode();
		reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
		reduceTask1.Parameters.put("conditionConfig", conditionConfig);
		reduceTask1.Parameters.put("K", String.valueOf(k));
		reduceTask1.Parameters.put("InstanceCount", instanceCount);
		reduceTask1.InstanceCount = instanceCount;
		reduceTask1.ExecutableUri = package_name;
		reduceTask1.Resource.CPU = usageCPU;
		reduceTask1.Resource.Memory = usageMemory;
		reduceTask1.RetryTimes = 5;
		reduceTask1.TaskWorkerClassName = "RankingListReduceTask";


		FuxiTaskNode reduceTask2 = new FuxiTaskNode();
		reduceTask2.Parameters.put("conditionConfig", conditionConfig);
		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		OdpsOutputData output = null;

		int len = topStatPara.topGroupColNames.length+topStatPara.groupColNames.length+topStatPara.valColName.length+1;
		String[] colNames = new String[len];
		Class[] types = new Class[len];
		for(int j=0;j< topStatPara.groupColNames.length;j++) {
			colNames[j] = "group_" + topStatPara.groupColNames[j];
			types[j] = colTypes[xt.findIndexFromName(topStatPara.groupColNames[j])];
		}
		for(int i=0;i< topStatPara.topGroupColNames.length;i++) {
			colNames[topStatPara.groupColNames.length+i] = "object_" + topStatPara.topGroupColNames[i];
			types[topStatPara.groupColNames.length+i] = colTypes[xt.findIndexFromName(topStatPara.topGroupColNames[i])];
		}
		for(int j=0;j< topStatPara.valColName.length;j++) {
			colNames[topStatPara.topGroupColNames.length+topStatPara.groupColNames.length+j] = topStatPara.function[j] + "_" + topStatPara.valColName[j]+"_"+String.valueOf(j);
			types[topStatPara.topGroupColNames.length+topStatPara.groupColNames.length+j] = Double.class;
		}
		colNames[colNames.length-1] = "rank__";
		types[colNames.length-1] = Long.class;

		if(outTablePartition.trim().equals(""))
		{
			output = new OdpsOutputData(outputTableName, colNames, types);
		}
		else{
			String[] targetPartitions=new String[]{outTablePartition};
			output = new OdpsOutputData(outputTableName, targetPartitions,colNames, types);
		}

		reduceTask2.Parameters.put("OutputTable", output.toJson());
		reduceTask2.Parameters.put("OutputTablePartition",outTablePartition);
		reduceTask2.Parameters.put("conditionConfigStr", conditionConfig2);
		reduceTask2.Parameters.put("K", String.valueOf(k));

		reduceTask2.InstanceCount = instanceCount;
		reduceTask2.ExecutableUri = package_name;
		reduceTask2.Resource.CPU = usageCPU;
		reduceTask2.Resource.Memory = usageMemory;
		reduceTask2.RetryTimes = 5;
		reduceTask2.TaskWorkerClassName = "RankingListReduceTaskSimple";

		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask1", reduceTask1);
		mj.Description.Tasks.put("ReduceTask2", reduceTask2);

		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask1";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask1:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask1:toReduceTask2";
		mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask1";
		mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";


		//允许坏管道（出现shuffle失败时不会导致作业失败）
		mj.Description.HandleBrokenPipe = true;

		String json = XLibConstant.GSON.toJson(mj);
		String[] calcResult = new String[1];

		Instance.TaskStatus result;

		result = XLibExecutor.syncExec(new MRJson(json), calcResult,jel);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}

		return new XTable(outputTableName);

	}


	public static XTable calcTopStat_sort_pre(
			String tableName,String[] partitionInfos,
			TopStatPara[] topStatPara, String outputTableName,String outTablePartition,
			String tableCompare,String comparePartition) throws Exception {
		//加入了比较表(tableCompare)
		String package_name ="package://odps_xlib_mrd_a/rank_mr_stat";
		String[] newColNames = OrderStat.getColNames(topStatPara,new XTable(tableName));
		OdpsInputData otj = new OdpsInputData(tableName, partitionInfos,newColNames);

		long dataSize = otj.getColSize()*otj.getRowSize()*8;
		int instanceCount = ResourceEstimator.getInstanceNum(dataSize*topStatPara.length,false);
		if(instanceCount>20000)
			instanceCount=20000;

		XTable xt = new XTable(tableName);
		StringBuilder sbd = new StringBuilder();
		sbd.append(topStatPara[0].toString(xt,newColNames));
		for(int i=1;i<topStatPara.length;i++){
			sbd.append("#");
			sbd.append(topStatPara[i].toString(xt,newColNames));
		}
		String conditionConfig = sbd.toString();


		StringBuilder sbd2 = new StringBuilder();
		sbd2.append(topStatPara[0].toString2(xt));
		for(int i=1;i<topStatPara.length;i++){
			sbd2.append("#");
			sbd2.append(topStatPara[i].toString2(xt));
		}
		String conditionConfig2 = sbd2.toString();

		OdpsInputData otj_compare = new OdpsInputData(tableCompare,new String[]{comparePartition});

		int usageCPU = 100;
		int usageMemory = 10000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "ranking_list";
		int k=100;
		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("InstanceCount", instanceCount);
		mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
		mapTask.Parameters.put("conditionConfig", conditionConfig);
		mapTask.Parameters.put("InputTableJsonStrCompare", otj_compare.toJson());
		mapTask.Parameters.put("K", String.valueOf(k));
		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri =package_name;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 0;
		mapTask.TaskWorkerClassName = "RankingListMapTaskWithCompareTable";

		FuxiTaskNode reduceTask1 = new FuxiTaskNode();
		reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
		reduceTask1.Parameters.put("conditionConfig", conditionConfig);
		reduceTask1.Parameters.put("K", String.valueOf(k));
		reduceTask1.Parameters.put("InputTableJsonStrCompare", otj_compare.toJson());
		reduceTask1.Parameters.put("InstanceCount", instanceCount);

		OdpsOutputData output = null;
		if (!outputTableName.isEmpty()) {
			String[] colNames = {"thedate"," toprank_id"," if_test"," object_id"," idx"," idx_rank"," idx_last",
					" idx_rank_last"," idx_rank_chg","chg_idx"," idx_up_rank"," idx_down_rank"," added_quantity1"," added_quantity2",
					"added_quantity3","partition_by1","partition_by2","partition_by3","partition_by4","partition_by5"};
			Class[] types = {String.class,long.class,long.class,String.class,double.class,long.class,double.class,
					long.class,long.class,
					double.class,long.class,long.class,String.class,String.class,
					String.class,
					String.class,String.class,String.class,String.class,String.class};
			if(outTablePartition.trim().equals(""))
			{
				output = new OdpsOutputData(outputTableName, colNames, types);
			}
			else{
				String[] targetPartitions=new String[]{outTablePartition};
				output = new OdpsOutputData(outputTableName, targetPartitions,colNames, types);
			}

			reduceTask1.Parameters.put("OutputTable", output.toJson());
			reduceTask1.Parameters.put("OutputTablePartition", outTablePartition);
		}
		reduceTask1.Parameters.put("/SetLimit/core", "unlimited");
		reduceTask1.InstanceCount = instanceCount;
		reduceTask1.ExecutableUri = package_name;
		reduceTask1.Resource.CPU = usageCPU;
		reduceTask1.Resource.Memory = usageMemory;
		reduceTask1.RetryTimes = 0;
		reduceTask1.TaskWorkerClassName = "RankingListReduceTaskWithComputeIdxChg";


		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask1", reduceTask1);

		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask1";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask1:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "MapTask:toReduceTask2";
		mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask1:fromMapTask2";
		mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";


		//允许坏管道（出现shuffle失败时不会导致作业失败）
		mj.Description.HandleBrokenPipe = true;

		String json = XLibConstant.GSON.toJson(mj);
		String[] calcResult = new String[1];

		Instance.TaskStatus result;

		result = XLibExecutor.syncExec(new MRJson(json), calcResult);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}

		if (!outputTableName.isEmpty())
			return new XTable(outputTableName);

		int len = 3;
		String[] colNames = {"condition","group","value"};
		Class[] colTypes = {String.class,String.class,String.class};

		String tmp = new String(Base64.decodeBase64(calcResult[0]));
		String[] split = tmp.split("\\\\\\\\u0003");

		if (split.length % len != 0)
			throw new Exception("result error");
		Object data[][] = new Object[split.length / len][len];
		for (int i = 0; i < split.length; i++)
			data[i / len][i % len] = split[i];

		MTable mt = new MTable(colNames, colTypes, data);
		return new XTable(mt);
	}
	/**
	 * @param tableName
	 * @param partitionInfos
	 * @param topStatPara
	 * @param outputTableName
	 * @param k
	 * @return
	 * @throws Exception
	 */
	public static XTable calcTopStat(String tableName,String[] partitionInfos,
			TopStatPara2[] topStatPara, String outputTableName,int k) throws Exception {

		String package_name ="package://odps_xlib_dbg_mr_cn/mr_stat";
		String[] newColNames = OrderStat.getColNames(topStatPara,null,new XTable(tableName));
		OdpsInputData otj = new OdpsInputData(tableName, partitionInfos,newColNames);
		long oneInstaceMem = 1024*1024*1000;
		long dataSize = otj.getColSize()*otj.getRowSize()*8;

		int instanceCount = (int)(dataSize/(oneInstaceMem-1024*1024*2*otj.getColSize())+1);
		instanceCount = instanceCount*5;
		if(instanceCount>20000)
			instanceCount=20000;
		XTable xt = new XTable(tableName);

		StringBuilder sbd = new StringBuilder();
		sbd.append(topStatPara[0].toString(xt,newColNames));
		for(int i=1;i<topStatPara.length;i++){
			sbd.append("#");
			sbd.append(topStatPara[i].toString(xt,newColNames));
		}
		String conditionConfig = sbd.toString();

		StringBuilder sbd2 = new StringBuilder();
		sbd2.append(topStatPara[0].toString2(xt));
		for(int i=1;i<topStatPara.length;i++){
			sbd2.append("#");
			sbd2.append(topStatPara[i].toString2(xt));
		}
		String conditionConfig2 = sbd2.toString();
		String userName = "xlibuser";

		int usageCPU = 100;
		int usageMemory = 4000;

		int priority = 2000;

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "ranking_list";

		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("InstanceCount", instanceCount);
		mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
		mapTask.Parameters.put("conditionConfig", conditionConfig);
		mapTask.Parameters.put("K", String.valueOf(k));
		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri =package_name;
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "RankingListMapTask_2";
		mapTask.Parameters.put("/SetLimit/core", "unlimited");

		FuxiTaskNode reduceTask1 = new FuxiTaskNode();
		reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
		reduceTask1.Parameters.put("conditionConfig", conditionConfig);
		reduceTask1.Parameters.put("K", String.valueOf(k));
		reduceTask1.Parameters.put("/SetLimit/core", "unlimited");
		reduceTask1.InstanceCount = instanceCount;
		reduceTask1.ExecutableUri = package_name;
		reduceTask1.Resource.CPU = usageCPU;
		reduceTask1.Resource.Memory = usageMemory;
		reduceTask1.RetryTimes = 5;
		reduceTask1.TaskWorkerClassName = "RankingListReduceTask_2";

		FuxiTaskNode reduceTask2 = new FuxiTaskNode();
		reduceTask2.Parameters.put("conditionConfig", conditionConfig);
		reduceTask2.Parameters.put("InputTableJsonStr", otj.toJson());

		OdpsOutputData out = null;
		if (!outputTableName.isEmpty()) {
			String[] colNames = {"col0","col1","col2"};
			Class[] types = {String.class,String.class,String.class};
			out = new OdpsOutputData(outputTableName, colNames, types);
			reduceTask2.Parameters.put("OutputTable", out.toJson());
		}
		reduceTask2.Parameters.put("conditionConfigStr", conditionConfig2);
		reduceTask2.Parameters.put("K", String.valueOf(k));
		reduceTask2.InstanceCount = 1;
		reduceTask2.ExecutableUri = package_name;
		reduceTask2.Resource.CPU = usageCPU;
		reduceTask2.Resource.Memory = usageMemory;
		reduceTask2.RetryTimes = 5;
		reduceTask2.TaskWorkerClassName = "RankingListReduceTask2_2";
		reduceTask2.Parameters.put("/SetLimit/core", "unlimited");

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask1", reduceTask1);
		mj.Description.Tasks.put("ReduceTask2", reduceTask2);
		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask1";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask1:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask1:toReduceTask2";
		mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask1";
		mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";


		String json = XLibConstant.GSON.toJson(mj);
		String[] calcResult = new String[1];

		Instance.TaskStatus result;
		if (out == null){
			result = XLibExecutor.syncExec(new MRJson(json), calcResult);
		}
		else{
			result = XLibExecutor.syncExec(new MRJson(json), calcResult);
		}


		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}

		if (!outputTableName.isEmpty())
			return new XTable(outputTableName);

		int len = 3;
		String[] colNames = {"condition","group","value"};
		Class[] colTypes = {String.class,String.class,String.class};

		String tmp = new String(Base64.decodeBase64(calcResult[0]));
		String[] split = tmp.split("\\\\\\\\u0003");

		if (split.length % len != 0)
			throw new Exception("result error");

		Object data[][] = new Object[split.length / len][len];
		for (int i = 0; i < split.length; i++)
			data[i / len][i % len] = split[i];

		MTable mt = new MTable(colNames, colTypes, data);
		return new XTable(mt);
	}
	/**
	 * 
	 * @param tableName   
	 * @param partitionInfos
	 * @param topStatPara
	 * @param referTableName
	 * @param referPartitionInfos
	 * @param referTopStatPara The topStatPara of the refer table should have no group and filter.  
	 * @param outputTableName
	 * @param k
	 * @return
	 * @throws Exception
	 */
	public static XTable calcTopStatCompare(String tableName,String[] partitionInfos,
			TopStatPara topStatPara,String referTableName,String[] referPartitionInfos, 
			TopStatPara referTopStatPara,String outputTableName,int k) throws Exception {

		String[] newColNames = OrderStat.getColNames(new TopStatPara[]{topStatPara}, new XTable(tableName));
		OdpsInputData otj = new OdpsInputData(tableName, partitionInfos,newColNames);
		String[] newColNamesRefer = OrderStat.getColNames(new TopStatPara[]{referTopStatPara}, new XTable(referTableName));
		OdpsInputData referOtj = new OdpsInputData(referTableName, referPartitionInfos,newColNamesRefer);
		long oneInstaceMem = 1024*1024*1000;
		long dataSize = otj.getColSize()*otj.getRowSize()*8;
		int instanceCount = (int)(dataSize/(oneInstaceMem-1024*1024*2*otj.getColSize())+1);
		dataSize = referOtj.getColSize()*referOtj.getRowSize()*8;
		instanceCount += (int)(dataSize/(oneInstaceMem-1024*1024*2*referOtj.getColSize())+1);
		
		if(instanceCount>20000)
			instanceCount=20000;
		instanceCount = 5*instanceCount;
		XTable xt = new XTable(tableName);
		XTable xtRefer = new XTable(referTableName);
		StringBuilder sbd = new StringBuilder();
		sbd.append(referTopStatPara.toString(xtRefer,newColNamesRefer));
		sbd.append("#");
		sbd.append(topStatPara.toString(xt, newColNames));
		String conditionConfig = sbd.toString();
		
		StringBuilder sbd2 = new StringBuilder();
		sbd2.append(topStatPara.toString2(xt));
		sbd2.append("#");
		sbd2.append(referTopStatPara.toString2(xt));
		String conditionConfig2 = sbd2.toString();
		

		int usageCPU = 100;
		int usageMemory = 4000;		

		FuxiJobNode mj = new FuxiJobNode();
		mj.Name = "ranking_list_compare";
		FuxiTaskNode mapTask = new FuxiTaskNode();
		mapTask.Parameters.put("InstanceCount", instanceCount);
		mapTask.Parameters.put("InputTableJsonStr", otj.toJson());
		mapTask.Parameters.put("InputTableJsonStrB", referOtj.toJson());
		mapTask.Parameters.put("conditionConfig", conditionConfig);
		mapTask.InstanceCount = instanceCount;
		mapTask.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		mapTask.Resource.CPU = usageCPU;
		mapTask.Resource.Memory = usageMemory;
		mapTask.RetryTimes = 5;
		mapTask.TaskWorkerClassName = "RankingListMapTaskCompare";
		mapTask.Parameters.put("/SetLimit/core", "unlimited");

		FuxiTaskNode reduceTask1 = new FuxiTaskNode();
		reduceTask1.Parameters.put("InputTableJsonStr", otj.toJson());
		reduceTask1.Parameters.put("InputTableJsonStrB", referOtj.toJson());
		reduceTask1.Parameters.put("conditionConfig", conditionConfig);
		reduceTask1.Parameters.put("K", String.valueOf(k));
		reduceTask1.Parameters.put("/SetLimit/core", "unlimited");
		reduceTask1.InstanceCount = instanceCount;
		reduceTask1.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		reduceTask1.Resource.CPU = usageCPU;
		reduceTask1.Resource.Memory = usageMemory;
		reduceTask1.RetryTimes = 5;
		reduceTask1.TaskWorkerClassName = "RankingListReduceTaskCompare";
		
		FuxiTaskNode reduceTask2 = new FuxiTaskNode();
		reduceTask2.Parameters.put("conditionConfig", conditionConfig);
	
		OdpsOutputData out = null;
		if (!outputTableName.isEmpty()) {
			String[] colNames = {"condition","groupValue","tableValue","referTableValue","value"};
			Class[] types = {String.class,String.class,String.class,String.class,String.class};
			out = new OdpsOutputData(outputTableName, colNames, types);			
			reduceTask2.Parameters.put("OutputTable", out.toJson());
		}
		reduceTask2.Parameters.put("conditionConfigStr", conditionConfig2);
		reduceTask2.Parameters.put("K", String.valueOf(k));
		reduceTask2.InstanceCount = 1;
		reduceTask2.ExecutableUri = "package://odps_xlib_mr_matrix/mr_stat";
		reduceTask2.Resource.CPU = usageCPU;
		reduceTask2.Resource.Memory = usageMemory;
		reduceTask2.RetryTimes = 5;
		reduceTask2.TaskWorkerClassName = "RankingListReduceTaskCompare2";
		reduceTask2.Parameters.put("/SetLimit/core", "unlimited");

		mj.Description.Tasks.put("MapTask", mapTask);
		mj.Description.Tasks.put("ReduceTask1", reduceTask1);
		mj.Description.Tasks.put("ReduceTask2", reduceTask2);
		mj.Description.Pipes = new FuxiPipeNode[2];
		mj.Description.Pipes[0] = new FuxiPipeNode();
		mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask1";
		mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask1:fromMapTask";
		mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";
		mj.Description.Pipes[1] = new FuxiPipeNode();
		mj.Description.Pipes[1].Source.AccessPoint = "ReduceTask1:toReduceTask2";
		mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask2:fromReduceTask1";
		mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

		String json = XLibConstant.GSON.toJson(mj);
		String[] calcResult = new String[1];

		Instance.TaskStatus result;
		result = XLibExecutor.syncExec(new MRJson(json), calcResult);

		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception(result.getStatus() + calcResult[0]);
		}

		if (!outputTableName.isEmpty())
			return new XTable(outputTableName);

		int len = 5;
		String[] colNames = {"condition","groupValue","tableValue","referTableValue","value"};
		Class[] colTypes = {String.class,String.class,String.class,String.class,String.class};
		
		String tmp = new String(Base64.decodeBase64(calcResult[0]));
		String[] split = tmp.split("\\\\\\\\u0003");
		
		if (split.length % len != 0)
			throw new Exception("result error");
		Object data[][] = new Object[split.length / len][len];
		for (int i = 0; i < split.length; i++)
			data[i / len][i % len] = split[i];

		MTable mt = new MTable(colNames, colTypes, data);
		return new XTable(mt);
	}
}
