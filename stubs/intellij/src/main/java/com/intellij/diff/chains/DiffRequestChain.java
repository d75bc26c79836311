// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.chains.DiffRequestChain (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff.chains;

import com.intellij.diff.requests.DiffRequest;

import java.util.List;

/**
 * The requests a diff window steps through.
 */
public interface DiffRequestChain {
    List<DiffRequest> getRequests();
}
