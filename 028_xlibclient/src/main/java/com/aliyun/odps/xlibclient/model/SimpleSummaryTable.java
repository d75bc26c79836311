/*
 * Holds one column's summary statistics as text: one private String per statistic, each with a
 * plain getter and setter, and no parsing, validation or defaults. COL_NAMES spells the same 25
 * names the fields use, in the order the fields are declared.
 */
package com.aliyun.odps.xlibclient.model;

/**
 * One row of a simple summary result table: the statistics of one column, as text. COL_NAMES
 * holds the result table's columns in their order.
 */
public class SimpleSummaryTable {
	/**
	 * Order and spelling here must stay in step with the field list below. Nothing in this class
	 * ties a name to its field, so adding or renaming a statistic means changing both places.
	 */
	public static final String[] COL_NAMES = {
			"colname", "count", "missingcount", "nancount", "positiveinfinitycount", "negativeinfinitycount", "totalcount", "min", "max", "mean", "variance",
			"standarddeviation", "standarderror", "skewness", "kurtosis", "moment2", "moment3", "moment4",
			"centralmoment2", "centralmoment3", "centralmoment4", "sum", "sum2", "sum3", "sum4" };

	/**
	 * Every field starts as null and stays null until its setter is called, so a getter on an
	 * unset statistic returns null, not an empty string or zero.
	 */
	private String colname;
	private String count;
	/**
	 * missingcount, nancount and the two infinity counts are stored next to count and totalcount,
	 * but nothing here checks that they add up.
	 */
	private String missingcount;
	private String nancount;
	private String positiveinfinitycount;
	private String negativeinfinitycount;
	private String totalcount;
	private String min;
	private String max;
	private String mean;
	private String variance;
	private String standarddeviation;
	private String standarderror;
	private String skewness;
	private String kurtosis;
	/**
	 * The raw and central moments sit beside variance, skewness and kurtosis. None is derived from
	 * another here, so each must be set on its own, and they can disagree if set inconsistently.
	 */
	private String moment2;
	private String moment3;
	private String moment4;
	private String centralmoment2;
	private String centralmoment3;
	private String centralmoment4;
	/**
	 * sum through sum4 are separate fields numbered like the moments, each stored exactly as
	 * given.
	 */
	private String sum;
	private String sum2;
	private String sum3;
	private String sum4;

	/**
	 * Getters and setters pass the String reference straight through; a setter overwrites any
	 * earlier value and accepts null.
	 */
	public String getColname() {
		return colname;
	}

	public void setColname(String colname) {
		this.colname = colname;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getMissingcount() {
		return missingcount;
	}

	public void setMissingcount(String missingcount) {
		this.missingcount = missingcount;
	}

	public String getNancount() {
		return nancount;
	}

	public void setNancount(String nancount) {
		this.nancount = nancount;
	}

	public String getPositiveinfinitycount() {
		return positiveinfinitycount;
	}

	public void setPositiveinfinitycount(String positiveinfinitycount) {
		this.positiveinfinitycount = positiveinfinitycount;
	}

	public String getNegativeinfinitycount() {
		return negativeinfinitycount;
	}

	public void setNegativeinfinitycount(String negativeinfinitycount) {
		this.negativeinfinitycount = negativeinfinitycount;
	}

	public String getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(String totalcount) {
		this.totalcount = totalcount;
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public String getMean() {
		return mean;
	}

	public void setMean(String mean) {
		this.mean = mean;
	}

	public String getVariance() {
		return variance;
	}

	public void setVariance(String variance) {
		this.variance = variance;
	}

	public String getStandarddeviation() {
		return standarddeviation;
	}

	public void setStandarddeviation(String standarddeviation) {
		this.standarddeviation = standarddeviation;
	}

	public String getStandarderror() {
		return standarderror;
	}

	public void setStandarderror(String standarderror) {
		this.standarderror = standarderror;
	}

	public String getSkewness() {
		return skewness;
	}

	public void setSkewness(String skewness) {
		this.skewness = skewness;
	}

	public String getKurtosis() {
		return kurtosis;
	}

	public void setKurtosis(String kurtosis) {
		this.kurtosis = kurtosis;
	}

	public String getMoment2() {
		return moment2;
	}

	public void setMoment2(String moment2) {
		this.moment2 = moment2;
	}

	public String getMoment3() {
		return moment3;
	}

	public void setMoment3(String moment3) {
		this.moment3 = moment3;
	}

	public String getMoment4() {
		return moment4;
	}

	public void setMoment4(String moment4) {
		this.moment4 = moment4;
	}

	public String getCentralmoment2() {
		return centralmoment2;
	}

	public void setCentralmoment2(String centralmoment2) {
		this.centralmoment2 = centralmoment2;
	}

	public String getCentralmoment3() {
		return centralmoment3;
	}

	public void setCentralmoment3(String centralmoment3) {
		this.centralmoment3 = centralmoment3;
	}

	public String getCentralmoment4() {
		return centralmoment4;
	}

	public void setCentralmoment4(String centralmoment4) {
		this.centralmoment4 = centralmoment4;
	}

	public String getSum() {
		return sum;
	}

	public void setSum(String sum) {
		this.sum = sum;
	}

	public String getSum2() {
		return sum2;
	}

	public void setSum2(String sum2) {
		this.sum2 = sum2;
	}

	public String getSum3() {
		return sum3;
	}

	public void setSum3(String sum3) {
		this.sum3 = sum3;
	}

	public String getSum4() {
		return sum4;
	}

	public void setSum4(String sum4) {
		this.sum4 = sum4;
	}
}
