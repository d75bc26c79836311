/*
 * Builds a scatter plot matrix for a set of table columns. A Summary run over the chosen columns
 * (all columns when none are given) writes to a temporary table and supplies both the correlations
 * and the statistics the regressions are trained on. A sample of up to scatterSampleSize rows is
 * read separately. The result is an n by n grid with column names on the diagonal, a regression
 * model with the sample attached below it, and the summary's correlation above it. The temporary
 * table is dropped once the grid is built.
 */
package com.aliyun.odps.xlib.statistics.scatterplotmatrix;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.regression.LinearRegression;
import com.aliyun.odps.xlib.regression.LinearRegressionModel;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scatter Plot Matrix View
 * Call statistics.Summary, then jFreeChart package 
 * 
 *  **/
public class ScatterPlotMatrixAnalyzer {

    //The size of the scatter plot sampling
    private int scatterSampleSize = 200;
	
   /**
    * 散点图矩阵分析
    */
   public ScatterPlotMatrixOutput doAnalysis(XTable xtable, List<String> analysisColumns, String[] selectedPartitions, JobEventListener jel) throws Exception
   {
       SummaryResultTable dataSRT;
       // A fresh temporary name receives the summary output and is dropped at the end of
       // doAnalysis.
       String tmpSrtTableName = XLibSession.getTempTableName(); 
       if(null == analysisColumns)
       {
          dataSRT = Summary.calc(xtable.tableName, selectedPartitions, null, tmpSrtTableName,jel);
          // With no column list, the summary's own column order decides the matrix order.
          analysisColumns = Arrays.asList(dataSRT.colNames);
       } else{
          dataSRT = Summary.calc(xtable.tableName, selectedPartitions, analysisColumns.toArray(new String[0]), tmpSrtTableName, jel);
       }
       
       //Get the sample data
       MTable sampleData = generateSampleData(analysisColumns, xtable, selectedPartitions);
       
       // A null list was replaced above by the columns the summary covers.
       int columnNumber = analysisColumns.size();
       ScatterPlotUnit[][] scatterMatrix =  new ScatterPlotUnit[columnNumber][columnNumber];
       // One-element predictor array, refilled with column j before each regression.
       String[] columnName = new String[1];
       for(int i = 0;i < columnNumber;i++)
       {
           for(int j = 0;j < columnNumber;j++)
           {
               if(i == j)
               {
                   //对角线的情况，返回的是字段
                   ScatterPlotColumnNameUnit columnNameUnit = new ScatterPlotColumnNameUnit(analysisColumns.get(i));
                   scatterMatrix[i][j] = columnNameUnit;
               }
               if(i > j)
               {
                   //对角线左下方的情况,返回的是字段与字段的线性回归结果类
                   columnName[0] = analysisColumns.get(j);
                   
                   try {
                       // Column i is passed as the second argument and column j as the only
                       // predictor. The fit comes from the shared summary, not from the sample,
                       // which is only attached for plotting.
                       LinearRegressionModel tempLiRResult = LinearRegression.train(dataSRT, analysisColumns.get(i), columnName, "");
                       tempLiRResult.setSampleTable(sampleData);
                       ScatterPlotLinearUnit scatterLinearUnit = new ScatterPlotLinearUnit(tempLiRResult);
                       scatterMatrix[i][j] = scatterLinearUnit;
                   } catch (Exception e) {
                       // A singular-matrix failure is rethrown with a message naming both columns;
                       // any other exception propagates unchanged.
                       if(e.getMessage().equals("Matrix is singular."))
                       {
                          throw new Exception("Matrix is singular." + analysisColumns.get(i) + " and " + analysisColumns.get(j) + " are illegal for ScatterPlotMatrix" ,e);
                       }else
                       {
                          throw e;
                       }
                   }
               }
               if(i < j)
               {
                   //对角线右上方的情况，返回的是两两字段间的相关系数
                   ScatterPlotCorrUnit corrUnit = new ScatterPlotCorrUnit(dataSRT.getCorr()[dataSRT.findIndex(analysisColumns.get(i))][dataSRT.findIndex(analysisColumns.get(j))]);
                   scatterMatrix[i][j] = corrUnit;    
               }
           }
       }
       // Reached only when every cell was built without an exception.
       OdpsTable.dropTempTable(tmpSrtTableName);
       return new ScatterPlotMatrixOutput(scatterMatrix);
   }
   
