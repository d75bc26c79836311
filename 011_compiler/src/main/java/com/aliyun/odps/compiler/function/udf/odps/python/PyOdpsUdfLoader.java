/*
 * Resolves a Python UDF into a typed function object by running a bundled Python helper script on
 * the UDF's script file and reading what it prints. prepare copies the helper from the classpath
 * resources to disk once and sets the timeout. load then runs the helper through PyProcess, at
 * most once per script path since results are cached, and picks the properties for the requested
 * class. It parses an annotation signature and/or the eval argument list, checks that they agree,
 * and builds a UDF, UDAF or UDTF object. initialize must be called first, because load and the
 * helper runner log through the logger it sets.
 */
package com.aliyun.odps.compiler.function.udf.odps.python;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.function.udf.UdfResolveSandboxException;
import com.aliyun.odps.compiler.function.udf.odps.ResolveAnnotationFunctionSignature;
import com.aliyun.odps.compiler.log.FunctionResolveDiag;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.ArgCountRange;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PyOdpsUdfLoader implements FunctionExecutionContextInsider {
    /**
     * Default helper timeout, used when the env has no timeout value or the value is not a valid
     * long; it is passed to PyProcess as the timeout.
     */
    final static int RESOLVE_TIMEOUT = 30000;

    /**
     * Set by prepare only on a run that does not return early; later calls keep whatever value was
     * parsed first.
     */
    long resolveTimeout;
    File getUdfSigPythonFile; // File for get_udf_sigs.py
    String scratchDir;
    private Logger logger;

    public PyOdpsUdfLoader(String scratchDir)
    {
        assert (scratchDir != null);
        this.scratchDir = scratchDir;
    }

    // Cache structure: udf python script full path -> Properties parsed from the signature script output
    // Keys: <class>.type, <class>.sig, <class>.eval.arg, <class>.eval.vararg, <class>.eval.defaults
    HashMap<String, Properties> udfInfoCache = new HashMap<>();

    /**
     * Static, so the existence check and write of the helper file are serialized across every
     * loader instance in the JVM, not just this one.
     */
    private static final Object LOCK = new Object();

    public void prepare(Properties env, String scratchDir) throws IOException
    {
        // Once the helper file exists on disk nothing below runs again, including the timeout
        // parsing.
        if (getUdfSigPythonFile != null && getUdfSigPythonFile.exists())
            return;

        String pythonPath = (env == null) ? null : (String)env.get("odps.compiler.python.path");
        String resolveTimeoutStr = (env == null) ? null : (String)env.get("odps.compiler.udf.resolve.timeout");

        try
        {
            // Example: "5000" gives 5000, while "5s" throws NumberFormatException and falls back
            // to 30000.
            resolveTimeout = (resolveTimeoutStr == null) ? RESOLVE_TIMEOUT : Long.parseLong(resolveTimeoutStr);
        }
        catch (NumberFormatException nfe)
        {
            resolveTimeout = RESOLVE_TIMEOUT;
        }

        // The helper is written into the configured Python path when one is given, else into the
        // scratch directory.
        pythonPath = (pythonPath == null) ? scratchDir : pythonPath;

        InputStream is = PyOdpsUdfLoader.class.getResourceAsStream("/util/get_udf_sigs.py");
        getUdfSigPythonFile = new File(pythonPath, "get_udf_sigs.py");
        if (!getUdfSigPythonFile.exists()) {
            // Checked again under the lock so that two threads which both saw the file missing
            // write it only once.
            synchronized (LOCK) {
                if (!getUdfSigPythonFile.exists())
                    writeTo(is, getUdfSigPythonFile);
            }
        }
    }

    public OdpsPythonUdfFunction load(Function metaFunction, String pyPath, Properties env)
    {
        String classPath = metaFunction.getClassPath();
        String name = metaFunction.getName();

        // UDF type and signature
        String udfType;
        String resolveAnno;
        String args;
        String varargs;
        String defaults;
        try
        {
            // Passes the field, not a caller value, as the fallback directory for the helper.
            prepare(env, scratchDir);

            // Keyed by script path, so several classes in one script share a single helper run.
            Properties udfProp = udfInfoCache.get(pyPath);
            if (udfProp == null)
            {
                String info = getUdfInfoFromPythonFile(pyPath, env);
                logger.log(new FunctionResolveDiag("sub process output: " + info));
                udfProp = new Properties();
                // The helper output is read as Java properties text; blank output yields empty
                // Properties, which are cached too, so every later load for that path returns null
                // without rerunning the helper.
                udfProp.load(new StringReader(info));
                udfInfoCache.put(pyPath, udfProp);
            }

            // Example: class path "mymod.Upper" with script "/res/strfuncs.py" gives
            // "strfuncs.Upper", so keys such as "strfuncs.Upper.type" are read.
            String realPath = fixClassPathPrefix(classPath, pyPath);
            logger.log(new FunctionResolveDiag("python udf classpath: " + realPath));

            udfType = udfProp.getProperty(realPath + ".type");
            resolveAnno = udfProp.getProperty(realPath + ".sig");
            args = udfProp.getProperty(realPath + ".eval.arg");
            varargs = udfProp.getProperty(realPath + ".eval.vararg");
            defaults = udfProp.getProperty(realPath + ".eval.defaults");
        }
        catch (IOException ioe)
        {
            throw new UdfResolveException("function.udf.io.exception", name,
                    ioe.getMessage());
        }
        catch (UdfResolveException ure)
        {
            // UdfResolveException is unchecked, since load declares no checked exceptions, so it
            // is caught first to pass through unchanged instead of being rewrapped by the
            // RuntimeException handler below.
            throw ure;
        }
        catch (UdfResolveSandboxException ignore)
        {
            // Raised when the no-sandbox system property is set; in that case the helper is never
            // started.
            throw new UdfResolveException("python.udf.resolve.no.sandbox", metaFunction.getName());
        }
        catch (InterruptedException | RuntimeException ite)
        {
            ite.printStackTrace();
            throw new UdfResolveException("function.udf.exception", ite.getClass().getName(),
                    name, ite.getMessage());
        }

        // No type entry means the helper reported nothing for this class; the caller gets null
        // rather than an error.
        if (udfType == null)
            return null;

        // A UDAF can only be typed from its annotation, while a UDF or UDTF may fall back to its
        // eval arguments.
        if (resolveAnno == null && udfType.equals("UDAF"))
            throw new UdfResolveException("function.udf.no.anno", classPath, name);

        FunctionSignature sig = null;

        try
        {
            if (resolveAnno != null)
            {
                sig = ResolveAnnotationFunctionSignature.parse(name, resolveAnno, udfType.equals("UDTF"));
                // check signature of UDF and UDAF, we have no chance
                // to make sure the eval function is correct for
                // non-annotation case, so we exempt UDTF here
                if (sig != null && !udfType.equals("UDTF"))
                {
                    FunctionParameterInfo returnType = sig.getReturnType();
                    if (returnType.getType() instanceof TupleType
                            && ((TupleType) returnType.getType()).getFieldCount() > 0)
                        throw new UdfResolveException("udf.multi.ret", udfType, name, returnType);
                }
            }

            // args is present when the helper reported an eval method; varargs and defaults refine
            // its arity.
            if (args != null)
            {
                OdpsPythonNotAnnotatedUdf func = OdpsPythonNotAnnotatedUdf.parse(
                        metaFunction, name, udfType, args, varargs, defaults);
                // Without an annotation the signature comes from eval alone; with both, the
                // annotated one is kept but its arity must fit eval's.
                if (sig == null)
                    return func;
                else if (!checkCompatible(sig, func.getSignature())) // check signature compatible
                    throw new UdfResolveException("function.udf.eval.not.match", classPath, name, resolveAnno);
            }
            else
            {
                // A UDTF or UDAF without eval arguments goes on with its annotation signature
                // alone.
                if (udfType.equals("UDF"))
                    throw new UdfResolveException("function.udf.no.eval.method", classPath, name);
            }
        }
        catch (IllegalArgumentException iae)
        {
            // Parse errors from either signature path surface as IllegalArgumentException and are
            // reported as an invalid annotation.
            throw new UdfResolveException("function.udf.invalid.anno", classPath, name,
                    iae.getMessage());
        }

        OdpsPythonUdfFunction fun;
        if (udfType.equals("UDAF"))
            fun = new OdpsPythonUdaf(metaFunction, sig);
        else if (udfType.equals("UDTF"))
        {
            // Reached with no signature only when the UDTF had neither an annotation nor eval
            // arguments, since an unannotated one with eval arguments already returned above.
            if (sig == null)
                throw new UdfResolveException("function.udtf.no.process.method", classPath, name);
            fun = new OdpsPythonUdtf(metaFunction, sig);
        }
        else if (udfType.equals("UDF"))
            fun = new OdpsPythonUdf(metaFunction, sig);
        else
            throw new UdfResolveException("function.udf.invalid.class", classPath, name);

        return fun;
    }

    // Replaces the module part of the class path with the script file name (without ".py")
    private String fixClassPathPrefix(String classPath, String pyPath)
    {
        // A class path without a dot, or a script whose name does not end in ".py" in any letter
        // case, is returned unchanged.
        int dot = classPath.lastIndexOf('.');
        if (dot < 0)
            return classPath;
        String physicalFileName = new File(pyPath).getName();
        if (!physicalFileName.toLowerCase().endsWith(".py"))
            return classPath;
        String className = classPath.substring(dot + 1);
        // Drops the three-character extension and replaces everything before the last dot of the
        // class path with the file name.
        String physicalName = physicalFileName.substring(0, physicalFileName.length() - 3);
        return physicalName + '.' + className;
    }

    private boolean checkCompatible(FunctionSignature signature, FunctionSignature eval)
    {
        // Example: annotation arity 2..3 against eval arity 1..5 is compatible; 0..3 against 1..5
        // is not, because the annotation allows a zero-argument call that eval cannot take.
        ArgCountRange sigMinMaxArgCnt = ArgCountRange.getMinMaxArgCount(signature);
        ArgCountRange evalMinMaxArgCnt = ArgCountRange.getMinMaxArgCount(eval);
        // An annotation accepting from zero to unlimited arguments matches any eval.
        if (sigMinMaxArgCnt.getMinCount() == 0 && sigMinMaxArgCnt.getMaxCount() == Integer.MAX_VALUE)
            return true;

        return sigMinMaxArgCnt.getMinCount() >= evalMinMaxArgCnt.getMinCount()
                && sigMinMaxArgCnt.getMaxCount() <= evalMinMaxArgCnt.getMaxCount();
    }

    private String getUdfInfoFromPythonFile(String pythonFilePath, Properties env)
            throws IOException, InterruptedException
    {
        // One retry is allowed when the helper prints nothing.
        return getUdfInfoFromPythonFile(pythonFilePath, env, 1);
    }

    private String getUdfInfoFromPythonFile(String pythonFilePath, Properties env, int retryCnt)
            throws IOException, InterruptedException
    {
        // The system property is checked before any process is started.
        if ("true".equals(System.getProperty("odps.compiler.no.python.sandbox", "false")))
            throw new UdfResolveSandboxException();

        String getUdfSigPyPath = getUdfSigPythonFile.getAbsolutePath();
        File pythonFile = new File(pythonFilePath);
        String dir = pythonFile.getParent();
        String fileName = pythonFile.getName();

        Map<String, String> sandBoxEnv = getSandboxEnv(env);
        // The helper receives the script's directory, its file name, and whether a sandbox
        // environment is being supplied.
        List<String> args = Arrays.asList(dir, fileName, (sandBoxEnv == null) ? "false" : "true");
        StringBuilder sb = new StringBuilder(1024);
        PyProcess pyp = PyProcess.exec(getUdfSigPyPath, args, sandBoxEnv, resolveTimeout, sb);
        logger.log(new FunctionResolveDiag("sub process cmd: " + sb.toString()));
        if (pyp.getExitValue() != 0)
        {
            String err = pyp.getErrorOutput();
            if(err == null || err.isEmpty())
                err = "<no error messages reported>";
            // The error text has the helper path and the script directory replaced by generic
            // words before it goes into the exception.
            throw new UdfResolveException("function.udf.py.get.sig.err", pythonFile.getName(),
                    removeSensitive(getUdfSigPyPath, pythonFile.getParentFile().getPath(), err));
        }

        // Blank output with exit code 0 triggers the retry; once the retry is used up, the blank
        // output is returned and load ends up returning null.
        if (pyp.getOutput().trim().isEmpty())
        {
            logger.log(new FunctionResolveDiag("sub process stderr:" + pyp.getErrorOutput()));

            if (retryCnt > 0)
            {
                logger.log(new FunctionResolveDiag("retry..." + retryCnt));
                logger.log(new FunctionResolveDiag("resource file size: " + pythonFile.length()));

                // The digest is logged only for a non-empty file, and a digest failure is logged
                // rather than thrown, so the retry still runs.
                if (pythonFile.length() > 0)
                {
                    try
                    {
                        logger.log(new FunctionResolveDiag("resource file digest: " + Utils.digest(pythonFile)));
                    }
                    catch (Exception ex)
                    {
                        logger.log(new FunctionResolveDiag("fail to get resource file digest: " + ex.getMessage()));
                    }
                }

                // The pre-decrement passes 0, so the nested call does not retry again.
                return getUdfInfoFromPythonFile(pythonFilePath, env, --retryCnt);
            }
        }
        return pyp.getOutput();
    }

    private String removeSensitive(String getUdfSigPyPath, String pythonPath, String err)
    {
        // The helper path is replaced first; String.replace rewrites every occurrence of each
        // path.
        return err.replace(getUdfSigPyPath, "function resolve framework").replace(pythonPath, "path to script");
    }

    private Map<String, String> getSandboxEnv(Properties env)
    {
        // A null result makes the helper flag "false" and is handed to PyProcess as the
        // environment.
        if (env == null)
            return null;

        String runMode = env.getProperty("odps.compiler.runmode");
        // Only the "Service" run mode builds a sandbox environment; any other or missing mode
        // returns null.
        if (runMode != null && runMode.equals("Service"))
        {
            Map<String, String> sandBoxEnv = new HashMap<>();
            // Starts from a copy of this process's environment, then overrides the keys below.
            for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                sandBoxEnv.put(entry.getKey(), entry.getValue());
            }

            String pythonPathEnv = env.getProperty("odps.compiler.python.path");
            if (pythonPathEnv != null) {
                sandBoxEnv.put("PYTHONPATH", pythonPathEnv);
            }

            String wl = env.getProperty("alsario.odps.sql.udf.python.whitelist");

            if (wl == null) {
                // A missing whitelist is still sent, as an empty object, so the key is always
                // present.
                wl = "{}";
            }

            sandBoxEnv.put("PYTHON_WHITE_LIST", wl);
            sandBoxEnv.put("LD_PRELOAD", "ctasker.odps/lib/monkeybox_preload.so");

            return sandBoxEnv;
        }

        return null;
    }

    static void writeTo(InputStream in, File outFile) throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1; both streams are closed in finally
        // even when a write fails, so callers must not reuse the input stream.
        byte[] buf = new byte[1024];
        FileOutputStream out = null;

        try
        {
            out = new FileOutputStream(outFile);
            int received;
            while((received = in.read(buf)) != -1){
                out.write(buf, 0, received);
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }

            if (out != null)
            {
                out.close();
            }
        }
    }

    @Override
    public void initialize(FunctionExecutionContext context) {
        // load and getUdfInfoFromPythonFile log through this logger, so initialize must run before
        // the first load.
        this.logger = context.getLogger();
    }
}
