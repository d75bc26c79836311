// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.requests.SimpleDiffRequest (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff.requests;

import com.intellij.diff.contents.DocumentContent;

import java.util.Arrays;
import java.util.List;

/**
 * Two contents side by side, each with its title.
 */
public class SimpleDiffRequest extends DiffRequest {
    private final String title;
    private final List<DocumentContent> contents;
    private final List<String> contentTitles;

    public SimpleDiffRequest(String title, DocumentContent content1, DocumentContent content2,
                             String title1, String title2) {
        this.title = title;
        this.contents = Arrays.asList(content1, content2);
        this.contentTitles = Arrays.asList(title1, title2);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public List<DocumentContent> getContents() {
        return contents;
    }

    public List<String> getContentTitles() {
        return contentTitles;
    }
}
