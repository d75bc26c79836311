/*
 * Scans SQL scripts for ${name} macros, collects their names, substitutes values from Properties,
 * and builds a sorted name-to-value map in which an unset bizdate falls back to yesterday. After a
 * compile, tryToFixCompileError reads type-checking messages. For a message that names an
 * unresolved table or function/view, it asks StudioOdps to crawl that object's metadata; otherwise
 * it downloads the result's session resources. hasNoneValueMacroKeys tells callers whether a map
 * from buildMacroParamMap still has keys with no value. Every method is static, and the only
 * shared state is the compiled patterns.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.project.odps.EmptyStudioFunction;
import com.aliyun.odps.studio.project.odps.EmptyStudioResource;
import com.aliyun.odps.studio.project.odps.EmptyStudioTable;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompileUtil {

    /**
     * Group 1 captures the object kind and group 2 everything up to the last " cannot", e.g.
     * "table proj.t1 cannot be resolved" gives "table" and "proj.t1".
     */
    private static final Pattern UN_RESOLVE_PATTERN = Pattern.compile("(table|function or view) (.+) cannot");

    /**
     * Matches ${name} where the name has at least one character and no brace; group 1 is the name,
     * so "${a}${b}" yields "a" and "b" as two separate matches.
     */
    private static final Pattern SCRIPT_MACRO_PATTERN = Pattern.compile("\\$\\{([^}\\{]+)}");

    private static final String QUOTE_CHAR = "`";

    /**
     * Cheap pre-check that returns false for null, which lets hasMacro and getMacroKeys skip the
     * regex for null or macro-free text.
     */
    public static boolean containsMacroSymbol(String text) {
        return text != null && text.contains("$");
    }

    /**
     * 判断脚本中是否包含 ${bizdate} 形式的宏
     */
    public static boolean hasMacro(String script) {

        // 优化扫描速度，必须包含宏替换符号，才继续扫描
        if (containsMacroSymbol(script)) {
            Matcher matcher = SCRIPT_MACRO_PATTERN.matcher(script);
            return matcher.find();
        }
        return false;
    }

    /**
     * 收集脚本中 ${bizdate} 形式的宏名称，跳过以 -- 开头的注释行
     */
    public static Set<String> getMacroKeys(String script) {
        Set<String> macroKeys = new HashSet<>();
        if (StringUtil.isNotBlank(script)) {
            // Splitting by line lets the "--" test skip whole comment lines; a macro placed after
            // code on a line, e.g. "select 1 -- ${x}", is still collected.
            String[] lines = script.split("\n");
            for (String line : lines) {
                // 优化扫描速度，必须包含宏替换符号，才继续扫描
                if (containsMacroSymbol(line) && !line.trim().startsWith("--")) {
                    Matcher matcher = SCRIPT_MACRO_PATTERN.matcher(line);
                    while (matcher.find()) {
                        // The set removes duplicates, so "${d} and ${d}" contributes the key "d"
                        // once.
                        macroKeys.add(matcher.group(1));
                    }
                }
            }
        }
        return macroKeys;
    }


    /**
     * 替换宏变量
     *
     * @param sql    sql 语句
     * @param macros macros properties
     */
    public static String replaceMacros(String sql, Properties macros) {
        // sql must be non-null; its length only sizes the initial buffer, and unlike getMacroKeys
        // this scans comment lines too.
        StringBuilder sb = new StringBuilder(sql.length());
        int lastIndex = 0;
        Matcher matcher = SCRIPT_MACRO_PATTERN.matcher(sql);
        while (matcher.find()) {
            // Copies unchanged the text between the previous match and this one.
            sb.append(sql, lastIndex, matcher.start());
            lastIndex = matcher.end();
            // Strips the leading "${" and trailing "}" to get the same name as group 1, e.g.
            // "${bizdate}" looks up "bizdate".
            String macro = macros.getProperty(matcher.group().substring(2, matcher.group().length() - 1));
            if (macro != null) {
                sb.append(macro);
            } else {
                // Unknown macros stay as written, so the output can still contain ${...} for keys
                // missing from macros.
                sb.append(matcher.group());
            }
        }
        // Appends the tail after the last match, or the whole sql when nothing matched.
        sb.append(sql.substring(lastIndex));
        return sb.toString();
    }

    public static Map<String, String> buildMacroParamMap(String script, Properties properties) {
        // TreeMap keeps keys sorted by name; values may be null, which hasNoneValueMacroKeys later
        // detects.
        Map<String, String> params = new TreeMap<>();
        Set<String> macroKeys = CompileUtil.getMacroKeys(script);
        for (String key : macroKeys) {
            String value = properties.getProperty(key);
            // Only a missing bizdate is defaulted, matched case-insensitively and ignoring
            // surrounding spaces; a value present in properties is kept as given.
            if (value == null && key.trim().equalsIgnoreCase("bizdate")) {
                value = getBizDate();
            }
            params.put(key, value);
        }
        return params;
    }

    /**
     * 将宏Json 扩展为 Key-Value Map对象
     */
    public static Map expandMacroJson(String screenData) {
        // Blank input returns null rather than an empty map; otherwise Gson builds a raw Map from
        // the JSON object.
        if (StringUtil.isNotBlank(screenData)) {
            return new Gson().fromJson(screenData, Map.class);
        }
        return null;
    }

    /**
     * 默认返回昨天
     */
    private static String getBizDate() {
        // Uses the JVM default time zone, and Calendar handles month and year rollover, so the
        // previous calendar day is always formatted as yyyyMMdd.
        Calendar cal = Calendar.getInstance();//使用日历类
        cal.add(Calendar.DATE, -1);//得到前一天
        Date d = cal.getTime();
        return new SimpleDateFormat("yyyyMMdd").format(d);
    }


    /**
     * 编译完成后尝试修复
     */
    public static void tryToFixCompileError(StudioOdpsCompileResult compileResult, StudioOdps odps) {

        // 如果是语法错误 尝试修复
        if (compileResult.getCompilerReturnCode() == 2) {

            // 尝试修复 table error  重新抓取元数据
            List<SyntaxError> errors = compileResult.getSyntaxErrors().getAllErrors();

            // Each error is handled on its own, so an object named by several errors is crawled
            // once per error.
            for (SyntaxError error : errors) {

                // 类型检查错误
                if (SyntaxError.Type.TypeCheckingError.equals(error.getType())) {
                    Matcher m = UN_RESOLVE_PATTERN.matcher(error.getMsg());
                    if (m.find()) {
                        String type = m.group(1);
                        String name = m.group(2);
                        // Only a two-part name is split into project and entity; a name without a
                        // dot, or with three or more parts, is treated whole as an entity in the
                        // default project.
                        String[] arr = name.split("\\.");
                        String projectName;
                        String entityName;
                        if (arr.length == 2) {
                            projectName = unquote(arr[0]);
                            entityName = unquote(arr[1]);
                        } else {
                            projectName = odps.getDefaultProject();
                            entityName = unquote(name);
                        }

                        // Names with the _OdpsStudioZZZ suffix, or still holding a $ from an
                        // unreplaced macro, are not looked up.
                        if (isUnprocessedName(projectName) || isUnprocessedName(entityName)) {
                            continue;
                        }

                        if ("table".equals(type)) {
                            odps.crawlMeta(new EmptyStudioTable(projectName, entityName));
                        } else if ("function or view".equals(type)) {
                            odps.crawlMeta(new EmptyStudioFunction(projectName, entityName));
                        }
                    } else if (CollectionsUtil.isNotEmpty(compileResult.getSessionResources())) {
                        // 下载session资源
                        for (String resource : compileResult.getSessionResources()) {
                            // Runs for a type-checking error whose message names no unresolved
                            // object; each listed resource is fetched from the default project,
                            // and this repeats for every such error.
                            new StudioOdpsResource(new EmptyStudioResource(odps.getDefaultProject(), resource), odps).async(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Despite the parameter name, it is applied to entity names as well as project names.
     */
    public static boolean isUnprocessedName(String projectName) {
        return projectName.endsWith("_OdpsStudioZZZ") || containsMacroSymbol(projectName);
    }

    public static String unquote(String text) {
        // Removes at most one backquote from each end, independently, so "`t`" becomes "t" and
        // "`t" also becomes "t"; text must be non-null.
        if (text.startsWith(QUOTE_CHAR)) {
            text = text.substring(1);
        }
        if (text.endsWith(QUOTE_CHAR)) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Returns true as soon as any value is null; an empty map gives false.
     */
    public static boolean hasNoneValueMacroKeys(Map<String, String> macroParams) {
        if (CollectionsUtil.isNotEmpty(macroParams)) {
            for (String value : macroParams.values()) {
                if (value == null) {
                    return true;
                }
            }
        }
        return false;
    }
}
