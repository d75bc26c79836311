/*
 * Accumulates the non-null count, the missing count, sums of the first four powers and a min/max
 * pair for one column, whose type is fixed by a code letter. It then hands these to a
 * SummaryResultCol. Callers construct it with the code, feed each value through Visit, then call
 * FinalResult. Visit(Object) routes a boxed value to the matching primitive overload, and every
 * overload throws unless its type matches the code chosen at construction. Only the min/max pair
 * for that type is updated.
 */
package com.aliyun.odps.xlib.statistics;

/**
 * A group of measure statistics, can be used in the Summary operation
 *
 */
class MeasureIterator{
	/**
	 * Type code, one of D, F, I, L, S, B or C, checked in the constructor and never reassigned; it
	 * selects which min/max pair is live and which Visit overload accepts values.
	 */
	char dataType;
	/**
	 * count holds the values that reached a typed Visit overload; countMissing holds the nulls
	 * passed to Visit(Object).
	 */
	long count;
	long countMissing;
	
	/**
	 * Running sums of each value and its square, cube and fourth power, all kept in double even
	 * for long input, so long values beyond 2^53 are rounded; visiting the ints 2 and 3 ends with
	 * 5, 13, 35 and 97.
	 */
	public double sum;
	double sum2;
	double sum3;
	double sum4;
	/**
	 * Only the pair matching dataType ever moves; the others keep Java's default of zero, and for
	 * code C no pair is used.
	 */
	public int minInt;
	public int maxInt;
	public long minLong;
	public long maxLong;
	public float minFloat;
	public float maxFloat;
	public double minDouble;
	public double maxDouble;
	public short minShort;
	public short maxShort;
	public byte minByte;
	public byte maxByte;
	
	public MeasureIterator(char dataType) throws Exception
	{	
		if (dataType != 'F' && dataType != 'D' && dataType != 'I'
				&& dataType != 'L' && dataType != 'S' && dataType != 'B'&& dataType != 'C')
			throw new Exception("dataType must be D, F, I, L, S, Cor B!");
					
		this.dataType = dataType;
		this.sum = 0;
		this.sum2 = 0;
		this.sum3 = 0;
		this.sum4 = 0;
		this.count = 0;
		this.countMissing = 0;
		
		// Seeds min with the type's largest value and max with its smallest so the first visited
		// value replaces both; if nothing is visited these sentinels are what FinalResult reports,
		// and code C falls through with zeros.
		if (dataType == 'D')
		{
			this.minDouble = Double.POSITIVE_INFINITY;
			this.maxDouble = Double.NEGATIVE_INFINITY;
		}
		else if (dataType == 'F')
		{
			this.minFloat = Float.POSITIVE_INFINITY;
			this.maxFloat = Float.NEGATIVE_INFINITY;
		}
		else if (dataType == 'I')
		{
			this.minInt = Integer.MAX_VALUE;
			this.maxInt = Integer.MIN_VALUE;
		}
		else if (dataType == 'L')
		{
			this.minLong = Long.MAX_VALUE;
			this.maxLong = Long.MIN_VALUE;
		}
		else if (dataType == 'S')
		{
			this.minShort = Short.MAX_VALUE;
			this.maxShort = Short.MIN_VALUE;	
		}
		else if (dataType == 'B')
		{
			this.minByte = Byte.MAX_VALUE;
			this.maxByte = Byte.MIN_VALUE;
		}
	}
	/**
	 * A null is counted as missing and touches no sum. Otherwise the exact runtime class picks the
	 * overload, so a B column must be fed Byte objects: an Integer reaches Visit(int) and throws
	 * there. Any unlisted class throws.
	 */
	public void Visit(Object o) throws Exception {
		if (o == null)
		{
			countMissing ++;
			return;
		}
		
		if (o.getClass() == String.class){
			Visit((String)o);
		}
		else if(o.getClass() == Byte.class){
			Visit(((Byte)o).byteValue());
		}
		else if(o.getClass() == Short.class){
			Visit(((Short)o).shortValue());
		}
		else if(o.getClass() == Integer.class){
			Visit(((Integer)o).intValue());
		}
		else if(o.getClass() == Long.class){
			Visit(((Long)o).longValue());
		}
		else if(o.getClass() == Float.class){
			Visit(((Float)o).floatValue());
		}
		else if(o.getClass() == Double.class){
			Visit(((Double)o).doubleValue());
		}
		else{
			throw new Exception("Not valid class type!");
		}		
	}

