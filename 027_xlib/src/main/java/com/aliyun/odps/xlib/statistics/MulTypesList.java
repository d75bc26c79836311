/*
 * Holds a mixed-type row as one list per Java type plus a string of type codes recording the order
 * in which values were added. Add appends a code and stores the value in its list. getValues and
 * getID walk the code string with a separate cursor per list to rebuild that order, either as an
 * Object array or as a comma-joined key. equals and hashCode compare the code string and every
 * list, so rows with the same values in the same order act as equal keys.
 */
package com.aliyun.odps.xlib.statistics;

import java.util.ArrayList;

class MulTypesList{

	public ArrayList<Float> floatData;
	public ArrayList<Integer> intData;
	public ArrayList<Long> longData;
	public ArrayList<Double> doubleData;
	public ArrayList<String> stringData;
	public ArrayList<Byte> byteData;
	public ArrayList<Short> shortData;
	/**
	 * One letter per added value in insertion order: I, L, D, F, S, B, or C for strings. Its
	 * length is the row size, and each letter's count must equal its list's size for the readers
	 * to stay in range.
	 */
	public String dataTypes;
	
	/**
	 * After Add(3), Add("a"), Add(2.5) the codes are ICD and the result is {3, "a", 2.5}; each
	 * list is read through its own cursor, and any code other than the six numeric letters reads
	 * from stringData.
	 */
	Object[] getValues(){
		Object[] data = new Object[this.dataTypes.length()];
		
		int i;
		int countLong = 0;
		int countInt = 0;
		int countFloat = 0;
		int countDouble = 0;
		int countByte = 0;
		int countString = 0;
		int countShort = 0;
		
		for(i = 0; i < this.dataTypes.length(); i++){
			if(this.dataTypes.charAt(i) == 'L'){
				data[i] = this.longData.get(countLong++);
			}else if(this.dataTypes.charAt(i) == 'I'){
				data[i] = this.intData.get(countInt++);
			}
			else if(this.dataTypes.charAt(i) == 'D'){
				data[i] = this.doubleData.get(countDouble++);
			}
			else if(this.dataTypes.charAt(i) == 'F'){
				data[i] = this.floatData.get(countFloat++);
			}
			else if(this.dataTypes.charAt(i) == 'S'){
				data[i] = this.shortData.get(countShort++);
			}
			else if(this.dataTypes.charAt(i) == 'B'){
				data[i] = this.byteData.get(countByte++);
			}			
			else{
				data[i] = this.stringData.get(countString++);
			}						
		}
		
		return data;
	}
	
	public MulTypesList() {
		floatData = new ArrayList<Float>();
		intData = new ArrayList<Integer>();
		longData = new ArrayList<Long>();
		doubleData = new ArrayList<Double>();
		byteData = new ArrayList<Byte>();
		stringData = new ArrayList<String>();
		shortData = new ArrayList<Short>();
		dataTypes = "";
	}
	
	public String DataTypes(){
		return dataTypes;
	}
	
	/**
	 * Builds the key in insertion order, 3,a,2.5 for the row above, then drops the trailing comma;
	 * with no values added the string is empty and substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getID(){
		int i;
		int countLong = 0;
		int countInt = 0;
		int countFloat = 0;
		int countDouble = 0;
		int countByte = 0;
		int countString = 0;
		int countShort = 0;
		String ID = "";
		
		for(i = 0; i < this.dataTypes.length(); i++){
			if(this.dataTypes.charAt(i) == 'L'){
				ID += this.longData.get(countLong++) + ",";
			}else if(this.dataTypes.charAt(i) == 'I'){
				ID += this.intData.get(countInt++) + ",";
			}
			else if(this.dataTypes.charAt(i) == 'D'){
				ID += this.doubleData.get(countDouble++) + ",";
			}
			else if(this.dataTypes.charAt(i) == 'F'){
				ID += this.floatData.get(countFloat++) + ",";		
			}
			else if(this.dataTypes.charAt(i) == 'S'){
				ID += this.shortData.get(countShort++) + ",";	
			}
			else if(this.dataTypes.charAt(i) == 'B'){
				ID += this.byteData.get(countByte++) + ",";		
			}
			else{
				ID += this.stringData.get(countString++) + ",";	
			}						
		}
		
		return ID.substring(0, ID.length() - 1);
	}
	
	/**
	 * A primitive short or byte argument has no exact primitive overload and widens to Add(int),
	 * so it is recorded as I; only boxed Short and Byte reach the S and B overloads.
	 */
	public void Add(float data) {
		this.dataTypes = this.dataTypes.concat("F");
		this.floatData.add(data);
	}
	public void Add(double data) {
		this.dataTypes = this.dataTypes.concat("D");
		this.doubleData.add(data);
	}
	public void Add(int data) {
		this.dataTypes = this.dataTypes.concat("I");
		this.intData.add(data);
	}
	public void Add(long data) {
		this.dataTypes = this.dataTypes.concat("L");
		this.longData.add(data);
	}
	
