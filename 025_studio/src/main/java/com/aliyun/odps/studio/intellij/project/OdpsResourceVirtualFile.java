/*
 * Read-only virtual file with no content that stands for a MaxCompute resource or function, so the
 * IDE can open it in an editor tab. It carries the resource, a backing web virtual file, function
 * overloads and UDF source file names for the editor that displays it. Its identity is getPath,
 * built from the resource's project, the backing file's path and the overload list, and equals
 * compares these paths. File-system queries return fixed empty answers: no parent, no children,
 * zero length and timestamp, empty bytes and a null stream.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OdpsResourceVirtualFile extends MockVirtualFile {
    private Resource resource;
    private VirtualFile webVirtualFile;
    private List<Function> overloads;
    private List<String> udfSourceFiles;
    private boolean showContent;
    private boolean isFunction;
    private String resourceName;

    /**
     * resource and virtualFile are dereferenced, here and in getPath, so they must not be null.
     * The super name is resource.getName(), while getName returns the resouceName passed in
     * separately.
     */
    public OdpsResourceVirtualFile(Resource resource, VirtualFile virtualFile, List<Function> overloads, List<String> udfSourceFiles, boolean showContent, boolean isFunction, String resouceName) {
        super(false, resource.getName());
        this.resource = resource;
        this.webVirtualFile = virtualFile;
        this.overloads = overloads;
        this.udfSourceFiles = udfSourceFiles;
        this.showContent = showContent;
        this.isFunction = isFunction;
        this.resourceName = resouceName;
    }

    @Override
    @NotNull
    public String getName() {
        // Example: the name "my_udf" with isFunction true gives "my_udf(function)".
        String suffix = isFunction ? "(function)" : "(resource)";
        return resourceName + suffix;
    }

    public Resource getResource() {
        return resource;
    }

    public VirtualFile getWebVirtualFile() {
        return webVirtualFile;
    }

    public List<Function> getOverloads() {
        return overloads;
    }

    public List<String> getUdfSourceFiles() {
        return udfSourceFiles;
    }

    public boolean isShowContent() {
        return showContent;
    }

    @NotNull
    @Override
    public String getPath() {
        String localPath = webVirtualFile.getPath();
        // Falls back to the file's toString when it reports no path.
        String path = localPath == null ? webVirtualFile.toString() : localPath;
        if (overloads != null) {
            // Example: project "p", path "x.jar" and no overloads give "p.x.jar". When overloads
            // are present, the list's toString is appended, so entries with different overload
            // lists get different paths and are not equal.
            return String.format("%s.%s.%s", resource.getProject(), path, overloads.toString());
        }
        return String.format("%s.%s", resource.getProject(), path);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OdpsResourceVirtualFile) {
            return getPath().equals(((OdpsResourceVirtualFile) o).getPath());
        } else {
            return false;
        }
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public VirtualFile getParent() {
        return null;
    }

    @Override
    public VirtualFile[] getChildren() {
        return new VirtualFile[0];
    }

    @NotNull
    @Override
    public byte[] contentsToByteArray() throws IOException {
        return new byte[0];
    }

    @Override
    public long getTimeStamp() {
        return 0;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {

    }

    @Override
    public InputStream getInputStream() throws IOException {
        return null;
    }
}
