/*
 * Wraps one shared Jython interpreter. The constructor initializes Jython with its startup
 * messages silenced, puts the jar or directory holding /start.py at the front of sys.path, and
 * drops a path ending in "lib\\Lib". Scripts run through eval, exec, execFile and execXLibPy; exec
 * also runs Matrix._clear() after every command. Failures are printed to the error stream kept in
 * errPyStream, "Error: " is sent to the GUI, and the exception is rethrown. The out/err fields
 * mirror what was last handed to the interpreter, so setters must go through this class to keep
 * them in step.
 */
package com.aliyun.odps.xlib.scriptengine;

import com.aliyun.odps.xlib.common.listener.MessageSession;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.python.core.Options;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.InteractiveConsole;
import org.python.util.PythonInterpreter;

/*
 * 用于处理Jython运算工具
 *
*/

public class JythonEngine {
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static JythonEngine jythonEngine = null;

	private static final Object syncObj = new Object();

	private static final String START_PY= "/start.py";
	
	private PythonInterpreter pythonInterpreter = null;
	
	private final static String JAR_URL_PREFIX = "jar:file:";

	private final static String FILE_URL_PREFIX = "file:";

	private final static String JAR_SEPARATOR = "!";

    private final static String defaultPythonFileCharset = "utf-8";
	
	private OutputStream outPyStream = System.out;
	
	private OutputStream errPyStream = System.err;
	
	/**
	 * The null check and the creation both run under syncObj, so concurrent first calls build only
	 * one engine.
	 */
	public static JythonEngine getInstance(){
		synchronized(syncObj){
			if (jythonEngine == null) {
				jythonEngine = new JythonEngine();
			}
		}
		return jythonEngine;
	}
	
	//singleton pattern
	private JythonEngine(){
		Properties props=new Properties();
		// Keeps Jython's package cache enabled during initialization.
		props.put("python.cachedir.skip", "false");
		
		//暂时抑制jython 的初始化信息
		int old = Options.verbose;
		// verbose is set to -1 only around initialize and then put back, so later Jython messages
		// keep their former level.
		Options.verbose = -1;
		
		InteractiveConsole.initialize(System.getProperties(), props, new String[0]);
		
		//恢复jython 的初始化信息
		Options.verbose = old;
		
		PySystemState systemState = new PySystemState();
		// The interpreter is bound to this PySystemState, so the sys.path edits below apply to
		// scripts it runs.
		pythonInterpreter = new PythonInterpreter(null, systemState);
		
		//add XLib 的python lib到jython的context里面
		processPythonLib(systemState);
		
		PyList pl = systemState.path;
		//查找Jython自带的Lib，把它删除掉
		for (int i = 0; i < pl.size(); i++) {
			String path = pl.get(i).toString();
			// The loop stops after the first match; removing shifts later entries down, so
			// continuing with the same index would skip one.
			if (path != null && path.endsWith("lib\\Lib")) {
				pl.remove(i);
				break;
			}
		}
	}
	
	public void addJavaJar() {
		// An absent property yields "", which splits into one empty entry that matches nothing;
		// only the first entry containing rt.jar is registered.
		String jrelibjars = PySystemState.registry.getProperty("sun.boot.class.path", "");
		String jrelibjarArray[] = jrelibjars.split(File.pathSeparator);
		for (String tmp : jrelibjarArray) {
			if (tmp.contains("rt.jar")) {// 确认rt.jar的位置, 并将该包加入进入来
				PySystemState.packageManager.addJar(tmp, true);
				break;
			}
		}
	}
	
	public void execInitPy() throws Exception {
		execXLibPy(START_PY);
	}

	private void processPythonLib(final PySystemState systemState) {
		// Example: a URL of jar:file:/opt/x/xlib.jar!/start.py becomes /opt/x/xlib.jar and is used
		// as is, while file:/opt/x/classes/start.py becomes /opt/x/classes/start.py and the suffix
		// is cut to /opt/x/classes.
		URL url = JythonEngine.class.getResource(START_PY);
		String pythonLibPath = getJarFileNameFromURL(url);
		if(pythonLibPath.endsWith(START_PY)){
			pythonLibPath = pythonLibPath.substring(0, pythonLibPath.length()-START_PY.length());
		}

		//add pythonPath至python context里面
		systemState.path.add(0, new PyString(pythonLibPath));

	}

