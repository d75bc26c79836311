/*
 * Puts a caching layer in front of another function resolver. A lookup first tries the inherited
 * local registry; only on a miss is it forwarded, and a non-null answer is registered locally so
 * later lookups of the same project and name are served from the cache. Initialization passes the
 * same context to both layers, while listing functions by category skips the cache and asks only
 * the wrapped resolver.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolver;

import java.util.List;
import java.util.Map;

public class CompilerFunctionResolver extends SimpleFunctionResolver {

    FunctionResolver resolver;

    public CompilerFunctionResolver(FunctionResolver resolver) {
        assert resolver != null;
        this.resolver = resolver;
    }

    @Override
    public void initialize(FunctionExecutionContext ctx) {
        super.initialize(ctx);
        resolver.initialize(ctx);
    }

    @Override
    public List<? extends Function> lookupFunction(String project, String name, FunctionCategory category) {
        List<? extends Function> overloads = super.lookupFunction(project, name, category);
        // A miss that returns null is not cached, so repeated lookups of an unknown name reach the
        // wrapped resolver every time.
        if (overloads == null) {
            overloads = resolver.lookupFunction(project, name, category);
            if (overloads != null) {
                super.registerFunction(project, name, overloads);
            }
        }
        return overloads;
    }

    @Override
    public Map<String, List<? extends Function>> getFunctions(FunctionCategory category) {
        return resolver.getFunctions(category);
    }
}
