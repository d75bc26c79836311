// Stand-in for the IntelliJ Platform 183 class com.intellij.help.impl.HelpManagerImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.help.impl;

import com.intellij.openapi.help.HelpManager;

/**
 * The host's help: a topic has no page of its own, so it is logged.
 */
public class HelpManagerImpl extends HelpManager {
    /**
     * This stub only logs the topic; IntelliJ opens the topic's help page.
     */
    @Override
    public void invokeHelp(String id) {
        com.intellij.openapi.diagnostic.Logger.getInstance(HelpManagerImpl.class).info("help topic " + id);
    }
}
