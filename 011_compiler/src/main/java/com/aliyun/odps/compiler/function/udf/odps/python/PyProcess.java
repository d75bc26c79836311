/*
 * Runs a Python script as an external process by building its command line and handing it to the
 * ExternalProcess base with the given environment, timeout and optional StringBuilder. The
 * interpreter is chosen per call: on Windows it is python through cmd.exe /C, elsewhere a
 * configurable fixed interpreter path when that file exists, otherwise python from the search
 * path.
 */
package com.aliyun.odps.compiler.function.udf.odps.python;

import com.aliyun.odps.compiler.util.ExternalProcess;
import com.aliyun.odps.compiler.util.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PyProcess extends ExternalProcess
{
    /**
     * Static and mutable: setPythonPath changes it for every later run in the JVM.
     */
    private static String ODPS_EXECUTOR_PYTHON_PATH = "/usr/ali/python-2.7/bin/python";
    /**
     * The operating system is detected once, at class initialization.
     */
    final static PlatformUtil.OsType osType = PlatformUtil.getOsType();

    public static PyProcess exec(String py, List<String> args, Map<String, String> env, long timeout) throws IOException,
            InterruptedException
    {
        // Same as the five-argument form, with no StringBuilder.
        return exec(py, args, env, timeout, null);
    }

    public static PyProcess exec(String py, List<String> args, Map<String, String> env, long timeout, StringBuilder sb) throws IOException,
            InterruptedException
    {
        PyProcess p = new PyProcess();
        p.run(py, args, env, timeout, sb);
        return p;
    }

    private void run(String py, List<String> args, Map<String, String> env, long timeout, StringBuilder sb) throws IOException,
            InterruptedException
    {
        List<String> cmd = new ArrayList<>();

        if (osType == PlatformUtil.OsType.WINDOWS)
        {
            cmd.add("cmd.exe");
            cmd.add("/C");
            cmd.add("python");
        }
        else if (new File(ODPS_EXECUTOR_PYTHON_PATH).exists()){
            cmd.add(ODPS_EXECUTOR_PYTHON_PATH);
        }
        else{
            cmd.add("python");
        }

        // The script path follows the interpreter, then the arguments in their given order.
        cmd.add(py);
        cmd.addAll(args);

        super.exec(cmd, env, timeout, null, sb);
    }

    public static void setPythonPath(String pythonPath)
    {
        ODPS_EXECUTOR_PYTHON_PATH = pythonPath;
    }
}
