/*
 * Checks the format argument of TO_DATE and TO_CHAR calls against one accepted pattern shape and
 * warns when it does not fit. For each function-call node with exactly three children, the first
 * child's text is taken as the function name and the third child's text as the format. That text
 * goes to isFormatValid, and a failing format is marked on the third child alone. isFormatValid is
 * public and static, so other code can reuse the check without an inspection instance.
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class OdpsQlDateFormatInspection extends LocalInspectionTool {
    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.dateFormat");
    /**
     * Names are stored in upper case because the visitor upper-cases the call text before the
     * lookup, so to_date and To_Char match as well.
     */
    private static final Set<String> FUNCTION_NAMES = new HashSet<String>(Arrays.asList("TO_DATE", "TO_CHAR"));
    /**
     * Case-insensitive, so both 'yyyy-mm-dd hh:mi:ss' and "YYYY/MM/DD HH:MI:SS" match. The time
     * part is optional, so a date-only 'yyyy-mm-dd' matches too; when present, the \s+ needs at
     * least one whitespace character before it.
     */
    private static final Pattern formatPattern = Pattern.compile("['\"]yyyy[-/]?(mm)?[-/]?(dd)?(\\s+(hh)?(:mi)?(:ss)?)?['\"]"
        , Pattern.CASE_INSENSITIVE);

    @NotNull
    @Override
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.dateFormat");
    }

    @NotNull
    @Override
    public String getShortName() {
        return "OdpsQlDateFormatInspection";
    }

    @NotNull
    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.WARNING;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PsiElementVisitor() {
            @Override
            public void visitElement(PsiElement psiElement) {
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.FunctionContext.class)) {
                    PsiElement[] children = psiElement.getChildren();
                    // Nodes with any other number of children are skipped without a report.
                    if (children != null && children.length == 3) {
                        if (FUNCTION_NAMES.contains(children[0].getText().toUpperCase())) {
                            String format = children[2].getText();
                            // Blank text is skipped, so an empty third child never raises the
                            // warning.
                            if (StringUtil.isNotBlank(format)) {
                                if (!isFormatValid(format)) {
                                    holder.registerProblem(children[2], DESCRIPTION_TEMPLATE, null);
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    public static boolean isFormatValid(final String format) {
        Matcher matcher = formatPattern.matcher(format);
        // matches() requires the whole text to fit the pattern, not only a prefix. For example,
        // "'yyyy-mm-dd hh:mi:ss'" passes, but "'yyyy-mm-dd hh24:mi:ss'" fails because nothing in
        // the pattern accepts "24" after hh. "'dd/mm/yyyy'" also fails, because yyyy must come
        // straight after the opening quote.
        return matcher.matches();
    }
}
