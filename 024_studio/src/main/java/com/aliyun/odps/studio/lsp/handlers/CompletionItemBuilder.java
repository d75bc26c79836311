/*
 * Turns studio metadata, such as aliases, tables, columns, functions, keywords, Java UDT members
 * and privilege names, into lsp4j CompletionItem objects for the language server's completion
 * replies. Each public factory builds a fresh item, sets its kind by passing the nested ItemKind's
 * value to CompletionItemKind.forValue, and puts the text to insert in insertText. Many items
 * reuse filterText to carry a type name, comment or scope instead of the inserted word. Function
 * and Java method items get a signature-style label from the two private presentation helpers, and
 * the privilege lists are built from SecurityManagerUtils constant arrays.
 */
package com.aliyun.odps.studio.lsp.handlers;

import com.aliyun.odps.compiler.ColumnType;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.studio.project.privilege.SecurityManagerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;

/**
 * create CompletionItem from various type
 *
 */
public class CompletionItemBuilder {
    /**
     * Alias items carry only the insert text and a fixed detail tag; no label or filter text is
     * set.
     */
    public static CompletionItem alias(String alias) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Alias.value));
        completionItem.setInsertText(alias);
        completionItem.setDetail(" (Alias Suggestion)");
        return completionItem;
    }

    public static CompletionItem variable(String varName, String varType) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Variable.value));
        completionItem.setInsertText(varName);
        // Filter text holds the variable's type, not its name, so a client filtering on filterText
        // matches against the type string.
        completionItem.setFilterText(varType);
        return completionItem;
    }

    /**
     * Delegates with a null detail, so the item shows no detail text.
     */
    public static CompletionItem table(String tblName, String comment) {
        return table(tblName, comment, null);
    }

    public static CompletionItem table(String tblName, String comment, String detail) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Table.value));
        completionItem.setInsertText(tblName);
        // The table comment goes into filterText; the name stays only in insertText.
        completionItem.setFilterText(comment);
        completionItem.setDetail(detail);
        return completionItem;
    }

    public static CompletionItem resource(String resName, String comment) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Resource.value));
        completionItem.setInsertText(resName);
        completionItem.setFilterText(comment);
        return completionItem;
    }

    public static CompletionItem pkg(String pkgName) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Package.value));
        completionItem.setInsertText(pkgName);
        return completionItem;
    }

    public static CompletionItem user(String user) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.User.value));
        completionItem.setInsertText(user);
        return completionItem;
    }

    public static CompletionItem role(String role) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Role.value));
        completionItem.setInsertText(role);
        return completionItem;
    }

    public static CompletionItem column(ColumnType column) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Column.value));
        completionItem.setInsertText(column.getName());

        // Detail names the owning table and marks non-nullable columns, e.g. a non-nullable column
        // of table orders gets " (orders) not null", while a nullable one gets just " (orders)".
        String detail = " (" + column.getTableName() + ")";
        if (!column.isNullable()) {
            detail += " not null";
        }
        completionItem.setDetail(detail);
        // Filter text is the column's type name.
        completionItem.setFilterText(column.getType().getName());
        return completionItem;
    }

    /**
     * With simpleFormat true only kind, insert text and detail are set, so the signature label and
     * return-type filter text are skipped; isOdpsInternalFuncion only picks the detail tag.
     */
    public static CompletionItem function(String functionName, FunctionSignature functionSignature, boolean isOdpsInternalFuncion, boolean simpleFormat) {
        CompletionItem item = new CompletionItem();
        item.setKind(CompletionItemKind.forValue(ItemKind.Function.value));
        item.setInsertText(functionName);
        if(!simpleFormat) {
            // The same signature string serves as both the label and the item's data payload.
            String presentation = generateSqlFunctionPresentation(functionName, functionSignature);
            item.setLabel(presentation);
            item.setData(presentation);
            if(functionSignature!=null) {
                String type = functionSignature.getReturnType().getType().getName();
                // Keeps only the part after the last period, e.g. "a.b.Decimal" becomes "Decimal";
                // a name with no period, or whose only period is at index 0, is kept whole because
                // lastPeriod must be above 0.
                int lastPeriod = type.lastIndexOf(".");
                if(lastPeriod>0){
                    type = type.substring(lastPeriod+1, type.length());
                }
                item.setFilterText(type);
            }
        }
        item.setDetail(isOdpsInternalFuncion ? " (Builtin Function)" : " (UDF Function)");
        return item;
    }

    public static CompletionItem text(String text) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Text.value));
        completionItem.setInsertText(text);
        return completionItem;
    }

    /**
     * caseOfKeyword 0 upper-cases the keyword, 1 lower-cases it, and any other value inserts it as
     * given.
     */
    public static CompletionItem keyword(String text, int caseOfKeyword) {
        String showText = text;
        if(caseOfKeyword == 0) {
            showText = text.toUpperCase();
        } else if(caseOfKeyword == 1) {
            showText = text.toLowerCase();
        }

        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Keyword.value));
        // A trailing space is appended so accepting the keyword leaves the cursor ready for the
        // next token.
        completionItem.setInsertText(showText + " ");
        completionItem.setDetail(" (Keyword)");
        return completionItem;
    }

    public static CompletionItem javaUdtField(Field field) {
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Field.value));
        completionItem.setInsertText(field.getName());
        // Filter text is the field's simple type name, e.g. "String" for a java.lang.String field.
        completionItem.setFilterText(field.getType().getSimpleName());
        completionItem.setDetail(" (Java UDT Field)");
        return completionItem;
    }

    public static CompletionItem javaUdtMethod(Method method) {
        String presentation = generateJavaMethodPresentation(method);
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Method.value));
        completionItem.setInsertText(method.getName());
        completionItem.setLabel(presentation);
        completionItem.setData(presentation);
        // Filter text is the simple return type name, e.g. "void" or "int".
        completionItem.setFilterText(method.getReturnType().getSimpleName());
        completionItem.setDetail(" (Java UDT Method)");
        return completionItem;
    }

    /**
     * Returns a new list with project, table, function and resource actions in that order; each
     * item's filterText records its scope, and resource actions share the combined scope string
     * "Resource|Instance|Volume".
     */
    public static List<CompletionItem> privilegeActions(){
        List<CompletionItem> completionItems = new LinkedList<>();

        for(String action : SecurityManagerUtils.PRIVILEGE_PROJECT_ACTIONS){
            completionItems.add(privilegeAction(action, "Project"));
        }

        for(String action : SecurityManagerUtils.PRIVILEGE_TABLE_ACTIONS){
            completionItems.add(privilegeAction(action, "Table"));
        }

        for(String action : SecurityManagerUtils.PRIVILEGE_FUNCTION_ACTIONS){
            completionItems.add(privilegeAction(action, "Function"));
        }

        for(String action : SecurityManagerUtils.PRIVILEGE_RESOURCE_ACTIONS){
            completionItems.add(privilegeAction(action, "Resource|Instance|Volume"));
        }
        return completionItems;
    }

    /**
     * One Text-kind item per object type constant, in the constant array's order, each tagged in
     * detail.
     */
    public static List<CompletionItem> privilegeObjectTypes(){
        List<CompletionItem> completionItems = new LinkedList<>();
        for(String objectType : SecurityManagerUtils.PRIVILEGE_OBJECT_TYPES){
            CompletionItem completionItem = new CompletionItem();
            completionItem.setKind(CompletionItemKind.forValue(ItemKind.Text.value));
            completionItem.setInsertText(objectType);
            completionItem.setDetail(" (Privilege Object Type)");
            completionItems.add(completionItem);
        }
        return completionItems;
    }

    /**
     * One Text-kind item per principal type constant, in the constant array's order, each tagged
     * in detail.
     */
    public static List<CompletionItem> privilegePrincipalTypes(){
        List<CompletionItem> completionItems = new LinkedList<>();
        for(String principalType : SecurityManagerUtils.PRIVILEGE_PRINCIPAL_TYPES){
            CompletionItem completionItem = new CompletionItem();
            completionItem.setKind(CompletionItemKind.forValue(ItemKind.Text.value));
            completionItem.setInsertText(principalType);
            completionItem.setDetail(" (Privilege Principal Type)");
            completionItems.add(completionItem);
        }
        return completionItems;
    }

    /**
     * Builds name(type,type,...) with no spaces, e.g. "concat" with two parameters whose types
     * print as STRING gives "concat(STRING,STRING)"; zero parameters give "concat()" and a null
     * signature gives the bare name with no parentheses.
     */
    private static String generateSqlFunctionPresentation(String functionName, FunctionSignature functionSignature){
        StringBuilder sb = new StringBuilder(functionName);
        int index = 0;
        if(functionSignature!=null) {
            sb.append("(");
            for (FunctionParameterInfo pi : functionSignature.getParametersInfo().getParameters()) {
                // index++ > 0 puts a comma before every parameter except the first.
                sb.append(index++ > 0 ? "," : "").append(pi.getType());
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Builds name(Type name, ...) with comma-space separators, e.g. "add(int arg0, int arg1)";
     * reflection reports real parameter names only when the class was compiled with -parameters,
     * otherwise synthetic names such as arg0.
     */
    private static String generateJavaMethodPresentation(Method method){
        StringBuilder sb = new StringBuilder(method.getName());
        sb.append("(");
        int index = 0;
        for (Parameter p : method.getParameters()) {
            sb.append(index++>0? ", " : "")
                    .append(p.getType().getSimpleName()).append(" ")
                    .append(p.getName());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Used by privilegeActions: Text kind, the action as insert text and the scope in filterText,
     * with no detail set.
     */
    private static CompletionItem privilegeAction(String action, String scope){
        CompletionItem completionItem = new CompletionItem();
        completionItem.setKind(CompletionItemKind.forValue(ItemKind.Text.value));
        completionItem.setInsertText(action);
        completionItem.setFilterText(scope);
        return completionItem;
    }

    /**
     * Studio-side completion kinds: value is the LSP kind number handed to
     * CompletionItemKind.forValue, so it must be one lsp4j accepts, and weight is a second
     * per-kind number read through getWeight.
     */
    public enum ItemKind {
        Field(5, 50),
        Method(2, 50),
        Keyword(14, 1),
        Project(9, 0),
        Table(19, 5),
        Column(17, 4),
        Function(3, 2),
        Resource(15, 2),
        Variable(6, 3),
        Alias(11, 50),
        Text(1, 50),
        Package(18, 2),
        Role(13, 2),
        User(20, 2),
        ;

        private final int value;
        private final int weight;

        ItemKind(int value, int weight) {
            this.value = value;
            this.weight = weight;
        }

        public int getValue() {
            return value;
        }

        public int getWeight() {
            return weight;
        }

        /**
         * Linear search over all kinds; the values are distinct, so at most one matches, and an
         * unknown value returns null rather than throwing.
         */
        public static ItemKind forValue(int value) {
            for (ItemKind k : ItemKind.values()) {
                if (k.value == value) {
                    return k;
                }
            }
            return null;
        }
    }
}
