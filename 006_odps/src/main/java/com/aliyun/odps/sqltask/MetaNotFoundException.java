/*
 * Subtype of OdpsSqlTaskException whose four constructors pass message and cause straight to the
 * parent.
 */
package com.aliyun.odps.sqltask;

public class MetaNotFoundException extends OdpsSqlTaskException {

    public MetaNotFoundException() {
        super();
    }

    public MetaNotFoundException(String msg) {
        super(msg);
    }

    public MetaNotFoundException(String msg, Throwable casue) {
        super(msg, casue);
    }

    public MetaNotFoundException(Throwable casue) {
        super(casue);
    }

}
