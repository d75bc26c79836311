/*
 * Builds the compiler flag set for studio runs: it starts from a set holding the studio run-mode
 * flag, then adds every flag produced from the given compiler settings.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.studio.common.OdpsFlagSet;
import com.aliyun.odps.studio.common.OdpsFlags;
import com.aliyun.odps.studio.option.CompilerSettings;

public class StudioCompilerParameters {
    public static OdpsFlagSet createCompilerFlagSet(CompilerSettings settings) {
        OdpsFlagSet flagSet = OdpsFlagSet.create(OdpsFlags.Compiler.ODPS_COMPILER_RUNMODE_STUDIO);
        flagSet.addAll(settings.toFlagSet());
        return flagSet;
    }
}
