/* Stand-in for the service SDK's WritableRecord: a record whose column values are Writables (graph loaders, resource tables). */
package com.aliyun.odps.io;

import com.aliyun.odps.Record;

public interface WritableRecord extends Record {
}
