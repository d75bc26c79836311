/*
 * Base for subscription handlers: subclasses implement handle, reading ctx, which stays null
 * without the context constructor.
 */
package com.aliyun.odps.proxy.nuwa.api;

public abstract class SubscribeCallback {
    protected Object ctx;

    public SubscribeCallback(){}

    public SubscribeCallback(Object ctx){
        this.ctx = ctx;
    }

    public abstract void handle(NuwaSubscribedItemStatus status);
}
