package com.aliyun.odps.studio.development;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.debugger.JavaDecompileUtil;
import com.aliyun.odps.studio.option.SdkSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OdpsJavaUtil {
    public static final String EXAMPLE_CLASS_PACKAGE = "com.aliyun.odps.examples";

    /**
     * Bare jar file names, matched without the path, that findJarToList never adds.
     */
    private static Set<String> excludeLibs = new HashSet<>();

    static {
        excludeLibs.add("mapreduce-api.jar");
        excludeLibs.add("mapreduce-examples.jar");
    }

    // 存放UDF父类列表
    private static Set<String> udfParentClasses = new HashSet<>();
    private static Set<String> unstructuredParentClasses = new HashSet<>();
    private static Set<String> graphParentClasses = new HashSet<>();
    /**
     * Union of the three base-class sets, built after they are filled in the static block below;
     * it is the only set handed out publicly.
     */
    private static Set<String> javaDevDependencyClasses = new HashSet<>();

    static {
        // 填入父类名，务必全类名
        udfParentClasses.add("com.aliyun.odps.udf.UDF");
        udfParentClasses.add("com.aliyun.odps.udf.UDTF");
        udfParentClasses.add("com.aliyun.odps.udf.Aggregator");
        udfParentClasses.add("com.aliyun.odps.udf.UDAF");
        udfParentClasses.add("com.aliyun.odps.udf.generic.GenericUDF");
        udfParentClasses.add("com.aliyun.odps.udf.UDJ");

        unstructuredParentClasses.add("com.aliyun.odps.udf.OdpsStorageHandler");
        unstructuredParentClasses.add("com.aliyun.odps.udf.Extractor");
        unstructuredParentClasses.add("com.aliyun.odps.udf.Outputer");

        graphParentClasses.add("com.aliyun.odps.graph.GraphLoader");
        graphParentClasses.add("com.aliyun.odps.graph.Vertex");
        graphParentClasses.add("com.aliyun.odps.graph.VertexResolver");
        graphParentClasses.add("com.aliyun.odps.graph.Combiner");
        graphParentClasses.add("com.aliyun.odps.graph.Aggregator");

        // These addAll calls must come after the adds above, because addAll copies only the
        // members present at that moment.
        javaDevDependencyClasses.addAll(udfParentClasses);
        javaDevDependencyClasses.addAll(unstructuredParentClasses);
        javaDevDependencyClasses.addAll(graphParentClasses);
    }

    public static Set<String> getJavaDevDependencyClass() {
        // Returns the set itself, so a caller that modifies it changes what every later caller
        // sees.
        return javaDevDependencyClasses;
    }

    /**
     * The single jar path is wrapped in a list because getTopClassNames takes a list; only
     * udfParentClasses is passed as the filter, so unstructured and graph base classes are not
     * matched here.
     */
    public static String[] getMainClassNames(String localJarPath, List<String> udfJarPaths) {
        List<String> localJarPaths = new ArrayList<>(1);
        localJarPaths.add(localJarPath);
        try {
            List<String> mainClassList = JavaDecompileUtil.getTopClassNames(localJarPaths, udfJarPaths, udfParentClasses);
            return mainClassList.toArray(new String[mainClassList.size()]);
        } catch (IOException e) {
            StudioUIManager.getInstance().getUI().logErrorAndNotice(OdpsJavaUtil.class,
                "getMainClassNames exception, localJarPath = " + localJarPath, e);
        }
        return new String[0];
    }

    public static List<String> getCmdLibJars() {
        // Calls get() on the default ODPS_CMD SDK entry directly, so a default command-line SDK
        // must be configured before this runs.
        String cmdPath = StudioSettingsManager.getInstance()
            .getStudioSettings()
            .sdkSettings
            .getDefaultSdkInfoOfType(SdkSettings.SdkInfo.SdkType.ODPS_CMD)
            .get().installedLocation;
        // An install location of /usr/bin is replaced by /opt/odpscmd, and the lib folders are
        // searched there instead.
        if ("/usr/bin".equals(cmdPath)) {
            cmdPath = "/opt/odpscmd";
        }
        List<String> coreJars = new ArrayList<>();
        // lib is scanned before odpslib, so its jars come first in the returned list; a missing
        // folder simply adds nothing.
        findJarToList(coreJars, new File(cmdPath + File.separatorChar + "lib"));
        findJarToList(coreJars, new File(cmdPath + File.separatorChar + "odpslib"));
        return coreJars;
    }

    public static void findJarToList(List<String> jarList, File libDir) {
        if (libDir.exists() && libDir.isDirectory()) {
            // listFiles is used only for its per-file callback: the filter adds matching paths to
            // jarList and always returns false, so the returned array is empty and ignored.
            libDir.listFiles(file -> {
                // Only plain files ending in .jar are added; subdirectories are not searched.
                if (!file.isDirectory() && file.getName().endsWith(".jar")) {
                    if (!excludeLibs.contains(file.getName())) {
                        jarList.add(file.getAbsolutePath());
                    }
                }
                return false;
            });

        }
    }

}
