// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.AsyncFileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.EditorNotifications;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The host's file editor manager (a project component): a file opens in the default text editor (unless a
 * provider hides it) and the editors of every registered file editor provider that accepts it (extension
 * fileEditorProvider), ordered by their policy, each with the notification panels of the editor notification
 * providers above it, and the daemon's annotations of the file in them; the file opened last is selected. The
 * editors show in the project's frame, a tab per file.
 */
public class FileEditorManagerImpl extends FileEditorManager {
    public static final ExtensionPointName<FileEditorProvider> FILE_EDITOR_PROVIDER_EP =
            ExtensionPointName.create("com.intellij.fileEditorProvider");

    private final Project project;
    private final Map<VirtualFile, FileEditor[]> open = new LinkedHashMap<>();
    private final Map<FileEditor, List<JComponent>> topComponents = new LinkedHashMap<>();
    private VirtualFile selected;
    private final JTabbedPane fileTabs = new JTabbedPane();
    private final Map<VirtualFile, JComponent> views = new LinkedHashMap<>();

    public FileEditorManagerImpl(Project project) {
        this.project = project;
    }

    /**
     * Unlike the real manager, which builds editors through its provider manager and lays them out
     * in the IDE's editor splitters, this stub orders the providers itself, calls createEditor or
     * the async builder directly, and adds notification panels only once, at opening, without
     * updating them later.
     */
    @Override
    public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        FileEditor[] editors = open.get(file);
        if (editors == null) {
            List<FileEditorProvider> accepting = new ArrayList<>();
            boolean hideDefault = false;
            for (FileEditorProvider provider : FILE_EDITOR_PROVIDER_EP.getExtensions()) {
                if (provider.accept(project, file)) {
                    accepting.add(provider);
                    hideDefault |= provider.getPolicy() == FileEditorPolicy.HIDE_DEFAULT_EDITOR;
                }
            }
            // the default text editor first, unless a provider hides it; then editors placed before it,
            // the others, and those placed after it
            List<FileEditorProvider> ordered = new ArrayList<>();
            if (!hideDefault) {
                ordered.add(new PsiAwareTextEditorProvider());
            }
            for (FileEditorPolicy policy : new FileEditorPolicy[]{FileEditorPolicy.HIDE_DEFAULT_EDITOR,
                    FileEditorPolicy.PLACE_BEFORE_DEFAULT_EDITOR, FileEditorPolicy.NONE,
                    FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR}) {
                for (FileEditorProvider provider : accepting) {
                    if (provider.getPolicy() == policy) {
                        int at = policy == FileEditorPolicy.PLACE_BEFORE_DEFAULT_EDITOR ? 0 : ordered.size();
                        ordered.add(at, provider);
                    }
                }
            }
            List<FileEditor> created = new ArrayList<>();
            for (FileEditorProvider provider : ordered) {
                if (provider.accept(project, file)) {
                    created.add(provider instanceof AsyncFileEditorProvider
                            ? ((AsyncFileEditorProvider) provider).createEditorAsync(project, file).build()
                            : provider.createEditor(project, file));
                }
            }
            editors = created.toArray(new FileEditor[0]);
            if (editors.length == 0) {
                return editors;
            }
            open.put(file, editors);
            // the daemon's first pass over the opened file
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            if (psiFile != null) {
                DaemonCodeAnalyzer.getInstance(project).restart(psiFile);
            }
            // the notification panels the providers give for each editor go above it
            for (FileEditor editor : editors) {
                for (EditorNotifications.Provider<?> provider : EditorNotifications.Provider.EP_NAME.getExtensions()) {
                    JComponent panel = provider.createNotificationPanel(file, editor);
                    if (panel != null) {
                        addTopComponent(editor, panel);
                    }
                }
            }
            show(file, editors);
        }
        if (selected != null && selected != file) {
            for (FileEditor editor : open.get(selected)) {
                editor.deselectNotify();
            }
        }
        selected = file;
        editors[0].selectNotify();
        if (views.containsKey(file)) {
            fileTabs.setSelectedComponent(views.get(file));
        }
        return editors;
    }

    /**
     * Shows the file's editors (each under its notification panels, one tab per editor) as a tab of the editor
     * area of the project's frame, which then shows (no frame in a headless JVM).
     */
    private void show(VirtualFile file, FileEditor[] editors) {
        JFrame frame = WindowManager.getInstance().getFrame(project);
        if (frame == null) {
            return;
        }
        if (fileTabs.getParent() == null) {
            frame.getContentPane().add(fileTabs, BorderLayout.CENTER);
            // The stub puts its tabs into the frame itself and gives the frame a fixed size, which
            // the real manager does not do.
            frame.setSize(1024, 768);
        }
        JTabbedPane editorTabs = new JTabbedPane(JTabbedPane.BOTTOM);
        for (FileEditor editor : editors) {
            JPanel view = new JPanel(new BorderLayout());
            Box notifications = Box.createVerticalBox();
            getTopComponents(editor).forEach(notifications::add);
            view.add(notifications, BorderLayout.NORTH);
            view.add(editor.getComponent(), BorderLayout.CENTER);
            editorTabs.addTab(editor.getName(), view);
        }
        views.put(file, editorTabs);
        fileTabs.addTab(file.getName(), editorTabs);
        frame.setVisible(true);
    }

    @Override
    public synchronized void closeFile(VirtualFile file) {
        FileEditor[] editors = open.remove(file);
        JComponent view = views.remove(file);
        if (view != null) {
            fileTabs.remove(view);
        }
        if (editors != null) {
            for (FileEditor editor : editors) {
                topComponents.remove(editor);
                // Editors are disposed of directly here, not through their provider's
                // disposeEditor as in the real manager.
                editor.dispose();
            }
        }
        if (file.equals(selected)) {
            selected = open.isEmpty() ? null : open.keySet().iterator().next();
        }
    }

    @Override
    public synchronized boolean isFileOpen(VirtualFile file) {
        return open.containsKey(file);
    }

    @Override
    public synchronized VirtualFile[] getOpenFiles() {
        return open.keySet().toArray(new VirtualFile[0]);
    }

    @Override
    public synchronized FileEditor[] getEditors(VirtualFile file) {
        FileEditor[] editors = open.get(file);
        return editors == null ? new FileEditor[0] : editors;
    }

    /**
     * This stub has a single window, so it returns the same editors as getEditors; the real method
     * gathers the file's editors from every split window.
     */
    @Override
    public FileEditor[] getAllEditors(VirtualFile file) {
        return getEditors(file);
    }

    /**
     * This is always the first editor here, whereas the real manager returns the editor selected
     * among the file's tabs.
     */
    @Override
    public FileEditor getSelectedEditor(VirtualFile file) {
        FileEditor[] editors = getEditors(file);
        return editors.length == 0 ? null : editors[0];
    }

    @Override
    public synchronized Editor getSelectedTextEditor() {
        FileEditor editor = selected == null ? null : getSelectedEditor(selected);
        return editor instanceof TextEditor ? ((TextEditor) editor).getEditor() : null;
    }

    @Override
    public synchronized void addTopComponent(FileEditor editor, JComponent component) {
        topComponents.computeIfAbsent(editor, key -> new ArrayList<>()).add(component);
    }

    @Override
    public synchronized void removeTopComponent(FileEditor editor, JComponent component) {
        List<JComponent> components = topComponents.get(editor);
        if (components != null) {
            components.remove(component);
        }
    }

    public synchronized List<JComponent> getTopComponents(FileEditor editor) {
        return new ArrayList<>(topComponents.getOrDefault(editor, new ArrayList<>()));
    }

    synchronized VirtualFile getSelectedFile() {
        return selected;
    }

    /**
     * Each call builds a new window over this manager; the real method returns the window the user
     * is in.
     */
    public EditorWindow getCurrentWindow() {
        return new EditorWindow(this);
    }
}
