/*
 * Holds the data shape for front-end map visualisation: a type tag, a list of weighted, labelled,
 * timestamped points and a timestamp list, serialised with XLibConstant.GSON.
 */
package com.aliyun.odps.xlib.util;

import java.util.ArrayList;
import java.util.List;

/** 前端可视化的数据定义：
 * { "points": ["{"lat":39.957750737137235,"lng":116.37021450833865,"count":1},{"lat":39.979154253514234,"lng":116.51030933349609,"count":1}], "type": "points" }
 * */

public class JSLocationData {
	 class  Point{
		Double lng=null; //精度
		Double lat=null; //维度
		Double count=null; //权重
		String label=null;
		Long time=null;
		String category=null;
		List<Double> countList = null;
	}
	
	public String type=null;
	List<Point> points=null;
	List<Long> timestampList=null;
	
	/**
	 * Prints the JSON for a sample with type "123" and empty point and timestamp lists.
	 */
	public static void main(String[] args) {
		JSLocationData location = new JSLocationData();
		location.type ="123";
		location.timestampList = new ArrayList<Long>();
		location.points= new ArrayList<Point>();
		
		System.out.println(XLibConstant.GSON.toJson(location));
	}
}
