/*
 * Writes log messages to the console. info goes to standard output without a prefix. warn and
 * error share one path that adds "[MaxComputeStudio]", prints to standard error, and then prints
 * the stack trace when a Throwable is given. The class argument is ignored.
 */
package com.aliyun.odps.studio.ide;

public class StudioConsoleLogger implements StudioLogger {

    @Override
    public void info(Class clazz, String msg) {
        System.out.println(msg);
    }

    @Override
    public void warn(Class clazz, String msg) {
        warn(clazz, msg, null);
    }

    @Override
    public void warn(Class clazz, String msg, Throwable t) {
        error(clazz, msg, t);
    }

    @Override
    public void error(Class clazz, String msg) {
        error(clazz, msg, null);
    }

    @Override
    public void error(Class clazz, String msg, Throwable t) {
        String readableMsg = wrapMsg(msg);
        System.err.println(readableMsg);
        if (t != null) {
            t.printStackTrace();
        }
    }

    private String wrapMsg(String msg) {
        return "[MaxComputeStudio]" + msg;
    }

}
