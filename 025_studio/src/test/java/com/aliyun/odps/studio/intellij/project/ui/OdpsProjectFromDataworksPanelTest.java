/*
 * Tests that expanding a region in the workspace project panel sends one request for its projects
 * and fills the region with project nodes. Each of the two panel variants is built through
 * expandFirstRegion, which swaps in a silent icon provider and a canned HTTP client for the tenant
 * service. It builds and expands the tree on the Swing event thread and polls until the region is
 * filled. The icon provider and the tenant service's client facade are put back in a finally
 * block, so later tests see the earlier ones.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.studio.account.OdpsAccess;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.model.LoginType;
import com.aliyun.odps.studio.component.control.StudioIcons;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.integration.base.entity.RegionInfo;
import com.aliyun.odps.studio.integration.base.service.TenantService;
import com.aliyun.odps.studio.integration.httpclient.HttpClientFacade;
import com.aliyun.odps.studio.intellij.project.OdpsProjectWithSetting;
import com.intellij.ui.CheckedTreeNode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

/**
 * Adding projects from a workspace region: expanding the region fetches its projects from the
 * tenant service.
 */
public class OdpsProjectFromDataworksPanelTest {

    /**
     * Uses the panel in this package, whose tree field is reachable directly; its project children
     * are nodes of the panel's own ProjectWithSettingCheckedTreeNode class.
     */
    @Test
    public void expandingARegionListsItsProjects() throws Exception {
        List<String> sent = new ArrayList<>();
        CheckedTreeNode regionNode = expandFirstRegion(
            (regions, tenant) -> new OdpsProjectFromDataworksPanel(regions, tenant).myCheckboxTree, sent);
        // Comparing with a one-element list means exactly one request went out, and only its URI
        // path is checked, not host or query.
        assertEquals(Collections.singletonList("/signed/listOdpsProjects"), sent);
        assertTrue(regionNode.getFirstChild() instanceof OdpsProjectCommonPanel.ProjectWithSettingCheckedTreeNode);
    }

    @Test
    public void expandingARegionListsItsProjectsInTheFlatLayoutPanel() throws Exception {
        List<String> sent = new ArrayList<>();
        // This variant is the panel of the parent package, whose tree is held in a field declared
        // on its base class OdpsProjectCommonPanel.
        CheckedTreeNode regionNode = expandFirstRegion((regions, tenant) -> {
            Object panel = new com.aliyun.odps.studio.intellij.project.OdpsProjectFromDataworksPanel(regions, tenant);
            try {
                Field tree = com.aliyun.odps.studio.intellij.project.OdpsProjectCommonPanel.class.getDeclaredField("myCheckboxTree");
                tree.setAccessible(true);
                return (JTree) tree.get(panel);
            } catch (ReflectiveOperationException e) {
                // BiFunction cannot throw checked exceptions, so reflective failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }, sent);
        assertEquals(Collections.singletonList("/signed/listOdpsProjects"), sent);
        // This variant's project children are checked by their user object, not by node class.
        assertTrue(((CheckedTreeNode) regionNode.getFirstChild()).getUserObject() instanceof OdpsProjectWithSetting);
    }

    /**
     * Builds a panel over one region on the event thread, expands the region and waits until its
     * projects arrive from a tenant service that answers with one project; the paths asked for are
     * added to sent.
     */
    private static CheckedTreeNode expandFirstRegion(BiFunction<List<RegionInfo>, TenantService, JTree> newPanelTree,
                                                     List<String> sent) throws Exception {
        // the panel's buttons take the studio's icons; none are needed here
        StudioIcons icons = StudioManager.icons();
        // Every icon method on this proxy returns null, so the panel gets no images.
        StudioManager.getInstance().setIconProvider((StudioIcons) Proxy.newProxyInstance(StudioIcons.class.getClassLoader(),
            new Class<?>[] {StudioIcons.class}, (proxy, method, args) -> null));
        // Every call on the client records the request path from its first argument and returns a
        // fresh 200 response whose JSON lists one project, Sales.
        HttpClient service = (HttpClient) Proxy.newProxyInstance(HttpClient.class.getClassLoader(),
            new Class<?>[] {HttpClient.class}, (proxy, method, args) -> {
                sent.add(((HttpUriRequest) args[0]).getURI().getPath());
                BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
                response.setEntity(new StringEntity("{\"result\":0,\"data\":[{\"projectName\":\"Sales\","
                    + "\"projectIdentifier\":\"sales_prj\"}]}", ContentType.APPLICATION_JSON));
                return response;
            });
        StudioUserAccount user = new StudioUserAccount(Collections.singletonMap("login", "1"));
        user.setLoginType(LoginType.ALI_YUN_MAIN);
        user.setAkAccess(new OdpsAccess.AccessKeyAccess("id", "key"));
        TenantService tenant = TenantService.getInstance(user);
        // The tenant service's private clientFacade is replaced by reflection so its requests
        // reach the stub; the original is kept in client for restoring.
        Field facade = TenantService.class.getDeclaredField("clientFacade");
        facade.setAccessible(true);
        Object client = facade.get(tenant);
        facade.set(tenant, new HttpClientFacade(service));
        try {
            RegionInfo region = new RegionInfo();
            region.setRegionId("cn-shanghai");
            // A one-slot array lets the event-thread lambda hand the tree back, since lambdas
            // capture only effectively final locals.
            JTree[] tree = new JTree[1];
            SwingUtilities.invokeAndWait(() -> {
                tree[0] = newPanelTree.apply(Collections.singletonList(region), tenant);
                CheckedTreeNode root = (CheckedTreeNode) tree[0].getModel().getRoot();
                // The path root then first child is the single region node.
                tree[0].expandPath(new TreePath(new Object[] {root, root.getFirstChild()}));
            });
            CheckedTreeNode regionNode = (CheckedTreeNode) ((CheckedTreeNode) tree[0].getModel().getRoot()).getFirstChild();
            // the region becomes checkable once its projects arrive
            for (long end = System.currentTimeMillis() + 20000; !regionNode.isEnabled() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            return regionNode;
        } finally {
            // Restored even when building or expanding fails, since both the tenant service and
            // the icon provider outlive this test.
            facade.set(tenant, client);
            StudioManager.getInstance().setIconProvider(icons);
        }
    }
}
