/*
 * Builds a per-user view of privileges from the JSON grant reply and the label-grant reply. Roles
 * are read directly; ACL entries, Creator entries and Policy statements are each turned into
 * PrivilegeItems whose object comes from parsing a resource path with OBJECT_URL_PATTERN. All
 * items then merge into one map keyed by PrivilegeObject, so the same object named by several
 * grants ends up with the union of their actions and sources. Label grants become a sorted list of
 * LabelItems, and getPrivileges returns the merged items for one object type sorted by name.
 */
package com.aliyun.odps.studio.project.privilege;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.component.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UserPrivilegeInfo {
    /**
     * Matches the end of a path such as "projects/p1/tables/t1", capturing project, type, name,
     * and a fourth segment used only for registration paths.
     */
    private static final Pattern OBJECT_URL_PATTERN
            = Pattern.compile("projects/(\\w+)/?(\\w*)/?([^/]*)/?([^/]*)$", Pattern.CASE_INSENSITIVE);

    private String privilegeJson;
    private List<String> roles = new LinkedList<>();
    /**
     * Keyed by PrivilegeObject, whose equality ignores name case.
     */
    private Map<PrivilegeObject, PrivilegeItem> privilegeItems = new HashMap<>();
    private String userLabel;
    private List<LabelItem> labelItems = new LinkedList<>();

    public UserPrivilegeInfo(String privilegeJson, String labelJson) {
        this.privilegeJson = privilegeJson;
        // Privilege parsing is not guarded, so malformed grant JSON makes the constructor throw,
        // while bad label JSON is tolerated by parseLabel.
        parsePrivilege(privilegeJson);
        parseLabel(labelJson);
    }

    private void parsePrivilege(String json) {
        JSONObject jsonObject = JSONArray.parseObject(json);
        if (jsonObject != null) {
            roles = parseRoles(jsonObject.getJSONArray("Roles"));
            // ACL, Creator and Policy are merged in that order; since only Policy items carry an
            // effect, the last non-blank Policy effect seen for an object is the one kept.
            parseACL(jsonObject.getJSONObject("ACL")).forEach(this::addPrivilege);
            // Creator entries map object paths straight to action arrays, so they reuse the same
            // parser as one ACL principal, with the fixed source "Creator".
            parseObjectAction(jsonObject.getJSONObject("Creator"), "Creator").forEach(this::addPrivilege);
            parsePolicy(jsonObject.getJSONObject("Policy")).forEach(this::addPrivilege);
        }
    }

    private void parseLabel(String json) {
        try {
            // If the text is not a JSON object, the catch below keeps the raw text as the user
            // label and leaves the item list empty.
            JSONObject jsonObject = JSONArray.parseObject(json);
            if (jsonObject != null) {
                userLabel = jsonObject.getString("UserLabel");
                JSONArray labelGrants = jsonObject.getJSONArray("LabelGrants");
                if (labelGrants != null && !labelGrants.isEmpty()) {
                    labelGrants.forEach(o -> {
                        JSONObject labelGrant = (JSONObject) o;
                        LabelItem labelItem = new LabelItem(
                                labelGrant.getString("Table"),
                                labelGrant.getString("GrantedLabel"),
                                labelGrant.getString("Expires"));
                        labelItems.add(labelItem);
                    });
                    Collections.sort(labelItems);
                }
            }
        } catch (Exception e) {
            userLabel = json;
        }
    }

    private static List<String> parseRoles(JSONArray jsonArray) {
        List<String> roles = new LinkedList<String>();
        if (jsonArray != null && !jsonArray.isEmpty()) {
            for (int i = 0; i < jsonArray.size(); i++) {
                roles.add(jsonArray.getString(i));
            }
        }
        return roles;
    }

    private static List<PrivilegeItem> parseACL(JSONObject acl) {
        List<PrivilegeItem> result = new LinkedList<>();
        if (acl != null && !acl.isEmpty()) {
            // Values that are not JSON objects are skipped.
            acl.forEach((userOrRole, privileges) -> {
                if (privileges instanceof JSONObject) {
                    String sourceType = buildSourceType("ACL", userOrRole);
                    result.addAll(parseObjectAction((JSONObject) privileges, sourceType));
                }
            });
        }
        return result;
    }

    private static List<PrivilegeItem> parsePolicy(JSONObject policy) {
        List<PrivilegeItem> result = new LinkedList<>();
        if (policy != null && !policy.isEmpty()) {
            policy.forEach((userOrRole, privileges) -> {
                // Each principal maps to an array of statements; each resource in a statement
                // becomes its own item carrying that statement's actions and effect, and resources
                // whose path does not parse are dropped.
                String sourceType = buildSourceType("Policy", userOrRole);
                ((JSONArray) privileges).forEach(item -> {
                    JSONObject policyItem = (JSONObject) item;
                    String effect = policyItem.getString("Effect");
                    policyItem.getJSONArray("Resource").forEach(o -> {
                        PrivilegeObject privilegeObject = parseObjectUrl((String) o);
                        if (privilegeObject != null) {
                            PrivilegeItem privilegeItem = new PrivilegeItem();
                            privilegeItem.setPrivilegeObject(privilegeObject);
                            privilegeItem.addActions(
                                    parseActions(policyItem.getJSONArray("Action")));
                            privilegeItem.addSource(sourceType);
                            privilegeItem.setEffect(effect);
                            result.add(privilegeItem);
                        }
                    });
                });
            });
        }
        return result;
    }

    private static List<PrivilegeItem> parseObjectAction(JSONObject objectAction, String sourceType) {
        List<PrivilegeItem> result = new LinkedList<>();
        if (objectAction != null && !objectAction.isEmpty()) {
            objectAction.forEach((objectUrl, actions) -> {
                PrivilegeObject privilegeObject = parseObjectUrl(objectUrl);
                if (privilegeObject != null) {
                    PrivilegeItem privilegeItem = new PrivilegeItem();
                    privilegeItem.setPrivilegeObject(privilegeObject);
                    privilegeItem.addActions(parseActions((JSONArray) actions));
                    privilegeItem.addSource(sourceType);
                    result.add(privilegeItem);
                }
            });
        }
        return result;
    }

    public static PrivilegeObject parseObjectUrl(String objectUrl) {
        Matcher objectMatcher = OBJECT_URL_PATTERN.matcher(objectUrl);
        // Tracing "projects/p1/tables/t1": group 1 is "p1", group 2 "tables", group 3 "t1", giving
        // type TABLE and name "t1". For "projects/p1" group 2 is empty, so the project itself is
        // returned with its name as the object name. For "projects/p1/registration/functions/f1"
        // the type comes from group 3 and the name "f1" from group 4.
        if (objectMatcher.find()) {
            String project = objectMatcher.group(1);
            String type = objectMatcher.group(2);
            if (StringUtil.isBlank(type)) {
                return new PrivilegeObject(project, com.aliyun.odps.compiler.PrivilegeObject.ObjectType.PROJECT, project);
            } else {
                com.aliyun.odps.compiler.PrivilegeObject.ObjectType objectType;
                String name;
                if ("registration".equalsIgnoreCase(type)) {
                    objectType = parseObjectType(objectMatcher.group(3));
                    name = objectMatcher.group(4);
                } else {
                    objectType = parseObjectType(type);
                    name = objectMatcher.group(3);
                }
                // An unknown type or an empty name yields null, for example "projects/p1/tables/"
                // has no name.
                if (objectType != null && StringUtil.isNotBlank(name)) {
                    return new PrivilegeObject(project, objectType, name);
                }
            }
        }
        return null;
    }

    /**
     * Upper-cases and drops one trailing S, so "tables" maps to TABLE; a name not in the enum
     * returns null.
     */
    private static com.aliyun.odps.compiler.PrivilegeObject.ObjectType parseObjectType(String type) {
        if (StringUtil.isNotBlank(type)) {
            String name = type.toUpperCase();
            if (name.endsWith("S")) {
                name = name.substring(0, name.length() - 1);
            }
            try {
                return com.aliyun.odps.compiler.PrivilegeObject.ObjectType.valueOf(name);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static List<String> parseActions(JSONArray actions) {
        List<String> result = new LinkedList<>();
        actions.forEach(action -> {
            String str = (String) action;
            // Strips only a leading "odps:" prefix, so "odps:Select" becomes "Select" and an
            // action without the prefix is kept as is.
            if (str.startsWith("odps:")) {
                str = str.substring(5, str.length());
            }
            result.add(str);
        });
        return result;
    }

    private static String buildSourceType(String prefix, String userOrRole) {
        String suffix = userOrRole;
        // Any key starting with "user/" collapses to "user", so "user/u1" under ACL becomes
        // "ACL:user"; every other key is kept whole after the colon.
        if (userOrRole.startsWith("user/")) {
            suffix = "user";
        }
        return prefix + ":" + suffix;
    }

    /**
     * Keyed by PrivilegeObject equality, so names differing only in case merge into one item.
     */
    private void addPrivilege(PrivilegeItem privilegeItem) {
        PrivilegeObject po = privilegeItem.getPrivilegeObject();
        // A fresh item is stored rather than the incoming one, so merges never alter an item a
        // parser returned, and the first object seen stays as the key.
        PrivilegeItem current = privilegeItems.get(po);
        if (current == null) {
            current = new PrivilegeItem();
            current.setPrivilegeObject(po);
            privilegeItems.put(po, current);
        }

        // Sets merge as unions, and setEffect ignores blank values, so an item without an effect
        // leaves an earlier effect in place.
        current.addSources(privilegeItem.getSources());
        current.addActions(privilegeItem.getActions());
        current.setEffect(privilegeItem.getEffect());
    }

    public List<PrivilegeItem> getPrivileges(com.aliyun.odps.compiler.PrivilegeObject.ObjectType objectType) {
        // Returns a new list sorted by PrivilegeItem.compareTo, which within one type means by
        // name ignoring case.
        return privilegeItems.values().stream()
                .filter(item -> objectType.equals(item.getPrivilegeObject().getObjectType()))
                .sorted()
                .collect(Collectors.toList());
    }

    public Map<PrivilegeObject, PrivilegeItem> getPrivilegeItems() {
        return privilegeItems;
    }

    public List<String> getRoles() {
        return roles;
    }

    public String getUserLabel() {
        return userLabel;
    }

    public List<LabelItem> getLabelItems() {
        return labelItems;
    }

    public String getPrivilegeJson() {
        return privilegeJson;
    }
}