	private static String getJarFileNameFromURL(URL url){

        String jarFileName = "";

        try {
            //for urls with + such as file+test.jar
            String plus = "\\+";
            String escapedPlus = "__ppluss__";
            String rawUrl = url.toString();
            rawUrl = rawUrl.replaceAll(plus, escapedPlus);


            String urlString = URLDecoder.decode(rawUrl, "UTF-8");
            urlString = urlString.replaceAll(escapedPlus, plus);

            // Everything from the last '!' on is dropped, which removes the entry path inside a
            // jar URL; an index of 0 is left alone.
            int jarSeparatorIndex = urlString.lastIndexOf(JAR_SEPARATOR);
            if (jarSeparatorIndex > 0) {
                urlString = urlString.substring(0, jarSeparatorIndex);
            }
            // The jar prefix is tested first because it also contains "file:"; a string with
            // neither prefix is returned unchanged.
            if (urlString.startsWith(JAR_URL_PREFIX)) {
                jarFileName = urlString.substring(JAR_URL_PREFIX.length());
            } else if (urlString.startsWith(FILE_URL_PREFIX)) {
                jarFileName = urlString.substring(FILE_URL_PREFIX.length());
            } else {
                jarFileName = urlString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jarFileName;
    }
	
	public PyObject get(String value) {
		return pythonInterpreter.get(value);
	}
	
	public PyObject eval(String cmd) throws Exception {
		// The text is encoded and decoded with the same python file charset, so it round-trips
		// whatever the platform charset is.
		cmd = new String(cmd.getBytes(getDefaultPythonFileCharset()), getDefaultPythonFileCharset());
		return pythonInterpreter.eval(cmd);
	}
	
	public void exec(String cmd) throws Exception {
		
		try {
			cmd = new String(cmd.getBytes(getDefaultPythonFileCharset()), getDefaultPythonFileCharset());
			pythonInterpreter.exec(cmd);
		} catch (Exception e) {
			printException(e);
			throw e;
		} finally{
			try{
				// Runs after every exec, whether it succeeded or failed; errors here are swallowed
				// so they never replace the exception from the user's command.
				String clearMatrixTempTableCmd = "Matrix._clear()";
				clearMatrixTempTableCmd = new String(clearMatrixTempTableCmd.getBytes(), getDefaultPythonFileCharset());
				pythonInterpreter.exec(clearMatrixTempTableCmd);
			}catch(Exception ex){
			}
		}

	}

	public void execFile(String pyFile)  throws Exception{
		try {
			pythonInterpreter.execfile(pyFile);
		} catch (Exception e) {
			printException(e);
			throw e;
		}
	}
	
	public void execFile(InputStream s)  throws Exception {
		try {
			pythonInterpreter.execfile(s);
		}catch(Exception e) {
			printException(e);
			throw e;
		}
	}
	
	private void printException(Exception e) {
		if(e!=null){
			PrintStream ps = null;
			// The current error stream is used directly when it already is a PrintStream (for
			// example a GUIPrintStream), so the stack trace goes where interpreter errors go.
			if(getErr() instanceof PrintStream){
				ps = (PrintStream)getErr();
			}else{
				ps = new PrintStream(errPyStream);
			}
			e.printStackTrace(ps);
			//把异常也传递给GUI界面
			if(MessageSession.getInstance().getTes()!=null) {
				MessageSession.getInstance().getTes().print("Error: ");
			}
		}
	}

	public void execXLibPy(String pyFile) throws Exception {
		// The resource is read byte by byte into a list and then copied into an array, so the
		// whole file is decoded as UTF-8 at once; a missing resource raises an Exception naming
		// the path.
		InputStream in = JythonEngine.class.getResourceAsStream(pyFile);
		if (in == null) {
			throw new Exception(" " + pyFile + " not exists");
		}
		List<Integer> list = new ArrayList<Integer>();
		int nu;
		while ((nu = in.read()) != -1) {
			list.add(nu);
		}
		byte b[] = new byte[list.size()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) list.get(i).intValue();
		}
		// Running through exec gives library scripts the same error reporting and Matrix._clear()
		// step as user commands.
		exec(new String(b, getDefaultPythonFileCharset()));
	}
	
	public static String getDefaultPythonFileCharset() {
        return defaultPythonFileCharset;
    }

	public void setGUIPrintStreamOut() {
		// Wraps System.out so interpreter output is shown in the GUI; getOut returns the wrapper
		// afterwards.
		outPyStream = new GUIPrintStream(System.out);
		pythonInterpreter.setOut(outPyStream);
	}
	
	public void setGUIPrintStreamErr() {
		errPyStream = new GUIPrintStream(System.err);
		pythonInterpreter.setErr(errPyStream);
	}
	
	public OutputStream getOut() {
		return outPyStream;
	}
	
	public OutputStream getErr() {
		return errPyStream;
	}
	
	/**
	 * Updates both the field and the interpreter, so printException and getOut see the stream that
	 * is really in use.
	 */
	public void setOut(OutputStream out) {
		outPyStream = out;
		pythonInterpreter.setOut(out);
	}
	
	public void setErr(OutputStream err) {
		errPyStream = err;
		pythonInterpreter.setErr(err);
	}
}
