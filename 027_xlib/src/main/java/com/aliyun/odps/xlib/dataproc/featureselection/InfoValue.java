/*
 * Computes information value, information gain, Gini gain and gain ratio for each feature of an
 * ODPS table or dense matrix, optionally with a WOE table, by checking parameters and running a
 * MapReduce job. The two shorter calc overloads fill in defaults and delegate to the
 * twelve-argument calc. That overload turns filterType into symbol/value arrays for
 * calcByXLibTask. calcByXLibTask validates the input, resolves the selected columns, defines the
 * output schemas and sizes the mapper and reducer counts. It then packs map-side and reduce-side
 * parameter maps, runs the job synchronously and throws if the job does not end in SUCCESS.
 */
package com.aliyun.odps.xlib.dataproc.featureselection;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.classification.randomforest.Rule;
import com.aliyun.odps.xlib.classification.randomforest.Utils;
import com.aliyun.odps.xlib.common.OdpsDataFormat;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.TableUtil;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InfoValue  {

	/**
	 * value() is compared directly with the caller's int algrithmType during validation, so these
	 * codes must stay distinct from -1, which calcByXLibTask treats as "unset".
	 */
	public enum AlgType{
		//PERCENTAIL and BINARY are passed to the job as algrithmType 0 and 1
		PERCENTAIL(0), BINARY(1);
		private int mIndex=-1;
        AlgType(int index){
        	mIndex=index;
        }
        public int value(){
        	return mIndex;
        }
	};
	
	/**
	 * 计算信息值。
	 * 
	 * @param inputTable  输入数据表名。可以为定性或者定量数据，最后一列为label列，取值0,1。
	 * @param outputTable 输出信息值表，具体请查看PAI系统操作文档。
	 * @param labelName label列的列名。
	 * @param nDivide 原始数据的分桶数(2~100)，默认10。
	 * @param missingType 对缺失值的处理方法， 0：缺失值单独建立桶；1：缺失值自动捆绑到概率接近的桶，概率相同自动捆绑到数量最少的桶；
	 * 					           2：缺失值捆绑到最后一个桶；1：缺失值捆绑到第一个桶。
	 * @param missingReplace 用于缺失值替换的数值。
	 * @param filterType  对缺失值采用的策略，若为0，则不进行缺省值过滤；若为1，则对缺省值大于0的特征滤除；若为2，对缺省值大于等于1的特征滤除；其他值不支持。 
	 *                    缺省值指没有根据指定missingReplace进行自动替换的用户缺失域，而NULL域是一定会被NULL域过滤器滤除的。
	 * @param woe 建立woe表，如果传入空字符串，则不建立woe表。
	 */
	public static void calc(String inputTable, String outputTable, String labelName, int nDivide, int missingType, double missingReplace, int filterType, String woe) throws Exception {
	
		// Resolves the single label column name to its index through the table schema and takes
		// the first element, so the lookup runs before any of the parameter checks in
		// calcByXLibTask.
		int labelIndex=TableUtil.getSelectedColsIndex(inputTable, new String[]{labelName})[0];
		//labelIndex =-1,表示labelIndex为输入table的最后一列
		calc(inputTable,outputTable,labelIndex,nDivide,missingType,missingReplace,filterType,woe);
	}
	/**
	 * 计算信息值。
	 * 
	 * @param inputTable  输入数据表名。可以为定性或者定量数据，最后一列为label列，取值0,1。
	 * @param outputTable 输出信息值表，具体请查看PAI系统操作文档。
	 * @param labelIndex 表示labelIndex为输入table的最后一列
	 * @param nDivide 原始数据的分桶数(2~100)，默认10。
	 * @param missingType 对缺失值的处理方法， 0：缺失值单独建立桶；1：缺失值自动捆绑到概率接近的桶，概率相同自动捆绑到数量最少的桶；
	 * 					           2：缺失值捆绑到最后一个桶；1：缺失值捆绑到第一个桶。
	 * @param missingReplace 用于缺失值替换的数值。
	 * @param filterType  对缺失值采用的策略，若为0，则不进行缺省值过滤；若为1，则对缺省值大于0的特征滤除；若为2，对缺省值大于等于1的特征滤除；其他值不支持。 
	 *                    缺省值指没有根据指定missingReplace进行自动替换的用户缺失域，而NULL域是一定会被NULL域过滤器滤除的。
	 * @param woe 建立woe表，如果传入空字符串，则不建立woe表。
	 */
	public static void calc(String inputTable,String outputTable,int labelIndex, int nDivide,int missingType,double missingReplace,int filterType,String woe) throws Exception{
		 // Fills defaults: no feature list, defaultIVStep -1 so it is never sent to the job,
		 // PERCENTAIL as algorithm, and no listener. Because the algorithm is PERCENTAIL, a
		 // non-empty woe name does produce a WOE table here.
		 calc(inputTable,outputTable,null,labelIndex,-1,AlgType.PERCENTAIL.value(),nDivide,missingType,missingReplace,filterType,woe,null);
	}
	/**
	 * 计算信息值。
	 * 
	 * @param inputTable  输入数据表名。可以为定性或者定量数据，最后一列为label列，取值0,1。
	 * @param outputTable 输出信息值表，具体请查看PAI系统操作文档。
	 * @param labelIndex 表示labelIndex为输入table的最后一列
	 * @param nDivide 原始数据的分桶数(2~100)，默认10。
	 * @param missingType 对缺失值的处理方法， 0：缺失值单独建立桶；1：缺失值自动捆绑到概率接近的桶，概率相同自动捆绑到数量最少的桶；
	 * 					           2：缺失值捆绑到最后一个桶；1：缺失值捆绑到第一个桶。
	 * @param missingReplace 用于缺失值替换的数值。
	 * @param filterType  对缺失值采用的策略，若为0，则不进行缺省值过滤；若为1，则对缺省值大于0的特征滤除；若为2，对缺省值大于等于1的特征滤除；其他值不支持。 
	 *                    缺省值指没有根据指定missingReplace进行自动替换的用户缺失域，而NULL域是一定会被NULL域过滤器滤除的。
	 * @param woe 建立woe表，如果传入空字符串，则不建立woe表。
	 * @param defaultIVStep InfoValue param, -1 or within [0,1]
	 * @param algrithmType 0:PERCENTAIL 1:BINARY, -1 to leave unset
	 */
	public static void calc(String inputTable,String outputTable,String featuresIdx,int labelIndex, double defaultIVStep,int algrithmType,int nDivide,int missingType,double missingReplace,int filterType,String woe,JobEventListener jel) throws Exception{
		int[] filterSybmol;
		double[] filterSybmolValue;		
		// Each supported filterType yields zero or one symbol/value pair: 0 gives none, 1 gives
		// UNEQUAL against 0, and 2 gives GREATER against 0. These pairs later become the
		// percentailFilter string.
		if(filterType==0) {
			filterSybmol=null;
			filterSybmolValue=null;
		}
		else if(filterType==1) {
			filterSybmol=new int[1];
			filterSybmolValue=new double[1];
			filterSybmol[0]=Rule.Symbol.UNEQUAL.value();
			filterSybmolValue[0]=0;
		}
		else if(filterType==2) {
			filterSybmol=new int[1];
			filterSybmolValue=new double[1];
			filterSybmol[0]=Rule.Symbol.GREATER.value();
			filterSybmolValue[0]=0;
		}
		else {
			// Any other filterType is rejected here, before any table metadata is read.
			throw new Exception("filterType not support yet!");
		}
		calcByXLibTask(inputTable, outputTable, featuresIdx, labelIndex, defaultIVStep, algrithmType, nDivide, missingType, missingReplace, filterSybmol, filterSybmolValue, woe, jel);
	}
	private static void calcByXLibTask(String inputTable,String outputTable, String featuresIdx, int labelIndex, double defaultIVStep, int algrithmType,
			int nDivide,  int missingType,
			double missingReplace,int[] filterSybmol, double[] filterSybmolValue, String woe, JobEventListener jel)throws Exception{
		// "0" marks table input and "1" marks any other format; percentailFilter stays empty when
		// no filter pair is given.
		String inputType="0";
		String percentailFilter="";
		boolean isWoe=false;
		// column names of the selected features, sent for table input
		String featuresColNames="";
		if(inputTable==null||inputTable.isEmpty()||outputTable==null||outputTable.isEmpty()){
			throw new Exception("Parameter should have input table name, output table name and features .");
		}
		// -1 is the sentinel for "not set" and skips the range check; for example 0.5 passes and
		// 1.5 throws.
		if(defaultIVStep!=-1&&(defaultIVStep<0||defaultIVStep>1)){
			throw new Exception("defaultIVStep "+defaultIVStep+" is out of bound![0,1]");
		}
		
		if(algrithmType!=-1&&algrithmType!=AlgType.PERCENTAIL.value()&&algrithmType!=AlgType.BINARY.value()){
			throw new Exception("algrithmType "+algrithmType+" should be "+AlgType.PERCENTAIL.value()+" or "+AlgType.BINARY.value());
		}
		
		// WOE output is only built for PERCENTAIL; with BINARY or -1, a woe table name is ignored.
		if(algrithmType==AlgType.PERCENTAIL.value()&&woe!=null&&!woe.isEmpty()){
			isWoe=true;
		}
		// Accepts 2 to 100 buckets inclusive.
		if(nDivide<=1||nDivide>100){
			throw new Exception("nDivide "+nDivide+" is out of bound [2,100]");
		}
		
		//end of processing paramaters
		
		if(isWoe&&outputTable.compareToIgnoreCase(woe)==0){
			throw new Exception("outputTable and woe table have the same name");
		}
		
		//get the number of cols
		OdpsTable inputTableMeta = new OdpsTable(inputTable);
		
		if (inputTableMeta.isVirtualView()) {
			throw new Exception("unsupport view for input");
		}
		OdpsInputData inputTableData=new  OdpsInputData(inputTable,true);
	
		//check labelsIdx
		if(labelIndex!=-1){
			if(inputTableData.getFormat()==OdpsDataFormat.TABLE){
				if (labelIndex<=-1|| labelIndex>=inputTableMeta.getColNum()){
					throw new Exception("labelsIdx "+labelIndex+" is out of bound![0,"+inputTableMeta.getColNum()+")");			
				}		
			}else{
				if (labelIndex<=-1|| labelIndex>=inputTableData.getColSize()){
					throw new Exception("labelsIdx "+labelIndex+" is out of bound![0,"+inputTableData.getColSize()+")");			
				}		
			}
		}
		
		// Rejects empty input before the sizing step below divides by the row count.
		if (inputTableData.getRowSize()==0)
			throw new Exception("input is empty ");
		if (inputTableData.getType().compareTo("dense")!=0)
			throw new Exception("input must be table or dense matrix ");
		//get input,if format is table check col type and set selectedCols,if format is csv ,set inputType=“1”
		if(inputTableData.getFormat()==OdpsDataFormat.TABLE){
			inputType="0";
			int allColSize = inputTableMeta.getColNum();
			List<Integer> selectedCols=new ArrayList<Integer>();
			// featuresIdx is a comma-separated list of column indexes. The label is appended last,
			// or the last table column when labelIndex is -1, and only feature names go into
			// featuresColNames.
			if(featuresIdx!=null&&!featuresIdx.isEmpty()){
				String[]tmp=featuresIdx.split(",");			
				for(int i=0;i<tmp.length;i++){
					selectedCols.add(Integer.parseInt(tmp[i]));
					if(i!=0)
						featuresColNames+=",";
					featuresColNames+=inputTableMeta.getColNames()[Integer.parseInt(tmp[i])];
				}
				if (labelIndex!=-1)
					selectedCols.add(labelIndex);
				else
					selectedCols.add(allColSize-1);		
			}
			if(selectedCols.size()!=0) {
				int selectColSize = selectedCols.size();
				// The checks read the result of sortByIndex as the selected indexes in ascending
				// order: the first and last entries bound the range, and equal neighbours reveal
				// duplicates. For example, features "3,1" with label 3 give 1,3,3 and throw.
				Integer[] selectedColsIndex=Utils.<Integer>sortByIndex(selectedCols, true);		
				if(selectedColsIndex[0]<0 || selectedColsIndex[selectedColsIndex.length-1] >=allColSize) {
					throw new Exception("featuresIdx or labelsIdx  is out of Bound!");
				}			
				for(int i=0;i<selectedColsIndex.length-1;i++){	
					if(selectedColsIndex[i].intValue()==selectedColsIndex[i+1].intValue()){
						throw new Exception("invalid parameters: featuresIdx has duplicate or labelsIdx is in featuresIdx!");
					}
				}	
				int[] inputSelectedColIndex=new int[selectedCols.size()];
				for(int i=0;i<selectedCols.size();i++){
					inputSelectedColIndex[i]=selectedCols.get(i);
				}
				// selectedCols keeps its original order, so the label stays last and labelIndex
				// becomes its position within the selection. For example, features "4,2" with
				// label 0 give [4,2,0] and labelIndex 2.
				inputTableData.setSelectedColsIndex(inputSelectedColIndex);
				labelIndex=selectColSize-1;		
			}
			else {
				// Without a feature list every column is selected, the label column included, and
				// labelIndex keeps its original value.
				for(int i=0;i<allColSize;i++){
					selectedCols.add(i);		
					if(i!=0)
						featuresColNames+=",";
					featuresColNames+=inputTableMeta.getColNames()[i];
				}						
			}
			// Each selected column, label included, must be double, bigint or boolean.
			for(int i=0;i<selectedCols.size();i++){						
				Class tmp=inputTableMeta.types[selectedCols.get(i)];
				if(tmp!=Double.class&&tmp!=Long.class&&tmp!=Boolean.class){
					throw new Exception("input table col type must be double or bigint or boolean!");
				}
			}		
		}else{
			// Non-table input skips the featuresIdx handling and the type checks.
			inputType="1";
		}
		
		//cols not to large than 10M
		if(inputTableData.getColSize()>10000000){
			throw new Exception("cols is more than 10,000,000 !");
		}
				
		//	outputTable
		String[] nodeName=new String[]{"featureindex","infoggain","ginigain","infogainrate","iv"};
		Class[]nodeType=new Class[]{Long.class,Double.class,Double.class,Double.class,Double.class};
		
		//table input reports feature names instead of indexes
		if(inputTableData.getFormat()==OdpsDataFormat.TABLE){
			nodeName=new String[]{"feature","infoggain","ginigain","infogainrate","iv"};
			nodeType=new Class[]{String.class,Double.class,Double.class,Double.class,Double.class};
		}
		
		OdpsOutputData outputData=new OdpsOutputData(outputTable,nodeName,nodeType);
		OdpsOutputData outputDataWoe=null;
		
		// The WOE schema follows the same rule: a Long var_index for non-table input and a String
		// var_name for table input.
		if(isWoe){
			String[] nodeNameWoe=new String[]{"var_index","seg_var","var_range","population","n_event_attr",			
					"n_nonevent_attr","event_rate","p_nonevent","p_event","woe"};	
			Class[] nodeTypeWoe=new Class[]{Long.class,Double.class,String.class,Double.class,Double.class,
					Double.class,Double.class,Double.class,Double.class,Double.class};
			
			//table input reports feature names instead of indexes
			if(inputTableData.getFormat()==OdpsDataFormat.TABLE){
				nodeNameWoe=new String[]{"var_name","seg_var","var_range","population","n_event_attr",			
						"n_nonevent_attr","event_rate","p_nonevent","p_event","woe"};	
				nodeTypeWoe=new Class[]{String.class,Double.class,String.class,Double.class,Double.class,
						Double.class,Double.class,Double.class,Double.class,Double.class};
			}
			outputDataWoe=new OdpsOutputData(woe,nodeNameWoe,nodeTypeWoe);
			
		}

		//process paramater filterSybmol and filterSybmolValue
		if(filterSybmol!=null) {
			for(int  i=0;i<filterSybmol.length;i++) {
				if(i!=0) 
					percentailFilter+=";";
				percentailFilter+=(""+filterSybmol[i]+","+filterSybmolValue[i]);
			}
		}
		
		
		long rows = inputTableData.getRowSize();
		long cols = inputTableData.getColSize();
		double factor = 0;
		int groupCount = 1;
		long maxRecordSize=10000000L;
		long maxReduceMem  = 2147483648L;
		// factor caps the sampled rows near maxRecordSize, so rows*factor equals min(rows,
		// 10,000,000). For example, 20,000,000 rows give factor 0.5.
		factor = (double)maxRecordSize/(double)rows;
		
		if(factor>1){
			factor =1;
		}
		if(factor<=0){
			throw new Exception("factor is less than 0!");
		}
		// Because rows*factor is at most 10,000,000, kCols is at least 2147483648/80,000,000 = 26,
		// so the division below never divides by zero. For example, 1,000,000 rows give kCols 268,
		// and 1000 columns then need 1000/268+1 = 4 reducers.
		int kCols = (int)(maxReduceMem/(rows*factor*8));		
		int reduceInstanceNum = (int) (cols/kCols)+1;
			
		//more than 100 reducers: split map work into groups
		if(reduceInstanceNum>100){
			groupCount = reduceInstanceNum/100;
		}
			
		// Mapper count is estimated from 8 bytes per cell, scaled by groupCount, and capped at
		// MAX_MAP_COUNT.
		int mapInstanceNum=groupCount*ResourceEstimator.getInstanceNum(rows*cols*8, false);
		
		if(mapInstanceNum>XLibConstant.MAX_MAP_COUNT)
			mapInstanceNum=XLibConstant.MAX_MAP_COUNT;
		
		// Map-side parameters; labelIndex is omitted when it is still -1.
		HashMap hsParaMap=new HashMap();
		
		hsParaMap.put("InputTable", inputTableData.toJson());
		hsParaMap.put("InputType", inputType);
		hsParaMap.put("randomFactor",factor);
		hsParaMap.put("K", reduceInstanceNum);
		hsParaMap.put("groupCount", groupCount);
		if(labelIndex!=-1)
			hsParaMap.put("labelIndex", labelIndex);
		// Reduce-side parameters; defaultIVStep and algrithmType are only sent when they are not
		// the -1 sentinel.
		HashMap hsParaReduce=new HashMap();
		
		hsParaReduce.put("maxRecordSize", maxRecordSize);
		hsParaReduce.put("OutputTable", outputData.toJson());
		if(defaultIVStep!=-1)
			hsParaReduce.put("defaultIVStep", defaultIVStep);
		if(algrithmType!=-1)
			hsParaReduce.put("algrithmType", algrithmType);
		hsParaReduce.put("nDivide", nDivide);
		hsParaReduce.put("missingType", missingType);
		hsParaReduce.put("missingReplace", missingReplace);
		hsParaReduce.put("percentailFilter", percentailFilter);
		if(isWoe)
			hsParaReduce.put("woe",outputDataWoe.toJson());
		//table input reports feature names instead of indexes
		if(inputTableData.getFormat()==OdpsDataFormat.TABLE)
			hsParaReduce.put("featuresColNames", featuresColNames );
		
		
		// One-slot array handed to syncExec; its first element is read into the error message when
		// the job fails.
		String[] calcResult = new String[1];
		String jobName = "InformationValue";
		MRJson jsonMR = MRJsonBuilder.getFeatureReductionJson(
				jobName,
				"package://odps_xlib_mr_matrix/mr_decision_tree",
				mapInstanceNum,
				reduceInstanceNum,
				hsParaMap,
				hsParaReduce);
		// The listener learns the total instance count before the job is submitted.
		if (jel != null) {
			jel.setInstanceNum(mapInstanceNum+reduceInstanceNum);
		}
		Instance.TaskStatus result = XLibExecutor.syncExec(jsonMR, calcResult, jel);

		// Any final status other than SUCCESS becomes an exception carrying the reason returned by
		// the executor.
		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("InfoValue train failed! Reason:" + calcResult[0]); 
		}		
	}
}
