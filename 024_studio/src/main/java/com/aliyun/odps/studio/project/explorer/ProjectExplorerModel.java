/*
 * Builds and maintains the Swing tree behind the project explorer: a hidden root holds endpoint
 * nodes, each endpoint holds its projects, and each project holds table, function and resource
 * container nodes filled from the project's local metadata. updateProjectNodeFromLocalData drives
 * a full rebuild through refreshContainerNode, while refreshEntityNode and deleteEntityNode change
 * single entities, which they find by type, project and name. Table and function nodes get column
 * or overload children when their data is synced, and a loading placeholder otherwise. Insertions
 * and removals go through the model on the event dispatch thread, and callers on other threads
 * only queue them, so those changes appear after the call returns.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.Tables;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.FilterableTreeModel;
import com.aliyun.odps.studio.component.model.IconedTreeNode;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.api.StudioEntity;
import com.aliyun.odps.studio.project.api.StudioEntityContainer;
import com.aliyun.odps.studio.project.odps.StudioBuiltInFunction;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunction;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctionWithOverloads;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctions;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.aliyun.odps.studio.project.odps.StudioOdpsResources;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.studio.project.odps.StudioOdpsTables;
import com.google.common.collect.Multimap;

import java.awt.EventQueue;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Nodes are found by scanning direct children, so every lookup is linear in the number of
 * siblings. The labels built from the bundle messages below serve both as display text and as the
 * keys that getTreeNodeByName matches on.
 */
class ProjectExplorerModel extends FilterableTreeModel {

    /**
     * Localized labels of the grouping nodes. Containers are found by comparing these strings with
     * a container's toString or with a string user object, so a container whose toString differs
     * from its label is not found.
     */
    private static final String TABLES = StudioBundle.msg("projectExplorerView.tree.node.tables");
    private static final String FUNCTIONS = StudioBundle.msg("projectExplorerView.tree.node.functions");
    private static final String BUILT_IN_FUNCTION = StudioBundle.msg("projectExplorerView.tree.node.builtInFunction");
    private static final String USER_DEFINED_FUNCTION = StudioBundle.msg(
            "projectExplorerView.tree.node.userDefinedFunction");
    private static final String RESOURCES = StudioBundle.msg("projectExplorerView.tree.node.resources");

    /**
     * Text of the placeholder child added to a table or function node whose data is not yet
     * synced; it stays until real children replace it.
     */
    public static final String LOADING = StudioBundle.msg("projectExplorerView.tree.node.loading");

    /**
     * Hidden root; its direct children are endpoint nodes whose user object is the endpoint
     * string.
     */
    private final DefaultMutableTreeNode _root = new DefaultMutableTreeNode("InvisibleProjectExplorerRoot");

    ProjectExplorerModel() {
        super(null);
        setRoot(_root);
    }

    /**
     * Walks from node up through its ancestors and returns the first project user object it meets,
     * so any node below a project resolves to that project. It returns null past the root, or when
     * a node that is not a DefaultMutableTreeNode is met.
     */
    static StudioOdpsProject getStudioOdpsProject(TreeNode node) {
        while (node != null) {
            if (node instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
                if (treeNode.getUserObject() instanceof StudioOdpsProject) {
                    return (StudioOdpsProject) (treeNode.getUserObject());
                }
                // continue to check parent tree node
                node = node.getParent();
            } else {
                // Unknown tree node type should not appear in ProjectExplorer, otherwise a bug occurs
                break;
            }
        }
        return null;
    }

