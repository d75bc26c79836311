// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.chains.SimpleDiffRequestChain (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff.chains;

import com.intellij.diff.requests.DiffRequest;

import java.util.Collections;
import java.util.List;

/**
 * A chain of one request.
 */
public class SimpleDiffRequestChain implements DiffRequestChain {
    private final List<DiffRequest> requests;

    public SimpleDiffRequestChain(DiffRequest request) {
        this.requests = Collections.singletonList(request);
    }

    @Override
    public List<DiffRequest> getRequests() {
        return requests;
    }
}
