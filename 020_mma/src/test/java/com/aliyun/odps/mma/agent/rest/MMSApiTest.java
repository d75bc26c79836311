/*
 * Checks that the URLs built by the API bean include a source id set on the shared client only
 * after the context has been refreshed.
 */
package com.aliyun.odps.mma.agent.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class MMSApiTest {
    @Test
    public void sourceUrlsCarryTheSourceIdAttachedAfterStart() {
        MMAClient client = new MMAClient("local", "127.0.0.1:18080", "i", "k");
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.registerBean(MMAClient.class, () -> client);
            ctx.register(MMSApi.class);
            ctx.refresh();
            // as AgentMain does once registration has attached a source
            client.setSourceId("7");
            // The assertion holds only if the id is read from the client when the URL is built,
            // not captured when the bean is created.
            assertEquals("maxcompute.aliyuncs.com/sources/7/tasks/3/status", ctx.getBean(MMSApi.class).taskStatus(3L));
        }
    }
}
