/*
 * Tracks open PSI markers alongside their ANTLR rule contexts so that parse errors can be pinned
 * on them. markErrorStart pops pairs into a pending list up to the failing context. markErrorDone
 * then flags each pending marker with the stored message and resets the state, so the two must be
 * called in that order. markError reports at the builder's current position instead.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.intellij.lang.PsiBuilder;
import com.intellij.util.containers.Stack;

import java.util.List;

import org.antlr.v4.runtime.RuleContext;

/**
 * 保存Antlr节点对应Marker的栈，出错时据此给相应的Marker标记错误。
 */
public class Markers
    extends
    Stack<MarkerContextPair> {
    StudioOdpsCompiler _compiler;
    private List<MarkerContextPair> errors = CollectionsUtil.newArrayList();
    private String errorMsg;
    private PsiBuilder _psiBuilder;

    public Markers(StudioOdpsCompiler _compiler, PsiBuilder _psiBuilder) {
        this._compiler = _compiler;
        this._psiBuilder = _psiBuilder;
    }

    boolean isErrorPending() {
        return !errors.isEmpty();
    }

    /**
     * 依次出栈Marker并记入待标错误的列表，直到遇到errCtx对应的Marker为止。
     */
    void markErrorStart(RuleContext errCtx, String msg) {
        // The message is held until markErrorDone; a second markErrorStart before then replaces it
        // for every pending marker.
        errorMsg = makeErrorBeautiful(msg);
        MarkerContextPair lp = tryPop();
        // If errCtx is not on the stack, every pair is moved to the pending list; the loop ends
        // when tryPop yields null.
        while (lp != null) {
            this.errors.add(lp);
            if (!lp.ctx().equals(errCtx)) {
                lp = tryPop();
            } else {
                //已经包含了errCtx，错误节点结束
                break;
            }
        }
    }

    void markErrorDone() {
        for (MarkerContextPair lp : errors) {
            lp.marker().error(errorMsg);
        }

        errors.clear();
        errorMsg = null;
    }

    /**
     * 给当前ASTStream加一个error Marker，必须在当前位置使用
     */
    void markError(String msg) {
        this._psiBuilder.error(makeErrorBeautiful(msg));
    }

    /**
     * 当errMsg文件太长时，不便于终端用户查看，进行一点美化
     */
    private String makeErrorBeautiful(String msg) {
        // Example: a 150-character message with "expecting {" at index 40 keeps only its first 40
        // characters. Without that phrase, or with it at index 0, it becomes the first 80
        // characters, "...", and the last 20. Null and messages of 100 characters or fewer pass
        // unchanged.
        if (msg != null) {
            int len = msg.length();
            if (len > 100) {
                int indexExpectingBegin = msg.indexOf("expecting {");
                if (indexExpectingBegin > 0) {
                    msg = msg.substring(0, indexExpectingBegin);

                } else {
                    msg = msg.substring(0, 80) + "..." + msg.substring(len - 20, len);
                }
            }
        }
        return msg;
    }
}
