/*
 * Holds one action of a managed message. The loader's SAX handler builds it through chained
 * setters from an ACTION element's text and attributes. The type starts as ACTION and becomes LINK
 * once a URL or a "LINK" id is set.
 */
package com.aliyun.odps.studio.intellij.notification;

import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;

public class ManagedMessageActionImpl implements ManagedMessage.Action {
    private String _displayText;
    private String _url;
    private String _actionId;
    private List<String> _arguments;
    /**
     * Once switched to LINK, the type is never set back, whatever later setter calls follow.
     */
    private ManagedMessage.ActionType _actionType = ManagedMessage.ActionType.ACTION;

    /**
     * Setting a url makes the action a LINK; the loader passes null when the element has none.
     */
    ManagedMessageActionImpl url(String url) {
        if (url != null) {
            _actionType = ManagedMessage.ActionType.LINK;
        }
        _url = url;
        return this;
    }

    ManagedMessageActionImpl displayText(String text) {
        _displayText = text;
        return this;
    }

    ManagedMessageActionImpl id(String actionId) {
        // The match ignores case, so "link" or "Link" also makes the action a LINK.
        if ("LINK".equalsIgnoreCase(actionId)) {
            _actionType = ManagedMessage.ActionType.LINK;
        }
        _actionId = actionId;
        return this;
    }

    ManagedMessageActionImpl arguments(String args) {
        if (args != null) {
            // "a,b" becomes ["a","b"] without trimming. A null leaves the arguments null.
            _arguments = Arrays.asList(args.split(","));
        }
        return this;
    }

    @Override
    public String getActionId() {
        return _actionId;
    }

    @Override
    public ManagedMessage.ActionType getType() {
        // Reports the type set by the loader through url() and id().
        return _actionType;
    }

    @Override
    public String getDisplayText() {
        return _displayText;
    }

    @Override
    public List<String> getArguments() {
        // For a LINK, this returns a one-element list holding the URL, which the factory opens as
        // element 0. A LINK set only through its id holds a null there.
        if (_actionType == ManagedMessage.ActionType.LINK) {
            return ContainerUtil.newArrayList(_url);
        }
        return _arguments;
    }

}