   /**
    * generate the sample data for the table
    * @param analysisColumns
    * @param xtable
    * @return tableName 对应的样本数据
    */
   private MTable generateSampleData(List<String> analysisColumns, XTable xtable, String[] partitions)
   {
       // Returns null if anything fails, because exceptions are logged rather than thrown.
       MTable sampleData = null;
       String[] colNames = analysisColumns.toArray(new String[0]);
       Class[] colTypes = new Class[analysisColumns.size()];
       try{
           //获取字段的类型
           for(int i = 0;i < colNames.length;i++)
           {
               // Each column's type is taken from the source table by name; it decides below
               // whether a value is read as Double or Long.
               colTypes[i] = xtable.getColTypes()[xtable.findIndexFromName(colNames[i])];
           }
           //读取样本数据 
           //每次只从一个分区中读取数据，读完后再切换到下一个分区
           
           OdpsTableInputStream xtis = null;
           // With no partitions the whole table is read; otherwise reading starts at partitions[0]
           // and moves on one partition at a time.
           int partitionIndex = 0;//当前读取的分区
           //没有指定分区时读取整表，否则从第一个分区开始读取
           if(partitions.length == 0 )
           {
              xtis = new OdpsTableInputStream(new OdpsTable(xtable.tableName), null, 10000, analysisColumns.toArray(new  String[0]));
           } else {
              xtis = new OdpsTableInputStream(new OdpsTable(xtable.tableName), partitions[partitionIndex], 10000, analysisColumns.toArray(new  String[0]));
           }
           ArrayList r = xtis.getRecordTemplate();
           ArrayList<Object[]> datas = new ArrayList<Object[]>();
           // At most scatterSampleSize (200) rows are collected, taken in read order starting from
           // the first partition rather than at random.
           for(int i = 0;i < scatterSampleSize;i++)
           {
               Object[] data = null;
               if(xtis.read(r))
               {
                   data = new Object[analysisColumns.size()];
                   for(int j = 0; j < colNames.length;j++)
                   {
                       // The stream was opened with the same column list, so the record follows
                       // the analysisColumns order and this index equals j when the names are
                       // distinct.
                       if(r.get(analysisColumns.indexOf(colNames[j])) == null)
                       {
                           // Nulls become NaN for both types, so a Long column's sample can hold
                           // Double NaN values.
                           if(colTypes[j] == Double.class) 
                           {
                               data[j] = Double.NaN;
                           }else{
                               data[j] = Double.NaN;
                           }
                       }else{
                           if(colTypes[j] == Double.class)
                           {
                               data[j] = ((Double)r.get(analysisColumns.indexOf(colNames[j]))).doubleValue();
                           }else{
                               // Non-Double columns must hold Long values; otherwise the cast
                               // throws and the whole sample is lost.
                               data[j] = ((Long)r.get(analysisColumns.indexOf(colNames[j]))).longValue();
                           }
                       }                       
                   }
               }else{
                   // A failed read moves to the next partition and retries the same sample slot;
                   // with no partitions left, sampling stops.
                   if(partitions.length <= partitionIndex + 1)
                   {
                       break;
                   }else{
                       partitionIndex++;
                       xtis = new OdpsTableInputStream(new OdpsTable(xtable.tableName), partitions[partitionIndex], 10000, analysisColumns.toArray(new  String[0]));
                       i--;
                       continue;
                   }
               }
               // Only rows that were actually read are added.
               datas.add(data);
           }
           // The table has fewer than 200 rows when the data runs out, and it uses the source
           // column names and types.
           sampleData = new MTable(colNames,colTypes,datas);
       }catch(Exception ex)
       {
           Logger.getLogger(ScatterPlotMatrixAnalyzer.class.getName()).log(Level.SEVERE, null, ex);
       }
       return sampleData;
   }
}
