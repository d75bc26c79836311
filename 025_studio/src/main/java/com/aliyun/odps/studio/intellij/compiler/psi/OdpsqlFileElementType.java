/*
 * Root element type of OdpsQL files, bound to the language of OdpsQLFileType; INSTANCE is the
 * shared instance.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFileType;
import com.intellij.psi.tree.IFileElementType;

public class OdpsqlFileElementType  extends IFileElementType {
    public static final OdpsqlFileElementType INSTANCE = new OdpsqlFileElementType();

    public OdpsqlFileElementType() {
        super(OdpsQLFileType.INSTANCE.getLanguage());
    }
}
