/*
 * Exception for a failed compile that turns a compiler return code, or a wrapped cause marked by
 * the code -1, into a localized message from the studio bundle.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.studio.component.util.StudioBundle;

public class StudioCompileException extends Exception {

    private static final long serialVersionUID = -9222305055080824980L;
    int compilerReturnCode;

    public StudioCompileException(Throwable throwable) {
        super(throwable);
        this.compilerReturnCode = -1; // for exception occurred
    }

    public StudioCompileException(int compilerReturnCode) {
        this.compilerReturnCode = compilerReturnCode;
    }

    /**
     * Codes 1 to 10 each have their own key, e.g. 3 uses "CompileError.nonzero.return.code.3"; 0,
     * other negatives and codes above 10 use the generic key with the code as argument.
     */
    @Override
    public String getMessage() {
        if (compilerReturnCode == -1) { // exception occurred
            return StudioBundle.msg("CompileError.exception.occurred", getCause());
        } else if (compilerReturnCode > 0 && compilerReturnCode <= 10) {
            return StudioBundle.msg("CompileError.nonzero.return.code." + compilerReturnCode);
        } else {
            return StudioBundle.msg("CompileError.nonzero.return.code", compilerReturnCode);
        }
    }
}
