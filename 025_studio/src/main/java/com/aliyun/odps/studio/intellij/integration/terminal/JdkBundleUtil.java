/*
 * Locates the java executable of the JDK running the IDE and checks whether that JVM is new enough
 * for WebView. The boot path is found by normalising java.home, validating it by running java
 * -version, and trying jre/bin before bin.
 */
package com.aliyun.odps.studio.intellij.integration.terminal;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.JdkBundle;
import com.intellij.util.SystemProperties;
import com.intellij.util.lang.JavaVersion;

import java.io.File;

public class JdkBundleUtil {
  private static final String SWITCH_BOOT_JDK_ACTION_ID = "SwitchBootJdk";

  /**
   * Returns the absolute path of the boot java executable, or "" when the home fails validation or
   * anything is thrown. Example: java.home /opt/jdk/jre with /opt/jdk/lib present becomes
   * /opt/jdk. Then /opt/jdk/jre/bin/java is returned if it exists, otherwise /opt/jdk/bin/java.
   */
  public static String getBootJvmPath() {
    try {
      File bootJavaHome = new File(SystemProperties.getJavaHome());
      if ("jre".equals(bootJavaHome.getName())) {
        File jdk = bootJavaHome.getParentFile();
        if (new File(jdk, "lib").isDirectory()) {
          bootJavaHome = jdk;
        }
      }
      File actualHome = bootJavaHome;
      // On macOS, for a home ending in Contents/Home, bootJavaHome moves up to the bundle root
      // while actualHome keeps the inner Home used for the executable. Otherwise an inner
      // Contents/Home, if present, becomes actualHome.
      if (SystemInfo.isMac) {
        if (actualHome.getName().equals("Home") && actualHome.getParentFile().getName().equals("Contents")) {
          bootJavaHome = actualHome.getParentFile().getParentFile();
        } else {
          File contents = new File(bootJavaHome, "Contents/Home");
          if (contents.isDirectory()) {
            actualHome = contents;
          }
        }
      }
      // Validation uses bootJavaHome; isValidJavaHome descends into Contents/Home itself on macOS.
      if (!isValidJavaHome(bootJavaHome)) {
        return "";
      }
      String javaExecutable = "java" + (SystemInfo.isWindows ? ".exe" : "");
      File jvmPath = new File(actualHome, File.separator + "jre" + File.separator + "bin" + File.separator + javaExecutable);
      if (!jvmPath.exists()) {
        jvmPath = new File(actualHome, File.separator + "bin" + File.separator + javaExecutable);
      }
      StudioManager.getInstance().getStudioLogger().info(JdkBundleUtil.class, "Boot jvm path: " + jvmPath);
      return jvmPath.getAbsolutePath();
    } catch (Throwable t) {
      StudioManager.getInstance().getStudioLogger().warn(JdkBundleUtil.class, "get boot jvm path failed, error; " + t.getMessage(), t);
    }
    return "";
  }

  /**
   * Runs java -version from bin, or from jre/bin if bin holds no java file, and accepts the home
   * only when the exit code is 0. A launch failure is logged and gives false.
   */
  public static boolean isValidJavaHome(File javaHome) {
    if (SystemInfo.isMac) {
      File contents = new File(javaHome, "Contents/Home");
      if (contents.isDirectory()) {
        javaHome = contents;
      }
    }
    File javaPath = new File(javaHome, SystemInfo.isWindows ? "bin\\java.exe" : "bin/java");
    if (!javaPath.isFile()) {
      javaPath = new File(javaHome, SystemInfo.isWindows ? "jre\\bin\\java.exe" : "jre/bin/java");
    }
    try {
      ProcessOutput output = ExecUtil.execAndGetOutput(new GeneralCommandLine(javaPath.getPath(), "-version"));
      return output.getExitCode() == 0;
    }
    catch (ExecutionException e) {
      Logger.getInstance(JdkBundle.class).error(e);
      return false;
    }
  }

  public static void checkWebviewSupportable() {
    // The minimum accepted runtime is Java 8 update 112. If the current version cannot be
    // determined, no warning is shown.
    JavaVersion acceptMinVersion = JavaVersion.compose(8, 0, 112, 0, false);
    JavaVersion currentVersion = JavaVersion.current();
    if (currentVersion != null) {
      if (currentVersion.compareTo(acceptMinVersion) < 0) {
        // The notification offers the SwitchBootJdk action. Its callback runs that action only
        // when the action manager has it registered.
        StudioUIManager.getInstance().getUI().showWarnNotifications(IntelliJStudioBundle.get("warning"),
                IntelliJStudioBundle.get("studio.notification.checkWebview.message", currentVersion, acceptMinVersion, SWITCH_BOOT_JDK_ACTION_ID),
                SWITCH_BOOT_JDK_ACTION_ID,
                () -> {
                  AnAction action = ActionManager.getInstance().getAction(SWITCH_BOOT_JDK_ACTION_ID);
                  if (action != null) {
                    ActionManager.getInstance().tryToExecute(action, null, null, ActionPlaces.UNKNOWN, true);
                  }
                });
      }
    }
  }
}