	public void Add(Short data) {
		this.dataTypes = this.dataTypes.concat("S");
		this.shortData.add(data);
	}
	
	public void Add(Byte data) {
		this.dataTypes = this.dataTypes.concat("B");
		this.byteData.add(data);
	}
	
	public void Add(String data) {
		this.dataTypes = this.dataTypes.concat("C");
		this.stringData.add(data);
	}
	
	/**
	 * Dispatches on the exact runtime class: a null argument throws NullPointerException from
	 * getClass, and any other class throws. Unlike the primitive overloads, this path records
	 * boxed Short and Byte as S and B.
	 */
	public void Add(Object data) throws Exception {
		if(data.getClass() == Integer.class){
			this.dataTypes = this.dataTypes.concat("I");
			this.intData.add((Integer)data);
		}else if(data.getClass() == Long.class){
			this.dataTypes = this.dataTypes.concat("L");
			this.longData.add((Long)data);
		}else if(data.getClass() == Double.class){
			this.dataTypes = this.dataTypes.concat("D");
			this.doubleData.add((Double)data);
		}else if(data.getClass() == Float.class){
			this.dataTypes = this.dataTypes.concat("F");
			this.floatData.add((Float)data);
		}else if(data.getClass() == Short.class){
			this.dataTypes = this.dataTypes.concat("S");
			this.shortData.add((Short)data);
		}else if(data.getClass() == Byte.class){
			this.dataTypes = this.dataTypes.concat("B");
			this.byteData.add((Byte)data);
		}else if(data.getClass() == String.class){
			this.dataTypes = this.dataTypes.concat("C");
			this.stringData.add((String)data);
		}else{
			throw new Exception("Not valid data type!");
		}
	}
	
	/**
	 * Mixes the code string's hash with every value, list by list in a fixed order, multiplying by
	 * 37 at each step; longs and double bit patterns are folded to an int by XOR of their two
	 * halves.
	 */
	@Override
	public int hashCode() {
		int result = 17;
	         
		result = 37 * result + this.dataTypes.hashCode();
		
		for (int i = 0; i < this.intData.size(); i++){
			result = 37 * result + this.intData.get(i).intValue();
		}
			
		for (int i = 0; i < this.longData.size(); i++){
			long temp = this.longData.get(i).longValue();
	         result = 37 * result + (int)(temp ^ (temp >>> 32));
		}
		   
		for (int i = 0; i < this.floatData.size(); i++){   
			result = 37 * result + Float.floatToIntBits(this.floatData.get(i));
		}
			
		for (int i = 0; i < this.doubleData.size(); i++){
			long temp2 = Double.doubleToLongBits(this.doubleData.get(i));
	          result = 37 * result + (int)(temp2 ^ (temp2 >>> 32));
		}	
		
		for (int i = 0; i < this.shortData.size(); i++){   
			result = 37 * result + this.shortData.get(i).shortValue();
		}
		
		for (int i = 0; i < this.byteData.size(); i++){   
			result = 37 * result + this.byteData.get(i).byteValue();
		}
		
		for (int i = 0; i < this.stringData.size(); i++){
			result = 37 * result + this.stringData.get(i).hashCode();
		}	
		
	   return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof MulTypesList)){
			return false;
		}	
		
		MulTypesList item = (MulTypesList) o;
		
		// Equal code strings mean equal counts per type. So when the lists are filled only through
		// Add, the index loops below stay within item's lists.
		if (!this.dataTypes.equals(item.dataTypes))
			return false;
		
		int i;
		// Doubles and floats are compared by bit pattern, so NaN equals NaN and 0.0 differs from
		// -0.0, the same rule hashCode uses, keeping the two consistent.
		for(i = 0; i < this.doubleData.size(); i++){
			if(Double.doubleToLongBits(this.doubleData.get(i)) != Double.doubleToLongBits(item.doubleData.get(i))){
				return false;
			}
		}
		
		for(i = 0; i < this.intData.size(); i++){
			if(!(this.intData.get(i).equals(item.intData.get(i)))){
				return false;
			}
		}	
		
		for(i = 0; i < this.longData.size(); i++){
			if(this.longData.get(i).longValue() != item.longData.get(i).longValue()){
				return false;
			}
		}
		
		for(i = 0; i < this.floatData.size(); i++){
			if(Float.floatToIntBits(this.floatData.get(i)) != Float.floatToIntBits(item.floatData.get(i))){
				return false;
			}
		}
		
		for(i = 0; i < this.shortData.size(); i++){
			if(!(this.shortData.get(i).equals(item.shortData.get(i)))){
				return false;
			}
		}
		
		for(i = 0; i < this.byteData.size(); i++){
			if(!(this.byteData.get(i).equals(item.byteData.get(i)))){
				return false;
			}
		}	
		for(i = 0; i < this.stringData.size(); i++){
			if(!(this.stringData.get(i).equals(item.stringData.get(i)))){
				return false;
			}
		}
		
		return true;
	}
}
