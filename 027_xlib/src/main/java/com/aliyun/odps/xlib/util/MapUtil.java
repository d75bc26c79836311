/*
 * Turns an MTable of longitude/latitude rows into JSON strings for map views, and fills HTML-style
 * templates with the result. GetJavascriptString takes a chart type name and hands off to one
 * builder per chart. Each builder first checks the column count and classes, then skips rows with
 * null cells and emits the rest as points. All builders but dynamic-heat build the JSON by hand
 * with a StringBuilder. The template helpers read a file, substitute the title and data
 * placeholders and write the result. A separate WGS84-to-GCJ02 shift produces coordinates held in
 * the nested Point class.
 */
package com.aliyun.odps.xlib.util;

import com.aliyun.odps.xlib.common.table.MTable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapUtil {
    /**
     * SEMI_MINOR_AXIS is derived from these two as a·(1−f), so changing either constant changes it
     * too.
     */
    public static final double SEMI_MAJOR_AXIS = 6378245.0; //  长半轴
    public static final double FLATTENING = 0.00335233; // 扁率
    public static final double SEMI_MINOR_AXIS = SEMI_MAJOR_AXIS
	    * (1.0 - FLATTENING);// 短半轴

    private static final double semiMajorAxis = SEMI_MAJOR_AXIS;
    private static final double semiMinorAxis = SEMI_MINOR_AXIS;
    /**
     * EE enters wgs84ToGcj02 through the term 1 − EE·sin²(lat).
     */
    public static final double EE = 0.006715935917023638;

    /**
     * Placeholders that replaceAndWrite substitutes in template text; String.replace swaps every
     * occurrence, not just the first.
     */
    public static final String templateStr="<xxxxxxxxlib.data>";
    public static final String titleStr="<xxxxxxxxlib.title>";
    /**
     * GetJavascriptString4DynamicHeat strips this prefix from each value column's name and parses
     * the rest as a timestamp, e.g. "pivot_1500" gives 1500.
     */
    public static final String prefix = "pivot_";
    
    /**
     * The two-argument GetJavascriptString passes GCJ02 as the default value here.
     */
    enum MapLocationType {
	WGS84, GCJ02
    };

    private static double[] GetLonLat(double[] lonLat){
	return lonLat;
    }
    
    /**
     * Interleaves each row's longitude and latitude into one array: row i fills indexes 2i and
     * 2i+1, so 3 rows give 6 values. Cells must hold non-null Double values, since a null cell
     * throws NullPointerException when it is unboxed.
     */
    private static double[] GetValues(MTable src,int lonIndex,int latIndex){
	double[] values=new double[src.getRowCount()*2];
	for(int i=0;i<src.getRowCount();++i){
	    values[2*i]=(Double)src.getValueAt(i, lonIndex);
	    values[2*i+1]=(Double)src.getValueAt(i, latIndex);
	}
	return values;
    }
    
    public static String GetJavascriptString(MTable src,String type) throws Exception{
	return GetJavascriptString(src,type,MapLocationType.GCJ02);
    }
    
    /**
     * Scans row by row, column by column, and returns true at the first null cell; an empty table
     * yields false.
     */
    public static boolean hasNull(MTable src){
	int NC = src.getColumnCount();
	int N = src.getRowCount();
	boolean ret=false;
	for (int i = 0; i < N; ++i) {
	    for(int j=0;j<NC;++j){
		if(src.getValueAt(i,j) == null){
		    return true;
		}
	    }
	}
	return false;
    }
    
    /**
     * The type name is lower-cased and trimmed first, so " Heat " selects the heat builder; any
     * name other than the five listed throws an Exception.
     */
    public static String GetJavascriptString(MTable src,String type,MapLocationType t) throws Exception{
	type=type.toLowerCase().trim();
	if(type.equals("cluster")){
	    return GetJavascriptString4Cluster(src,t);
	}
	if(type.equals("heat")){
	    return GetJavascriptString4Heat(src,t);
	}
	if(type.equals("mark")){
	    return GetJavascriptString4Mark(src,t);
	}
	if(type.equals("trajectory")){
	    return GetJavascriptString4Trajectory(src,t);
	}
	if(type.equals("dynamic-heat")){
	    return GetJavascriptString4DynamicHeat(src,t);
	}
	throw new Exception("Illegal MapLocationType");
    }
    
    /**
     * 获得聚合图的数据格式
     */
    public static String GetJavascriptString4Cluster(MTable src,MapLocationType t) throws Exception {
	// Requires exactly two Double columns, longitude then latitude; a row with either cell null is
	// skipped.
	int NC = src.getColumnCount();
	if (NC != 2) {
	    throw new Exception("Column number is error in cluster.");
	}
	if (!(src.getColumnClass(0)== Double.class && src.getColumnClass(1)==Double.class)) {
	    throw new Exception("Column type is error in cluster.");
	}

	int N = src.getRowCount();

	StringBuilder os = new StringBuilder();
	os.append("{\"type\":\"cluster\",\n\"points\": [\n");
	int index = 0;
	for (int i = 0; i < N; ++i) {
	    if(src.getValueAt(i,0)==null || src.getValueAt(i,1)==null){
		continue;
	    }
	    
	    double lon = (Double) src.getValueAt(i, 0);
	    double lat = (Double) src.getValueAt(i, 1);
	    // index counts emitted points rather than rows, so the comma separators stay correct even
	    // when skipped rows come before the first point.
	    if (index > 0) os.append(",\n");
	    // Coordinates are printed with eight decimals, e.g. 120.1 becomes 120.10000000.
	    os.append(String.format("{\"lng\":%.8f,\"lat\":%.8f}", lon, lat));
	    ++index;
	}
	os.append("]\n}");
	return os.toString();
    }

    /**
     * 获得热力图的数据格式
     */
    public static String GetJavascriptString4Heat(MTable src,MapLocationType t) throws Exception {
	// The third column must be Long and becomes the point's count; a row with any null cell is
	// dropped.
	int NC = src.getColumnCount();
	if (NC != 3) {
	    throw new Exception("Column number is error in heat.");
	}
	if (!(src.getColumnClass(0)== Double.class && src.getColumnClass(1)==Double.class && src.getColumnClass(2)==Long.class)) {
	    throw new Exception("Column type is error in heat.");
	}

	int N = src.getRowCount();
	StringBuilder os = new StringBuilder();
	os.append("{\"type\":\"heat\",\n\"points\": [\n");
	int index = 0;
	for (int i = 0; i < N; ++i) {
	    if(src.getValueAt(i,0)==null || src.getValueAt(i,1)==null || src.getValueAt(i,2)==null){
		continue;
	    }
	    
	    double lon = (Double) src.getValueAt(i, 0);
	    double lat = (Double) src.getValueAt(i, 1);
	    if (index > 0) os.append(",\n");
	    long countValue=(Long)src.getValueAt(i,2);
	    os.append(String.format(
		    "{\"lng\":%.8f,\"lat\":%.8f,\"count\":%d}", lon, lat,
		    countValue));
	    ++index;
	}
	os.append("]\n}");
	return os.toString();
    }

    /**
     * 获得标记图的数据格式
     */
    public static String GetJavascriptString4Mark(MTable src,MapLocationType t) throws Exception {
	// Accepts two or three columns but type-checks only the first two; a third column of any class
	// is turned into a label through toString.
	int NC = src.getColumnCount();
	if (NC != 3 && NC != 2) {
	    throw new Exception("Column number is error in mark.");
	}
	if (!(src.getColumnClass(0)== Double.class && src.getColumnClass(1)==Double.class)) {
	    throw new Exception("Column type is error in mark.");
	}

	int N = src.getRowCount();
	StringBuilder os = new StringBuilder();
	os.append("{\"type\":\"mark\",\n\"points\": [\n");
	int index = 0;
	for (int i = 0; i < N; ++i) {
	    if (NC == 3) {
		if (src.getValueAt(i, 0)==null || src.getValueAt(i, 1)==null || src.getValueAt(i, 2) == null) {
		    	continue;
		}
		
		double lon = (Double) src.getValueAt(i, 0);
		double lat = (Double) src.getValueAt(i, 1);
		if (index > 0) os.append(",\n");
		os.append(String.format(
			"{\"lng\":%.8f,\"lat\":%.8f,\"label\":\"%s\"}", lon, lat,
			escapeJsonString(src.getValueAt(i,2).toString().trim())));
		++index;
	    } else if (NC == 2) {
		if (src.getValueAt(i, 0)==null || src.getValueAt(i, 1)==null) {
		    continue;
		}
		double lon = (Double) src.getValueAt(i, 0);
		double lat = (Double) src.getValueAt(i, 1);
		// With no label column, the tip is built from the coordinates, e.g. lon 120.5 and lat
		// 30.25 give "longitude:120.5 : latitude:30.25". String.valueOf keeps full precision here,
		// unlike the eight-decimal lng and lat fields.
		String tip = "longitude:" + String.valueOf(lon) + " : "
			+ "latitude:" + String.valueOf(lat);
		if (index > 0) os.append(",\n");
		os.append(String.format(
			"{\"lng\":%.8f,\"lat\":%.8f,\"label\":\"%s\"}", lon, lat,
			tip));
		++index;
	    }
	}
	os.append("]\n}");
	return os.toString();
    }

    private static String escapeJsonString(String s) {
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); ++i) {
	    char c = s.charAt(i);
	    if (c == '"') {
		sb.append("\\\"");
	    } else if (c == '\\') {
		sb.append("\\\\");
	    } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\''
		    || c == '\u2028' || c == '\u2029') {
		sb.append(String.format("\\u%04x", (int) c));
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * 获得轨迹图的数据格式
     */
    public static String GetJavascriptString4Trajectory(MTable src,MapLocationType t)
	    throws Exception {
	// The third column is the time and may be Long or Date; its class is read once, then used to
	// choose the conversion for each row.
	int NC = src.getColumnCount();
	if (NC != 3) {
	    throw new Exception("Column number is error in trajectory.");
	}
	if (!(src.getColumnClass(0)== Double.class
		&& src.getColumnClass(1)==Double.class )) {
	    throw new Exception("Column type is error in trajectory.");
	}
	if(src.getColumnClass(2)!=Long.class && src.getColumnClass(2)!=Date.class){
	    throw new Exception("Column type is error in trajectory.");
	}

	Class timeType= src.getColumnClass(2);
	    
	int N = src.getRowCount();
	StringBuilder os = new StringBuilder();
	os.append("{\n\"type\":\"trajectory\",\n\"points\": [\n");
	int index = 0;
	for (int i = 0; i < N; ++i) {
	    if(src.getValueAt(i,0)==null || src.getValueAt(i,1)==null || src.getValueAt(i,2)==null){
		continue;
	    }
	    
	    double lon = (Double) src.getValueAt(i, 0);
	    double lat = (Double) src.getValueAt(i, 1);
	    if (index > 0) os.append(",\n");
	    // Date values are written as milliseconds since the epoch via getTime, so both accepted
	    // types end up as one numeric time field.
	    if(timeType==Date.class){
		os.append(String.format(
			"{\"lng\":%.8f,\"lat\":%.8f,\"time\":%d}", lon, lat,
			((Date) src.getValueAt(i, 2)).getTime()));
	    }else{
		os.append(String.format(
			"{\"lng\":%.8f,\"lat\":%.8f,\"time\":%d}", lon, lat,
			(Long) src.getValueAt(i, 2)));
	    }
	    ++index;
	}
	os.append("]\n}");
	return os.toString();
    }
    
    public static String GetJavascriptString4DynamicHeat(MTable src,MapLocationType t)
 	    throws Exception {
 	// Needs longitude and latitude Double columns, followed by at least one value column of Long
 	// or Double; each value column is one time step.
 	int NC = src.getColumnCount();
 	if (NC < 3) {
 	    throw new Exception("Column number is error in dynamic-heat.");
 	}
 	if (!(src.getColumnClass(0) == Double.class && src.getColumnClass(1) == Double.class)) {
 	    throw new Exception("Column type is error in dynamic-heat.");
 	}
 	for(int i=2;i<NC;++i){
 	    if(src.getColumnClass(i)!=Long.class && src.getColumnClass(i)!=Double.class){
 		throw new Exception("Column type is error in dynamic-heat.");
 	    }
 	}
 	
	String[] colNames=src.getColNames();
 	int N = src.getRowCount();
 	
 	JSLocationData locations=new JSLocationData();
 	locations.type="dynamic-heat";
 	locations.timestampList=new ArrayList<Long>();
 	for(int i=2;i<NC;++i){
 	    // Each value column name must start with prefix, and the remainder must parse as a long.
 	    // So "pivot_1500" yields timestamp 1500, while a non-numeric remainder throws
 	    // NumberFormatException.
 	    String colName=colNames[i].substring(prefix.length());
 	    if(colName==null || colName.isEmpty()){
 		throw new Exception("Invalid time-stamp.");
 	    }
 	    locations.timestampList.add(Long.parseLong(colName));
 	}
 	locations.points=new ArrayList<JSLocationData.Point>();
 	for(int i=0;i<N;++i){
 	    if(src.getValueAt(i,0)==null || src.getValueAt(i,1)==null){
 		continue;
 	    }
 	    double lon = (Double) src.getValueAt(i, 0);
 	    double lat = (Double) src.getValueAt(i, 1);
 	    List<Double> countList=new ArrayList<Double>();
 	    boolean hasNull=false;
 	    // A row is dropped if any of its value cells is null. So every emitted point's countList
 	    // has exactly one entry per timestamp, in the same column order.
 	    for(int j=2;j<NC;++j){
 		Double count=null;
 		if(src.getValueAt(i,j)==null){
 		    hasNull=true;
 		    break;
 		}
 		if(src.getColumnClass(j)==Long.class){
 		    // Long values are widened to double so that the count list holds a single type.
 		    count=(Long)src.getValueAt(i,j)*1.0;
 		}else{
 		    count=(Double)src.getValueAt(i,j);
 		}
 		countList.add(count);
 	    }
 	    if(hasNull){
 		continue;
 	    }
 	    // Point is an inner class of JSLocationData, so it is created through the locations
 	    // instance.
 	    JSLocationData.Point point=locations.new Point();
 	    point.lat=lat;
 	    point.lng=lon;
 	    point.countList=countList;
 	    locations.points.add(point);
 	}
 	// Unlike the other builders, this one produces its JSON by serializing the object with
 	// XLibConstant.GSON.
 	return XLibConstant.GSON.toJson(locations);
 	}
 
    /**
     * Coordinate pair returned by wgs84ToGcj02; the constructor takes latitude first, while
     * toString prints [lon,lat].
     */
    static class Point {
	public double lon; //  经度
	public double lat; // 纬度
	
	private Point(double lat,double lon){
	    super();
	    this.lon=lon;
	    this.lat=lat;
	}
	
	private Point(Point other){
	    super();
	    this.lon=other.lon;
	    this.lat=other.lat;
	}
	
	/**
	 * Component-wise difference: latitude and longitude are each subtracted separately.
	 */
	private Point substract(Point other){
	    return new Point(lat - other.lat, lon - other.lon);
	}
	
	double getLon() {
	    return lon;
	}

	double getLat() {
	    return lat;
	}
	
	@Override
	public String toString(){
	    return String.format("[%.8f,%.8f]",lon, lat);
	}
    }

    /**
     * 经纬度坐标轴转换
     * 
     * @param wgsLat
     * @param wgsLon
     * @return
     */
    public static Point wgs84ToGcj02(double wgsLat, double wgsLon) {
	// Points outside the box that isOutOfChina checks are returned unchanged.
	if (isOutOfChina(wgsLat, wgsLon)) {
	    return new Point(wgsLat, wgsLon);
	}
	// Offsets are computed from the input shifted by −105 in longitude and −35 in latitude, and
	// are later added back onto the original point.
	double dLat = transformLat(wgsLon - 105.0, wgsLat - 35.0);
	double dLon = transformLon(wgsLon - 105.0, wgsLat - 35.0);
	double radLat = wgsLat / 180.0 * Math.PI;

	// magic becomes 1 − EE·sin²(lat) and sqrtMagic its square root; both feed the radius terms
	// below.
	double magic = Math.sin(radLat);
	magic = 1 - EE * magic * magic;
	double sqrtMagic = Math.sqrt(magic);

	// Converts the raw offsets to degrees: latitude uses the meridian radius a(1−EE)/magic^1.5,
	// and longitude uses the parallel radius a/√magic·cos(lat).
	dLat = (dLat * 180.0)
		/ ((semiMajorAxis * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
	dLon = (dLon * 180.0)
		/ (semiMajorAxis / sqrtMagic * Math.cos(radLat) * Math.PI);
	double gcjLat = wgsLat + dLat;
	double gcjLon = wgsLon + dLon;
	return new Point(gcjLat, gcjLon);
    }

    /** 转换经度的算法 */
    private static double transformLon(double x, double y) {
	// Sums a polynomial in the shifted x and y with three pairs of sine terms in x only.
	double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
		* Math.sqrt(Math.abs(x));
	ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math
		.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
	ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
	ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math
		.sin(x * Math.PI / 30.0)) * 2.0 / 3.0;
	return ret;
    }

    /** 转换纬度的算法 */
    private static double transformLat(double x, double y) {
	// Same structure as transformLon, but with its own coefficients; its last two sine pairs
	// depend on y rather than x.
	double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
		+ 0.2 * Math.sqrt(Math.abs(x));
	ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math
		.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
	ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
	ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math
		.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
	return ret;
    }

    /**
     * 校验坐标轴是否在中国范围内
     * 
     * @param wgsLat
     * @param wgsLon
     * @return
     */
    private static boolean isOutOfChina(double wgsLat, double wgsLon) {
	// Latitude outside [0.8293, 55.8271] or longitude outside [72.0040, 137.8347] counts as out of
	// range; values equal to a bound count as inside.
	if (wgsLat < 0.8293 || wgsLat > 55.8271) {
	    return true;
	}
	if (wgsLon < 72.0040 || wgsLon > 137.8347) {
	    return true;
	}
	return false;
    }
    /**
     * Read a template file, fill in title and data, and write the result.
     */
    public static void readReplaceAndWrite(String templeateFileName,String outFileName,String title, String data) throws IOException{
	// Reads the whole template into memory, then hands substitution and writing to
	// replaceAndWrite.
	String content=ReadFile(templeateFileName);
	replaceAndWrite(outFileName,content,title,data);
    }
    /**
     * @param fileName output file-name
     * @param content template content
     * @param title replaces the title placeholder
     * @param data replaces the data placeholder
     * @throws IOException
     */
    public static void replaceAndWrite(String fileName,String content,String title, String data) throws IOException{
	// The title is replaced before the data. So placeholder text inside data is never substituted,
	// while a title containing the data placeholder would also get the data inserted.
	content= content.replace(titleStr, title);
	content = content.replace(templateStr, data);
	WriteFile(fileName,content);
    }
    
    /**
     * Write data into file
     * @param fileName output file-name
     * @param content data to write
     * @throws IOException
     */
    public static void WriteFile(String fileName,String content) throws IOException{
	// FileWriter creates or truncates the file and encodes text with the platform default charset.
	BufferedWriter out =new BufferedWriter(new FileWriter(fileName));
	out.write(content);
	out.close();
    }
    
    /**
     * Read a file into a string
     * @param fileName
     * @return
     * @throws IOException
     */
    public static String ReadFile(String fileName) throws IOException{
	File file=new File(fileName);
	// FileReader decodes with the platform default charset, the same one WriteFile encodes with.
	BufferedReader in =new BufferedReader(new FileReader(file));
	// Chars are read repeatedly until end of stream, and only the chars actually read are kept.
	char[] cbuf=new char[4096];
	StringBuilder sb=new StringBuilder();
	int n;
	while((n=in.read(cbuf))!=-1){
	    sb.append(cbuf,0,n);
	}
	in.close();
	return sb.toString();
    }
}
