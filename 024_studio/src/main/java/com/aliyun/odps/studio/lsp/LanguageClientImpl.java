/*
 * Implements the LSP4J client side by printing each server notification or request to standard
 * output with a label prefix; every method that must return a future returns null, and the
 * capability and workspace-folder methods do nothing else.
 */
package com.aliyun.odps.studio.lsp;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.UnregistrationParams;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.services.LanguageClient;

public class LanguageClientImpl implements LanguageClient {
    @Override
    public void telemetryEvent(Object o) {
       System.out.println("telemetryEvent:"+o);
    }

    @Override
    public final CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
        System.out.println("showMessageRequest:"+requestParams);
        // Returns null rather than a future, so callers must test for null before waiting on a
        // reply.
        return null;
    }

    @Override
    public final void showMessage(MessageParams messageParams) {
        System.out.println("showMessage:"+messageParams);
    }

    @Override
    public final void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
        System.out.println("publishDiagnostics:"+diagnostics);
    }

    @Override
    public final void logMessage(MessageParams message) {
        System.out.println("logMessage:"+message);
    }

    @Override
    public final CompletableFuture<ApplyWorkspaceEditResponse> applyEdit(ApplyWorkspaceEditParams params) {
        System.out.println("applyEdit:"+params);
        return null;
    }

    /**
     * Prints nothing and returns null, unlike the handlers above.
     */
    @Override
    public CompletableFuture<Void> registerCapability(RegistrationParams params) {
        return null;
    }

    @Override
    public CompletableFuture<Void> unregisterCapability(UnregistrationParams params) {
        return null;
    }

    @Override
    public CompletableFuture<List<WorkspaceFolder>> workspaceFolders() {
        return null;
    }
}