    /**
     * Returns the first direct child whose user object equals userObject, or null; only one level
     * is searched.
     */
    DefaultMutableTreeNode getTreeNodeByUserObject(DefaultMutableTreeNode parentNode, Object userObject) {
        Enumeration<DefaultMutableTreeNode> nodeEnumeration = (Enumeration) parentNode.children();
        while (nodeEnumeration.hasMoreElements()) {
            DefaultMutableTreeNode node = nodeEnumeration.nextElement();
            if (node.getUserObject().equals(userObject)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Resolves a project node in two steps: the endpoint node under the root, then the child whose
     * user object equals the project registered in StudioManager for that endpoint and name.
     * Returns null if the endpoint is null or any step finds nothing.
     */
    DefaultMutableTreeNode getTreeNodeByProjectName(String endpoint, String projectName) {
        if (endpoint != null) {
            DefaultMutableTreeNode endpointNode = getTreeNodeByUserObject(_root, endpoint);
            if (endpointNode != null) {
                StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(endpoint,
                        projectName);
                if (odpsProject != null) {
                    return getTreeNodeByUserObject(endpointNode, odpsProject);
                }
            }
        }
        return null;
    }

    /**
     * Makes sure the endpoint and project nodes exist, inserting new ones in sorted position, and
     * returns the project node with no children so the caller can refill it. An existing project
     * node is cleared directly on the node, not through the model.
     */
    DefaultMutableTreeNode prepareProjectNodeForUpdate(StudioOdpsProject odpsProject) {
        String endpoint = odpsProject.getServiceProject().getEndpoint();
        DefaultMutableTreeNode endpointNode = getTreeNodeByUserObject(_root, endpoint);
        if (endpointNode == null) {
            endpointNode = new IconedTreeNode(endpoint, StudioManager.icons().DEFAULT_ICON());
            // Off the event thread this insertion is only queued, so the lookup below on the new
            // endpoint node finds nothing, and a fresh project node is created and queued after
            // it.
            addNode(_root, endpointNode, true);
        }

        DefaultMutableTreeNode projectNode = getTreeNodeByUserObject(endpointNode, odpsProject);
        if (projectNode == null) {
            projectNode = new DefaultMutableTreeNode(odpsProject);
            addNode(endpointNode, projectNode, true);
        } else {
            projectNode.removeAllChildren();
        }

        return projectNode;
    }

    /**
     * Rebuilds one container under the project named by endpoint and project; does nothing if that
     * project has no node.
     */
    void refreshContainerNode(ProgressIndicator pi, String endpoint, String project,
                              StudioEntityContainer container) {
        DefaultMutableTreeNode projectNode = getTreeNodeByProjectName(endpoint, project);
        if (projectNode == null) {
            return;
        }

        refreshContainerNode(pi, container, projectNode);
    }

    /**
     * Rebuilds one container's subtree and returns the names of the entities it added. The
     * container node is found by its label, or created and appended. Its old children are dropped,
     * each entity becomes a node, and the nodes are attached in case-insensitive name order.
     */
    private Set<String> refreshContainerNode(ProgressIndicator pi, StudioEntityContainer container,
                                             DefaultMutableTreeNode projectNode) {
        DefaultMutableTreeNode containerNode = getContainerNode(container, projectNode);
        if (containerNode == null) {
            containerNode = new DefaultMutableTreeNode(container);
            addNode(projectNode, containerNode, false);
        } else {
            // clear children
            containerNode.removeAllChildren();
        }
        // The container's label doubles as the progress key, so progress is counted per container.
        String indicatePrefix = containerNode.getUserObject().toString();

        // order nodes
        TreeMap<String, DefaultMutableTreeNode> orderedNodes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (StudioEntity entity : (Iterable<StudioEntity>) container) {
            // Null entities and entities without a name are skipped and not counted as progress.
            if (entity == null || entity.getName() == null) {
                continue;
            }
            DefaultMutableTreeNode entityNode = new DefaultMutableTreeNode(entity);
            // Tables and functions get children, except those showing the view icon. Synced ones
            // are filled now through the node overload of refreshEntityNode, and unsynced ones get
            // a loading placeholder.
            if (entity instanceof StudioOdpsTable || entity instanceof StudioOdpsFunctionWithOverloads) {
                if (!StudioManager.icons().TABLE_VIEW().equals(entity.getIcon())) {
                    if (entity.isSynced()) {
                        String endpoint = ((StudioOdpsProject) (projectNode.getUserObject())).getServiceProject().getEndpoint();
                        refreshEntityNode(endpoint, entityNode, false);
                    } else {
                        DefaultMutableTreeNode loadingSchemaNode = new DefaultMutableTreeNode(LOADING);
                        entityNode.add(loadingSchemaNode);
                    }
                }
            }

            orderedNodes.put(entity.getName(), entityNode);

            pi.increaseProcessNum(indicatePrefix);
        }
        // Entity nodes go straight under the container, except for functions, where they go under
        // a user-defined grouping node placed before the built-in subtree.
        DefaultMutableTreeNode userEntityParentNode;
        if (container instanceof Functions) {
            userEntityParentNode = new IconedTreeNode(USER_DEFINED_FUNCTION, StudioManager.icons().FUNCTIONS());
            addNode(containerNode, userEntityParentNode, false);
            addBuiltInFunctionNodes(containerNode, (StudioOdpsProject) (projectNode.getUserObject()));
        } else {
            userEntityParentNode = containerNode;
        }

        // Nodes are appended in the map's sorted order with no further reordering. Off the event
        // thread the whole batch is queued, and because queued tasks run in order it lands after
        // the container and grouping nodes queued above.
        if (!SwingUtilities.isEventDispatchThread()) {
            EventQueue.invokeLater(
                () -> orderedNodes.values().forEach((treeNode) -> addNode0(userEntityParentNode, treeNode, false)));
        } else {
            orderedNodes.values().forEach((treeNode) -> addNode0(userEntityParentNode, treeNode, false));
        }

        // The key set is a view of the map and holds the first spelling of each name.
        return orderedNodes.keySet();
    }

    /**
     * Removes the node for odpsEntity from its container, which is found by type, project and
     * name. Does nothing if the container or the node is missing.
     */
    void deleteEntityNode(String endpoint, OdpsEntity odpsEntity) {
        String projectName = odpsEntity.getProject();

        DefaultMutableTreeNode parentNode = getParentNodeByOdpsEntity(endpoint, projectName, odpsEntity);
        if (parentNode == null) {
            return;
        }
        DefaultMutableTreeNode entityNode = getTreeNodeByName(parentNode, odpsEntity.getName());
        // Removed through the model, on the event thread like addNode, so the shown tree hears of it.
        if (entityNode != null) {
            if (!SwingUtilities.isEventDispatchThread()) {
                EventQueue.invokeLater(() -> removeNodeFromParent(entityNode));
            } else {
                removeNodeFromParent(entityNode);
            }
        }
    }

    /**
     * Updates or creates the node for one table, function or resource and returns it. Returns null
     * when the project or container node is missing or the entity is of another type. An existing
     * node gets a fresh wrapper as user object and has its children rebuilt. A new node is
     * inserted in sorted position and, for tables and functions, filled now if synced or given a
     * loading placeholder.
     */
    DefaultMutableTreeNode refreshEntityNode(String endpoint, OdpsEntity odpsEntity, boolean force) {
        String projectName = odpsEntity.getProject();

        DefaultMutableTreeNode parentNode = getParentNodeByOdpsEntity(endpoint, projectName, odpsEntity);
        if (parentNode == null) {
            return null;
        }
        DefaultMutableTreeNode entityNode = getTreeNodeByName(parentNode, odpsEntity.getName());
        if (entityNode != null) {
            if (odpsEntity instanceof Resource) {
                entityNode.setUserObject(StudioOdpsResource.newResource(endpoint, (Resource) odpsEntity));
            } else if (odpsEntity instanceof Function) {
                entityNode.setUserObject(StudioOdpsFunctionWithOverloads.newFunction(endpoint, (Function) odpsEntity));
            } else if (odpsEntity instanceof Table) {
                entityNode.setUserObject(StudioOdpsTable.newTable(endpoint, (Table) odpsEntity));
            }

            // Calls the node overload, which reads the new wrapper set just above; force reaches
            // function overload resolution.
            refreshEntityNode(endpoint, entityNode, force);
        } else {
            // Resources get no children.
            if (odpsEntity instanceof Resource) {
                entityNode = new DefaultMutableTreeNode(StudioOdpsResource.newResource(endpoint, (Resource) odpsEntity));
                addNode(parentNode, entityNode, true);
            } else if (odpsEntity instanceof Function) {
                StudioOdpsFunctionWithOverloads studioOdpsFunction =
                        StudioOdpsFunctionWithOverloads.newFunction(endpoint, (Function) odpsEntity);
                entityNode = new DefaultMutableTreeNode(studioOdpsFunction);
                addNode(parentNode, entityNode, true);
                if (studioOdpsFunction.isSynced()) {
                    refreshEntityNode(endpoint, entityNode, force);
                } else {
                    DefaultMutableTreeNode loadingSchemaNode = new DefaultMutableTreeNode(LOADING);
                    entityNode.add(loadingSchemaNode);
                }
            } else if (odpsEntity instanceof Table) {
                StudioOdpsTable studioOdpsTable = StudioOdpsTable.newTable(endpoint, (Table) odpsEntity);
                entityNode = new DefaultMutableTreeNode(studioOdpsTable);
                addNode(parentNode, entityNode, true);
                if (studioOdpsTable.isSynced()) {
                    refreshEntityNode(endpoint, entityNode, force);
                } else {
                    DefaultMutableTreeNode loadingSchemaNode = new DefaultMutableTreeNode(LOADING);
                    entityNode.add(loadingSchemaNode);
                }
            }
        }

        return entityNode;
    }

    /**
     * Rebuilds the children of a table or function node from its user object; other user objects
     * are left alone. An error replaces all children with one text node, while empty columns or
     * overloads leave the existing children, such as a loading placeholder, untouched.
     */
    private void refreshEntityNode(String endpoint, DefaultMutableTreeNode entityNode, boolean force) {
        Object userObj = entityNode.getUserObject();
        if (userObj instanceof StudioOdpsTable) {
            StudioOdpsTable table = (StudioOdpsTable) entityNode.getUserObject();
            String errorMsg = table.getErrorMsg();
            if (StringUtil.isNotBlank(errorMsg)) {
                entityNode.removeAllChildren();
                addNode(entityNode, new DefaultMutableTreeNode(errorMsg), false);
                return;
            }
            // A virtual view shows no columns at all.
            if (table.isVirtualView()) {
                entityNode.removeAllChildren();
                return;
            }
            if (table.getColumns().isEmpty()) {
                return;
            }
            entityNode.removeAllChildren();
            for (Column column : table.getColumns()) {
                DefaultMutableTreeNode columnNode = new DefaultMutableTreeNode(column);
                entityNode.add(columnNode);
            }
            // Partition columns follow the regular ones, so a table with columns a and b and
            // partition column dt lists a, b, dt.
            for (Column partitionColumn : table.getPartitionColumns()) {
                DefaultMutableTreeNode columnNode = new DefaultMutableTreeNode(partitionColumn);
                entityNode.add(columnNode);
            }
        } else if (userObj instanceof StudioOdpsFunctionWithOverloads) {
            StudioOdpsFunctionWithOverloads functionWithOverloads = (StudioOdpsFunctionWithOverloads) userObj;

            // With force, overloads are resolved again before the result is read.
            if (force) {
                functionWithOverloads.resolveOverload(true);
            }

            String resolveErr = functionWithOverloads.getResolvingError();
            if (resolveErr != null) {
                entityNode.removeAllChildren();
                addNode(entityNode, new DefaultMutableTreeNode(resolveErr), false);
                return;
            }

            List<com.aliyun.odps.compiler.function.Function> overloads = functionWithOverloads.getOverloads();
            if (overloads.isEmpty()) {
                return;
            }
            entityNode.removeAllChildren();
            for (com.aliyun.odps.compiler.function.Function overload : overloads) {
                DefaultMutableTreeNode overloadNode = new DefaultMutableTreeNode(overload);
                addNode(entityNode, overloadNode, false);
            }

            // Each resource the function uses is refreshed through the entity overload, which
            // creates or updates its node in the resources container of that resource's own
            // project.
            for (Resource resource : functionWithOverloads.getResources()) {
                refreshEntityNode(endpoint, resource, force);
            }
        }
    }

    /**
     * Rebuilds the project's three containers from its local meta in the order tables, functions,
     * resources. Because containers are appended, this is also their order under the project node.
     * Table and resource names are handed back to the project.
     */
    void updateProjectNodeFromLocalData(ProgressIndicator pi,
                                        StudioOdpsProject odpsProject,
                                        DefaultMutableTreeNode projectNode) {
        StudioOdps studioOdps = odpsProject.getMeta();
        String projectName = odpsProject.getProjectName();

        StudioOdpsTables tables = studioOdps.studioTables(projectName);
        Set<String> tableNames = refreshContainerNode(pi, tables, projectNode);
        odpsProject.loadTableNames(tableNames);

        StudioOdpsFunctions functions = studioOdps.studioFunctions(projectName);
        refreshContainerNode(pi, functions, projectNode);

        StudioOdpsResources resources = studioOdps.studioResources(projectName);
        Set<String> resourceNames = refreshContainerNode(pi, resources, projectNode);
        odpsProject.loadResourceNames(resourceNames);
    }

    /**
     * Runs addNode0 on the event dispatch thread. From any other thread the insertion is queued,
     * and this returns before the node is attached.
     */
    private void addNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode child, boolean reOrder) {
        if (!SwingUtilities.isEventDispatchThread()) {
            EventQueue.invokeLater(() -> addNode0(parent, child, reOrder));
        } else {
            addNode0(parent, child, reOrder);
        }
    }

    /**
     * Inserts through insertNodeInto so tree listeners are notified. With reOrder the child goes
     * before the first sibling that is not smaller, using compareTo when both user objects are
     * Comparable and case-insensitive toString otherwise; without reOrder the child is appended.
     */
    private void addNode0(DefaultMutableTreeNode parent, DefaultMutableTreeNode child, boolean reOrder) {
        if (reOrder) {
            // insert before the first sibling that does not sort before the new node
            Object o1 = child.getUserObject();
            Enumeration<DefaultMutableTreeNode> children = (Enumeration) parent.children();
            int index = 0;
            while (children.hasMoreElements()) {
                Object o2 = children.nextElement().getUserObject();
                // Strings are Comparable, so endpoint labels compare case-sensitively: inserting
                // 'Beta' among 'alpha' and 'gamma' stops at 'alpha', because 'B' sorts before 'a',
                // giving index 0.
                if ((o1 instanceof Comparable && o2 instanceof Comparable) ? ((Comparable) o1).compareTo(o2) <= 0 :
                        o1.toString().compareToIgnoreCase(o2.toString()) <= 0) {
                    break;
                }
                index++;
            }
            insertNodeInto(child, parent, index);
            return;
        }

        int numOfChildren = parent.getChildCount();
        insertNodeInto(child, parent, numOfChildren);
    }

    /**
     * Maps a container kind to its label and looks that label up among the project's children;
     * returns null for other container kinds.
     */
    private DefaultMutableTreeNode getContainerNode(StudioEntityContainer container,
                                                    DefaultMutableTreeNode projectNode) {
        DefaultMutableTreeNode containerNode = null;
        if (container instanceof Tables) {
            containerNode = getTreeNodeByName(projectNode, TABLES);
        } else if (container instanceof Functions) {
            containerNode = getTreeNodeByName(projectNode, FUNCTIONS);
        } else if (container instanceof Resources) {
            containerNode = getTreeNodeByName(projectNode, RESOURCES);
        }
        return containerNode;
    }

    /**
     * Finds the container an entity belongs in. Functions sit one level deeper, under the
     * user-defined grouping node inside the functions container.
     */
    private DefaultMutableTreeNode getParentNodeByOdpsEntity(String endpoint,
                                                             String projectName,
                                                             OdpsEntity odpsEntity) {
        DefaultMutableTreeNode projectNode = getTreeNodeByProjectName(endpoint, projectName);
        if (projectNode == null) {
            return null;
        }
        if (odpsEntity instanceof Table) {
            return getTreeNodeByName(projectNode, TABLES);
        } else if (odpsEntity instanceof Function) {
            DefaultMutableTreeNode containerNode = getTreeNodeByName(projectNode, FUNCTIONS);
            return getTreeNodeByName(containerNode, USER_DEFINED_FUNCTION);
        } else if (odpsEntity instanceof Resource) {
            return getTreeNodeByName(projectNode, RESOURCES);
        }

        return null;
    }

    /**
     * Matches direct children by a name chosen according to the kind of user object: project name
     * for projects, toString for containers, entity name for entities, or the string itself for
     * label nodes. The first match wins; returns null if none matches.
     */
    private DefaultMutableTreeNode getTreeNodeByName(DefaultMutableTreeNode parentNode, String name) {
        Enumeration<DefaultMutableTreeNode> nodeEnumeration = (Enumeration) parentNode.children();
        while (nodeEnumeration.hasMoreElements()) {
            DefaultMutableTreeNode node = nodeEnumeration.nextElement();
            Object userObj = node.getUserObject();
            if (userObj instanceof StudioOdpsProject) {
                StudioOdpsProject entity = (StudioOdpsProject) userObj;
                if (name.equals(entity.getProjectName())) {
                    return node;
                }
            } else if (userObj instanceof StudioEntityContainer) {
                StudioEntityContainer entity = (StudioEntityContainer) userObj;
                if (name.equals(entity.toString())) {
                    return node;
                }
            } else if (userObj instanceof StudioEntity) {
                StudioEntity entity = (StudioEntity) userObj;
                if (name.equals(entity.getName())) {
                    return node;
                }
            } else if (userObj instanceof String && name.equals(userObj)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Builds the built-in function subtree on the event dispatch thread, queuing the work when
     * called from another thread.
     */
    private void addBuiltInFunctionNodes(DefaultMutableTreeNode functionsNode, StudioOdpsProject odpsProject) {
        if (!SwingUtilities.isEventDispatchThread()) {
            EventQueue.invokeLater(() -> addBuiltInFunctionNodes0(functionsNode, odpsProject));
        } else {
            addBuiltInFunctionNodes0(functionsNode, odpsProject);
        }
    }

    /**
     * Creates a built-in group under functionsNode with one child per TypeForDoc in declaration
     * order. It then places each function available for this project, internal or not, under its
     * type node, in the order of the UI's list. Each function gets one child per distinct
     * signature string, so two signatures that render to the same string yield one node.
     */
    private void addBuiltInFunctionNodes0(DefaultMutableTreeNode functionsNode, StudioOdpsProject odpsProject) {
        DefaultMutableTreeNode builtinFunctionsNode = new IconedTreeNode(BUILT_IN_FUNCTION,
                StudioManager.icons().FUNCTIONS());
        // This method runs on the event thread, so each addNode call here inserts at once.
        addNode(functionsNode, builtinFunctionsNode, false);

        Map<StudioBuiltInFunction.TypeForDoc, DefaultMutableTreeNode> funcTypeNodes = new HashMap<>();

        for (StudioBuiltInFunction.TypeForDoc type : StudioBuiltInFunction.TypeForDoc.values()) {
            DefaultMutableTreeNode funcTypeNode = new IconedTreeNode(type.toString(), StudioManager.icons().FUNCTIONS());
            addNode(builtinFunctionsNode, funcTypeNode, false);
            funcTypeNodes.put(type, funcTypeNode);
        }

        Multimap<String, FunctionSignature> builtInMultiMap = odpsProject.getBuiltinFunctions();
        List<StudioBuiltInFunction> builtInFunctions = StudioUIManager.getInstance().getUI().getBuiltInFunctions();
        boolean isInternal = odpsProject.isInternalProdProject();
        for (StudioBuiltInFunction function : builtInFunctions) {
            if (function.isAvailable(isInternal)) {
                // Every enum value got a type node above, so this lookup finds one for any
                // function type.
                DefaultMutableTreeNode funcTypeNode = funcTypeNodes.get(function.getType());
                DefaultMutableTreeNode functionNode = new DefaultMutableTreeNode(function);
                addNode(funcTypeNode, functionNode, false);
                Set<String> signatures = new HashSet<>();
                for (FunctionSignature funSig : builtInMultiMap.get(function.getName())) {
                    String signature = StudioOdpsFunction.getSignatureString(funSig);
                    if (signatures.add(signature)) {
                        addNode(functionNode, new IconedTreeNode(signature, StudioManager.icons().FUNCTION()), false);
                    }
                }
            }
        }
    }

}
