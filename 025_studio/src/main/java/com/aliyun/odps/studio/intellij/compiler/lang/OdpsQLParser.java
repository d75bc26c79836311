/*
 * Builds the PSI tree by running the studio compiler over the whole document rather than by
 * parsing token by token. Parser callbacks reach PsiBuilderParserListener and errors reach
 * PsiBuilderErrorListener; both share one Markers object that opens and closes builder markers.
 * Table metadata comes from the project bound to the file, else the default project, else dummy
 * metadata. When ConfigUtil says the file should not be compiled, the tree is left flat with only
 * the root.
 */
package com.aliyun.odps.studio.intellij.compiler.lang;

import com.aliyun.odps.compiler.parser.OdpsParserListener;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.compiler.codecompetition.KeywordCompletion;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.intellij.compiler.psi.Markers;
import com.aliyun.odps.studio.intellij.compiler.psi.PsiBuilderErrorListener;
import com.aliyun.odps.studio.intellij.compiler.psi.PsiBuilderParserListener;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.project.ProjectHolderVirtualFile;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.project.meta.OdpsDummyMeta;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import java.lang.reflect.Field;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.jetbrains.annotations.NotNull;

public class OdpsQLParser implements PsiParser {
    @NotNull
    @Override
    public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
        // The root marker is opened before any compiler marker so that all of them nest inside it.
        PsiBuilder.Marker rootMarker = builder.mark();

        // Extra keywords are loaded once, on the first parse that finds the list empty.
        if (KeywordCompletion.moreKeywords.isEmpty()) {
            KeywordCompletion.loadMoreKeyword();
        }

        VirtualFile virtualFile = getVirtualFileByPsiBuilder(builder);

        // A file with no virtual file is still compiled, with dummy metadata and settings read for
        // a null file.
        if (virtualFile == null || ConfigUtil.shouldCompile(virtualFile)) {
            StudioOdps odps = getBindOdpsProject(virtualFile, builder.getProject());
            if (odps == null) {
                odps = OdpsDummyMeta.getDummyOdps();
            }
            CompilerSettings settings =
                    CompilerSettingUtil.readCompilerSettingsFromVirtualFile(builder.getProject(), virtualFile);
            String macroJson = CompilerSettingUtil.readMacroFromVirtualFile(virtualFile);
            StudioOdpsCompiler compiler = new StudioOdpsCompiler(odps, settings);

            Markers markersToBuildAST = new Markers(compiler, builder);
            PsiBuilderParserListener listener = new PsiBuilderParserListener(builder, markersToBuildAST);
            compiler.setParserListeners(new OdpsParserListener[] { listener });
            // The second error listener collects the keywords the grammar could accept next, for
            // keyword completion.
            compiler.setErrorListeners(new ANTLRErrorListener[] { new PsiBuilderErrorListener(markersToBuildAST),
                                                                  KeywordCompletion.nextPossibleKeywordGetter() });

            try {
                // The builder's original text is compiled together with the file's macro JSON.
                compiler.compile(builder.getOriginalText(), macroJson);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Consumes the tokens the compiler did not reach, so the root marker covers the whole file
        // when it is closed.
        while (!builder.eof()) {
            builder.advanceLexer();
        }

        rootMarker.done(root);
        return builder.getTreeBuilt();
    }

    /**
     * Returns null only for a null file. Otherwise it tries the project held by the file, then the
     * configured file project, then the default studio project.
     */
    private StudioOdps getBindOdpsProject(VirtualFile virtualFile, Project project) {
        if (virtualFile == null) {
            return null;
        } else {
            StudioOdpsProject odpsProject = null;
            if (virtualFile instanceof ProjectHolderVirtualFile) {
                odpsProject = ((ProjectHolderVirtualFile)virtualFile).getOdpsProject();
            } else {
                odpsProject = ConfigUtil.getFileOdpsProject(project, virtualFile);
            }

            if (odpsProject == null) {
                odpsProject = StudioManager.getInstance().getStudioOdpsProjects().getDefaultOdpsProject();
            }

            return odpsProject.getMeta();
        }
    }

    /**
     * Returns null when the builder class has no field declared with exactly the PsiFile type.
     */
    private VirtualFile getVirtualFileByPsiBuilder(PsiBuilder psiBuilder) {
        VirtualFile virtualFile = null;
        try {
            // the builder keeps its PsiFile in a private field, so it is read reflectively
            Field[] fields = psiBuilder.getClass().getDeclaredFields();

            for (Field f : fields) {
                // Exact type equality is used, so a field declared as a subtype of PsiFile is not
                // matched.
                if (f.getType() == PsiFile.class) {
                    f.setAccessible(true);
                    PsiFile psiFile = (PsiFile)f.get(psiBuilder);
                    // getOriginalFile leads from a copy of the file back to the real one, which
                    // has the virtual file that settings and project bindings are keyed on.
                    virtualFile = psiFile.getOriginalFile().getVirtualFile();
                    break;
                }
            }
        } catch (IllegalAccessException e) {
            // Only access failures are logged; the method then returns null.
            StudioManager.getInstance().getStudioLogger().error(OdpsQLParser.class, "getBindOdpsProject exception", e);
        }

        return virtualFile;
    }
}
