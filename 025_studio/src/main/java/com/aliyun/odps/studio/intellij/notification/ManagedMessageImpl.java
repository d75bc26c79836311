/*
 * Holds one managed message, filled by the loader through chained setters. Each list attribute
 * arrives as a comma-separated string, and the getters hand out the backing lists.
 */
package com.aliyun.odps.studio.intellij.notification;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.regex.Pattern;

public class ManagedMessageImpl implements ManagedMessage {

    /**
     * An input equal to this, in any case and with surrounding spaces, is treated like an empty
     * value.
     */
    private static final String ALL = "all";
    private String _message;
    private List<String> _users;
    private List<String> _operatingSystems;
    private List<String> _studioVersions;
    private List<String> _intellijVersions;
    private List<Action> _actions;

    /**
     * Every list starts empty, so no getter returns null, even when the XML lacks the attribute.
     */
    public ManagedMessageImpl() {
        _users = ContainerUtil.newArrayList();
        _operatingSystems = ContainerUtil.newArrayList();
        _studioVersions = ContainerUtil.newArrayList();
        _intellijVersions = ContainerUtil.newArrayList();
        _actions = ContainerUtil.newArrayList();
    }

    ManagedMessageImpl message(String message) {
        _message = message;

        return this;
    }

    ManagedMessageImpl users(String users) {
        setListAttribute(users, _users);
        return this;
    }

    ManagedMessageImpl operatingSystems(String operatingSystems) {
        setListAttribute(operatingSystems, _operatingSystems);
        return this;
    }

    ManagedMessageImpl studioVersions(String studioVersions) {
        setListAttribute(studioVersions, _studioVersions);
        return this;
    }

    ManagedMessageImpl intelliJVersions(String intellijVersions) {
        setListAttribute(intellijVersions, _intellijVersions);
        return this;
    }

    ManagedMessageImpl addAction(Action action) {
        _actions.add(action);
        return this;
    }

    /**
     * A blank, null or "all" input leaves the list empty. Other values are appended, so calling a
     * setter twice accumulates entries.
     */
    private void setListAttribute(String input, List<String> attr) {
        if (StringUtil.isEmptyOrSpaces(input) || input.trim().equalsIgnoreCase(ALL)) {
            //do nothing
        } else {
            // Splits without trimming: "mac, win" adds "mac" and " win".
            Pattern.compile(",").splitAsStream(input).forEach(attr::add);
        }
    }

    @Override
    public String getMessage() {
        return _message;
    }

    @Override
    public List<String> getUsers() {
        return _users;
    }

    @Override
    public List<String> getOperatingSystems() {
        return _operatingSystems;
    }

    @Override
    public List<String> getStudioVersions() {
        return _studioVersions;
    }

    @Override
    public List<String> getIntellijVersions() {
        return _intellijVersions;
    }

    @Override
    public List<Action> getActions() {
        return _actions;
    }
}
