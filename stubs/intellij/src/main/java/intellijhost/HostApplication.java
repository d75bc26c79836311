// Stand-in for the application of the IntelliJ IDEA 183 host (the platform's ApplicationImpl, absent from the Debian
// jars): the platform core's application with the IDE's threads.
package intellijhost;

import com.intellij.mock.MockApplicationEx;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;

import java.awt.GraphicsEnvironment;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The host's application: its dispatch thread is Swing's event thread, invokeLater and invokeAndWait hand their
 * work to that thread, and background tasks run on pooled threads (the core's progress manager); a process run
 * synchronously with progress runs on a pooled thread under a progress indicator while the event thread goes on
 * dispatching, as under the IDE's progress dialog.
 */
class HostApplication extends MockApplicationEx {
    private static final Logger LOG = Logger.getInstance(HostApplication.class);

    HostApplication(Disposable parent) {
        super(parent);
    }

    @Override
    public boolean isUnitTestMode() {
        return false;
    }

    @Override
    public boolean isHeadlessEnvironment() {
        return GraphicsEnvironment.isHeadless();
    }

    @Override
    public boolean isDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    @Override
    public void invokeLater(Runnable runnable) {
        invokeLater(runnable, getDefaultModalityState(), Conditions.alwaysFalse());
    }

    @Override
    public void invokeLater(Runnable runnable, Condition expired) {
        invokeLater(runnable, getDefaultModalityState(), expired);
    }

    @Override
    public void invokeLater(Runnable runnable, ModalityState state) {
        invokeLater(runnable, state, Conditions.alwaysFalse());
    }

    /**
     * The modality state is ignored in this stub: the runnable runs at the next turn of the Swing
     * queue even while a modal dialog is showing, whereas the IDE holds it back until that
     * modality ends.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void invokeLater(Runnable runnable, ModalityState state, Condition expired) {
        SwingUtilities.invokeLater(() -> {
            if (!expired.value(null)) {
                runnable.run();
            }
        });
    }

    @Override
    public void invokeAndWait(Runnable runnable, ModalityState state) {
        if (isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            throw new ProcessCanceledException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        }
    }

    @Override
    public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, Project project) {
        return runProcessWithProgressSynchronously(process, title, canBeCanceled, project, null, null);
    }

    @Override
    public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, Project project,
                                                       JComponent parent) {
        return runProcessWithProgressSynchronously(process, title, canBeCanceled, project, parent, null);
    }

    /**
     * No progress dialog is shown and the title, cancel flag, parent and cancel text go unused;
     * the indicator is an EmptyProgressIndicator, unlike the IDE's dialog-backed one.
     */
    @Override
    public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, Project project,
                                                       JComponent parent, String cancelText) {
        ProgressIndicator indicator = new EmptyProgressIndicator();
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        Future<?> done = executeOnPooledThread(() -> {
            try {
                ProgressManager.getInstance().runProcess(process, indicator);
            } catch (ProcessCanceledException e) {
                indicator.cancel();
            } finally {
                loop.exit();
            }
        });
        if (isDispatchThread()) {
            loop.enter();
        }
        try {
            done.get();
        } catch (InterruptedException e) {
            indicator.cancel();
        } catch (ExecutionException e) {
            LOG.error(e.getCause());
        }
        return !indicator.isCanceled();
    }
}
