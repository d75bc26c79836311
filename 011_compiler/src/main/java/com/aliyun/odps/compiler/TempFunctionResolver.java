/*
 * Keeps temporary user-defined functions under upper-cased project-qualified names and loads them
 * lazily on first lookup. create records definitions. lookupFunction loads a definition through
 * UserDefinedFunctionProvider, registers the result with the parent resolver, and records the name
 * in resolved or failed, so loading is tried only once per name. initialize must run before create
 * or lookup, since it sets up the provider and the logger.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.udf.UdfFunction;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <临时函数>
 **/
public class TempFunctionResolver extends SimpleFunctionResolver {
    private UserDefinedFunctionProvider functionProvider;
    private Logger logger;

    TempFunctionResolver(String scratchDir) {
        this.functionProvider = new UserDefinedFunctionProvider(scratchDir);
    }

    @Override
    public void initialize(FunctionExecutionContext ctx) {
        super.initialize(ctx);
        functionProvider.initialize(ctx);
        this.logger = ctx.getLogger();
    }

    /**
     * Example: project "p" and name "f" give "P.F", so matching ignores case.
     */
    private String getName(String project, String functionName) {
        return (project + "." + functionName).toUpperCase();
    }


    private Map<String, Function> tempFunctions = new HashMap<>();
    public void create(ParseTreeInfo scope, Function function) {
        String name = getName(function.getProject(), function.getName());

        // A duplicate is logged as a type error, but the new definition still replaces the old
        // one.
        if (tempFunctions.containsKey(name)) {
            logger.log(new TypeError(scope, "function.already.defined", function.getName()));
        }
        tempFunctions.put(name, function);
    }

    /**
     * Returns a fresh list, so callers cannot change the map through it.
     */
    List<Function> tempFunctions() {
        return new ArrayList<>(tempFunctions.values());
    }

    private Set<String> failed = new HashSet<>();
    private Set<String> resolved = new HashSet<>();

    @Override
    public List<? extends com.aliyun.odps.compiler.function.Function> lookupFunction(String project, String name, FunctionCategory category) {
        String funName = getName(project, name);

        // A name that failed to load earlier returns null without another attempt.
        if (failed.contains(funName)) {
            return null;
        }

        if (resolved.contains(funName)) {
            List<? extends com.aliyun.odps.compiler.function.Function> functions
                    = super.lookupFunction(project, name, category);
            if (functions != null) {
                return functions;
            }
        } else {
            Function tempFunction = tempFunctions.get(funName);
            // A name that was never created returns null.
            if (tempFunction == null) {
                return null;
            } else {
                try {
                    List<? extends UdfFunction> udfFunctions = functionProvider.loadFunctions(tempFunction);
                    super.registerFunction(project, name, udfFunctions);
                    resolved.add(funName);
                } catch (Exception ex) {
                    failed.add(funName);
                    throw ex;
                }
            }
        }
        return super.lookupFunction(project, name, category);
    }

}
