/*
 * Turns the compile log of a cached compiler into editor annotations for each PSI element.
 * annotate reads the compiler stored on the element's node under StudioDataKeys.COMPILER and scans
 * its log items for ones that start exactly at the element's text offset. Each matching item takes
 * one of three paths: a "never.used" key becomes an unused-symbol info on variable names, a
 * "TypeWarning" key becomes a weak warning on leaf elements, and an ERROR-level item becomes an
 * error. Before an error is shown, checkIfErrorExpected is asked whether it is expected for this
 * script, and an expected error is left out.
 */
package com.aliyun.odps.studio.intellij.compiler.annotator;

import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemMessage;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.TokenPosition;
import com.aliyun.odps.studio.compiler.CompileUtil;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.intellij.compiler.highlighter.OdpsqlHighlightColors;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class TypeCheckingAnnotator implements Annotator {
    /**
     * Shared instance; the class has no fields, so one object can serve every call.
     */
    public static final TypeCheckingAnnotator INSTANCE = new TypeCheckingAnnotator();

    @Override
    public void annotate(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
        VirtualFile vf = psiElement.getContainingFile().getVirtualFile();
        if (vf instanceof OdpsScriptVirtualFile) {
            // Script files flagged to ignore errors get no annotations at all.
            if (((OdpsScriptVirtualFile) vf).isIgnoreError()) return;
        }
        StudioOdpsCompiler compiler = psiElement.getNode().getUserData(StudioDataKeys.COMPILER);
        // Nothing is shown when no compiler is attached to the node or when the compile result
        // reports a console command.
        if (null == compiler || compiler.getCompileResult().isHasConsoleCommand()) {
            return;
        }
        int psiStartingOffset = psiElement.getTextOffset();
        List<LogItem> logItems = compiler.getCompileResult().getCompileLogItems();
        for (LogItem logItem : logItems) {
            TokenPosition endPos = logItem.getEndPos();
            TokenPosition startPos = logItem.getPos();
            // Items with no start position are skipped, as are items whose severity number is
            // greater than WARNING's.
            if (null == startPos || logItem.getLevel().getSeverity() > LogLevel.WARNING.getSeverity())
                continue;
            int pos = startPos.getPos();
            int endpos = endPos.getPos();
            // Start must equal the element offset and end must not come before it; for an item
            // spanning 10..14, an element at offset 10 matches, while one at offset 12 does not.
            if (psiStartingOffset == pos && psiStartingOffset <= endpos) {
                LogItemMessage message = new LogItemMessage(logItem);
                // A "never.used" item is handled only in this branch: it marks variable names and
                // nothing else, and never reaches the warning or error branches.
                if (logItem.getMessageKey().contains("never.used")) {
                    if (OdpsqlPsiUtil.isOfType(psiElement, OdpsqlTypes.VARIABLE_NAME)) {
                        Annotation infoAnnotation =
                                holder.createInfoAnnotation(psiElement, message.getSimpleMessage());
                        infoAnnotation.setHighlightType(ProblemHighlightType.LIKE_UNUSED_SYMBOL);
                    }
                } else if (logItem.getMessageKey().startsWith("TypeWarning") && psiElement.getChildren().length == 0) {
                    Annotation warningAnnotation =
                            holder.createWarningAnnotation(psiElement, message.getSimpleMessage());
                    warningAnnotation.setTextAttributes(OdpsqlHighlightColors.WEAK_WARNING);
                } else if (logItem.getLevel() == LogLevel.ERROR) {
                    boolean isExpectedError =
                            checkIfErrorExpected(psiElement, logItem, compiler.getCompileResult().getHasMacro());
                    if (!isExpectedError) {
                        Annotation errorAnnotation =
                                holder.createErrorAnnotation(psiElement, message.getSimpleMessage());
                        errorAnnotation.setHighlightType(ProblemHighlightType.LIKE_UNKNOWN_SYMBOL);
                    }
                }
            }
        }
    }

    /**
     * Returns true when an ERROR item should be hidden; only OdpsqlPsiElement instances are
     * checked, and each message key has its own rule.
     */
    private boolean checkIfErrorExpected(PsiElement psiElement, LogItem logItem, boolean hasMacro) {
        if (psiElement instanceof OdpsqlPsiElement) {
            String errorKey = logItem.getMessageKey();
            if ("ConstantFoldingError.partition.invalid.value".equals(errorKey)) {
                Object[] errorMsgParams = logItem.getParams();
                if (null != errorMsgParams && errorMsgParams.length == 1) {
                    String partitionValueInError = errorMsgParams[0].toString();
                    // Matches text holding exactly one ${...} group and no other braces, so
                    // "dt=${bizdate}" is hidden but "dt=2x" still shows.
                    Pattern substPattern = Pattern.compile("[^{}]*\\$\\{[^{}]*}[^{}]*");
                    return substPattern.matcher(partitionValueInError).matches();
                }
            } else if ("TypeError.multi.print".equals(errorKey)) {
                String sessionId = CompilerSettingUtil.readSessionIdFromVirtualFile(
                        psiElement.getContainingFile().getVirtualFile());
                // A "multi.print" error is hidden whenever a session id can be read from the file.
                if (null != sessionId) {
                    return true;
                }
            } else if ("TypeError.table.already.defined".equals(errorKey)) {
                VirtualFile virtualFile = psiElement.getContainingFile().getVirtualFile();
                if (virtualFile instanceof OdpsScriptVirtualFile) {
                    // A "table already defined" error is hidden only for script files that hold
                    // view text.
                    return ((OdpsScriptVirtualFile) virtualFile).isViewText();
                }
            } else if ("ParseError.unsupported.hive.feature".equals(errorKey)) {
                Object[] errorMsgParams = logItem.getParams();
                if (null != errorMsgParams && errorMsgParams.length == 1) {
                    // Hidden only when the single parameter is exactly this literal; any other
                    // unsupported feature still shows.
                    return "ALTER TABLE xxx archive...".equals(errorMsgParams[0].toString());
                }
            } else if ("TypeError.variable.resolve".equals(errorKey)) {
                return hasMacro;
            } else {
                // For every other key, the error is hidden when its full text contains a macro
                // symbol, as judged by CompileUtil.
                String errorMessage = logItem.toString();
                if (CompileUtil.containsMacroSymbol(errorMessage)) {
                    return true;
                }
            }
        }
        // Other element types, and keys whose parameters don't have the expected shape, fall
        // through to here, so the error is shown.
        return false;
    }
}
