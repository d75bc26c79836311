// Stand-in for the host program of the plug-in, the IntelliJ IDEA 183 application: it does what the IDE does
// when it starts a plug-in, over the platform core of the Debian jars.
package intellijhost;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Log4jBasedLogger;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.openapi.util.Disposer;
import org.jdom.Element;

import java.net.URL;

/**
 * The host application: logging through log4j (as the IDE's log), the application of the platform core, and
 * plug-ins loaded from their plugin.xml.
 */
public class Host implements Disposable {
    private final CoreApplicationEnvironment environment;

    public Host() {
        Logger.setFactory(category -> new Log4jBasedLogger(org.apache.log4j.Logger.getLogger(category)));
        environment = new CoreApplicationEnvironment(this);
    }

    public CoreApplicationEnvironment getEnvironment() {
        return environment;
    }

    /**
     * Reads a plug-in's plugin.xml and registers the file types its file type factories name.
     */
    public IdeaPluginDescriptorImpl loadPlugin(URL pluginXml) throws Exception {
        IdeaPluginDescriptorImpl descriptor = new IdeaPluginDescriptorImpl(null, false);
        descriptor.readExternal(pluginXml);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (Element element : descriptor.getExtensions().get("com.intellij.fileTypeFactory")) {
            FileTypeFactory factory = (FileTypeFactory) loader.loadClass(element.getAttributeValue("implementation"))
                    .getDeclaredConstructor().newInstance();
            factory.createFileTypes(environment::registerFileType);
        }
        return descriptor;
    }

    @Override
    public void dispose() {
    }

    public void close() {
        Disposer.dispose(this);
    }
}
