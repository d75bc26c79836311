// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.completion.CompletionService (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.completion;

/**
 * The completion session's shared state: the advertisement shown under the items.
 */
public class CompletionService {
    private static final CompletionService INSTANCE = new CompletionService();

    private volatile String advertisementText;

    public static CompletionService getCompletionService() {
        return INSTANCE;
    }

    public void setAdvertisementText(String text) {
        advertisementText = text;
    }

    public String getAdvertisementText() {
        return advertisementText;
    }
}
