/*
 * Serves built-in function documentation read from the bundled builtin.xml resource. Each public
 * method first calls initBuiltinDoc, which parses the file once into the shared static doc and
 * fills a list of StudioBuiltInFunction entries, sorted by name, from the top-level elements.
 * Lookups use the upper-cased function name as the child element name. The buildFunc methods then
 * render that element's attributes and children as HTML fragments, with headings from the message
 * bundle. Failures in the lookups are logged and returned as null, not thrown.
 */
package com.aliyun.odps.studio.intellij.compiler.documentation;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.odps.StudioBuiltInFunction;
import com.intellij.util.ResourceUtil;

import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class BuiltinFunctionDocBuilder {
    private static final String DECLARATION = StudioBundle.msg("function.document.declaration");
    private static final String USAGE = StudioBundle.msg("function.document.usage");
    private static final String PARAMETER = StudioBundle.msg("function.document.parameter");
    private static final String RETURN = StudioBundle.msg("function.document.return");
    private static final String REMARK = StudioBundle.msg("function.document.remark");
    private static final String EXAMPLE = StudioBundle.msg("function.document.example");

    /**
     * Parsed once by initBuiltinDoc and shared by all lookups; it stays null until a parse
     * succeeds.
     */
    private static Document doc;

    /**
     * Filled during the first parse; getBuiltInFunctions returns this list itself.
     */
    private static List<StudioBuiltInFunction> builtInFunctions = new CopyOnWriteArrayList<>();

    public static String getFunctionDeclaration(String functionName) {
        try {
            initBuiltinDoc();
            // Because the input is upper-cased, only upper-case element names can match. When
            // several elements share a name, getChild returns the first.
            Element element = doc.getRootElement().getChild(functionName.toUpperCase());
            if (element == null) {
                return null;
            }
            return buildFuncDeclaration(element);
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(
                BuiltinFunctionDocBuilder.class, "getFunctionDeclaration fail", e);
            return null;
        }
    }

    public static String getFunctionUsage(String functionName) {
        try {
            initBuiltinDoc();
            Element element = doc.getRootElement().getChild(functionName.toUpperCase());
            if (element == null) {
                return null;
            }
            return element.getAttributeValue("usage");
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(
                BuiltinFunctionDocBuilder.class, "getFunctionUsage fail", e);
            return null;
        }
    }

    public static String getFunctionDocument(String functionName) {
        try {
            initBuiltinDoc();
            Element element = doc.getRootElement().getChild(functionName.toUpperCase());
            if (element == null) {
                return null;
            }
            // Usage is recorded only when an entry was found, and only for full documents, not for
            // declarations or usage text.
            ModuleStatisticsManager.getInstance()
                    .triggerModuleUsed(ModuleType.PROJECT_EXPLORER_SHOW_BUILTIN_FUNCTION);
            return buildFuncDocument(element);
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(
                BuiltinFunctionDocBuilder.class, "getFunctionDocument fail", e);
            return null;
        }
    }

    public static String getFunctionDocument(StudioBuiltInFunction function) {
        try {
            initBuiltinDoc();
            // Several elements may share a name and differ by their type attribute, so all of them
            // are fetched and the right one is picked below.
            List<Element> elements = doc.getRootElement().getChildren(function.getName().toUpperCase());
            if (elements == null || elements.isEmpty()) {
                return null;
            }

            ModuleStatisticsManager.getInstance()
                    .triggerModuleUsed(ModuleType.PROJECT_EXPLORER_SHOW_BUILTIN_FUNCTION);
            for (Element element : elements) {
                // With no type on the function, the first element wins. Otherwise the first
                // element whose type attribute equals the type's text, ignoring case, is used, and
                // null is returned if none does.
                if (function.getType() != null &&
                    !function.getType().toString().equalsIgnoreCase(element.getAttributeValue("type"))) {
                    continue;
                }
                return buildFuncDocument(element);
            }

            return null;
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(
                BuiltinFunctionDocBuilder.class, "getFunctionDocument fail", e);
            return null;
        }
    }

    public static List<StudioBuiltInFunction> getBuiltInFunctions() {
        try {
            // On failure the error is logged and the list is still returned, holding whatever was
            // added before the failure.
            initBuiltinDoc();
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(
                BuiltinFunctionDocBuilder.class, "getBuiltInFunctions fail", e);
        }

        return builtInFunctions;
    }

    private static void initBuiltinDoc() throws Exception {
        // Checked twice so that only the first caller parses; once doc is set, later calls skip
        // the lock.
        if (doc == null) {
            synchronized (BuiltinFunctionDocBuilder.class) {
                if (doc == null) {
                    SAXBuilder saxBuilder = new SAXBuilder();
                    // Loaded through StudioManager's class loader from the /document resource
                    // folder.
                    URL xml = ResourceUtil.getResource(StudioManager.class.getClassLoader(), "/document", "builtin.xml");
                    // Assigned only after a successful parse, so an exception here leaves doc null
                    // and the next call tries again.
                    doc = saxBuilder.build(xml);

                    List<Element> elements = doc.getRootElement().getChildren();
                    for (Element element : elements) {
                        // Each top-level element becomes one entry: its tag is the name, and its
                        // type and scope attributes are passed as strings.
                        StudioBuiltInFunction function = new StudioBuiltInFunction(
                                element.getName(),
                                element.getAttributeValue("type"),
                                element.getAttributeValue("scope")
                        );
                        builtInFunctions.add(function);
                    }

                    // Sorted by name in String order; entries that share a name stay separate.
                    builtInFunctions.sort(Comparator.comparing(StudioBuiltInFunction::getName));
                }
            }
        }
    }

    private static String buildFuncDeclaration(Element element) {
        StringBuilder html = new StringBuilder();
        // The declaration paragraph is always written; the usage paragraph is written only when
        // the usage attribute is non-blank.
        html.append("<p><b>").append(DECLARATION).append("</b>")
                .append(element.getAttributeValue("declaration")).append("</p>");
        String usage = element.getAttributeValue("usage");
        if (StringUtil.isNotBlank(usage)) {
            html.append("<p><b>").append(USAGE).append("</b>")
                    .append(usage).append("</p>");
        }
        return html.toString();
    }

    private static String buildFuncDocument(Element element) {
        StringBuilder html = new StringBuilder();
        // Sections follow a fixed order: declaration and usage, parameters, return value, remarks,
        // then examples, each written only when present.
        html.append(buildFuncDeclaration(element));

        Element parameterEle = element.getChild("parameters");
        if (parameterEle != null) {
            html.append("<p><b>").append(PARAMETER).append("</b>");
            html.append("</p>");
            html.append("<ul>");
            parameterEle.getChildren().forEach(para -> {
                // Each parameter child becomes "name : desc" in a list item.
                html.append("<li>").append(para.getAttributeValue("name")).append(" : ")
                        .append(para.getAttributeValue("desc")).append("</li>");
            });
            html.append("</ul>");
        }

        String returnValue = element.getAttributeValue("return");
        if (StringUtil.isNotBlank(returnValue)) {
            html.append("<p><b>").append(RETURN).append("</b>").append(returnValue).append("</p>");
        }

        Element remarkEle = element.getChild("remarks");
        if (remarkEle != null) {
            html.append("<p><b>").append(REMARK).append("</b></p>");
            html.append("<ul>");
            remarkEle.getChildren().forEach(remark -> {
                html.append("<li>").append(remark.getAttributeValue("desc")).append("</li>");
            });
            html.append("</ul>");
        }

        Element exampleEle = element.getChild("examples");
        if (exampleEle != null) {
            html.append("<p><b>").append(EXAMPLE).append("</b>");
            // A non-blank precondition is appended to the examples heading after "  --".
            String precondition = exampleEle.getAttributeValue("precondition");
            if (StringUtil.isNotBlank(precondition)) {
                html.append("  --").append(precondition);
            }
            html.append("</p>");
            html.append("<ul>");
            exampleEle.getChildren().forEach(example -> {
                html.append("<li>").append(example.getAttributeValue("text"));
                String desc = example.getAttributeValue("desc");
                if (StringUtil.isNotBlank(desc)) {
                    // The regex matches a literal backslash followed by n, not a newline
                    // character. A desc stored as a\nb with those two characters renders as
                    // "<br>--a<br>--b".
                    String[] descArr = desc.split("\\\\n");
                    for (String line : descArr) {
                        html.append("<br>--").append(line);
                    }
                }
                html.append("</li>");
            });
            html.append("</ul>");
        }
        return html.toString();
    }
}
