// Stand-in for the IntelliJ Platform 183 class com.intellij.find.FindManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.find;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.content.ContentFactory;

/**
 * Finds the usages of an element: the references in its file that resolve to it, listed in the
 * project's Find tool window (line and text of each).
 */
public class FindManager {
    private static final String FIND_WINDOW = "Find";
    private final Project project;
    private final List<PsiElement> lastUsages = new ArrayList<>();

    private FindManager(Project project) {
        this.project = project;
    }

    public static FindManager getInstance(Project project) {
        FindManager manager = project.getUserData(KEY);
        if (manager == null) {
            manager = new FindManager(project);
            project.putUserData(KEY, manager);
        }
        return manager;
    }

    private static final com.intellij.openapi.util.Key<FindManager> KEY = com.intellij.openapi.util.Key.create("FindManager");

    public void findUsages(PsiElement element) {
        lastUsages.clear();
        if (element == null) {
            return;
        }
        PsiFile file = element.getContainingFile();
        DefaultListModel<String> model = new DefaultListModel<>();
        // Only the element's own file is searched in this stub, whereas IntelliJ's find usages
        // searches the whole project scope.
        PsiTreeUtil.processElements(file, candidate -> {
            for (PsiReference reference : candidate.getReferences()) {
                if (reference.isReferenceTo(element) || reference.resolve() == element) {
                    lastUsages.add(candidate);
                    int line = file.getViewProvider().getDocument() == null ? 0
                            : file.getViewProvider().getDocument().getLineNumber(candidate.getTextOffset()) + 1;
                    model.addElement(file.getName() + ":" + line + "  " + candidate.getText());
                    break;
                }
            }
            return true;
        });
        ToolWindowManager manager = ToolWindowManager.getInstance(project);
        ToolWindow window = manager.getToolWindow(FIND_WINDOW);
        if (window == null) {
            window = manager.registerToolWindow(FIND_WINDOW, true, ToolWindowAnchor.BOTTOM, false);
        }
        window.getContentManager().addContent(ContentFactory.SERVICE.getInstance().createContent(
                new JBScrollPane(new JList<>(model)), "Usages of " + element.getText(), false));
        window.show(null);
    }

    /** The usages found by the last search. */
    public List<PsiElement> getLastUsages() {
        return lastUsages;
    }
}
