/*
 * Orders records, held as ArrayLists of boxed column values, by a list of key columns, each with
 * its own direction. The constructor checks and copies the configuration, and compare walks the
 * keys in priority order, returning at the first one that differs.
 */
package com.aliyun.odps.xlib.statistics;

import java.util.ArrayList;
import java.util.Comparator;

class Record_Comparator implements Comparator {
	Class[] colTypes;
	/**
	 * Key columns in priority order; each is an index into a record and into colTypes.
	 */
	int[] idxCompare;
	/**
	 * Per-key multiplier matched by position to idxCompare; 1 keeps the natural order and -1
	 * reverses it.
	 */
	int[] compareOrder;
	
	public Record_Comparator(int[] idx,Class[] colTps,int[] order) throws Exception 
	{	
		// Every key index must be a valid position in colTps, and idx and order must have equal
		// lengths so that each key has a direction.
		int n = colTps.length;
		for (int i=0;i<idx.length;i++)
		{	if (idx[i]<0 || idx[i]>=n)
				throw new Exception("Not Valid idxCompare!");
		}
		
		if (idx.length!=order.length)
			throw new Exception("Not valid input");
		// Cloning means later changes to the caller's arrays do not alter the ordering.
		idxCompare = idx.clone();
		colTypes = colTps.clone();
		compareOrder = order.clone();
	}	
	
	public int compare(Object o1, Object o2) 
	{
		ArrayList a = (ArrayList)o1;
		ArrayList b = (ArrayList)o2;
		
		if (a.size()!=b.size())
		{	try
			{
				throw new Exception("Not valid input for record compare function");
			}
			catch(Exception ex)
			{	
				
			}
		}
		
		for (int i=0;i<idxCompare.length;i++)
		{	
			int idx = idxCompare[i];
			Class type = this.colTypes[idx];
			// The type comes from the configured column types, not the values; a key column of a
			// type other than the seven listed is skipped, as if equal.
			if (type==String.class)
			{	int k = ((String)a.get(idx)).compareTo((String)b.get(idx));
				if (k!=0)
					return k*compareOrder[i];
			}
			else if (type==Double.class)
			{
				int k = ((Double)a.get(idx)).compareTo((Double)b.get(idx));
				if (k!=0)
					return k*compareOrder[i];
			}
			else if (type==Float.class)
			{
				int k = ((Float)a.get(idx)).compareTo((Float)b.get(idx));
				if (k!=0)
					return k*compareOrder[i];
			}
			else if (type==Long.class)
			{
				int k = ((Long)a.get(idx)).compareTo((Long)b.get(idx));
				if (k!=0)
					return k*compareOrder[i];
			}
			else if (type==Integer.class)
			{
				int k = ((Integer)a.get(idx)).compareTo((Integer)b.get(idx));
				if (k!=0)
					return k*compareOrder[i];
			}
			else if (type==Short.class)
			{
				int k = ((Short)a.get(idx)).compareTo((Short)b.get(idx));
				if (k!=0)
					return k*compareOrder[i];
			}
			else if (type==Byte.class)
			{
				int k = ((Byte)a.get(idx)).compareTo((Byte)b.get(idx));
				if (k!=0)
					return k*compareOrder[i];
			}
		}
		// All keys equal, or no keys configured, makes the records equal.
		return 0;
	}
	
	
}
