/*
 * Turns an algorithm name and a map of string parameters into script text in one of two ways.
 * getPAIScript writes a single "PAI -name=..." command with one quoted -D option per map entry.
 * getAlgoScript instead loads the class of that name from the algo package by reflection and
 * builds it from the map. It then calls that object's parse method and then its generate method,
 * and returns the result of generate as a string. Failures along the way surface as one of the
 * three algorithm exception types.
 */
package com.aliyun.odps.xlibclient;

import com.aliyun.odps.xlibclient.exception.AlgoInternalErrorException;
import com.aliyun.odps.xlibclient.exception.AlgoNotFoundException;
import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class XlibClient {

	private static final String PAI = "PAI";
	private static final String PACKAGE_PREFIX = "com.aliyun.odps.xlibclient.algo.";
	
	private static String PAIname(String algoName) {
		return PAI + " -name=" + algoName;
	}
	
	/**
	 * Backslashes are escaped before quotes, so the backslashes added in front of quotes are not
	 * doubled again; for example a\b'c becomes 'a\\b\'c'.
	 */
	private static String quote(String val) {
		return "'" + val.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * Builds one "-Dkey='value'" pair; a backslash or single quote inside the value is escaped with
	 * a backslash.
	 */
	private static String PAId(String paramKey, String paramValue) {
		return "-D" + paramKey + "=" + quote(paramValue);
	}
	
	/**
	 * @param algoName 算法名称，如AppendId
	 * @param algoParams 算法参数
	 */
	public static String getPAIScript(String algoName, Map<String, String> algoParams) {
		// Options follow the map's iteration order and each one is followed by a space, so name
		// AppendId with {k: "v"} gives "PAI -name=AppendId -Dk='v' ;", with a space before the
		// semicolon.
		StringBuffer sb = new StringBuffer();
		sb.append(PAIname(algoName));
		sb.append(" ");
		for(Map.Entry<String, String> entry : algoParams.entrySet()) {
			sb.append(PAId(entry.getKey(), entry.getValue()));
			sb.append(" ");
		}
		sb.append(";");
		return sb.toString();
	}
	
	/**
	 * @param algoName 算法名称，如AppendId
	 * @param algoParams 算法参数
	 * @return python版本算法脚本
	 * @throws AlgoNotFoundException
	 * @throws AlgoParamErrorException
	 * @throws AlgoInternalErrorException
	 */
 	public static String getAlgoScript(String algoName, Map<String, String> algoParams) throws AlgoNotFoundException, AlgoParamErrorException, AlgoInternalErrorException {
		Class<?> cl = null;
		Constructor<?>  cons = null;
		Object algo = null;
		Method methodParse = null, methodGenerate = null;
		Object ret = null;
		
		try {
			// The name is appended as-is to the package prefix, so "AppendId" loads
			// com.aliyun.odps.xlibclient.algo.AppendId; an unknown name is reported as
			// AlgoNotFoundException.
			cl = Class.forName(PACKAGE_PREFIX + algoName);
		} catch (ClassNotFoundException e) {
			throw new AlgoNotFoundException("algo" + algoName + " not found");
		}
		
		try {
			// Each algorithm class needs a public constructor taking a single Map; without one the
			// call fails as an internal error.
			cons = cl.getConstructor(new Class[]{Map.class});
		} catch (SecurityException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		} catch (NoSuchMethodException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		}
		
		try {
			algo = cons.newInstance(algoParams);
		} catch (IllegalArgumentException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		} catch (InstantiationException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		}
		
		try {
			// parse must run before generate, because the algorithm classes fill the state that
			// generate reads during parse.
			methodParse = cl.getMethod("parse");
			methodParse.invoke(algo);
			methodGenerate = cl.getMethod("generate");
			ret = methodGenerate.invoke(algo);
		} catch (SecurityException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		} catch (NoSuchMethodException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new AlgoInternalErrorException(e.getMessage());
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside parse or generate arrive wrapped. Parameter errors and
			// not-found errors are rethrown as the same type with the original message. Anything
			// else has its stack trace printed and becomes an internal error.
			if (e.getTargetException() instanceof AlgoParamErrorException)
				throw new AlgoParamErrorException(e.getTargetException().getMessage());
			else if (e.getTargetException() instanceof AlgoNotFoundException)
				throw new AlgoNotFoundException(e.getTargetException().getMessage());
			else  { 
				e.getTargetException().printStackTrace();
				throw new AlgoInternalErrorException(e.getMessage());
			}
		}
		
		return ret.toString();
	}
}
