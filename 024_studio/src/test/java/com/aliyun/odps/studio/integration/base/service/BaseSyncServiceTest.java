/*
 * Replaces the HTTP transport of the workspace sync service with a proxy that records each request
 * and answers with canned JSON, then drives the service through its public methods. The first test
 * shows an update going ahead when the lock answer says the user already holds the lock. The
 * recorded calls are then only a GET of the lock and a PUT of the node. The second test shows that
 * a service got for one account still signs with that account after another account has asked for
 * the service. Each test swaps the private clientFacade field by reflection and puts the saved one
 * back in finally.
 */
package com.aliyun.odps.studio.integration.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.component.control.StudioIcons;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.httpclient.HttpClientFacade;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

/**
 * A workspace file update, against a workspace service that answers each request the way the real
 * one does.
 */
public class BaseSyncServiceTest {

    @Test
    public void updateOfAFileTheUserLockedIsSent() throws Exception {
        // the sync types carry icons of the IDE
        StudioManager.getInstance().setIconProvider((StudioIcons) Proxy.newProxyInstance(StudioIcons.class.getClassLoader(),
            new Class<?>[] {StudioIcons.class}, (proxy, method, args) -> null));
        List<String> sent = new ArrayList<>();
        // Every method called on this client lands in the handler, which takes args[0] as the
        // request. So it serves only calls that pass the request first.
        HttpClient service = (HttpClient) Proxy.newProxyInstance(HttpClient.class.getClassLoader(),
            new Class<?>[] {HttpClient.class}, (proxy, method, args) -> {
                HttpUriRequest request = (HttpUriRequest) args[0];
                String path = request.getURI().getPath();
                // Method and path are recorded in call order, which the final assertion compares
                // exactly.
                sent.add(request.getMethod() + " " + path);
                // the lock answers that the user holds it already
                String body = path.endsWith("/object/lock") ? "{\"returnCode\":\"500033\",\"returnMessage\":\"locked by you\"}"
                    : "{\"returnCode\":\"0\",\"returnMessage\":\"success\"}";
                // Every answer is a 200 with a JSON body; success or failure is carried only in
                // returnCode.
                BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
                response.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
                return response;
            });
        OdpsAkAccount account = new OdpsAkAccount("id", "key", "user");
        BaseSyncService syncService = BaseSyncService.getInstance(account);
        // clientFacade is private, so it is read and replaced by reflection. The saved value is
        // restored afterwards so the service keeps its own client.
        Field facade = BaseSyncService.class.getDeclaredField("clientFacade");
        facade.setAccessible(true);
        Object signed = facade.get(syncService);
        // The plain HttpClientFacade over the proxy means this test does not depend on request
        // signing.
        facade.set(syncService, new HttpClientFacade(service));
        try {
            BaseSyncProject project = new BaseSyncProject(account, syncService);
            project.setProjectId("p1");
            project.updateNode("folder", "a.sql", BaseSyncService.SyncType.WORK_FLOW, NodeType.ODPSQL, "select 1;");
        } finally {
            facade.set(syncService, signed);
        }
        // The exact list shows that the lock answer did not stop the update and that no other
        // request was made.
        assertEquals(Arrays.asList("GET /v1.0/ide/project/p1/workflow/object/lock",
            "PUT /v1.0/ide/project/p1/workflow/object/node"), sent);
    }

    @Test
    public void requestsAreSignedWithTheAccountTheServiceWasGotFor() throws Exception {
        List<String> sent = new ArrayList<>();
        HttpClient service = (HttpClient) Proxy.newProxyInstance(HttpClient.class.getClassLoader(),
            new Class<?>[] {HttpClient.class}, (proxy, method, args) -> {
                // Only the query string is recorded, since that is where the AccessKeyId of the
                // signature appears.
                sent.add(((HttpUriRequest) args[0]).getURI().getQuery());
                BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
                response.setEntity(new StringEntity("{\"returnCode\":\"0\",\"returnMessage\":\"success\",\"returnValue\":[]}",
                    ContentType.APPLICATION_JSON));
                return response;
            });
        BaseSyncService first = BaseSyncService.getInstance(new OdpsAkAccount("id1", "key1", "user1"));
        // another user gets the service before the first one's request goes out
        BaseSyncService.getInstance(new OdpsAkAccount("id2", "key2", "user2"));
        Field facade = BaseSyncService.class.getDeclaredField("clientFacade");
        facade.setAccessible(true);
        Object signed = facade.get(first);
        // The inner SignedHttpClientFacade belongs to the first instance, so it signs with that
        // instance's account; only the transport underneath is the proxy.
        facade.set(first, first.new SignedHttpClientFacade(service));
        try {
            first.getBaseProjects();
        } finally {
            facade.set(first, signed);
        }
        // getBaseProjects sends exactly one request, and the empty returnValue list lets it finish
        // without further calls.
        assertEquals(1, sent.size());
        // The query is also the assertion message, so a wrong signature shows which key was used.
        assertTrue(sent.get(0), sent.get(0).contains("AccessKeyId=id1"));
    }
}
