/*
 * Reads objects back from a file, one call at a time, through a single Kryo instance that accepts
 * unregistered classes. Reads must ask for the same classes in the same order as they were
 * written, and close releases the file.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class KryoReader implements Closeable {
    private Kryo kryo = new Kryo();

    {
        // what is written are plain Java values and lists, not registered ahead
        kryo.setRegistrationRequired(false);
    }
    private Input input;

    public KryoReader(String path) throws FileNotFoundException {
        this.input = new Input(new FileInputStream(path));
    }

    /**
     * Returns null where a null was written, because readObjectOrNull reads the null marker that
     * writeObjectOrNull emits.
     */
    public <T> T read(Class<T> clazz) {
        return kryo.readObjectOrNull(input, clazz);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
