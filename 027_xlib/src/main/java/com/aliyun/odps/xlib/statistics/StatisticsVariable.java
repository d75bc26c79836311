/*
 * Enumerates per-column summary statistics and reads the matching field out of a SummaryResultCol.
 * The count statistics are returned for any data type. A Date column yields only mean, min and
 * max, formatted as timestamps, and NaN for every other statistic. Numeric columns return the raw
 * field values.
 */
package com.aliyun.odps.xlib.statistics;

import java.text.SimpleDateFormat;
import java.util.Date;

public enum StatisticsVariable{	
	countTotal,    // 统计总数
	count, //不包括nan和infinity
	countMissValue, //缺失值个数
	countNanValue, //nan的个数
	countPositiveInfinity, //正无穷大的个数
	countNegativInfinity, //负无穷大的个数
	sum,
	sum2,
	sum3,
	sum4,
	mean,
	variance,
	standardDeviation,
	cv, //变异系数
	standardError, //样本标准误
	min,
	max,
	range,  // 极差,最大值和最小值的差
	moment2, // n阶原点矩
	moment3,
	moment4,
	centralMoment2, // n阶中心矩
	centralMoment3,
	centralMoment4,
	skewness, //偏度
	kurtosis; //峰度
	
    /**
     * Count checks run before the Date check, so Date columns still report their counts; a null
     * sVar matches no branch and falls through to the end.
     */
    public static Object value(StatisticsVariable sVar, SummaryResultCol src) 
                                    throws Exception {
		// A new formatter is created on every call, so none is shared between threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(sVar == StatisticsVariable.count){
			return src.count;
		}else if(sVar == StatisticsVariable.countTotal){
			return src.countTotal;
		}else if(sVar == StatisticsVariable.countMissValue){
			return src.countMissValue;
		}else if(sVar == StatisticsVariable.countNanValue){
			return src.countNanValue;
		}else if(sVar == StatisticsVariable.countNegativInfinity){
			return src.countNegativInfinity;
		}else if(sVar == StatisticsVariable.countPositiveInfinity){
			return src.countPositiveInfinity;
		}
		
		if(src.dataType == Date.class) {
			if(sVar == StatisticsVariable.mean){
                // The mean is held as a double of milliseconds; the long cast drops the fraction
                // before formatting.
                return dateFormat.format(new Date((long) src.mean));
            }else if(sVar == StatisticsVariable.min){
                return  dateFormat.format(src.min);
            }else if(sVar == StatisticsVariable.max){
                return dateFormat.format(src.max);
            } else {
            	return Double.NaN;
            }
		} 
		
		if(sVar == StatisticsVariable.sum){
			return src.sum;
		}else if(sVar == StatisticsVariable.sum2){
			return src.sum2;
		}else if(sVar == StatisticsVariable.sum3){
			return src.sum3;
		}else if(sVar == StatisticsVariable.sum4){
			return src.sum4;
		}else if(sVar == StatisticsVariable.mean){
			return src.mean;
		}else if(sVar == StatisticsVariable.variance){
			return src.variance;
		}else if(sVar == StatisticsVariable.standardDeviation){
			return src.standardDeviation;
		}else if(sVar == StatisticsVariable.cv){
			return src.cv;
		}else if(sVar == StatisticsVariable.standardError){
			return src.standardError;
		}else if(sVar == StatisticsVariable.min){
			return src.min;
		}else if(sVar == StatisticsVariable.max){
			return src.max;
		}else if(sVar == StatisticsVariable.range){
			return src.range;
		}else if(sVar == StatisticsVariable.moment2){
			return src.moment2;
		}else if(sVar == StatisticsVariable.moment3){
			return src.moment3;
		}else if(sVar == StatisticsVariable.moment4){
			return src.moment4;
		}else if(sVar == StatisticsVariable.centralMoment2){
			return src.centralMoment2;
		}else if(sVar == StatisticsVariable.centralMoment3){
			return src.centralMoment3;
		}else if(sVar == StatisticsVariable.centralMoment4){
			return src.centralMoment4;
		}else if(sVar == StatisticsVariable.skewness){
			return src.skewness;
		}else if(sVar == StatisticsVariable.kurtosis){
			return src.kurtosis;
		}else if(sVar == StatisticsVariable.cv){
			return src.cv;
		} 
		
		// Every constant is handled above, so this is reached only when sVar is null.
		return null;

	}
}
