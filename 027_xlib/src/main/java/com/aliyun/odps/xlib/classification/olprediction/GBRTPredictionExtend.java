/*
 * Produces Java source text for a string-based prediction layer around a GBRT classifier, and
 * returns that text as parallel name and source arrays in a CodeDesc. CreateExtendCode is the
 * public entry point. It draws one random suffix and passes it to both the concrete proxy builder
 * and the factory builder, so that the factory's new expression names the same class. It then
 * collects eight class sources from the private builders. The generated sources have no package
 * statement and refer to each other by simple name, so they have to be compiled together; the
 * proxy also calls ClassifierFactory.create() to get the GBRTClassifier it wraps.
 */
package com.aliyun.odps.xlib.classification.olprediction;

import java.util.UUID;

public class GBRTPredictionExtend {
    /**
     * Emits the root abstract type, whose getInput and getOutput return strings; the generated
     * proxy parses those strings as XML schemas built from variables and field elements.
     */
    private static String CreateClassifierBase() {
        return "public abstract class Classifier {\n" +
            "\n" +
            "    public abstract String getInput();\n" +
            "\n" +
            "    public abstract String getOutput();\n" +
            "}";
    }

    /**
     * GBRTClassifier adds predict over a positional String array; the proxy fills that array in
     * the column order it reads from the input schema.
     */
    private static String CreateClassifier() {
        return "public abstract class GBRTClassifier extends Classifier {\n" +
            "\n" +
            "    public abstract GBRTClassifierResult predict(String[] record) throws Exception ;\n" +
            "}\n";

    }

    /**
     * The result carries a single Double; the proxy copies it into its output map under the key
     * conclusion, which matches the one NUMERIC field its getOutput declares.
     */
    private static String CreateClassifierResult() {
       return "public class GBRTClassifierResult {\n" +
           "\n" +
           "    private Double conclusion;\n" +
           "\n" +
           "    public GBRTClassifierResult(Double conclusion) {\n" +
           "        this.conclusion = conclusion;\n" +
           "    }\n" +
           "\n" +
           "    public Double getConclusion() {\n" +
           "        return conclusion;\n" +
           "    }\n" +
           "\n" +
           "    public void setConclusion(Double conclusion) {\n" +
           "        this.conclusion = conclusion;\n" +
           "    }\n" +
           "}";
    }

