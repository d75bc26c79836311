/*
 * PSI root for an OdpsQL document, tied to OdpsQL.LANGUAGE and OdpsQLFileType. It also carries a
 * compiled Script that other code sets and reads through setScript and getScript.
 */
package com.aliyun.odps.studio.intellij.compiler.lang;

import com.aliyun.odps.compiler.Script;
import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class OdpsQLFile extends PsiFileBase {

    /**
     * Null until setScript is called; the file never fills it by itself.
     */
    private Script _script;

    /**
     * Package-private, so files are created through OdpsQLParserDefinition.createFile.
     */
    OdpsQLFile(@NotNull FileViewProvider viewProvider) {
        super(viewProvider, OdpsQL.LANGUAGE);
    }

    @NotNull
    @Override
    public FileType getFileType() {
        return OdpsQLFileType.INSTANCE;
    }

    @Override
    public String toString() {
        return "OdpsQL File";
    }

    @Override
    public Icon getIcon(int flags) {
        return super.getIcon(flags);
    }

    public Script getScript() {
        return _script;
    }

    public void setScript(Script script) {
        _script = script;
    }
}
