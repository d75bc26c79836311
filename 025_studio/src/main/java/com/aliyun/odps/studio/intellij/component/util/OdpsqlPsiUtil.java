/*
 * Helpers for navigating the PSI tree of OdpsQL files: climbing to the nearest ancestor that
 * carries a syntax-tree node or has a wanted element type, collecting descendants of a type, and
 * testing element types. Overloads that take a grammar context class first turn it into an
 * OdpsqlElementType through OdpsqlTypeCreator and then delegate to the element-type versions.
 * isOfType unwraps an OdpsqlElementType to its elementType() before comparing by identity, and the
 * element-type searches and checks build on it. Searches that find nothing return null or an empty
 * list.
 */
package com.aliyun.odps.studio.intellij.component.util;

import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFile;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlElementType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypeCreator;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiIdentifier;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class OdpsqlPsiUtil {
    /**
     * Checks the element itself first, then each ancestor; identifiers whose getAst() is null are
     * passed over, and null comes back once the root is passed.
     */
    public static OdpsqlPsiIdentifier getIdentifierWithSyntaxNode(PsiElement element) {
        while (element != null) {
            if (element instanceof OdpsqlPsiIdentifier) {
                OdpsqlPsiIdentifier identifier = (OdpsqlPsiIdentifier) element;
                if (identifier.getAst() != null) {
                    return identifier;
                }
            }
            element = element.getParent();
        }
        return null;
    }

    /**
     * Same upward climb as above, but it accepts any OdpsqlPsiElement and returns its AST node
     * instead of the element.
     */
    public static SyntaxTreeNode getSyntaxTreeNode(PsiElement element) {
        while (element != null) {
            if (element instanceof OdpsqlPsiElement) {
                OdpsqlPsiElement psi = (OdpsqlPsiElement) element;
                if (psi.getAst() != null) {
                    return psi.getAst();
                }
            }
            element = element.getParent();
        }
        return null;
    }

    /**
     * Null when the element sits in a file of another kind; psi itself must not be null.
     */
    public static Script getScript(PsiElement psi) {
        if (psi.getContainingFile() instanceof OdpsQLFile) {
            return ((OdpsQLFile) psi.getContainingFile()).getScript();
        }
        return null;
    }

    /**
     * Return the first parent either of the provided types.
     */
    public static PsiElement getFirstParentOfType(PsiElement element, OdpsqlElementType... parentTypes) {
        // Unlike the climbs above, the element itself is never tested; at each ancestor all types
        // are tried, so the nearest matching ancestor wins whatever the order of the types.
        while (element != null) {
            element = element.getParent();
            for (OdpsqlElementType parentType : parentTypes) {
                if (isOfType(element, parentType)) {
                    return element;
                }
            }
        }
        return null;
    }

    public static PsiElement getFirstParentOfType(PsiElement element,
                                                  Class<? extends ParserRuleContext>... parentTypeContexts) {
        // A null element or a null class array yields null before any conversion.
        if (element == null || parentTypeContexts == null) {
            return null;
        }
        OdpsqlElementType[] parentTypes = new OdpsqlElementType[parentTypeContexts.length];

        for (int i = 0; i < parentTypeContexts.length; i++) {
            parentTypes[i] = type(parentTypeContexts[i]);
        }

        return getFirstParentOfType(element, parentTypes);
    }

    public static List<OdpsqlPsiElement> findChildrenOfType(PsiElement element, Class<? extends ParserRuleContext> ctxClazz) {
        return findChildrenOfType(element, type(ctxClazz));
    }

    public static List<OdpsqlPsiElement> findChildrenOfType(PsiElement element, OdpsqlElementType type) {
        List<OdpsqlPsiElement> result = ContainerUtil.newArrayList();
        findChildrenOfType(element, type, null, result);
        return result;
    }

    /**
     * Tests all direct children first, matching text case-insensitively, and only then recurses
     * child by child, so a direct child match wins over any deeper one; psi itself is never
     * tested.
     */
    public static PsiElement findIdentifierWithText(PsiElement psi, String text) {
        PsiElement[] children = psi.getChildren();
        for (PsiElement child : children) {
            if (child instanceof OdpsqlPsiIdentifier && text.equalsIgnoreCase(child.getText())) {
                return child;
            }
        }
        for (PsiElement child : children) {
            PsiElement ele = findIdentifierWithText(child, text);
            if (ele != null) {
                return ele;
            }
        }
        return null;
    }

    /**
     * Recursive worker that adds the matching children of psi before descending, so each level's
     * matches come before their descendants. A child of stopOnType makes it return at once,
     * skipping that child's later siblings and every subtree at this level.
     */
    private static void findChildrenOfType(PsiElement psi, OdpsqlElementType type,
                                           OdpsqlElementType stopOnType, List<OdpsqlPsiElement> result) {
        if (psi == null) {
            return;
        }
        PsiElement[] children = psi.getChildren();
        for (PsiElement child : children) {
            if (isOfType(child, stopOnType)) {
                return;
            }
            // A match that is not an OdpsqlPsiElement is left out, but its subtree is still
            // searched below.
            if (isOfType(child, type) && child instanceof OdpsqlPsiElement) {
                result.add((OdpsqlPsiElement) child);
            }
        }
        for (PsiElement child : children) {
            findChildrenOfType(child, type, stopOnType, result);
        }
    }

    static OdpsqlElementType type(Class<? extends ParserRuleContext> ctxClazz) {
        return OdpsqlTypeCreator.getOrCreateElementType(ctxClazz);
    }


    /**
     * True only for an error element itself, not for an element that contains one.
     */
    public static boolean hasError(PsiElement psi) {
        return psi instanceof PsiErrorElement;
    }

    public static boolean isOfType(PsiElement _psiElement, OdpsqlElementType targetType) {
        IElementType type = PsiUtilCore.getElementType(_psiElement);
        // Unwraps the type before the identity check, so the comparison uses the type returned by
        // elementType().
        if (type instanceof OdpsqlElementType) {
            type = ((OdpsqlElementType) type).elementType();
        }
        return type == targetType;
    }

    public static boolean isOfAnyType(PsiElement _psiElement, OdpsqlElementType... types) {
        // Null yields false; the types are tried in order and the first match returns true.
        if (_psiElement == null) {
            return false;
        }
        for (OdpsqlElementType type : types) {
            if (isOfType(_psiElement, type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOfOdpsqlType(PsiElement _psiElement, Class<? extends ParserRuleContext> ctxClazz) {
        return _psiElement instanceof OdpsqlPsiElement && isOfType(_psiElement, ctxClazz);
    }

    public static boolean isOfType(PsiElement _psiElement, Class<? extends ParserRuleContext> ctxClazz) {
        OdpsqlElementType targetType = OdpsqlTypeCreator.getOrCreateElementType(ctxClazz);
        return isOfType(_psiElement, targetType);
    }

    public static boolean isInsideType(PsiElement _psiElement, OdpsqlElementType type) {
        // Only ancestors count, so an element that is itself of the type is not inside it.
        return getFirstParentOfType(_psiElement, type) != null;
    }

    public static boolean isInsideType(PsiElement _psiElement, Class<? extends ParserRuleContext> ctxClazz) {
        return isInsideType(_psiElement, type(ctxClazz));
    }

    public static boolean isOdpsElement(PsiElement _psiElement) {
        return _psiElement instanceof OdpsqlPsiElement;
    }


}
