/*
 * Describes how scripts are compiled and submitted as four choices (type system, submit mode,
 * major version and run type), each of which can turn itself into an OdpsFlagSet. The constructor
 * applies the defaults, and toFlagSet merges the four choices' flag sets into one with
 * OdpsFlagSet.orSet. Type system, submit mode and run type are enums whose display text comes from
 * StudioBundle keys under "settings.page.studioOdpsQL.compiler."; the major version is a small
 * value class that also allows free-form names. equals compares the four choices field by field.
 */
package com.aliyun.odps.studio.option;

import com.aliyun.odps.studio.common.OdpsFlag;
import com.aliyun.odps.studio.common.OdpsFlagSet;
import com.aliyun.odps.studio.common.OdpsFlags;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;

public class CompilerSettings implements ISettings {
    /**
     * Shared instance holding the default choices, set by the constructor's call to
     * resetToDefaults.
     */
    public static final CompilerSettings DEFAULT = new CompilerSettings();

    public enum TypeSystem {
        LEGACY("typeSystem.legacy"),
        /**
         * ODPS2 and HIVE_COMPATIBLE each carry one flag set to "true"; LEGACY passes none, so its
         * flag set is built from an empty array.
         */
        ODPS2("typeSystem.odps2", OdpsFlags.Sql.ODPS_TYPE_SYSTEM_ODPS2.as("true")),
        HIVE_COMPATIBLE("typeSystem.hive", OdpsFlags.Sql.ODPS_SQL_HIVE_COMPATIBLE.as("true"));

        private final String _value;
        private final OdpsFlag[] _odpsFlags;

        TypeSystem(String value, OdpsFlag... odpsFlags) {
            this._value = value;
            this._odpsFlags = odpsFlags;
        }

        @Override
        public String toString() {
            // Display text is looked up on every call from the key prefix plus _value, e.g.
            // "settings.page.studioOdpsQL.compiler.typeSystem.odps2".
            return StudioBundle.msg("settings.page.studioOdpsQL.compiler." + _value);
        }

        public OdpsFlagSet toFlagSet() {
            return OdpsFlagSet.create(_odpsFlags);
        }
    }

    public enum SubmitMode {
        /**
         * Only SCRIPT carries a flag; STATEMENT adds nothing to the flag set.
         */
        SCRIPT("submitMode.script", OdpsFlags.ODPS_SCRIPT_MODE_FLAG),
        STATEMENT("submitMode.statement");

        private final String _value;
        private final OdpsFlag[] _odpsFlags;

        SubmitMode(String value, OdpsFlag... odpsFlags) {
            this._value = value;
            this._odpsFlags = odpsFlags;
        }

        @Override
        public String toString() {
            return StudioBundle.msg("settings.page.studioOdpsQL.compiler." + _value);
        }

        public OdpsFlagSet toFlagSet() {
            return OdpsFlagSet.create(_odpsFlags);
        }
    }

    /**
     * Value class for the task major version: "default" and "flighting" are shared constants, and
     * any other non-blank name is a customized version.
     */
    public static class MajorVersion {
        public static final String KEY = "odps.task.major.version";
        public static final MajorVersion DEFAULT = new MajorVersion("default");
        public static final MajorVersion FLIGHTING = new MajorVersion("flighting");

        private final String _flightVersion;

        public MajorVersion(String flightVersion) {
            // A blank name is stored as "default", so new MajorVersion("") equals DEFAULT.
            if (StringUtil.isBlank(flightVersion)) {
                this._flightVersion = "default";
            } else {
                this._flightVersion = flightVersion;
            }
        }

        @Override
        public String toString() {
            // The two named versions get localized labels; a customized one shows its raw name.
            if (isDefault()) {
                return StudioBundle.msg("settings.page.studioOdpsQL.compiler.majorVersion.default");
            } else if (isFlighting()) {
                return StudioBundle.msg("settings.page.studioOdpsQL.compiler.majorVersion.flighting");
            }

            return _flightVersion;
        }

        public String name() {
            return _flightVersion;
        }

        @Override
        public boolean equals(Object object) {
            if (null == object || !(object instanceof MajorVersion)) {
                return false;
            }

            MajorVersion mv = (MajorVersion) object;
            // Compares stored names, so two separately built instances named "default" are equal;
            // _flightVersion is never null because the constructor replaces blank input.
            return this._flightVersion.equals(mv._flightVersion);
        }

