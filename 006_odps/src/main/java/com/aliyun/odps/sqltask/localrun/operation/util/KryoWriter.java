/*
 * Writes objects one after another to a file through a single Kryo instance that accepts
 * unregistered classes, so that a KryoReader can read them back in the same order and with the
 * same classes.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class KryoWriter implements Closeable {
    private Kryo kryo = new Kryo();

    {
        // what is written are plain Java values and lists, not registered ahead
        kryo.setRegistrationRequired(false);
    }
    private Output output;

    public KryoWriter(String path) throws FileNotFoundException {
        this.output = new Output(new FileOutputStream(path));
    }

    public void write(Object object, Class clazz) {
        kryo.writeObjectOrNull(output, object, clazz);
    }

    @Override
    public void close() throws IOException {
        // Kryo's Output buffers what it writes, so data may not reach the file until close flushes
        // it.
        output.close();
    }
}