    /**
     * Converts both operands with the same type tag before comparing: "double" uses
     * Double.parseDouble, "datetime" parses the pattern yyyy-MM-dd HH:mm:ss, and any other tag
     * keeps the raw string. compareTo picks the comparison from the first operand's runtime class,
     * and the cast of the second holds because both came from the same tag. compareElement maps
     * the sign of that result onto six operators and throws for any other symbol. Example: ("9",
     * "10", "double", "<") gives true, whereas tag "string" gives false because '9' sorts after
     * '1'.
     */
    private static String CreateOLPredictionUtils() {
        return "import java.text.ParseException;\n" +
            "import java.text.SimpleDateFormat;\n" +
            "import java.util.Date;\n" +
            "\n" +
            "public class OLPredictionUtils {\n" +
            "\n" +
            "    private static final SimpleDateFormat DATE_FORMAT = new java.text.SimpleDateFormat(\"yyyy-MM-dd HH:mm:ss\");\n" +
            "\n" +
            "    private static Object stringTo(String str, String c) throws ParseException {\n" +
            "        if (c.compareToIgnoreCase(\"double\") == 0) {\n" +
            "            return Double.parseDouble(str);\n" +
            "        } else if (c.compareToIgnoreCase(\"datetime\") == 0) {\n" +
            "            return DATE_FORMAT.parse(str);\n" +
            "        } else {\n" +
            "            return str;\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    private static int compareTo(Object o1, Object o2) {\n" +
            "        if (o1.getClass() == Double.class) {\n" +
            "            return ((Double) o1).compareTo((Double) o2);\n" +
            "        } else if (o1.getClass() == Date.class) {\n" +
            "            return ((Date) o1).compareTo((Date) o2);\n" +
            "        } else {\n" +
            "            return (o1.toString()).compareTo(o2.toString());\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    public static Boolean compareElement(String val1, String val2, String type, String sym) throws Exception {\n" +
            "        Object o1 = stringTo(val1, type);\n" +
            "        Object o2 = stringTo(val2, type);\n" +
            "\n" +
            "        int ret = compareTo(o1, o2);\n" +
            "\n" +
            "        if (sym.compareToIgnoreCase(\"=\") == 0) {\n" +
            "            if (ret == 0) {\n" +
            "                return true;\n" +
            "            } else {\n" +
            "                return false;\n" +
            "            }\n" +
            "        } else if (sym.compareToIgnoreCase(\"<=\") == 0) {\n" +
            "            if (ret <= 0) {\n" +
            "                return true;\n" +
            "            } else {\n" +
            "                return false;\n" +
            "            }\n" +
            "        } else if (sym.compareToIgnoreCase(\">\") == 0) {\n" +
            "            if (ret > 0) {\n" +
            "                return true;\n" +
            "            } else {\n" +
            "                return false;\n" +
            "            }\n" +
            "        } else if (sym.compareToIgnoreCase(\"!=\") == 0) {\n" +
            "            if (ret != 0) {\n" +
            "                return true;\n" +
            "            } else {\n" +
            "                return false;\n" +
            "            }\n" +
            "        } else if (sym.compareToIgnoreCase(\"<\") == 0) {\n" +
            "            if (ret < 0) {\n" +
            "                return true;\n" +
            "            } else {\n" +
            "                return false;\n" +
            "            }\n" +
            "        } else if (sym.compareToIgnoreCase(\">=\") == 0) {\n" +
            "            if (ret >= 0) {\n" +
            "                return true;\n" +
            "            } else {\n" +
            "                return false;\n" +
            "            }\n" +
            "        }\n" +
            "\n" +
            "        throw new Exception(\"Unknown sym. sym:\" + sym);\n" +
            "    }\n" +
            "\n" +
            "}";
    }

    /**
     * The abstract proxy works on name-keyed maps rather than positional arrays; the suffixed
     * subclass extends it and the factory returns it, so both depend on this exact class name.
     */
    private static String CreateClassifierProxy() {
        return "import java.util.Map;\n" +
            "\n" +
            "public abstract class ClassifierProxy {\n" +
            "\n" +
            "    public abstract Map<String, Object> predict(Map<String, Object> record) throws Exception;\n" +
            "\n" +
            "    public abstract String getInput() throws Exception;\n" +
            "\n" +
            "    public abstract String getOutput() throws Exception;\n" +
            "}";
    }

