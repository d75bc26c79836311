/*
 * Wires a source, an ordered transformer list and a dispatcher into running threads. The nested
 * Builder fills one Pipeline instance step by step. execute starts an extractor thread feeding the
 * dispatcher's input queue and a dispatcher thread that transforms records and routes them to
 * loaders. execute returns once the dispatcher has finished, and the dispatcher itself waits for
 * its loaders.
 */
package com.aliyun.odps.etl.core;

import com.aliyun.odps.etl.core.api.Extractable;
import com.aliyun.odps.etl.core.api.MultiSinkFactory;
import com.aliyun.odps.etl.core.api.SingleSinkFactory;
import com.aliyun.odps.etl.core.api.Transformable;

import java.util.LinkedList;
import java.util.List;

public class Pipeline {
    Extractable source;
    DispatcherBase dispatcher;

    public static class Builder {

        /**
         * build returns this same instance, so later builder calls still change the pipeline
         * already returned.
         */
        Pipeline pipeline;
        public Builder() {
            pipeline = new Pipeline();
        }

        public Builder extract(Extractable source) {
            pipeline.source = source;
            return this;
        }

        public Builder transform(Transformable transformable) {
            pipeline.transformables.add(transformable);
            return this;
        }

        public Builder dispatch(String colname, String sinkNamePattern, MultiSinkFactory sinkFactory, int workers) {
            // dispatch and both load methods overwrite the same field, so the last one called
            // decides the dispatcher.
            pipeline.dispatcher = new DispatcherMult(colname, sinkNamePattern, sinkFactory, workers);
            return this;
        }

        public Builder load(SingleSinkFactory factory, int workers) {
//            to construct a dispather, a sink factory must be provided
            pipeline.dispatcher = new DispatcherSingle(factory, workers);
            return this;
        }

        public Builder load(SingleSinkFactory factory) {
            pipeline.dispatcher = new DispatcherSingle(factory, 1);
            return this;
        }

        public Pipeline build() {
            return pipeline;
        }
    }

    /**
     * Appended to in builder order, which is the order the dispatcher applies them.
     */
    List<Transformable> transformables;

    public Pipeline() {
        this.transformables = new LinkedList<Transformable>();
    }

    public void execute() {
        if (source == null) {
            throw new IllegalArgumentException("source is missing");
        }
        if (dispatcher == null) {
            throw new IllegalArgumentException("sink is missing");
        }

        Extractor extractor = new Extractor(source, dispatcher.getUpstream());
        // Replaces the dispatcher's own transformer list with this one.
        dispatcher.registerTransformers(this.transformables);
        Thread e = new Thread(extractor);
        Thread d = new Thread(dispatcher);
        e.setName("Extractor");
        d.setName("Dispatcher");
        e.start();
        d.start();
        // Interrupting the calling thread abandons these waits silently, and the started threads
        // keep running.
        try {
            e.join();
            // The pill goes in only after the extractor has put its last record, so the dispatcher
            // handles every extracted record before stopping.
            dispatcher.suicide();
            d.join();
        } catch (InterruptedException ignore) {
        }
    }
}
