/*
 * Builds an index holder for one of three vector types and feeds raw vectors into it. The data
 * type code given at construction decides which single holder and scratch vector pair is created;
 * the other fields stay null. Both emplace methods and getIndexHolder switch on the same code to
 * reach that pair. Byte arrays are first wrapped or copied into a ByteBuffer, then assigned into
 * the reusable vector and inserted under the given key.
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.core.Binary32MultiPassIndexHolder;
import com.alibaba.proxima2.core.Binary32Vector;
import com.alibaba.proxima2.core.ByteMultiPassIndexHolder;
import com.alibaba.proxima2.core.ByteNumericalVector;
import com.alibaba.proxima2.core.FloatMultiPassIndexHolder;
import com.alibaba.proxima2.core.FloatNumericalVector;
import com.alibaba.proxima2.core.IndexHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IndexHolderWrapper {
    private FloatMultiPassIndexHolder floatHolder;
    private FloatNumericalVector floatVector;
    private ByteMultiPassIndexHolder byteHolder;
    private ByteNumericalVector byteVector;
    private Binary32MultiPassIndexHolder binary32Holder;
    private Binary32Vector binary32Vector;

    private int dataType;
    private long dimension;

    /**
     * Only codes 4 (float), 6 (int8) and 1 (binary32) are accepted. Any other code throws, so the
     * later switches never reach their default branches.
     */
    public IndexHolderWrapper(int dataType, long dimension) throws ProximaCEException {
        this.dataType = dataType;
        this.dimension = dimension;

        switch (dataType) {
            case 4: { // float
                floatHolder = new FloatMultiPassIndexHolder(dimension);
                floatVector = new FloatNumericalVector(dimension);
                break;
            }
            case 6: { // int8
                byteHolder = new ByteMultiPassIndexHolder(dimension);
                byteVector = new ByteNumericalVector(dimension);
                break;
            }
            case 1: { // binary32
                binary32Holder = new Binary32MultiPassIndexHolder(dimension);
                binary32Vector = new Binary32Vector(dimension);
                break;
            }
            default: {
                throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR, String.format(
                        "%s 数据类型不支持,目前支持 [binary,float,int8].", dataType));
            }
        }
    }

    public boolean emplace(long key, byte[] vector) {
        if (dataType != 6 && dataType != 1) {
            // Float input is copied into a direct buffer in native byte order so that
            // asFloatBuffer reads the floats as the platform lays them out. rewind moves the
            // position back to 0 after put left it at the end.
            ByteBuffer bf = ByteBuffer.allocateDirect(vector.length)
                    .order(ByteOrder.nativeOrder())
                    .put(vector);
            bf.rewind();
            return emplace(key, bf);
        } else {
            // int8 and binary32 bytes are wrapped without copying, which keeps the backing array
            // that the binary32 path needs for array().
            return emplace(key, ByteBuffer.wrap(vector));
        }
    }

    public boolean emplace(long key, ByteBuffer vector) {
        switch (dataType) {
            case 4: {
                // The same floatVector is reassigned on every call rather than allocated per key.
                floatVector.assign(vector.asFloatBuffer(), dimension);
                return floatHolder.emplace(key, floatVector);
            }
            case 6: {
                byteVector.assign(vector, dimension);
                return byteHolder.emplace(key, byteVector);
            }
            case 1: {
                // array() needs a heap buffer with an accessible array; a direct or read-only
                // buffer passed here makes it throw.
                binary32Vector.assign(convertToBooleanArray(vector.array()), dimension);
                return binary32Holder.emplace(key, binary32Vector);
            }
            default:
                // do nothing.
                break;
        }
        return false;
    }

    /**
     * Expands each byte into 8 booleans, least significant bit first. Byte 5 (binary 00000101)
     * becomes true, false, true, false, false, false, false, false.
     */
    private boolean[] convertToBooleanArray(byte[] vector) {
        boolean[] result = new boolean[vector.length * 8];
        for (int i = 0; i < vector.length; ++i) {
            for (int j = 0; j < 8; ++j) {
                result[i * 8 + j] = ((vector[i] >> j) & 1) == 1;
            }
        }
        return result;
    }

    /**
     * Returns the holder that emplace has been filling, typed as the common IndexHolder.
     */
    public IndexHolder getIndexHolder() {
        switch (dataType) {
            case 4:
                return floatHolder;
            case 6:
                return byteHolder;
            case 1:
                return binary32Holder;
            default: {
                // Do nothing.
            }
        }
        return null;
    }
}
