/* Stand-in for the object storage client's connection settings; the local stand-in needs none. */
package com.aliyun.oss;

public class ClientConfiguration {
}