	/**
	 * Same scheme as every numeric overload: update min/max, add the four powers, then count. A
	 * NaN fails both comparisons, so it leaves min/max alone but turns every sum into NaN.
	 */
	public void Visit(double item) throws Exception {
		if ('D' == dataType){
			if (item < minDouble){
				minDouble = item;
			}
			if (item > maxDouble) {
				maxDouble = item;
			}
			
			double doubleValue = item;
			sum += doubleValue;
			sum2 += doubleValue * doubleValue;
			sum3 += doubleValue * doubleValue * doubleValue;
			sum4 += doubleValue * doubleValue * doubleValue * doubleValue;
		
			count++;
		}
		else
			throw new Exception("The dataType must be D!");
	}
	
	public void Visit(int item) throws Exception {
		if ('I' == dataType) {
			if (item < minInt)
				minInt = item;
			if (item > maxInt)
				maxInt = item;
			
			double doubleValue = (double) item;
			sum += doubleValue;
			sum2 += doubleValue * doubleValue;
			sum3 += doubleValue * doubleValue * doubleValue;
			sum4 += doubleValue * doubleValue * doubleValue * doubleValue;
		
			count++;
		}
		else
			throw new Exception("The dataType must be I!");
	}
	public void Visit(long item) throws Exception {
		if ('L' == dataType) {
			if (item < minLong)
				minLong = item;
			if (item > maxLong)
				maxLong = item;
	
			double doubleValue = (double) item;
			sum += doubleValue;
			sum2 += doubleValue * doubleValue;
			sum3 += doubleValue * doubleValue * doubleValue;
			sum4 += doubleValue * doubleValue * doubleValue * doubleValue;
			
			count++;
		}
		else
			throw new Exception("The dataType must be L!");
	}
	

	public void Visit(float item) throws Exception {
		if ('F' == dataType) {
			if (item < minFloat)
				minFloat = item;
			if (item > maxFloat)
				maxFloat = item;

			double doubleValue = (double) item;
			sum += doubleValue;
			sum2 += doubleValue * doubleValue;
			sum3 += doubleValue * doubleValue * doubleValue;
			sum4 += doubleValue * doubleValue * doubleValue * doubleValue;

			count++;
		}
		else
			throw new Exception("The dataType must be F!");
	}
	
	public void Visit(short item) throws Exception {
		if ('S' == dataType) {
			if (item < minShort)
				minShort = item;
			if (item > maxShort)
				maxShort = item;

			double doubleValue = (double) item;
			sum += doubleValue;
			sum2 += doubleValue * doubleValue;
			sum3 += doubleValue * doubleValue * doubleValue;
			sum4 += doubleValue * doubleValue * doubleValue * doubleValue;

			count++;
		}
		else
			throw new Exception("The dataType must be S!");
	}

	public void Visit(byte item) throws Exception {
		if ('B' == dataType) {
			if (item < minByte)
				minByte = item;
			if (item > maxByte)
				maxByte = item;

			double doubleValue = (double) item;
			sum += doubleValue;
			sum2 += doubleValue * doubleValue;
			sum3 += doubleValue * doubleValue * doubleValue;
			sum4 += doubleValue * doubleValue * doubleValue * doubleValue;

			count++;
		}
		else
			throw new Exception("The dataType must be B!");
	}
	
	/**
	 * Strings are only counted, with no sums or extremes kept for code C.
	 */
	public void Visit(String item) throws Exception {
		if ('C' == dataType){
			count++;
		}
		else
			throw new Exception("The dataType must be C!");
	}
	
	/**
	 * Packs min/max into longs: integral types are widened, D passes the raw IEEE bit pattern and
	 * F the float bits sign-extended by the cast, so for D and F the longs are bit patterns rather
	 * than numbers; for C both stay 0.
	 */
	public void FinalResult(SummaryResultCol target) {
		long minReal = 0, maxReal = 0;
		
		if(dataType == 'D'){
			minReal = Double.doubleToLongBits(minDouble);
			maxReal = Double.doubleToLongBits(maxDouble);
		}else if(dataType == 'F'){
			minReal = (long)Float.floatToIntBits(minFloat);
			maxReal = (long)Float.floatToIntBits(maxFloat);
		}else if (dataType == 'L'){
			minReal = minLong;
			maxReal = maxLong;
		}else if (dataType == 'S'){
			minReal = (long)minShort;
			maxReal = (long)maxShort;
		}else if (dataType == 'B'){
			minReal = (long)minByte;
			maxReal = (long)maxByte;
		}else if (dataType == 'I'){
			minReal = (long)minInt;
			maxReal = (long)maxInt;
		}
	
		// The first count passed covers every value seen, nulls included: 5 values plus 2 nulls
		// give 7, 5 and 2.
		target.init(this.dataType, this.count + this.countMissing, this.count, countMissing, 0l, 0l, 0l, 
				this.sum, this.sum2, this.sum3, this.sum4, minReal, maxReal);		
	}
}
