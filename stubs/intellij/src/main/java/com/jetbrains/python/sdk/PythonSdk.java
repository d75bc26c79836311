// Stand-in for the Python plug-in's (IntelliJ 183 era) Python SDK: a Python interpreter known by its path.
package com.jetbrains.python.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.SdkModificator;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.intellij.openapi.roots.RootProvider;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/** A Python interpreter: the path of its program. */
public class PythonSdk extends UserDataHolderBase implements Sdk {
    private final String homePath;

    public PythonSdk(String homePath) {
        this.homePath = homePath;
    }

    /**
     * The SDK type, version string, root provider, modificator and additional data all give null
     * in this stub, whereas a platform SDK returns a real SDK type and root provider.
     */
    @Override
    public SdkTypeId getSdkType() {
        return null;
    }

    @Override
    public String getName() {
        return "Python (" + homePath + ")";
    }

    @Override
    public String getVersionString() {
        return null;
    }

    @Override
    public String getHomePath() {
        return homePath;
    }

    @Override
    public VirtualFile getHomeDirectory() {
        return LocalFileSystem.getInstance().findFileByPath(homePath);
    }

    @Override
    public RootProvider getRootProvider() {
        return null;
    }

    @Override
    public SdkModificator getSdkModificator() {
        return null;
    }

    @Override
    public SdkAdditionalData getSdkAdditionalData() {
        return null;
    }

    @Override
    public Object clone() {
        return new PythonSdk(homePath);
    }
}
