/*
 * Supports Python UDF work by running a bundled Python script and finding a Python interpreter.
 * getClassPath runs the signature script on a UDF file and returns the text before ".type=" on the
 * first output line that has it. The script and the pyou resource are each copied from the
 * classpath into a temp file on first use, cached in a static field, and copied again only if that
 * file has vanished. A resource is read as a stream when its classes come from a jar, otherwise
 * from a classloader file URL. isPythonInstalled uses the configured Python path, or searches PATH
 * and saves the first hit into settings.
 */
package com.aliyun.odps.studio.development;

import com.aliyun.odps.compiler.function.udf.odps.python.PyOdpsUdfLoader;
import com.aliyun.odps.compiler.function.udf.odps.python.PyProcess;
import com.aliyun.odps.compiler.util.PlatformUtil;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.FileUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class OdpsPythonUtil {

    /**
     * Passed as the timeout to PyProcess.exec when the signature script runs.
     */
    private static final int RESOLVE_TIMEOUT = 5000;

    //python脚本路径
    private static final String GET_UDF_SIG_PYTHON_PATH = "/util/get_udf_sigs.py";
    private static final Class CLASS_IN_COMPILER_PACKAGE = PyOdpsUdfLoader.class;
    //studio common
    private static final String PYOU_PYTHON_PATH = "/util/pyou";
    private static final Class CLASS_IN_COMMON_PACKAGE = StudioManager.class;

    /**
     * Greedy and unanchored: with find() the group holds everything from the start of the line up
     * to the last ".type=", so "a.b.MyUdf.type=x" gives "a.b.MyUdf".
     */
    private static final Pattern UDF_TYPE_PATTERN = Pattern.compile("(.+)\\.type=");

    public static String getClassPath(String filePath) {
        try {
            String info = getUdfInfo(filePath);
            if (info != null) {
                // The script output is split into lines and the first line that matches wins; null
                // output or no matching line returns null.
                String[] lines = info.split("\n");
                for (String keyValue : lines) {
                    Matcher m = UDF_TYPE_PATTERN.matcher(keyValue);
                    if (m.find()) {
                        return m.group(1);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().warn(OdpsPythonUtil.class, "getClassPath exception ", e);
            return null;
        }
    }

    private static String getUdfInfo(String filePath)
        throws IOException, URISyntaxException, InterruptedException {
        // Makes sure the script has been extracted before its path is read from the static field.
        initGetUdfSigPythonFile();
        String getUdfSigPyPath = getUdfSigPythonFile.getAbsolutePath();
        File pythonFile = new File(filePath);
        String dir = pythonFile.getParent();
        String fileName = pythonFile.getName();
        // The script gets the file's directory, its bare file name and the literal "false" as
        // arguments; a nonzero exit value returns null instead of the output.
        PyProcess pyp = PyProcess.exec(getUdfSigPyPath, Arrays.asList(dir, fileName, "false"), null, RESOLVE_TIMEOUT);
        if (pyp.getExitValue() == 0) {
            return pyp.getOutput();
        }
        return null;
    }

    /**
     * Cached temp copy of the signature script; null until initGetUdfSigPythonFile first runs.
     */
    private static File getUdfSigPythonFile;

    /**
     * Copies the script into a newly created temp file once; later calls reuse that file.
     */
    private static void initGetUdfSigPythonFile() throws IOException, URISyntaxException {
        String scratchDir = System.getProperty("java.io.tmpdir");
        StudioManager.getInstance().getStudioLogger().info(OdpsPythonUtil.class, "scratchDir=" + scratchDir);
        if (getUdfSigPythonFile == null || !getUdfSigPythonFile.exists()) {
            File file = Files.createTempFile("get_udf_sigs", ".py").toFile();
            // The copy is deleted when the JVM exits, so each new session extracts the script
            // again.
            file.deleteOnExit();
            // The URL of the empty-name resource shows whether the compiler classes came from a
            // jar: with the jar protocol the script is streamed out of it, otherwise it is copied
            // from a file URL on the classpath.
            URL url = CLASS_IN_COMPILER_PACKAGE.getResource("");
            if (url != null && url.getProtocol().equals("jar")) {
                InputStream inputStream = CLASS_IN_COMPILER_PACKAGE.getResourceAsStream(GET_UDF_SIG_PYTHON_PATH);
                FileUtil.writeTo(inputStream, file);
            } else {
                // local development
                URL pythonFileUrl = CLASS_IN_COMPILER_PACKAGE.getClassLoader().getResource(GET_UDF_SIG_PYTHON_PATH.substring(1));
                FileUtils.copyFile(new File(pythonFileUrl.toURI()), file);

            }
            getUdfSigPythonFile = file;
        }
    }

    /**
     * Cached temp copy of the pyou resource, reused while the file still exists.
     */
    private static File pyouFile;

    /**
     * Same temp-file extraction as the signature script, for the pyou resource.
     */
    public static File getPyouFile() throws IOException, URISyntaxException {
        if (pyouFile == null || !pyouFile.exists()) {
            // The empty suffix keeps the temp file without an extension, whereas a null suffix
            // would add .tmp.
            File file = Files.createTempFile("pyou", "").toFile();
            file.deleteOnExit();
            // pyou is looked up next to StudioManager's classes rather than the compiler classes
            // used for the signature script.
            URL url = CLASS_IN_COMMON_PACKAGE.getResource("");
            if (url != null && url.getProtocol().equals("jar")) {
                InputStream inputStream = CLASS_IN_COMMON_PACKAGE.getResourceAsStream(PYOU_PYTHON_PATH);
                FileUtil.writeTo(inputStream, file);
            } else {
                // local development
                URL pythonFileUrl = CLASS_IN_COMMON_PACKAGE.getClassLoader().getResource(PYOU_PYTHON_PATH.substring(1));
                FileUtils.copyFile(new File(pythonFileUrl.toURI()), file);

            }
            pyouFile = file;
        }
        return pyouFile;
    }

    public static boolean isPythonInstalled() {
        // A non-blank configured path counts as installed without the file being checked; only a
        // blank setting starts the PATH search.
        String pythonPath = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.getPythonPath();
        if (StringUtil.isBlank(pythonPath)) {
            PlatformUtil.OsType osType = PlatformUtil.getOsType();
            String defaultCommand;
            if (osType == PlatformUtil.OsType.WINDOWS) {
                defaultCommand = "python.exe";
            } else {
                defaultCommand = "python";
            }

            String path = System.getenv("PATH");

            StudioManager.getInstance().getStudioLogger().info(OdpsPythonUtil.class,"=====PATH:" + path);
            // Each PATH entry is tried in order; the first that holds a regular executable file
            // named python (python.exe on Windows) is written back to settings, so later calls
            // skip the search.
            String[] paths = path.split(File.pathSeparator);
            for (String p : paths) {
                File file = new File(p, defaultCommand);
                if (file.exists() && !Files.isDirectory(file.toPath()) && Files.isExecutable(file.toPath())) {
                    pythonPath = file.getAbsolutePath();
                    StudioSettingsManager.getInstance().getStudioSettings().generalSettings.setPythonPath(pythonPath);
                    break;
                }
            }
        }
        StudioManager.getInstance().getStudioLogger().info(OdpsPythonUtil.class,"=====pythonPath:" + pythonPath);
        // True when either the setting or the PATH search gave a non-blank path; false when no
        // PATH entry matched.
        return StringUtil.isNotBlank(pythonPath);
    }
}
