// Stand-in for the host program of the plug-in, the IntelliJ IDEA 183 application: it does what the IDE does
// when it starts a plug-in, over the platform core of the Debian jars.
package intellijhost;

import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.core.CoreEncodingProjectManager;
import com.intellij.core.CoreProjectEnvironment;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.help.impl.HelpManagerImpl;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PropertiesComponentImpl;
import com.intellij.json.JsonFileType;
import com.intellij.json.JsonParserDefinition;
import com.intellij.lang.LanguageExtensionPoint;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.ComponentConfig;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Log4jBasedLogger;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.impl.ProjectManagerImpl;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.impl.ProjectFileIndexImpl;
import com.intellij.openapi.roots.impl.ProjectRootManagerImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import com.intellij.ui.EditorNotifications;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusFactory;
import org.jdom.Element;
import org.picocontainer.PicoContainer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The host application: logging through log4j (as the IDE's log), the application with the IDE's threads,
 * plug-ins loaded from their plugin.xml (file types, extensions, settings pages, actions), their application components
 * and services started, and projects opened over a folder with the host's project components (tool
 * windows, file editors, run configurations) and the plug-ins' own.
 */
public class Host implements Disposable {
    /** The extension points of the host that plug-ins extend with implementation classes. */
    private static final Map<String, Class<?>> EXTENSION_POINTS = new LinkedHashMap<>();

    static {
        EXTENSION_POINTS.put("com.intellij.configurationType", ConfigurationType.class);
        EXTENSION_POINTS.put("com.intellij.programRunner", ProgramRunner.class);
        EXTENSION_POINTS.put("com.intellij.fileEditorProvider", FileEditorProvider.class);
        EXTENSION_POINTS.put("com.intellij.codeStyleSettingsProvider", CodeStyleSettingsProvider.class);
        EXTENSION_POINTS.put("com.intellij.langCodeStyleSettingsProvider", LanguageCodeStyleSettingsProvider.class);
        EXTENSION_POINTS.put("com.intellij.colorSettingsPage", ColorSettingsPage.class);
        EXTENSION_POINTS.put("com.intellij.defaultLiveTemplatesProvider", DefaultLiveTemplatesProvider.class);
        EXTENSION_POINTS.put("com.intellij.editorNotificationProvider", EditorNotifications.Provider.class);
    }

    /** The extension points of the host that plug-ins extend per language (language, implementationClass). */
    private static final String[] LANGUAGE_EXTENSION_POINTS = {"com.intellij.lang.parserDefinition", "com.intellij.lang.ast.factory",
            "com.intellij.lang.syntaxHighlighterFactory", "com.intellij.lang.braceMatcher", "com.intellij.lang.formatter",
            "com.intellij.lang.findUsagesProvider", "com.intellij.lang.documentationProvider", "com.intellij.annotator",
            "com.intellij.codeInsight.lineMarkerProvider", "com.intellij.runLineMarkerContributor",
            "com.intellij.completion.contributor"};

    private final CoreApplicationEnvironment environment;
    private final ActionManagerImpl actionManager = new ActionManagerImpl();
    private final List<IdeaPluginDescriptorImpl> plugins = new ArrayList<>();
    private final ProjectManagerImpl projectManager = new ProjectManagerImpl(this::openProject);

    public Host() {
        // the installation folder of the IDE (setting idea.home.path), where it keeps bin/idea.properties
        if (System.getProperty("idea.home.path") == null) {
            File home = new File(System.getProperty("java.io.tmpdir"), "intellij-host");
            new File(home, "bin").mkdirs();
            System.setProperty("idea.home.path", home.getPath());
        }
        Logger.setFactory(category -> new Log4jBasedLogger(org.apache.log4j.Logger.getLogger(category)));
        // a fresh root extension area for this host, dropped when it closes
        Extensions.cleanRootArea(this);
        environment = new CoreApplicationEnvironment(this) {
            @Override
            protected MockApplication createApplication(Disposable parentDisposable) {
                return new HostApplication(parentDisposable);
            }
        };
        environment.registerFileType(PlainTextFileType.INSTANCE, "txt");
        // JSON, of the plug-in the IDE bundles
        environment.registerFileType(JsonFileType.INSTANCE, "json");
        environment.registerParserDefinition(new JsonParserDefinition());
        ExtensionsArea area = Extensions.getRootArea();
        for (Map.Entry<String, Class<?>> point : EXTENSION_POINTS.entrySet()) {
            if (!area.hasExtensionPoint(point.getKey())) {
                CoreApplicationEnvironment.registerExtensionPoint(area, point.getKey(), point.getValue());
            }
        }
        for (String point : LANGUAGE_EXTENSION_POINTS) {
            if (!area.hasExtensionPoint(point)) {
                CoreApplicationEnvironment.registerExtensionPoint(area, point, LanguageExtensionPoint.class);
            }
        }
        environment.getApplication().registerService(PropertiesComponent.class, new PropertiesComponentImpl());
        environment.getApplication().addComponent(ActionManager.class, actionManager);
        environment.getApplication().addComponent(ProjectManager.class, projectManager);
        environment.getApplication().getPicoContainer().registerComponentImplementation(HelpManager.class.getName(),
                HelpManagerImpl.class);
    }

