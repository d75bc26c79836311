/*
 * Records every resource it checks and denies access only when a table name contains a marker
 * substring. The Resource string is split on ":" and then on "/" to find the table name, and the
 * Action and odps:SelectColumns entries then choose whether to throw AuthenticationException.
 * Denials and format errors are raised as unchecked exceptions.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.sqltask.AuthenticationException;
import com.aliyun.odps.sqltask.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MockSecurityChecker implements SecurityChecker {

    @Override
    public void setFlighting(boolean isFlighting) {

    }

    /**
     * Filled in call order and never cleared, including resources that are then rejected.
     */
    public List<String> entities = new ArrayList<>();

    @Override
    public void checkPermission(Map<String,String> request, String projectOwner, String objectCreator) {
        String resource = request.get("Resource");
        entities.add(resource);
        System.out.println(JsonHelper.create().toJson(request));
    
        // Requires exactly four colon-separated parts, as in "a:b:c:d"; any other count throws
        // RuntimeException after the resource has already been recorded.
        String[] resource_parts = resource.split(":");
        if (resource_parts.length != 4) {
            throw new RuntimeException("Invalid resource: " + resource);
        }

        String resourceBody = resource_parts[3];
        String[] path_parts = resourceBody.split("/");
        // A path with fewer than four segments is allowed with no further checks.
        if (path_parts.length < 4) {
            return;
        }
        String entityType = "";
        String entityName = "";

        int i = 0;
        // Walks name/value segment pairs; "projects/p/tables/t" gives entityName "t" and type
        // "table", and a later "tables" pair overwrites an earlier one.
        while (i < path_parts.length) {
            if (path_parts[i].equals("projects")) {
                String projectName = path_parts[i + 1];
                i = i + 2;
            } else if (path_parts[i].equals("tables")) {
                entityName = path_parts[i + 1];
                entityType = "table";
                i = i + 2;
            } else {
                i = i + 1;
            }
        }

        // Read and Describe denials match by substring on any entity name, whatever its type.
        if (entityName.contains("no_read_permission") && request.get("Action").equals("odps:Read")) {
           throwException(request, resource);
        }

        if (entityName.contains("no_describe_permission") && request.get("Action").equals("odps:Describe")) {
            throwException(request, resource);
        }

        // Needs the exact name; it is denied when odps:SelectColumns is missing or is a JSON list
        // with any element, so only an empty list "[]" passes.
        if (entityType.equals("table") && entityName.equals("no_column_permission")) {
            String selectColumns = request.get("odps:SelectColumns");
            if (selectColumns == null) {
                throwException(request, resource);
            }
            List listColumns = JsonHelper.create().fromJson(selectColumns, List.class);
            if (listColumns.size() > 0) {
                throwException(request, resource);
            }
        }
    }

    /**
     * The message names the request's Principal and Action.
     */
    private void throwException(Map<String, String> request, String resource) {
        throw new AuthenticationException("User " + request.get("Principal") + " don't have " + request.get("Action") + " Action on " + resource);
    }
}
