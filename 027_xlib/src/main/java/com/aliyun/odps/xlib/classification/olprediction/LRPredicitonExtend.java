/*
 * Produces Java source text for a numeric prediction proxy around an LRClassifier, and returns it
 * as parallel name and source arrays in a CodeDesc. CreateExtendCode draws one random suffix,
 * shared by the concrete proxy and its factory, and bundles four sources: the abstract
 * ClassifierProxy, the suffixed proxy, the factory and a Double-based Transform. The generated
 * proxy refers by simple name to LRClassifier, LRClassifierResult and ClassifierFactory. Because
 * no package statement is emitted, those types have to be compiled together with these sources.
 */
package com.aliyun.odps.xlib.classification.olprediction;

import java.util.UUID;

public class LRPredicitonExtend {
    /**
     * The suffixed subclass extends this abstract proxy and the factory returns it, so both depend
     * on this exact class name.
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
     * Renders Double values as an unquoted Java array initializer. StringBuilder.append(Object)
     * writes String.valueOf of each element, so a null element becomes the literal null and 2.5
     * stays 2.5, giving {2.5,null} for that pair. In the generated Double[] field, numeric
     * literals autobox and null is allowed. An empty array gives {}. A null array would fail at
     * array.length, which is why callers write null themselves.
     */
    private static String DoubleArray2String(Double[] array) {
        StringBuilder sbd = new StringBuilder();
        sbd.append("{");
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                sbd.append(",");
            }
            sbd.append(array[i]);
        }
        sbd.append("}");
        return sbd.toString();
    }

    /**
     * Builds the concrete LR proxy. The uuid is appended to both the class name and its
     * constructor name, and the three replacement arrays are inserted as Double[] field
     * initializers after each '='. A null argument gives a null field, and predict then skips that
     * Transform step.
     */
    private static String CreateClassifierProxyInst(Double[] maxReplacement,
                                                    Double[] minReplacement,
                                                    Double[] nullReplacement,
                                                    String uuid) {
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
        sbd.append(" extends ClassifierProxy {\n" +
            "\n" +
            "    LRClassifier classifier;\n" +
            "    Map<String, Integer> colMap;\n" +
            "    Integer recordLength;\n" +
            "    Double[] maxReplacement = ");
        if (maxReplacement == null) {
            sbd.append("null");
        } else {
            sbd.append(DoubleArray2String(maxReplacement));
        }
        sbd.append(";\n" +
            "    Double[] minReplacement = ");
        if (minReplacement == null) {
            sbd.append("null");
        } else {
            sbd.append(DoubleArray2String(minReplacement));
        }
        sbd.append(";\n" +
            "    Double[] nullReplacement = ");
        if (nullReplacement == null) {
            sbd.append("null");
        } else {
            sbd.append(DoubleArray2String(nullReplacement));
        }
        sbd.append(";\n" +
            "\n" +
            "    public ClassifierProxy");
        sbd.append(uuid);
        // The constructor maps each input field name to its position, and recordLength ends as the
        // field count of the last variables element. predict casts each map value to Double, fills
        // nulls, raises low values, and lowers high ones. It then unboxes into a double[] and
        // throws with the index of any position still null. Example with min 0 and max 3: 5.0
        // becomes 3.0, -1.0 becomes 0.0, and a missing field with null replacement 1.5 becomes
        // 1.5. The output map holds conclusion plus p0, p1 and so on, one per probability.
        sbd.append("() throws Exception {\n" +
            "        classifier = (LRClassifier) ClassifierFactory.create();\n" +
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
            "    @Override\n" +
            "    public Map<String, Object> predict(Map<String, Object> record) throws Exception {\n" +
            "        Double[] recordArray = new Double[recordLength];\n" +
            "        for (Map.Entry<String, Object> entry : record.entrySet()) {\n" +
            "            recordArray[colMap.get(entry.getKey())] = (Double) entry.getValue();\n" +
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
            "        double[] recordArray1 = new double[recordLength];\n" +
            "        for (int i = 0; i < recordLength; i++) {\n" +
            "            if (recordArray[i] == null) {\n" +
            "                throw new Exception(\"Element is null. Index:\" + String.valueOf(i));\n" +
            "            }\n" +
            "            recordArray1[i] = recordArray[i];\n" +
            "        }\n" +
            "        LRClassifierResult ret = classifier.predict(recordArray1);\n" +
            "        Map<String, Object> retMap = new HashMap<String, Object>();\n" +
            "        retMap.put(\"conclusion\", ret.getConclusion());\n" +
            "        double[] p = ret.getProbabilities();\n" +
            "        for (int i = 0; i < p.length; i++) {\n" +
            "            retMap.put(\"p\" + String.valueOf(i), Double.valueOf(p[i]));\n" +
            "        }\n" +
            "        return retMap;\n" +
            "    }\n" +
            "\n" +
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
            "                subnode.setAttribute(\"type\", \"NUMERIC\");\n" +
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
            "        conclusion.setAttribute(\"type\", \"CHARACTER\");\n" +
            "        variable.appendChild(conclusion);\n" +
            "        NodeList nodes = root.getElementsByTagName(\"conclusion\");\n" +
            "        for (int i = 0; i < nodes.getLength(); i++) {\n" +
            "            Node subnode = nodes.item(i);\n" +
            "            root.removeChild(subnode);\n" +
            "        }\n" +
            "\n" +
            "        nodes = root.getElementsByTagName(\"probabilities\");\n" +
            "        for (int i = 0; i < nodes.getLength(); i++) {\n" +
            "            Element subnode = (Element) nodes.item(i);\n" +
            "            NodeList subnodes = subnode.getElementsByTagName(\"field\");\n" +
            "            ArrayList<Element> subsubnodes = new ArrayList<Element>();\n" +
            "            for (int j = 0; j < subnodes.getLength(); j++) {\n" +
            "                Element subsubnode = (Element) subnodes.item(j);\n" +
            "                subsubnode.setAttribute(\"type\", \"NUMERIC\");\n" +
            "                subsubnodes.add(subsubnode);\n" +
            "            }\n" +
            "            for (int j = 0; j < subsubnodes.size(); j++) {\n" +
            "                variable.appendChild(subsubnodes.get(j));\n" +
            "            }\n" +
            "        }\n" +
            "        for (int i = 0; i < nodes.getLength(); i++) {\n" +
            "            Node subnode = nodes.item(i);\n" +
            "            root.removeChild(subnode);\n" +
            "        }\n" +
            "        root.appendChild(variable);\n" +
            "\n" +
            "        return xmlToString(doc);\n" +
            "    }\n" +
            "}\n");
        // In the returned source, getInput marks every field under variables as NUMERIC, which
        // matches the Double values predict takes. getOutput builds a variables element with a
        // CHARACTER conclusion field and moves the fields of probabilities elements into it,
        // setting them NUMERIC. Those fields are first copied into an ArrayList because
        // appendChild detaches each node from its parent, and the live NodeList would shrink while
        // being walked. The probabilities elements are then removed from the root before variables
        // is appended.
        return sbd.toString();
    }

    /**
     * Emits the factory that instantiates the suffixed proxy; it must get the same uuid as
     * CreateClassifierProxyInst so its new expression names the generated class.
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
     * Each generated method returns when either array is null or both are empty, and throws when
     * the lengths differ. TransMax keeps Math.min(record, max) and TransMin keeps Math.max(record,
     * min); both skip a position where the record or the bound is null, so a null bound leaves
     * that feature unclamped. Example: {4.0, null} with min {5.0, null} becomes {5.0, null}.
     * TransNull can write a null replacement, which predict later rejects when unboxing.
     */
    private static String CreateTransform() {
        return "public class Transform {\n" +
            "\n" +
            "    public static void TransMax(Double[] record, Double[] maxValue) throws Exception {\n" +
            "        if (record == null || maxValue == null || (record.length == 0 && maxValue.length == 0)) {\n" +
            "            return;\n" +
            "        }\n" +
            "\n" +
            "        if (record.length != maxValue.length) {\n" +
            "            throw new Exception(\"The length of record and maxValue is not equal.\");\n" +
            "        }\n" +
            "\n" +
            "        for (int i = 0; i < record.length; i++) {\n" +
            "            if (record[i] != null && maxValue[i] != null) {\n" +
            "                record[i] = Math.min(record[i], maxValue[i]);\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    public static void TransMin(Double[] record, Double[] minValue) throws Exception {\n" +
            "        if (record == null || minValue == null || (record.length == 0 && minValue.length == 0)) {\n" +
            "            return;\n" +
            "        }\n" +
            "\n" +
            "        if (record.length != minValue.length) {\n" +
            "            throw new Exception(\"The length of record and minValue is not equal.\");\n" +
            "        }\n" +
            "\n" +
            "        for (int i = 0; i < record.length; i++) {\n" +
            "            if (record[i] != null && minValue[i] != null) {\n" +
            "                record[i] = Math.max(record[i], minValue[i]);\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    public static void TransNull(Double[] record, Double[] nullValue) throws Exception {\n" +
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
     * Unlike the string-based builder, this one emits no base classifier, result or comparison
     * helper. The Transform here clamps with Math.min and Math.max directly and needs no parsing.
     */
    public static CodeDesc CreateExtendCode(Double[] maxReplacement,
                                            Double[] minReplacement,
                                            Double[] nullReplacement) {
        CodeDesc ret = new CodeDesc();
        ret.codes = new String[4];
        ret.names = new String[4];

        // The UUID string has 36 characters with four hyphens; after replacement it keeps its
        // length with underscores, so the proxy class name is ClassifierProxy followed by 36
        // identifier characters.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "_");

        ret.names[0] = "ClassifierProxy";
        ret.codes[0] = CreateClassifierProxy();

        // Slot 1 holds the suffixed proxy, and slot 2 holds a factory built from the same suffix;
        // names[i] is always the simple class name of codes[i].
        ret.names[1] = "ClassifierProxy" + uuid;
        ret.codes[1] = CreateClassifierProxyInst(maxReplacement,
                minReplacement,
                nullReplacement,
                uuid);

        ret.names[2] = "ClassifierProxyFactory";
        ret.codes[2] = CreateClassifierProxyFactory(uuid);

        ret.names[3] = "Transform";
        ret.codes[3] = CreateTransform();

        return ret;
    }
}
