/*
 * Drives the singleton Jython engine through a short script that imports a library class and calls
 * its repeat method, then through a plain arithmetic eval. It ends by checking that loading the
 * init script fails with a message naming the missing /start.py.
 */
package com.aliyun.odps.xlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.aliyun.odps.xlib.scriptengine.JythonEngine;

/** The scripting engine runs Python that calls the library; the host's /start.py layer is absent. */
public class JythonEngineTest {

    @Test
    public void pythonCallsTheLibrary() throws Exception {
        JythonEngine engine = JythonEngine.getInstance();
        engine.addJavaJar();
        engine.exec("from com.aliyun.odps.xlib.common.expression import LogicFuncEvaluateUtil\n"
                + "r = LogicFuncEvaluateUtil.repeat('ab', 3)");
        // repeat('ab', 3) yields "ababab"; the Python variable r is read back through get and
        // compared as a string.
        assertEquals("ababab", engine.get("r").toString());
        assertEquals(7, engine.eval("3 + 4").asInt());
        try {
            // Reaching fail() means the init script was found, so only the thrown exception counts
            // as passing.
            engine.execInitPy();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/start.py not exists"));
        }
    }
}
