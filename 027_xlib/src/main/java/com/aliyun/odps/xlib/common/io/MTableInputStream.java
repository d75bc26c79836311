/*
 * Reads the rows of an in-memory MTable one at a time through a cursor. The constructor sets the
 * cursor to zero, and each successful read, or a skip, moves it forward. The row count and column
 * count are taken once at construction, so rows appended to the table afterwards are not returned.
 * read copies raw cell values into a list the caller owns. The two FuncParam variants wrap each
 * cell in a LogicFuncLiteral, chosen by the column's declared class.
 */
package com.aliyun.odps.xlib.common.io;

import com.aliyun.odps.xlib.common.expression.LogicFuncLiteral;
import com.aliyun.odps.xlib.common.table.MTable;

import java.util.ArrayList;

public class MTableInputStream{
	
	public MTableInputStream(MTable mtable){
		mt=mtable;
		count=mt.getRowCount();
		cursor=0;
		ncols = mt.colNames.length;
	}
	
	private MTable mt=null; 
	/**
	 * count holds the row total from construction. cursor is the index of the next row to return,
	 * and it reaches count when the stream is exhausted.
	 */
	private int count = -1, cursor = 0;
	private int ncols= -1;
		
	public int available(){
		// Clamped at zero, so a cursor parked at count reports 0 rows left.
		return Math.max(0, count - cursor);
	}
	
	public void skip(long n){
		// Skipping past the end parks the cursor at count. For example, with count 5 and cursor 3,
		// skip(4) leaves the cursor at 5.
		if(cursor + n > count){
			cursor = count;
		}else{
			cursor += n;
		}
	}
	
	public void close(){
		
	}
	
	/**
	 * Returns a list of all nulls with one slot per column type, ready to be filled by read.
	 */
	public ArrayList getRecordTemplate(){
		ArrayList r = new ArrayList();
		for(int i=0; i<mt.getColTypes().length; i++){
			r.add(null);
		}
		return r;
	}
	
	public boolean read(ArrayList r){
		if(cursor< count){
			// The list is padded with nulls first because set cannot write past the current size.
			// Entries beyond ncols are left as they are.
			if(r.size() < ncols){
				for(int i=r.size(); i<ncols; i++){
					r.add(null);
				}
			}
			for(int i=0; i<ncols; i++){
				r.set(i, mt.getValueAt(cursor, i));
			}
			cursor++;
			return true;
		}else{
			return false;
		}
	}
	
	public boolean readOnlyFuncParam(LogicFuncLiteral[] fparam){
		if(cursor<count){
			Class[] types = mt.colTypes;
			for(int i=0; i<ncols; i++){
				// A column whose class is none of the seven listed leaves its fparam slot
				// unchanged.
				if(types[i] == Integer.class){
					fparam[i] = new LogicFuncLiteral( ((Integer) mt.getValueAt(cursor, i)).intValue());
				}else if(types[i] == Long.class){
					fparam[i] = new LogicFuncLiteral( ((Long) mt.getValueAt(cursor, i)).longValue());
				}else if(types[i] == Float.class){
					fparam[i] = new LogicFuncLiteral( ((Float) mt.getValueAt(cursor, i)).floatValue());
				}else if(types[i] == Double.class){
					fparam[i] = new LogicFuncLiteral( ((Double) mt.getValueAt(cursor, i)).doubleValue());
				}else if(types[i] == Short.class){
					fparam[i] = new LogicFuncLiteral( ((Short) mt.getValueAt(cursor, i)).shortValue());
				}else if(types[i] == String.class){
					fparam[i] = new LogicFuncLiteral( (String) mt.getValueAt(cursor, i));
				}else if(types[i] == Byte.class){
					fparam[i] = new LogicFuncLiteral( ((Byte) mt.getValueAt(cursor, i)).byteValue());
				}
			}
			cursor ++;
			return true;
		}else{
			return false;
		}
	}

	public boolean readWithFuncParam(ArrayList rec, LogicFuncLiteral[] fparam){
		if(cursor< count){
			if(rec.size() < ncols){
				for(int i=rec.size(); i<ncols; i++){
					rec.add(null);
				}
			}
			Class[] types = mt.colTypes;
			for(int i=0; i<ncols; i++){
				// Null cells are checked before the type branches, so the unboxing casts below
				// only ever see non-null values. The null is still copied into rec.
				if(mt.getValueAt(cursor, i)==null){
					fparam[i]=null;
				}else if(types[i] == Integer.class){
					fparam[i] = new LogicFuncLiteral( ((Integer) mt.getValueAt(cursor, i)).intValue());
				}else if(types[i] == Long.class){
					fparam[i] = new LogicFuncLiteral( ((Long) mt.getValueAt(cursor, i)).longValue());
				}else if(types[i] == Float.class){
					fparam[i] = new LogicFuncLiteral( ((Float) mt.getValueAt(cursor, i)).floatValue());
				}else if(types[i] == Double.class){
					fparam[i] = new LogicFuncLiteral( ((Double) mt.getValueAt(cursor, i)).doubleValue());
				}else if(types[i] == Short.class){
					fparam[i] = new LogicFuncLiteral( ((Short) mt.getValueAt(cursor, i)).shortValue());
				}else if(types[i] == String.class){
					fparam[i] = new LogicFuncLiteral( (String) mt.getValueAt(cursor, i));
				}else if(types[i] == Byte.class){
					fparam[i] = new LogicFuncLiteral( ((Byte) mt.getValueAt(cursor, i)).byteValue());
				}
				// rec gets the raw cell for every column, including those that got no literal, so
				// the caller holds both forms of the same row.
				rec.set(i, mt.getValueAt(cursor, i));
			}
			cursor++;
			return true;
		}else{
			return false;
		}
	}
}
