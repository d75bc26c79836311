/*
 * Stores and reads per-file settings for the studio by keeping them as persistent virtual file
 * system attributes on IDE files. Each setting has a matching bind and read pair that share one
 * FileAttribute key, and both halves act only on files implementing VirtualFileWithId. Any other
 * file is silently skipped on write and yields null or the global default on read. Reads of
 * compiler settings fall back to the global studio compiler settings when nothing was stored.
 * Every failure is caught and logged rather than thrown, so callers never see exceptions from
 * these helpers.
 */
package com.aliyun.odps.studio.intellij.component.util;

import com.aliyun.odps.studio.common.OdpsFlag;
import com.aliyun.odps.studio.common.OdpsFlags;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.intellij.project.ProjectHolderVirtualFile;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.openapi.vfs.newvfs.FileAttribute;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CompilerSettingUtil {
    /**
     * Each key is a FileAttribute with version 1 and no fixed size; a value written under one key
     * is only visible to reads using that same key.
     */
    private static final FileAttribute ENDPOINT = new FileAttribute("endpoint", 1, false);
    private static final FileAttribute ODPS_PROJECT = new FileAttribute("odps_project", 1, false);

    private static final FileAttribute COMPILER_MODE = new FileAttribute("compiler_mode", 1, false);
    private static final FileAttribute TYPE_SYSTEM = new FileAttribute("type_system", 1, false);
    private static final FileAttribute MAJOR_VERSION = new FileAttribute("major_version", 1, false);
    private static final FileAttribute RUN_TYPE = new FileAttribute("run_type", 1, false);
    private static final FileAttribute SESSION_ID = new FileAttribute("session_id", 1, false);
    private static final FileAttribute ATTACH_SESSION = new FileAttribute("attach_session", 1, false);
    private static final FileAttribute ODPS_MACRO = new FileAttribute("odps_macro", 1, false);

    /**
     * Stores the endpoint and project name as two separate attributes;
     * readOdpsProjectFromVirtualFile later rebuilds the project by looking both up in the studio
     * project registry. A null project writes nothing and leaves any earlier binding in place.
     */
    public static void bindOdpsProjectToVirtualFile(@NotNull VirtualFile virtualFile, StudioOdpsProject odpsProject) {
        try {
            if (odpsProject != null && virtualFile instanceof VirtualFileWithId) {
                VfsUtilEx.writeVFSAttribute(virtualFile, ENDPOINT, odpsProject.getServiceProject().getEndpoint());
                VfsUtilEx.writeVFSAttribute(virtualFile, ODPS_PROJECT, odpsProject.getProjectName());
                // The refresh is synchronous and non-recursive, and it runs only after both
                // attributes have been written.
                virtualFile.refresh(false, false);
            }
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(CompilerSettingUtil.class,
                    "bindOdpsProjectToVirtualFile exception", t);
        }
    }

    /**
     * Returns the bound project, or null when the file has no id, no project name is stored, the
     * lookup finds nothing, or anything throws.
     */
    public static StudioOdpsProject readOdpsProjectFromVirtualFile(@NotNull VirtualFile virtualFile) {
        // Files that hold their project object directly bypass the attribute lookup entirely.
        if (virtualFile instanceof ProjectHolderVirtualFile) {
            return ((ProjectHolderVirtualFile) virtualFile).getOdpsProject();
        } else {
            try {
                if (!(virtualFile instanceof VirtualFileWithId)) {
                    return null;
                }
                String endpoint = VfsUtilEx.readVFSAttribute(virtualFile, ENDPOINT);
                String projectName = VfsUtilEx.readVFSAttribute(virtualFile, ODPS_PROJECT);
                // A blank or missing project name ends the lookup early; a missing endpoint alone
                // does not, and it is passed on as read.
                if (!StringUtil.isNotBlank(projectName)) {
                    return null;
                }
                return StudioManager.getInstance().getStudioOdpsProjects().get(endpoint, projectName);
            } catch (Throwable t) {
                StudioManager.getInstance().getStudioLogger()
                        .error(CompilerSettingUtil.class, "readOdpsProjectFromVirtualFile exception", t);
                return null;
            }
        }
    }

    /**
     * Builds settings from one of two sources. In-memory script files supply a settings map, and
     * files recognised as source scripts supply stored attributes. Any other file, including null,
     * gets a freshly constructed CompilerSettings.
     */
    public static CompilerSettings readCompilerSettingsFromVirtualFile(Project project, VirtualFile virtualFile) {
        CompilerSettings compilerSettings = new CompilerSettings();
        if (virtualFile instanceof OdpsScriptVirtualFile) {
            Map settingsMap = ((OdpsScriptVirtualFile) virtualFile).getSettingsMap();
            if (settingsMap != null && !settingsMap.isEmpty()) {
                // Entries are applied in the map's iteration order, so when several entries set
                // typeSystem, the last one visited wins. Entries matching no known flag are
                // ignored, and fields not set here keep whatever new CompilerSettings() gave them.
                settingsMap.forEach((name, value) -> {
                    // The major version comes from this exact key, with the value taken as its
                    // string form; it is never compared as a flag.
                    if ("odps.task.major.version".equals(name)) {
                        compilerSettings.majorVersion = new CompilerSettings.MajorVersion(String.valueOf(value));
                    } else {
                        // Each other entry becomes a flag holding both name and value, so a known
                        // flag name paired with a different value matches none of the branches
                        // below.
                        OdpsFlag odpsFlag = OdpsFlag.set(String.valueOf(name)).as(String.valueOf(value));
                        if (OdpsFlags.Sql.ODPS_TYPE_SYSTEM_ODPS2.equals(odpsFlag)) {
                            compilerSettings.typeSystem = CompilerSettings.TypeSystem.ODPS2;
                        } else if (OdpsFlags.Sql.ODPS_SQL_HIVE_COMPATIBLE.equals(odpsFlag)) {
                            compilerSettings.typeSystem = CompilerSettings.TypeSystem.HIVE_COMPATIBLE;
                        } else if (OdpsFlags.Sql.ODPS_SQL_SUBMIT_MODE.equals(odpsFlag)) {
                            compilerSettings.submitMode = CompilerSettings.SubmitMode.SCRIPT;
                        }
                    }
                });
            }
        } else if (ConfigUtil.isSourceOdpsScriptFile(project, virtualFile)) {
            CompilerSettings.TypeSystem typeSystem = readTypeSystemFromVirtualFile(virtualFile);
            CompilerSettings.SubmitMode submitMode = readCompilerModeFromVirtualFile(virtualFile);
            CompilerSettings.MajorVersion majorVersion = readMajorVersionFromVirtualFile(virtualFile);
            CompilerSettings.RunType runType = readRunTypeFromVirtualFile(virtualFile);
            compilerSettings.typeSystem = typeSystem;
            compilerSettings.submitMode = submitMode;
            compilerSettings.majorVersion = majorVersion;
            compilerSettings.runType = runType;
        }
        return compilerSettings;
    }

    /**
     * A null typeSystem makes name() throw inside the try, so the failure is only logged and
     * nothing is written.
     */
    public static void bindTypeSystem(@NotNull VirtualFile virtualFile, CompilerSettings.TypeSystem typeSystem) {
        try {
            if (virtualFile instanceof VirtualFileWithId) {
                VfsUtilEx.writeVFSAttribute(virtualFile, TYPE_SYSTEM, typeSystem.name());
            }
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "bindTypeSystem exception", e);
        }
    }

    /**
     * Falls back to the global default when the file has no id, nothing is stored, or the stored
     * text matches no constant; in that last case valueOf throws and the catch supplies the
     * default.
     */
    @NotNull
    public static CompilerSettings.TypeSystem readTypeSystemFromVirtualFile(@NotNull VirtualFile virtualFile) {
        CompilerSettings.TypeSystem defaultVal = StudioSettingsManager.getInstance().getStudioSettings().compilerSettings.typeSystem;
        try {
            if (!(virtualFile instanceof VirtualFileWithId)) {
                return defaultVal;
            }
            String val = VfsUtilEx.readVFSAttribute(virtualFile, TYPE_SYSTEM);
            return val == null ? defaultVal : CompilerSettings.TypeSystem.valueOf(val);
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "readTypeSystemFromVirtualFile exception", e);
            return defaultVal;
        }
    }

    /**
     * Stores the mode by its name() so readCompilerModeFromVirtualFile can turn it back with
     * valueOf.
     */
    public static void bindCompilerModeToVirtualFile(VirtualFile virtualFile, CompilerSettings.SubmitMode submitMode) {
        try {
            if (virtualFile instanceof VirtualFileWithId) {
                VfsUtilEx.writeVFSAttribute(virtualFile, COMPILER_MODE, submitMode.name());
            }
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(ConfigUtil.class, "bindCompilerModeToVirtualFile exception", e);
        }
    }

    /**
     * Follows the same fallback rules as the type system read: no id, no stored value, or an
     * unknown name all give the global submit mode.
     */
    @NotNull
    public static CompilerSettings.SubmitMode readCompilerModeFromVirtualFile(@NotNull VirtualFile virtualFile) {
        CompilerSettings.SubmitMode defaultValue = StudioSettingsManager.getInstance().getStudioSettings().compilerSettings.submitMode;
        try {
            if (!(virtualFile instanceof VirtualFileWithId)) {
                return defaultValue;
            }
            String val = VfsUtilEx.readVFSAttribute(virtualFile, COMPILER_MODE);
            return val == null ? defaultValue : CompilerSettings.SubmitMode.valueOf(val);
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "readCompilerModeFromVirtualFile exception", e);
            return defaultValue;
        }
    }

    /**
     * Stored as majorVersion.name(); the read side rebuilds it with MajorVersion.valueOf on that
     * text.
     */
    public static void bindMajorVersionToVirtualFile(VirtualFile virtualFile, CompilerSettings.MajorVersion majorVersion) {
        try {
            if (virtualFile instanceof VirtualFileWithId) {
                VfsUtilEx.writeVFSAttribute(virtualFile, MAJOR_VERSION, majorVersion.name());
            }
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "bindMajorVersionToVirtualFile exception", e);
        }
    }

    /**
     * Returns the global default major version whenever nothing usable is stored or the conversion
     * throws.
     */
    @NotNull
    public static CompilerSettings.MajorVersion readMajorVersionFromVirtualFile(@NotNull VirtualFile virtualFile) {
        CompilerSettings.MajorVersion defaultValue = StudioSettingsManager.getInstance().getStudioSettings().compilerSettings.majorVersion;
        try {
            if (!(virtualFile instanceof VirtualFileWithId)) {
                return defaultValue;
            }
            String val = VfsUtilEx.readVFSAttribute(virtualFile, MAJOR_VERSION);
            return val == null ? defaultValue : CompilerSettings.MajorVersion.valueOf(val);
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "readMajorVersionFromVirtualFile exception", e);
            return defaultValue;
        }
    }

    /**
     * Stored as runType.name() for the read below to convert back.
     */
    public static void bindRunTypeToVirtualFile(VirtualFile virtualFile, CompilerSettings.RunType runType) {
        try {
            if (virtualFile instanceof VirtualFileWithId) {
                VfsUtilEx.writeVFSAttribute(virtualFile, RUN_TYPE, runType.name());
            }
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "bindRunTypeToVirtualFile exception", e);
        }
    }

    /**
     * Same fallback pattern as the other reads: the global run type is returned unless a stored
     * name converts cleanly.
     */
    public static CompilerSettings.RunType readRunTypeFromVirtualFile(@NotNull VirtualFile virtualFile) {
        CompilerSettings.RunType defaultValue = StudioSettingsManager.getInstance().getStudioSettings().compilerSettings.runType;
        try {
            if (!(virtualFile instanceof VirtualFileWithId)) {
                return defaultValue;
            }
            String val = VfsUtilEx.readVFSAttribute(virtualFile, RUN_TYPE);
            return val == null ? defaultValue : CompilerSettings.RunType.valueOf(val);
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "readRunTypeFromVirtualFile exception", e);
            return defaultValue;
        }
    }

    /**
     * The session id is written as given, and the file is then refreshed once.
     */
    public static void bindSessionIdToVirtualFile(@NotNull VirtualFile virtualFile, String sessionId) {
        try {
            if (virtualFile instanceof VirtualFileWithId) {
                VfsUtilEx.writeVFSAttribute(virtualFile, SESSION_ID, sessionId);
                virtualFile.refresh(false, false);
            }
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(CompilerSettingUtil.class,
                    "bindSessionIdToVirtualFile exception", t);
        }
    }

    /**
     * Returns the raw stored text; null covers both files without an id and failures.
     */
    public static String readSessionIdFromVirtualFile(VirtualFile virtualFile) {
        try {
            if (!(virtualFile instanceof VirtualFileWithId)) {
                return null;
            }
            return VfsUtilEx.readVFSAttribute(virtualFile, SESSION_ID);
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "readSessionIdFromVirtualFile exception", t);
            return null;
        }
    }

    /**
     * A blank session name writes nothing, so it cannot clear a value stored earlier; the previous
     * binding stays readable.
     */
    public static void bindAttachSessionToVirtualFile(@NotNull VirtualFile virtualFile, String sessionName) {
        try {
            if ((virtualFile instanceof VirtualFileWithId) && StringUtil.isNotBlank(sessionName)) {
                VfsUtilEx.writeVFSAttribute(virtualFile, ATTACH_SESSION, sessionName);
                virtualFile.refresh(false, false);
            }
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(CompilerSettingUtil.class,
                    "bindAttachSessionToVirtualFile exception", t);
        }
    }

    /**
     * Returns the stored attach session name as is, or null for files without an id or on failure.
     */
    public static String readAttachSessionFromVirtualFile(VirtualFile virtualFile) {
        try {
            if (!(virtualFile instanceof VirtualFileWithId)) {
                return null;
            }
            return VfsUtilEx.readVFSAttribute(virtualFile, ATTACH_SESSION);
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "readAttachSessionFromVirtualFile exception", t);
            return null;
        }
    }

    /**
     * The macro text is stored unparsed; this class neither checks nor decodes it.
     */
    public static void bindMacroToVirtualFile(@NotNull VirtualFile virtualFile, String macroJson) {
        try {
            if (virtualFile instanceof VirtualFileWithId) {
                VfsUtilEx.writeVFSAttribute(virtualFile, ODPS_MACRO, macroJson);
                virtualFile.refresh(false, false);
            }
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(CompilerSettingUtil.class,
                    "bindMacroToVirtualFile exception", t);
        }
    }

    /**
     * Hands back the stored macro text unchanged; parsing it is left to the caller.
     */
    public static String readMacroFromVirtualFile(VirtualFile virtualFile) {
        try {
            if (!(virtualFile instanceof VirtualFileWithId)) {
                return null;
            }
            return VfsUtilEx.readVFSAttribute(virtualFile, ODPS_MACRO);
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger()
                    .error(CompilerSettingUtil.class, "readMacroFromVirtualFile exception", t);
            return null;
        }
    }
}