        /**
         * The default version adds only OdpsFlag.NONE; any other version sets
         * odps.task.major.version to its name, e.g. FLIGHTING yields
         * odps.task.major.version=flighting.
         */
        public OdpsFlagSet toFlagSet() {
            if (isDefault()) {
                return OdpsFlagSet.create(OdpsFlag.NONE);
            }
            return OdpsFlagSet.create(OdpsFlag.set(KEY).as(_flightVersion));
        }

        public boolean isCustomized() {
            return !isDefault() && !isFlighting();
        }

        /**
         * Uses equals rather than identity, so any instance named "default" counts as the default.
         */
        public boolean isDefault() {
            return DEFAULT.equals(this);
        }

        public boolean isFlighting() {
            return FLIGHTING.equals(this);
        }

        /**
         * Returns the shared constants for blank, "default" and "flighting" input and a new
         * instance for any other name.
         */
        public static MajorVersion valueOf(String majorVersion) {
            if (StringUtil.isBlank(majorVersion) || "default".equals(majorVersion)) {
                return DEFAULT;
            } else if ("flighting".equals(majorVersion)) {
                return FLIGHTING;
            } else {
                return new MajorVersion(majorVersion);
            }
        }
    }

    public enum RunType {
        DEFAULT("runType.server", OdpsFlag.NONE),
        LOCAL_RUN("runType.local", OdpsFlags.Sql.ODPS_SQL_RUN_TYPE.as("true")),
        ;

        private final String _value;
        private final String _displayText;
        private final OdpsFlag _odpsFlag;

        RunType(String value, OdpsFlag odpsFlags) {
            this._value = value;
            // Display text is resolved once when the enum constants are created, while toString
            // returns the raw key suffix such as "runType.local".
            this._displayText = StudioBundle.msg("settings.page.studioOdpsQL.compiler." + value);
            this._odpsFlag = odpsFlags;
        }

        @Override
        public String toString() {
            return _value;
        }

        public String getDisplayText() {
            return _displayText;
        }

        public OdpsFlagSet toFlagSet() {
            return OdpsFlagSet.create(_odpsFlag);
        }
    }
    public MajorVersion majorVersion;
    public RunType runType;
    public SubmitMode submitMode;
    public TypeSystem typeSystem;

    public CompilerSettings() {
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        this.typeSystem = TypeSystem.ODPS2;
        this.submitMode = SubmitMode.STATEMENT;
        this.majorVersion = MajorVersion.DEFAULT;
        this.runType = RunType.DEFAULT;
    }

    /**
     * Any null field is first replaced in place with its default, so the call both repairs this
     * object and never hands a null choice to the merge.
     */
    public OdpsFlagSet toFlagSet() {
        if (null == typeSystem) {
            typeSystem = TypeSystem.ODPS2;
        }
        if (null == submitMode) {
            submitMode = SubmitMode.STATEMENT;
        }
        if (null == majorVersion) {
            majorVersion = MajorVersion.DEFAULT;
        }
        if (null == runType) {
            runType = RunType.DEFAULT;
        }
        // In script mode ODPS_SCRIPT_MODE_FLAG is merged in as its own set as well as through
        // submitMode's set; statement mode merges only the four parts.
        return (submitMode == SubmitMode.SCRIPT)
                ? OdpsFlagSet.orSet(
                OdpsFlagSet.create(OdpsFlags.ODPS_SCRIPT_MODE_FLAG),
                typeSystem.toFlagSet(),
                submitMode.toFlagSet(),
                majorVersion.toFlagSet(),
                runType.toFlagSet()
        )
                : OdpsFlagSet.orSet(
                typeSystem.toFlagSet(),
                submitMode.toFlagSet(),
                majorVersion.toFlagSet(),
                runType.toFlagSet()
        );
    }

    @Override
    public boolean equals(Object object) {
        if (null == object || !(object instanceof CompilerSettings)) {
            return false;
        }

        CompilerSettings oth = (CompilerSettings) object;
        // MajorVersion compares by its name-based equals, while the enum fields compare by
        // identity.
        return this.typeSystem.equals(oth.typeSystem) &&
                this.submitMode.equals(oth.submitMode) &&
                this.majorVersion.equals(oth.majorVersion) &&
                this.runType.equals(oth.runType);
    }
}