    /**
     * Renders a String array as a Java array initializer for a field declaration. Each element is
     * passed through Escape4Java.escapeJava, wrapped in double quotes, and separated from the next
     * by a comma, with braces around the whole. An empty array gives {}. A null array would fail
     * at array.length, so callers write the literal null for that case instead.
     */
    private static String StringArray2String(String[] array) throws Exception {
        StringBuilder sbd = new StringBuilder();
        sbd.append("{");
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                sbd.append(",");
            }
            sbd.append("\"");
            sbd.append(Escape4Java.escapeJava(array[i]));
            sbd.append("\"");
        }
        sbd.append("}");
        return sbd.toString();
    }

    /**
     * Builds the concrete proxy. The uuid is appended to both the class name and the constructor
     * name, so the two appends must use the same value. The three replacement arrays are baked in
     * as field initializers, which fixes their values at generation time. A null argument becomes
     * a null field, and predict then skips the matching Transform step. A non-null array has to
     * match the input schema's field count, because Transform throws on a length mismatch.
     */
    private static String CreateClassifierProxyInst(String[] maxReplacement,
                                                    String[] minReplacement,
                                                    String[] nullReplacement,
                                                    String uuid) throws Exception {
        StringBuilder sbd = new StringBuilder();
        sbd.append("import java.io.ByteArrayInputStream;\n" +
            "import java.io.StringWriter;\n" +
            "import java.util.ArrayList;\n" +
            "import java.util.HashMap;\n" +
            "import java.util.Map;\n" +
            "import javax.xml.parsers.DocumentBuilder;\n" +
            "import javax.xml.parsers.DocumentBuilderFactory;\n" +
            "import javax.xml.transform.OutputKeys;\n" +
            "import javax.xml.transform.Transformer;\n" +
            "import javax.xml.transform.TransformerFactory;\n" +
            "import javax.xml.transform.dom.DOMSource;\n" +
            "import javax.xml.transform.stream.StreamResult;\n" +
            "import org.w3c.dom.Document;\n" +
            "import org.w3c.dom.Element;\n" +
            "import org.w3c.dom.Node;\n" +
            "import org.w3c.dom.NodeList;\n" +
            "\n" +
            "public class ClassifierProxy");
        sbd.append(uuid);
        // The classifier is created once in the constructor, colMap and recordLength come from its
        // input schema, and each replacement literal is inserted right after its '=' below.
        sbd.append(" extends ClassifierProxy {\n" +
            "\n" +
            "    GBRTClassifier classifier;\n" +
            "    Map<String, Integer> colMap;\n" +
            "    Integer recordLength;\n" +
            "    String[] maxReplacement = ");
        if (maxReplacement == null) {
            sbd.append("null");
        } else {
            sbd.append(StringArray2String(maxReplacement));
        }
        sbd.append(";\n" +
            "    String[] minReplacement = ");
        if (minReplacement == null) {
            sbd.append("null");
        } else {
            sbd.append(StringArray2String(minReplacement));
        }
        sbd.append(";\n" +
            "    String[] nullReplacement = ");
        if (nullReplacement == null) {
            sbd.append("null");
        } else {
            sbd.append(StringArray2String(nullReplacement));
        }
        sbd.append(";\n" +
            "\n" +
            "    public ClassifierProxy");
        sbd.append(uuid);
        // The generated constructor parses the classifier's input schema as UTF-8 and maps each
        // field name under a variables element to its position in colMap. recordLength is
        // overwritten for each variables element, so it ends up as the field count of the last
        // one. predict casts each map value to String, places it at its colMap position, and
        // leaves absent fields null. It then runs TransNull before TransMin and TransMax, so
        // filled-in defaults are clamped too: with null replacement "0" and minimum "1", a missing
        // value becomes "0" and then "1".
        sbd.append("() throws Exception {\n" +
            "        classifier = (GBRTClassifier) ClassifierFactory.create();\n" +
            "        colMap = new HashMap<String, Integer>();\n" +
            "        String xml = classifier.getInput();\n" +
            "        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();\n" +
            "        DocumentBuilder builder = factory.newDocumentBuilder();\n" +
            "        Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(\"utf8\")));\n" +
            "        Element root = doc.getDocumentElement();\n" +
            "        NodeList nodes = root.getElementsByTagName(\"variables\");\n" +
            "        for (int i = 0; i < nodes.getLength(); i++) {\n" +
            "            Element subnode = (Element) nodes.item(i);\n" +
            "            NodeList subnodes = subnode.getElementsByTagName(\"field\");\n" +
            "            recordLength = subnodes.getLength();\n" +
            "            for (int j = 0; j < subnodes.getLength(); j++) {\n" +
            "                subnode = (Element) subnodes.item(j);\n" +
            "                colMap.put(subnode.getAttribute(\"name\"), j);\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "public Map<String, Object> predict(Map<String, Object> record) throws Exception {\n" +
            "        String[] recordArray = new String[recordLength];\n" +
            "        for (Map.Entry<String, Object> entry : record.entrySet()) {\n" +
            "            recordArray[colMap.get(entry.getKey())] = (String) entry.getValue();\n" +
            "        }\n" +
            "        if (nullReplacement != null) {\n" +
            "            Transform.TransNull(recordArray, nullReplacement);\n" +
            "        }\n" +
            "        if (minReplacement != null) {\n" +
            "            Transform.TransMin(recordArray, minReplacement);\n" +
            "        }\n" +
            "        if (maxReplacement != null) {\n" +
            "            Transform.TransMax(recordArray, maxReplacement);\n" +
            "        }\n" +
            "        GBRTClassifierResult ret = classifier.predict(recordArray);\n" +
            "        Map<String, Object> retMap = new HashMap<String, Object>();\n" +
            "        retMap.put(\"conclusion\", ret.getConclusion());\n" +
            "        return retMap;\n" +
            "    }\n" +
            "    private String xmlToString(Document doc) throws Exception {\n" +
            "        TransformerFactory tf = TransformerFactory.newInstance();\n" +
            "        Transformer transformer = tf.newTransformer();\n" +
            "        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, \"yes\");\n" +
            "        StringWriter writer = new StringWriter();\n" +
            "        transformer.transform(new DOMSource(doc), new StreamResult(writer));\n" +
            "        return writer.getBuffer().toString();\n" +
            "    }\n" +
            "\n" +
            "    @Override\n" +
            "    public String getInput() throws Exception {\n" +
            "        String xml = classifier.getInput();\n" +
            "        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();\n" +
            "        DocumentBuilder builder = factory.newDocumentBuilder();\n" +
            "        Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(\"utf8\")));\n" +
            "        Element root = doc.getDocumentElement();\n" +
            "        NodeList nodes = root.getElementsByTagName(\"variables\");\n" +
            "        for (int i = 0; i < nodes.getLength(); i++) {\n" +
            "            Element subnode = (Element) nodes.item(i);\n" +
            "            NodeList subnodes = subnode.getElementsByTagName(\"field\");\n" +
            "            for (int j = 0; j < subnodes.getLength(); j++) {\n" +
            "                subnode = (Element) subnodes.item(j);\n" +
            "                subnode.setAttribute(\"type\", \"CHARACTER\");\n" +
            "            }\n" +
            "        }\n" +
            "\n" +
            "        return xmlToString(doc);\n" +
            "    }\n" +
            "\n" +
            "    @Override\n" +
            "    public String getOutput() throws Exception {\n" +
            "        String xml = classifier.getOutput();\n" +
            "        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();\n" +
            "        DocumentBuilder builder = factory.newDocumentBuilder();\n" +
            "        Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(\"utf8\")));\n" +
            "        Element root = doc.getDocumentElement();\n" +
            "        Element variable = doc.createElement(\"variables\");\n" +
            "        Element conclusion = doc.createElement(\"field\");\n" +
            "        conclusion.setAttribute(\"name\", \"conclusion\");\n" +
            "        conclusion.setAttribute(\"type\", \"NUMERIC\");\n" +
            "        variable.appendChild(conclusion);\n" +
            "        NodeList nodes = root.getElementsByTagName(\"conclusion\");\n" +
            "        for (int i = 0; i < nodes.getLength(); i++) {\n" +
            "            Node subnode = nodes.item(i);\n" +
            "            root.removeChild(subnode);\n" +
            "        }\n" +
            "        root.appendChild(variable);\n" +
            "\n" +
            "        return xmlToString(doc);\n" +
            "    }\n" +
            "}\n");
        // In the returned source, getInput sets type CHARACTER on every field under variables,
        // which matches the String values predict accepts. getOutput removes the conclusion
        // elements found under the root and appends a new variables element holding one NUMERIC
        // field named conclusion. Both methods serialize through xmlToString, which omits the XML
        // declaration.
        return sbd.toString();
    }

    /**
     * The factory only instantiates the suffixed proxy, so it must receive the uuid given to
     * CreateClassifierProxyInst, or its new expression names a class that no generated source
     * declares.
     */
    private static String CreateClassifierProxyFactory(String uuid) {
        StringBuilder sbd = new StringBuilder();
        sbd.append("public class ClassifierProxyFactory {\n" +
            "\n" +
            "    public static ClassifierProxy create() throws Exception {\n" +
            "        return new ClassifierProxy");
        sbd.append(uuid);
        sbd.append("();\n" +
            "    }\n" +
            "}");
        return sbd.toString();
    }

    /**
     * Each generated method returns quietly when either array is null or both are empty, and
     * throws when the lengths differ. TransMax and TransMin compare as doubles through
     * compareElement and touch only non-null record entries, so a non-numeric entry raises
     * NumberFormatException. A clamped position takes the bound string itself. Example: record
     * {"12.5", null, "0.2"} with max {"10","10","10"} becomes {"10", null, "0.2"}. TransNull
     * writes nullValue[i] into each null entry and leaves the others unchanged.
     */
    private static String CreateTransform() {
        return "public class Transform {\n" +
            "\n" +
            "    public static void TransMax(String[] record, String[] maxValue) throws Exception {\n" +
            "        if (record == null || maxValue == null || (record.length == 0 && maxValue.length == 0)) {\n" +
            "            return;\n" +
            "        }\n" +
            "\n" +
            "        if (record.length != maxValue.length) {\n" +
            "            throw new Exception(\"The length of record and maxValue is not equal.\");\n" +
            "        }\n" +
            "\n" +
            "        for (int i = 0; i < record.length; i++) {\n" +
            "            if (record[i] != null) {\n" +
            "                record[i] = OLPredictionUtils.compareElement(record[i], maxValue[i], \"double\", \">\") ? maxValue[i] : record[i];\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    public static void TransMin(String[] record, String[] minValue) throws Exception {\n" +
            "        if (record == null || minValue == null || (record.length == 0 && minValue.length == 0)) {\n" +
            "            return;\n" +
            "        }\n" +
            "\n" +
            "        if (record.length != minValue.length) {\n" +
            "            throw new Exception(\"The length of record and minValue is not equal.\");\n" +
            "        }\n" +
            "\n" +
            "        for (int i = 0; i < record.length; i++) {\n" +
            "            if (record[i] != null) {\n" +
            "                record[i] = OLPredictionUtils.compareElement(record[i], minValue[i], \"double\", \"<\") ? minValue[i] : record[i];\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    public static void TransNull(String[] record, String[] nullValue) throws Exception {\n" +
            "        if (record == null || nullValue == null || (record.length == 0 && nullValue.length == 0)) {\n" +
            "            return;\n" +
            "        }\n" +
            "\n" +
            "        if (record.length != nullValue.length) {\n" +
            "            throw new Exception(\"The length of record and nullValue is not equal.\");\n" +
            "        }\n" +
            "\n" +
            "        for (int i = 0; i < record.length; i++) {\n" +
            "            record[i] = record[i] == null ? nullValue[i] : record[i];\n" +
            "        }\n" +
            "    }\n" +
            "}\n";
    }

    /**
     * Makes one random UUID per call and turns its hyphens into underscores, because hyphens are
     * not allowed in Java identifiers. A leading digit does no harm, since the prefix
     * ClassifierProxy comes first. As a result, two calls produce differently named concrete
     * proxies while the base class and factory keep fixed names.
     */
    public static CodeDesc CreateExtendCode(String[] maxReplacement,
                                            String[] minReplacement,
                                            String[] nullReplacement) throws Exception {
        CodeDesc ret = new CodeDesc();
        // Both arrays are sized for the eight classes filled below, and names[i] is always the
        // simple class name of the source in codes[i].
        ret.codes = new String[8];
        ret.names = new String[8];

        String uuid = UUID.randomUUID().toString().replaceAll("-", "_");

        ret.names[0] = "ClassifierProxy";
        ret.codes[0] = CreateClassifierProxy();

        ret.names[1] = "ClassifierProxy" + uuid;
        ret.codes[1] = CreateClassifierProxyInst(maxReplacement,
                minReplacement,
                nullReplacement,
                uuid);

        ret.names[2] = "ClassifierProxyFactory";
        ret.codes[2] = CreateClassifierProxyFactory(uuid);

        ret.names[3] = "Transform";
        ret.codes[3] = CreateTransform();

        // Slots 4 to 7 hold the shared types: the Classifier base, the comparison helper used by
        // Transform, and the GBRT classifier and result types the proxy casts to.
        ret.names[4] = "Classifier";
        ret.codes[4] = CreateClassifierBase();

        ret.names[5] = "OLPredictionUtils";
        ret.codes[5] = CreateOLPredictionUtils();

        ret.names[6] = "GBRTClassifier";
        ret.codes[6] = CreateClassifier();

        ret.names[7] = "GBRTClassifierResult";
        ret.codes[7] = CreateClassifierResult();

        return ret;
    }
}
