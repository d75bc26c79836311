/*
 * Base of a singly linked chain of converters. handle runs this converter on the request and
 * response, then passes both to the next converter, so every link writes into the same response in
 * order.
 */
package com.aliyun.odps.studio.job;

import java.util.Vector;

import javax.validation.constraints.NotNull;

public abstract class JobDataConverter<T> {
    private JobDataConverter nextConverter;

    /**
     * Returns the converter just appended, so calls chain as
     * a.appendConverter(b).appendConverter(c). Passing null returns this and keeps the current
     * link. Appending again replaces the previous next link.
     */
    public JobDataConverter appendConverter(JobDataConverter converter){
        if(null!=converter){
            nextConverter = converter;
            return converter;
        }else{
            return this;
        }
    }

    public void handle(T request, @NotNull Vector response) {
        doConverter(request, response);
        if(null!= nextConverter){
            nextConverter.handle(request, response);
        }
    }

    public abstract void doConverter(T request, Vector response);
}
