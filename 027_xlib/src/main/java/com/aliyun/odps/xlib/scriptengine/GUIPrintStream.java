/*
 * Sends printed text to the GUI message target: each write decodes the given byte range with the
 * platform charset and prints it through MessageSession's current target from a new thread. The
 * caller waits for that thread to finish.
 */
package com.aliyun.odps.xlib.scriptengine;

import com.aliyun.odps.xlib.common.listener.MessageSession;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 *  1.实现将控制台输出打印至GUI界面上
*/

public class GUIPrintStream extends PrintStream {

	public GUIPrintStream(OutputStream out) {
		super(out);
	}
	
	@Override
	public void write(byte[] buf, int off, int len) {
		
		final String message = new String(buf, off, len);
		Thread runnable = new Thread() {
			@Override
			public void run() {
				if (MessageSession.getInstance().getTes() != null) {
					MessageSession.getInstance().getTes().print(message);
				}
			}
		};
		runnable.start();
		try {
			// Joining makes write block until the GUI print ends, so successive writes reach the
			// GUI in call order.
			runnable.join();
		} catch (InterruptedException ex) {
			Logger.getLogger(GUIPrintStream.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
