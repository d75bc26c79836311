/*
 * Inlines calls to SQL-defined functions in a script's syntax tree. Scanning starts at the
 * program's compound statement. Each compound statement rebuilds its statement list and hands a
 * child context whose injection point is that new list, so statements produced while expanding a
 * call land just before the statement that holds the call. For a call whose resolved target is a
 * SqlFunction with a definition, expandFunction builds a block that evaluates the arguments and
 * runs a cloned body. It then swaps the call for a result variable or an empty statement.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;

public class InlineExpansion extends TreeScannerWithSymbols<Void, InlineExpansionContext> {

    void expand(Script s) {
        InlineExpansionContext ctx = new InlineExpansionContext();
        expand(s.getProgram(), ctx);
    }

    void expand(CompoundStatement c, InlineExpansionContext ctx) {
        scan(c, ctx);
    }

    void expandFunction(FunctionCall call, FunctionDefinition def, InlineExpansionContext ctx) {
        int numOfParams = def.getParameters().size();
        int numOfActuals = call.getArguments().size();

        SyntaxTreeNodeList<Statement> inlineOuterStmts = new SyntaxTreeNodeList<Statement>(numOfActuals);
        SymbolTable inlineOuterSymbols = new SymbolTable(symbols);

        SyntaxTreeNodeList<Statement> inlineInnerStmts = new SyntaxTreeNodeList<Statement>();
        // Loops over parameters, not arguments, so arguments past the parameter count are not
        // copied.
        for (int i=0; i<numOfParams; ++i) {
            Expression actual;
            if (i < numOfActuals) {
                {
                    actual = call.getArguments().get(i);
                    ParameterDefinition param = def.getParameters().get(i);
                    Variable generatedActual = ctx.injectVariable(inlineOuterSymbols, "_p_"+i, TreeExt.type(param.getType()));
                    Statement outerAssignment = new AssignmentStatement(generatedActual, null, actual);
                    inlineOuterStmts.add(outerAssignment);
                    VariableFactor generatedActualFactor = new VariableFactor(Token.EOF, TreeExt.clone(generatedActual));
                    TreeExt.setType(generatedActualFactor, TreeExt.type(generatedActualFactor.getVariable()));
                    actual = generatedActualFactor;
                }
            } else {
                actual = def.getParameters().get(i).getDefaultValue();
            }
            Variable paramVar = TreeExt.clone(def.getParameters().get(i).getVariable());
            Statement innerAssignment = new AssignmentStatement(paramVar, null, actual);
            inlineInnerStmts.add(innerAssignment);
        }

        // The inner scope starts from a clone of the definition's symbol table and chains to the
        // outer block's table, so the fixed-up body finds parameters locally and the generated
        // argument variables one level up.
        SymbolTable inlineInnerSymbols = symbols(def).clone();
        inlineInnerSymbols.outerScope = inlineOuterSymbols;
        CompoundStatement body = TreeExt.clone(def.getBody());
        SymbolTableFixUp.fix(body, inlineInnerSymbols);
        inlineInnerStmts.add(body);
        CompoundStatement inlineInnerScope = new CompoundStatement(def.pt, inlineInnerStmts);
        setSymbols(inlineInnerScope, inlineInnerSymbols);
        // Expanding the inner scope inlines calls nested inside the body, and their injected
        // statements go into this inner block.
        expand(inlineInnerScope, ctx);
        inlineOuterStmts.add(inlineInnerScope);

        CompoundStatement inlineOuterScope = new CompoundStatement(call.pt, inlineOuterStmts);
        setSymbols(inlineOuterScope, inlineOuterSymbols);

        if (def.getReturnType() != null)
            {
                // The result variable, named after the function, goes into the caller's current
                // symbols. Its declaration is injected first so that it precedes the outer block
                // that assigns it.
                Variable retVar = ctx.injectVariable(symbols, def.getName().toString(), TreeExt.type(def.getReturnType()));
                AssignmentStatement retVarDecl = new AssignmentStatement(retVar, def.getReturnType(), null);
                ctx.injectStatement(retVarDecl);
                // Retargets assignment targets, table references and variable uses whose name
                // matches the definition's return variable, ignoring case, to the generated result
                // variable.
                new TreeScanner<Void, Variable>(){
                    @Override
                    public Void visit(AssignmentStatement node, Variable retVar) {
                        if (node.getLHS().name.equalsIgnoreCase(def.getReturnVariable().name))
                            node.setLHS(TreeExt.clone(retVar));
                        super.visit(node, retVar);
                        return null;
                    }
                    @Override
                    public Void visit(TableVariableRef node, Variable retVar) {
                        if (node.getVariable().name.equalsIgnoreCase(def.getReturnVariable().name))
                            node.setVariable(TreeExt.clone(retVar));
                        return null;
                    }
                    @Override
                    public Void visit(VariableFactor node, Variable retVar) {
                        if (node.getVariable().name.equalsIgnoreCase(def.getReturnVariable().name))
                            node.setVariable(TreeExt.clone(retVar));
                        return null;
                    }
                }.scan(body, retVar);
                Expression subst = new VariableFactor(Token.EOF, TreeExt.clone(retVar));
                TreeExt.setType(subst, TreeExt.type(retVar));
                // The call node becomes a reference to the result variable, typed as that
                // variable.
                call.replaceBy(subst);
            }
        else
            {
                // A function without a return type leaves an empty statement where the call was.
                call.replaceBy(new EmptyStatement(call.pt));
            }

        ctx.injectStatement(inlineOuterScope);
    }


    @Override
    public Void visit(FunctionCall node, InlineExpansionContext ctx) {
        // Children are scanned first, so calls inside the arguments are inlined before this call.
        super.visit(node, ctx);
        // Calls of table type are left in place.
        if (TreeExt.type(node) instanceof TableType)
            return null;
        FunctionDefinition funDef = null;
        ResolvedFunctionSignature sig = TreeExt.sig(node);
        if (sig.getTarget() instanceof SqlFunction) {
            funDef = ((SqlFunction) sig.getTarget()).def;
        }
        if (funDef == null)
            return null;
        expandFunction(node, funDef, ctx);
        return null;
    }

    @Override
    public Void visit(CompoundStatement node, InlineExpansionContext ctx) {
        SyntaxTreeNodeList<Statement> newStmts = new SyntaxTreeNodeList<Statement>();

        // The child context shares the name counters but sends injections to this block's new
        // list. Each statement is added after its scan, so anything injected while scanning it
        // comes before it.
        ctx = new InlineExpansionContext(ctx);
        ctx.injectionPoint = newStmts;
        int numOfStmts = node.getStatements().size();

        for (int i=0; i<numOfStmts; ++i) {
            Statement stmt = node.getStatements().get(i);
            scan(stmt, ctx);
            newStmts.add(stmt);
        }
        node.setStatements(newStmts);

        return null;
    }

}