    public CoreApplicationEnvironment getEnvironment() {
        return environment;
    }

    private static ClassLoader loader() {
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Constructor choice here checks only the parameter count and the first parameter's type,
     * unlike the IDE's pico container, which fills every constructor parameter with the component
     * registered for its type.
     */
    private static Object create(String className, Object... arguments) throws ReflectiveOperationException {
        Class<?> type = loader().loadClass(className);
        if (arguments.length > 0) {
            for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == arguments.length
                        && constructor.getParameterTypes()[0].isInstance(arguments[0])) {
                    return constructor.newInstance(arguments);
                }
            }
        }
        return type.getDeclaredConstructor().newInstance();
    }

    /**
     * Reads a plug-in's plugin.xml: registers the file types its file type factories name, its extensions
     * of the host's extension points (created when first asked for) and its actions and groups.
     */
    public IdeaPluginDescriptorImpl loadPlugin(URL pluginXml) throws Exception {
        IdeaPluginDescriptorImpl descriptor = new IdeaPluginDescriptorImpl(null, false);
        descriptor.readExternal(pluginXml);
        descriptor.setLoader(loader());
        // Of a file type factory only the implementation attribute is used, and it is built with a
        // no-argument constructor.
        for (Element element : descriptor.getExtensions().get("com.intellij.fileTypeFactory")) {
            FileTypeFactory factory = (FileTypeFactory) create(element.getAttributeValue("implementation"));
            factory.createFileTypes(environment::registerFileType);
        }
        ExtensionsAreaImpl area = (ExtensionsAreaImpl) Extensions.getRootArea();
        List<String> points = new ArrayList<>(EXTENSION_POINTS.keySet());
        points.addAll(java.util.Arrays.asList(LANGUAGE_EXTENSION_POINTS));
        // Only extensions of the host points listed above are registered in this stub; extension
        // points a plug-in declares itself, and extensions of any other point, are passed over,
        // while the IDE registers all of them.
        for (String point : points) {
            for (Element element : descriptor.getExtensions().get(point)) {
                area.registerExtension(descriptor, element, "com.intellij");
            }
        }
        for (Element element : descriptor.getExtensions().get("com.intellij.applicationConfigurable")) {
            ShowSettingsUtilImpl.addConfigurable(element);
        }
        actionManager.loadActions(descriptor.getActionsDescriptionElements(), loader());
        plugins.add(descriptor);
        PluginManagerCore.setPlugins(plugins.toArray(new IdeaPluginDescriptor[0]));
        return descriptor;
    }

    /**
     * Starts what the IDE starts with the plug-ins loaded: their application services, then their
     * application components in plugin.xml order, each initialised once created.
     */
    @SuppressWarnings("unchecked")
    public void startComponents() throws Exception {
        for (IdeaPluginDescriptorImpl plugin : plugins) {
            for (Element element : plugin.getExtensions().get("com.intellij.applicationService")) {
                String implementation = element.getAttributeValue("serviceImplementation");
                String service = element.getAttributeValue("serviceInterface");
                environment.getApplication().registerService(
                        (Class<Object>) loader().loadClass(service != null ? service : implementation), create(implementation));
            }
            for (ComponentConfig config : plugin.getAppComponents()) {
                // Application components are made with a no-argument constructor here, whereas the
                // IDE injects the other components their constructors ask for.
                Object component = create(config.getImplementationClass());
                register(environment.getApplication(), config.getInterfaceClass() != null
                        ? config.getInterfaceClass() : config.getImplementationClass(), component);
                if (component instanceof BaseComponent) {
                    ((BaseComponent) component).initComponent();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void register(com.intellij.mock.MockComponentManager manager, String key, Object instance)
            throws ClassNotFoundException {
        manager.addComponent((Class<Object>) loader().loadClass(key), instance);
    }

    /**
     * Opens a project over a folder: the host's project components (tool windows, file editors, run
     * configurations), the plug-ins' project components (created with the project, initialised), their
     * tool windows, then every project component is told the project opened.
     */
    public Project openProject(File folder) throws Exception {
        if (!SwingUtilities.isEventDispatchThread()) {
            // as in the IDE, a project opens on the event dispatch thread
            Project[] opened = new Project[1];
            Exception[] failed = new Exception[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    opened[0] = openProject(folder);
                } catch (Exception e) {
                    failed[0] = e;
                }
            });
            if (failed[0] != null) {
                throw failed[0];
            }
            return opened[0];
        }
        // the project of the platform core (PSI, documents of its files, caches) over the folder
        MockProject project = new CoreProjectEnvironment(this, environment) {
            @Override
            protected MockProject createProject(PicoContainer parent, Disposable parentDisposable) {
                return new MockProject(parent, parentDisposable) {
                    // as the platform's, a child of the application's bus: it hands on what is published there
                    private final MessageBus bus = MessageBusFactory.newMessageBus(this,
                            environment.getApplication().getMessageBus());

                    @Override
                    public MessageBus getMessageBus() {
                        return bus;
                    }

                    @Override
                    public String getName() {
                        return folder.getName();
                    }

                    @Override
                    public String getBasePath() {
                        return folder.getAbsolutePath();
                    }

                    @Override
                    public boolean isOpen() {
                        return java.util.Arrays.asList(projectManager.getOpenProjects()).contains(this);
                    }
                };
            }
        }.getProject();
        project.registerService(PropertiesComponent.class, new PropertiesComponentImpl());
        project.addComponent(EncodingProjectManager.class, new CoreEncodingProjectManager());
        project.registerService(ProjectFileIndex.class, new ProjectFileIndexImpl(project));
        project.addComponent(ProjectRootManager.class, new ProjectRootManagerImpl(project));
        project.setBaseDir(LocalFileSystem.getInstance().findFileByIoFile(folder));
        ToolWindowManagerImpl toolWindowManager = new ToolWindowManagerImpl(project);
        project.addComponent(ToolWindowManager.class, toolWindowManager);
        project.addComponent(ToolWindowManagerEx.class, toolWindowManager);
        project.addComponent(FileEditorManager.class, new FileEditorManagerImpl(project));
        project.addComponent(RunManager.class, new RunManagerImpl(project));
        project.addComponent(DaemonCodeAnalyzer.class, new DaemonCodeAnalyzerImpl(project));
        List<Object> components = new ArrayList<>();
        for (IdeaPluginDescriptorImpl plugin : plugins) {
            for (ComponentConfig config : plugin.getProjectComponents()) {
                // A project component gets only the project, or no argument at all, unlike the
                // IDE, which injects any registered component its constructor names.
                Object component = create(config.getImplementationClass(), project);
                register(project, config.getInterfaceClass() != null
                        ? config.getInterfaceClass() : config.getImplementationClass(), component);
                if (component instanceof BaseComponent) {
                    ((BaseComponent) component).initComponent();
                }
                components.add(component);
            }
            // Of a toolWindow extension only id, anchor and factoryClass are read; attributes the
            // IDE honours, such as conditionClass or secondary, have no effect here.
            for (Element element : plugin.getExtensions().get("com.intellij.toolWindow")) {
                String anchor = element.getAttributeValue("anchor");
                toolWindowManager.registerToolWindow(element.getAttributeValue("id"),
                        anchor == null ? ToolWindowAnchor.LEFT : ToolWindowAnchor.fromText(anchor),
                        (ToolWindowFactory) create(element.getAttributeValue("factoryClass")));
            }
        }
        projectManager.opened(project);
        for (Object component : components) {
            if (component instanceof ProjectComponent) {
                ((ProjectComponent) component).projectOpened();
            }
        }
        return project;
    }

    public Project[] getOpenProjects() {
        return projectManager.getOpenProjects();
    }

    @Override
    public void dispose() {
    }

    public void close() {
        for (Project project : projectManager.getOpenProjects()) {
            projectManager.closeProject(project);
        }
        Disposer.dispose(this);
    }
}
