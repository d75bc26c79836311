package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.UdtExecutable;
import com.aliyun.odps.compiler.function.udf.UdfFunction;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.operator.OperatorTypeMapper;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.DateTimeType;
import com.aliyun.odps.compiler.type.DateType;
import com.aliyun.odps.compiler.type.IntervalDayTimeType;
import com.aliyun.odps.compiler.type.IntervalYearMonthType;
import com.aliyun.odps.compiler.type.LanguageExtension;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.TypeConverter;
import com.aliyun.odps.compiler.type.UDTConverter;
import com.aliyun.odps.compiler.type.UdtArrayType;
import com.aliyun.odps.compiler.type.UdtStructType;
import com.aliyun.odps.compiler.value.NullValue;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.converter.type.CompileType2RelDataTypeConverter;
import com.aliyun.odps.lot.cbo.rel.OdpsRelBuilder;
import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;

public class RelNodeExpressionBuilder extends TreeScanner<Void, ColumnResolver> {

    protected static final Map<String, String> functionAliases = new HashMap<>();

    protected static final Map<String, String> functionForceNotRequireBuiltIn = new HashMap<>();

    String defaultProject;
    private Map<DataOp, String> op2Id;
    private Odps odps;
    private TreeBuilder treeBuilder;
    private OdpsRelBuilder relBuilder;
    private RexBuilder rexBuilder;
    private RelDataTypeFactory relDataTypeFactory;
    private int inputCount;
    private boolean hiveCompatible;
    private TypeConversion typeConversion;
    private CompileType2RelDataTypeConverter type2RelDataTypeConvertor;
    private boolean isNewGroupingSet;
    String[] ip2RegionHackingParams;
    public RexNode build(Expression exp, ColumnResolver columnResolver) {
        return build(exp, columnResolver, 1);
    }

    public RexNode build(Expression exp, ColumnResolver columnResolver, int inputCount) {
        this.inputCount = inputCount;
        scan(exp, columnResolver);

        return rex(exp);
    }

    RelNodeExpressionBuilder(CompilerContext ctx, Map<DataOp, String> op2Id, OdpsRelBuilder relBuilder) {
        defaultProject = ctx.getDefaultProject();
        this.op2Id = op2Id;
        this.odps = ctx.getOdps();
        this.hiveCompatible = ctx.isHiveCompatible();
        this.typeConversion = ctx.getTypeConversion();

        this.relBuilder = relBuilder;
        this.rexBuilder = relBuilder.getRexBuilder();
        this.relDataTypeFactory = relBuilder.getTypeFactory();

        this.treeBuilder = new TreeBuilder();
        this.treeBuilder.initialize(ctx);

        this.type2RelDataTypeConvertor = new CompileType2RelDataTypeConverter(
                relDataTypeFactory, ctx.usingLegacyDecimal(),
                Boolean.parseBoolean(ctx.getProperties().getProperty("odps.sql.decimal2.scale.cap", "true")));

        String blacks = ctx.getProperties().getProperty("odps.optimizer.cbo.rule.filter.black", "");

        List<String> split = Arrays.asList(blacks.split(","));
        isNewGroupingSet = !split.contains("gr");
    }

    @Override
    public Void visit(BinaryExpression t, ColumnResolver columnResolver) {
        super.visit(t, columnResolver);
        RexNode rex;
        Type type = TreeExt.type(t.getLHS());
        if ((t.getOperator()).type() == OperatorType.INDEX && type instanceof UdtArrayType) {
            rex = functionRex(
                    defaultProject,
                    "INDEX#" + type, false,
                    Arrays.asList(t.getLHS(), t.getRHS()),
                    TreeExt.type(t),
                    Arrays.asList(type, TreeExt.type(t.getRHS())),
                    evaluator(TreeExt.sig(t)),
                    UdtExecutable.UdtProperties.getUdtProperties(
                            ((UdtArrayType) type).getLanguage(), type.getName(), "[]", false
                    )
            );
            setRex(t, rex);
            return null;
        } else {
            String functionName = op2LotFunctionName(t.getOperator());
            assert functionName != null;
            rex = builtInFunctionRex(
                    functionName,
                    TreeExt.type(t),
                    Arrays.asList(t.getLHS(), t.getRHS()),
                    evaluator(TreeExt.sig(t)),
                    ExpressionBuilderUtil.getFunctionProperties(hiveCompatible, t.pt, functionName, TreeExt.sig(t)));
            setRex(t, rex);
            return null;
        }
    }

    @Override
    public Void visit(UnaryExpression t, ColumnResolver columnResolver) {
        super.visit(t, columnResolver);
        RexNode rex;

        String functionName = op2LotFunctionName(t.getOperator());

        if (functionName != null) {
            rex = builtInFunctionRex(functionName, TreeExt.type(t), evaluator(TreeExt.sig(t)), t.getExpression());
        } else {
            rex = rex(t.getExpression());
        }
        setRex(t, rex);
        return null;
    }

    @Override
    public Void visit(ColumnVariableFactor t, ColumnResolver columnResolver) {
        super.visit(t, columnResolver);
        ColumnInfo col = DataOp.colRef(t);
        assert col != null;
        String fromId = this.op2Id.get(col.from);
        RexNode r = relBuilder.field(fromId, col.uniqueName, this.inputCount);
        setRex(t, r);
        return null;
    }

    public RexNode getRex(ColumnInfo col) {
        assert col != null;
        String fromId = this.op2Id.get(col.from);
        return relBuilder.field(fromId, col.uniqueName, 1);
    }

    @Override
    public Void visit(FunctionCall t, ColumnResolver columnResolver) {
        if (tryConvertVoidParamFunction(t)) {
            return null;
        } else {

            GroupingSetsUtil.GroupingIdReplaceParameters groupingSetsReplaceParameter = GroupingSetsUtil.getGroupingSetsReplaceParameter(t);
            if (groupingSetsReplaceParameter != null) {
                SyntaxTreeNodeList<ColumnVariableFactor> groupKeys = groupingSetsReplaceParameter.groupKeys;
                Long groupByKeyIndex = GroupingSetsUtil.getGroupByKeyIndexByRelSequence(groupKeys, groupingSetsReplaceParameter.originalParameters);
                if (isNewGroupingSet) {
                    groupByKeyIndex = groupKeys.size() - 1 - groupByKeyIndex;
                }
                FunctionCall bitAnd = (FunctionCall) ((BinaryExpression) t.getArguments().get(0)).getLHS();
                bitAnd.getArguments().get(1)
                        .replaceBy(getBigintLiteralAndVisit(1 << (int) groupByKeyIndex.longValue(), columnResolver));
            }

            super.visit(t, columnResolver);
            convertFunctionCall(t.getName().getName().name().toUpperCase(), t, null);
            return null;
        }
    }

    private BigintLiteral getBigintLiteralAndVisit(long input, ColumnResolver columnResolver) {
        BigintLiteral literal = treeBuilder.literal(input);
        visit(literal, columnResolver);
        return literal;
    }

    private void convertFunctionCall(String functionName, FunctionCall t, Expression context) {
        ResolvedFunctionSignature sig = TreeExt.sig(t);
        Function target = sig.getTarget();
        if (target.getCategory() != FunctionCategory.SCALAR) {
            assert false;
            return;
        }
        String project = t.getName().getProjectName() == null
                ? defaultProject
                : t.getName().getProjectName().name();
        boolean isBuiltIn = TreeExt.sig(t).getTarget().isBuiltIn();

        List<Expression> parameters = new ArrayList<>();
        if (context != null) {
            parameters.add(context);
        }
        if (t.getArguments() != null) {
            parameters.addAll(t.getArguments());
        }

        List<Type> argumentTypes;
        if (context == null) {
            argumentTypes = new ArrayList<>(sig.getExpectedArgumentTypes());
        } else {
            // the context expression comes first, followed by the expected argument types
            argumentTypes = new ArrayList<>(sig.getExpectedArgumentTypes().size() + 1);
            argumentTypes.add(TreeExt.type(context));
            argumentTypes.addAll(sig.getExpectedArgumentTypes());
        }
        Map<String, String> functionProperties = getFunctionProperties(t);
        if (isBuiltIn) {
            if (functionName.startsWith("@")) {
                functionName = sig.getTarget().getName();
            }
            if ("TO_CHAR".equals(functionName) && t.getArguments().size() == 2) {
                functionName = "TO_CHAR_DATETIME";
            }
            if ("IP2REGION".equals(functionName)) {
                parameters = hackIp2RegionParams(t.getArguments(), argumentTypes);
            } else {
                String actualFunctionName = functionAliases.get(functionName);
                if (actualFunctionName != null) {
                    functionName = actualFunctionName;
                }
            }
        } else {
            if (target.getSignature() != null && target instanceof UdfFunction &&
                    ((UdfFunction) target).getLanguage().equalsIgnoreCase("JAVA")){
                functionProperties.put("is_var_arg", "false");
                List<FunctionParameterInfo> params = target.getSignature().getParametersInfo().getParameters();
                if(params.size()>0 && params.get(params.size()-1).getMaxCount() > 1){
                    int paramCount = target.getSignature().getParametersInfo().getParameters().size();
                    Type varType = params.get(paramCount -1).getType();
                    int argCount = argumentTypes.size();
                    if(argCount<paramCount){
                        if(varType == PrimitiveTypes.ANY || varType == PrimitiveTypes.VOID) {
                            //null varType as string
                            varType = PrimitiveTypes.STRING;
                        }
                    }
                    else{
                        varType = argumentTypes.get(argCount-1);
                        for(int i = 0; i < argCount - paramCount + 1;i++){
                            argumentTypes.remove(argumentTypes.size()-1);
                        }
                    }
                    argumentTypes.add(BuiltInArrayTypeDefinition.getInstance().instantiate(varType));
                    functionProperties.put("is_var_arg", "true");
                }
            }
        }

        RexNode rex = functionRex(
                project, functionName, isBuiltIn, parameters, sig.getReturnType(),
                argumentTypes,
                evaluator(TreeExt.sig(t)),
                functionProperties);
        setRex(t, rex);
    }

    @Override
    public Void visit(UdtMethodCall t, ColumnResolver columnResolver) {
        super.visit(t, columnResolver);

        String funName = t.getName().getName() + "@";
        if (t.getClassDecl() != null) {
            funName += TreeExt.type(t.getClassDecl()).getName();
        } else {
            funName += TreeExt.type(t.getContext()).getName();
        }
        convertFunctionCall(funName, t, t.getContext());
        return null;
    }

    @Override
    public Void visit(NewExpression t, ColumnResolver columnResolver) {
        super.visit(t, columnResolver);
        convertFunctionCall(
                t.getName().getName() + "$" + t.getClassDecl(),
                t,
                t.getContext()
        );
        return null;
    }

    List<Expression> hackIp2RegionParams(List<Expression> params, List<Type> argTypes) {
        if (ip2RegionHackingParams == null) {
            String location = null;
            String fieldDelim = "\u0001";
            String lineDelim = "\\n";
            String nullStr = "\\\\N";
            Project publicProject = odps.getProjects().get("public");
            if (publicProject != null) {
                Table table = publicProject.getTables().get("ip_region_dict");
                if (table != null) {
                    StorageDescriptor sd = table.getStorageDescriptor();
                    if (sd != null) {
                        location = sd.getLocation();
                        SerDeInfo serdeInfo = sd.getSerDeInfo();
                        if (serdeInfo != null) {
                            Map<String, String> props = serdeInfo.getParameters();
                            if (props != null) {
                                fieldDelim = props.get("field.delim");
                                lineDelim = props.get("line.delim");
                                nullStr = props.get("serialization.null.format");
                            }
                        }
                    }
                }
            }
            if (fieldDelim == null) {
                fieldDelim = "\u0001";
            }
            if (lineDelim == null) {
                lineDelim = "\\n";
            }
            if (nullStr == null) {
                nullStr = "\\\\N";
            }
            ip2RegionHackingParams = new String[] {
                    location,
                    fieldDelim,
                    lineDelim,
                    nullStr
            };
        }

        List<Expression> hackedParams = new ArrayList<>(params);

        for (String s : ip2RegionHackingParams) {
            Expression param = s == null ? new Null(Token.EOF) : new StringLiteral(s);
            TreeExt.setType(param, PrimitiveTypes.STRING);
            scan(param, null); // no need to resolve
            hackedParams.add(param);
            argTypes.add(PrimitiveTypes.STRING);
        }

        return hackedParams;
    }

    private boolean tryConvertVoidParamFunction(FunctionCall t) {
        ResolvedFunctionSignature sig = TreeExt.sig(t);
        if (!sig.getTarget().isBuiltIn()) {
            return false;  // only support builtin
        }
        List<Type> argTypes = sig.getExpectedArgumentTypes();
        if (argTypes.isEmpty()) {
            return false;
        }
        for (Type type : argTypes) {
            if (type != PrimitiveTypes.VOID) {
                return false;
            }
        }
        try {
            Object result = sig.getTarget().invoke(
                    sig,
                    new Object[argTypes.size()]
            );
            if (result != null) {
                return false;
            }
        } catch (RuntimeException rte) {
            return false;
        }
        Type returnType = sig.getReturnType();
        Null nul = new Null(t.pt);
        TreeExt.setType(nul, returnType);
        RexNode rex = fromLiteral(nul);
        setRex(t, rex);
        return true;
    }

    @Override
    public Void visit(IsNull t, ColumnResolver columnResolver) {
        super.visit(t, columnResolver);
        String functionName = t.isNot() ? "ISNOTNULL" : "ISNULL";
        setRex(t, builtInFunctionRex(functionName, TreeExt.type(t), evaluator(TreeExt.sig(t)), t.getExpression()));
        return null;
    }

    @Override
    public Void visit(CastFunction t, ColumnResolver columnResolver) {
        Type targetType = TreeExt.type(t.getTypeDeclaration());
        Type srcType = TreeExt.type(t.getExpression());

        if (srcType == PrimitiveTypes.VOID) {
            TreeExt.setType(
                    t.getExpression(),
                    targetType == PrimitiveTypes.DATETIME ? PrimitiveTypes.STRING : targetType
            );
        }

        super.visit(t, columnResolver);
        TypeConverter converter = TreeExt.converter(t);
        if (converter instanceof UDTConverter) {
            String clzName = targetType.getName();
            if (!(targetType.isUdtType())) {
                LanguageExtension<?, ?> extension = typeConversion.getLanguageExtension(
                        TypeConversion.Language.valueOf(((UDTConverter) converter).getLanguage()));
                clzName = extension.getBoxingType(targetType).getName();
            }

            setRex(
                    t,
                    functionRex(
                            defaultProject,
                            "$CAST$",
                            false,
                            Collections.singletonList(t.getExpression()),
                            targetType,
                            Collections.singletonList(srcType),
                            evaluator(converter),
                            UdtExecutable.UdtProperties.getUdtProperties(
                                    ((UDTConverter) converter).getLanguage(), clzName, "$CAST$", true
                            )
                    )
            );
            return null;
        }
        String functionName = getCastFunctionName(targetType);

        Map<String, String> props = null;
        // RexNode is generated by compiler, set it as parameters.
        if (TreeExt.isGenerated(t)) {
            props = new HashMap<>();
            props.put("compiler.generated", "true");
            props.put("parent.function", " parameter at [" + t.pos().getLine() + ',' + t.pos().getCol() + ']');
        }
        RexNode rex = functionRex(
                defaultProject,
                functionName,
                true,
                Collections.singletonList(t.getExpression()),
                targetType,
                Collections.singletonList(srcType),
                evaluator(converter),
                props);
        setRex(t, rex);
        return null;
    }

    RexNode makeCast(String project, Expression exp, Type type) {
        String functionName = getCastFunctionName(type);
        assert functionName != null;
        return functionRex(
                project,
                functionName,
                true,
                Collections.singletonList(exp),
                type,
                Collections.singletonList(TreeExt.type(exp)),
                null,
                null
        );
    }

    @Override
    public Void visit(InExpression t, ColumnResolver columnResolver) {
        List<Expression> expressions = new ArrayList<>();
        expressions.add(t.getValue());
        scan(t.getValue(), columnResolver);

        assert t.getValueList() != null;
        scan(t.getValueList(), columnResolver);
        expressions.addAll(t.getValueList());

        SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<>();
        args.add(t.getValue());
        args.addAll(t.getValueList());
        FunctionCall inFunCall = treeBuilder.functionCall(
                treeBuilder.qName(
                        new Identifier(
                                t.pt, "IN"
                        )
                ), args, FunctionCategory.SCALAR, true
        );
        inFunCall.accept(this, columnResolver);

        setRex(t, rex(inFunCall));
        return null;
    }

    @Override
    public Void visit(FieldExpression t, ColumnResolver columnResolver) {
        super.visit(t, columnResolver);
        Type type = TreeExt.type(t.getOperand());
        if (type.isUdtType()) {
            UdtStructType udt = (UdtStructType) type;
            Map<String, String> properties = new HashMap<>();
            List<Type> paramTypes = new ArrayList<>();
            List<Expression> params = new ArrayList<>();
            properties.put("UDF_VERSION", "UDT_V0");
            properties.put("676172722e66656e6740616c69626162612d696e632e636f6d", udt.getLanguage());
            properties.put("64656a756e2e786965646a40616c69626162612d696e632e636f6d", udt.getName());
            properties.put("UDT_FIELD_NAME", t.getField().name);
            if ((t.getOperand() instanceof UdtTypeNameRef)) {
                properties.put("UDT_STATIC", "true");
            } else {
                properties.put("UDT_STATIC", "false");
                params.add(t.getOperand());
                paramTypes.add(type);
            }
            setRex(
                    t,
                    functionRex(
                            defaultProject,
                            t.getField().name + '#' + udt.getName(),
                            false, // udt field will always downgrade to normal function.
                            params,
                            TreeExt.type(t),
                            paramTypes,
                            evaluator(TreeExt.sig(t)),
                            properties
                    )
            );
        } else {
            StringLiteral fieldName = new StringLiteral(t.getField().pt, t.getField().name.toLowerCase());

            TreeExt.setType(fieldName, StringType.STRING);
            TreeExt.setValue(fieldName, fieldName.value());
            scan(fieldName, columnResolver);
            setRex(
                    t,
                    builtInFunctionRex(
                            "FIELD",
                            TreeExt.type(t),
                            evaluator(TreeExt.sig(t)),
                            t.getOperand(),
                            fieldName
                    )
            );
        }
        return null;
    }

    @Override
    public Void visit(CaseWhen t, ColumnResolver columnResolver) {
        super.visit(t, columnResolver);
        int numOfBranches = t.getConditions().size();
        SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<>(numOfBranches + 1);
        Expression valueExp = t.getValueExp();
        for (int i = 0; i < numOfBranches; i++) {
            Expression condition = t.getConditions().get(i);
            if (valueExp != null) {
                condition = treeBuilder.eq(valueExp, condition);
                condition.accept(this, columnResolver);
            }
            args.add(condition);
            args.add(t.getResults().get(i));
        }
        if (t.getElseResult() != null) {
            args.add(t.getElseResult());
        } else {
            Null nul = treeBuilder.nul(t.pt, TreeExt.type(t));
            nul.accept(this, null);
            args.add(nul);
        }
        FunctionCall when = treeBuilder.functionCall(
                treeBuilder.qName(
                        treeBuilder.identifier(t.pt, "WHEN")
                ), args, FunctionCategory.SCALAR, true
        );
        convertFunctionCall(when.getName().getName().name().toUpperCase(), when, null);
        setRex(t, rex(when));
        return null;
    }

    @Override
    public Void visit(Literal t, ColumnResolver columnResolver) {
        super.visit(t, columnResolver);
        setRex(t, makeLiteral(t));
        return null;
    }

    RexNode makeLiteral(Literal t) {
        Type type = t.type();
        Type expType = TreeExt.type(t);
        if (expType == null) {
            expType = type;
        }
        return fromLiteral(t);
    }

    @Override
    public Void visit(PlaceholderExpression t, ColumnResolver columnResolver) {
        throw new RuntimeException("FATAL: placeholder " + t.name + "at " + t.pt.toString() + " is not replaced!");
    }

    private RexNode builtInFunctionRex(
            String name,
            Type resultType,
            java.util.function.Function<Object[], Object> evaluator,
            Expression... args) {
        return builtInFunctionRex(
                name,
                resultType,
                Arrays.asList(args),
                evaluator,
                null
        );
    }

    private RexNode builtInFunctionRex(
            String name,
            Type resultType,
            List<Expression> args,
            java.util.function.Function<Object[], Object> evaluator,
            Map<String, String> properties) {
        List<Type> paramTypes = new ArrayList<>(args.size());
        for (Expression arg : args) {
            paramTypes.add(TreeExt.type(arg));
        }
        return functionRex(
                defaultProject, name, true, args, resultType, paramTypes, evaluator, properties);
    }

    private RexNode functionRex(
            String project,
            String name,
            boolean requireBuiltIn,
            List<Expression> args,
            Type resultType,
            List<Type> argTypes,
            java.util.function.Function<Object[], Object> evaluator,
            Map<String, String> properties) {
        List<RexNode> rexArgs = new ArrayList<>(args.size());

        for (Expression arg : args) {
            RexNode argRex = rex(arg);
            rexArgs.add(argRex);
        }
        List<RelDataType> relArgTypes = new ArrayList<>(argTypes.size());
        for (Type paramType : argTypes) {
            relArgTypes.add(type2RelDataTypeConvertor.relDataType(paramType));
        }
        RelDataType relReturnType = type2RelDataTypeConvertor.relDataType(resultType);
        return functionRex(
                project, name, requireBuiltIn, rexArgs, relReturnType, relArgTypes, evaluator, properties);
    }

    private RexNode functionRex(
            String project,
            String name,
            boolean requireBuiltIn,
            List<RexNode> args,
            RelDataType returnType,
            List<RelDataType> argTypes,
            java.util.function.Function<Object[], Object> evaluator,
            Map<String, String> properties) {
        SqlOperator operator = null;
        String parentFunction = null;
        final boolean isCompilerGenerated;
        final ImmutableMap<String, String> props;
        if (properties != null) {
            properties = new LinkedHashMap<>(properties);

            isCompilerGenerated = "true".equals(properties.remove("compiler.generated"));
            parentFunction = properties.remove("parent.function");

            props = ImmutableMap.copyOf(properties);
        } else {
            isCompilerGenerated = false;
            props = ImmutableMap.of();
        }

        name = name.toUpperCase();

        if (requireBuiltIn) {
            boolean needCreateBuiltin = true;
            if (OdpsRelOptUtils.CAST_NAMES.contains(name) && !isCompilerGenerated) {
                needCreateBuiltin = false;
                operator = OdpsSqlFunction.create("", name, true, props, returnType, argTypes, relBuilder.cluster);
                if (OdpsRelOptUtils.UNSAFE_CAST_NAMES.contains(name.toUpperCase())) {
                    OdpsRelContext.getInstance(relBuilder.cluster).setUnsafeCast();
                }
            }
            if (needCreateBuiltin) {
                operator = OdpsSqlFunction.createBuiltin(name);
                if (operator != null && OdpsRelOptUtils.WORD_SEGMENTATION_FUNCTION_NAMES.contains(operator.getName())
                        && operator instanceof OdpsSqlFunction) {
                    OdpsSqlFunction func = (OdpsSqlFunction) operator;
                    func.setProject(project);
                    operator = OdpsSqlFunction.copy(func);
                }
            }

        }
        if (operator == null) {
            operator = OdpsSqlFunction.create(project,
                    name, requireBuiltIn, props, returnType, argTypes, relBuilder.cluster);
        }
        return new OdpsRexCall(returnType, operator, parentFunction, args, evaluator, props);
    }

    List<RelDataType> relDataTypes(List<? extends Type> types) {
        List<RelDataType> relDataTypes = new ArrayList<>(types.size());

        for (Type type : types) {
            relDataTypes.add(type2RelDataTypeConvertor.relDataType(type));
        }

        return relDataTypes;
    }

    Map<String, String> getFunctionProperties(FunctionCall funCall) {
        return ExpressionBuilderUtil.getFunctionProperties(hiveCompatible, funCall);
    }

    private static String propertyTypeString(Type type) {
        return (type == PrimitiveTypes.VOID ? PrimitiveTypes.STRING : type)
                .toString()
                .toLowerCase();
    }

    static RexNode rex(SyntaxTreeNode t) {
        return (RexNode) t.getTag("rex");
    }

    static void setRex(SyntaxTreeNode t, RexNode exp) {
        t.setTag("rex", exp);
    }

    static String getCastFunctionName(Type type) {
        return "TO" + type.getName().split("<")[0];
    }

    RexNode fromLiteral(Literal t) {
        Object value = t.value();
        if (value == NullValue.NUL) {
            value = null;
        }
        Type type = TreeExt.type(t);
        if (type == null) {
            type = t.type();
        }

        if (type == DateTimeType.DATETIME) {
            value = value == null ? null : ((Date) value).getTime();
        } else if (type == DateType.DATE) {
            value = value == null ? null : ((java.sql.Date) value).getTime();
        } else if (type == IntervalYearMonthType.INTERVAL_YEAR_MONTH) {
            BigDecimal totalMonths = value == null ? null : new BigDecimal(((IntervalYearMonth) value).getTotalMonths());
            return rexBuilder.makeIntervalLiteral(totalMonths, ConvertUtils.YEARTOMONTH_QUALIFIER);
        } else if (type == IntervalDayTimeType.INTERVAL_DAY_TIME) {
            BigDecimal bd;
            if (value == null) {
                bd = null;
            } else {
                IntervalDayTime idt = (IntervalDayTime) value;
                long seconds = idt.getTotalSeconds();
                int nanos = idt.getNanos();
                // total interval length in nanoseconds
                bd = new BigDecimal(seconds).scaleByPowerOfTen(9).add(new BigDecimal(nanos));
            }
            return rexBuilder.makeIntervalLiteral(bd, ConvertUtils.DAYTOSECOND_QUALIFIER);
        }
        RelDataType relDataType = type2RelDataTypeConvertor.relDataType(type);
        assert relDataType != null;
        return rexBuilder.makeLiteral(value, relDataTypeFactory.createTypeWithNullability(relDataType, value == null), false);

    }

    private static java.util.function.Function<Object[], Object> evaluator(ResolvedFunctionSignature sig) {
        if (sig == null) {
            return null;
        }
        return args -> sig.getTarget().invoke(sig, args);
    }

    private static java.util.function.Function<Object[], Object> evaluator(TypeConverter converter) {
        if (converter == null) {
            return null;
        }
        return args -> {
            assert args.length == 1;
            return converter.convert(args[0]);
        };
    }

    static String op2LotFunctionName(Operator op) {
        return OperatorTypeMapper.op2LotFunctionName(op.type());
    }

    static {
        RelNodeExpressionBuilder.functionAliases.put("RANDOM", "RAND");
        RelNodeExpressionBuilder.functionAliases.put("SUBSTRING", "SUBSTR");
        RelNodeExpressionBuilder.functionAliases.put("UPPER", "TOUPPER");
        RelNodeExpressionBuilder.functionAliases.put("LOWER", "TOLOWER");
        RelNodeExpressionBuilder.functionAliases.put("NEGATIVE", "NEG");
        RelNodeExpressionBuilder.functionAliases.put("POWER", "POW");
        RelNodeExpressionBuilder.functionAliases.put("NVL", "COALESCE");
        RelNodeExpressionBuilder.functionForceNotRequireBuiltIn.put("SEGMENT", "com.aliyun.odps.udf.UDFSegment");
        RelNodeExpressionBuilder.functionForceNotRequireBuiltIn.put("UDF_NORMALIZE", "com.aliyun.odps.udf.UDFNormalize");
        RelNodeExpressionBuilder.functionForceNotRequireBuiltIn.put("UNIFORM", "com.aliyun.odps.udf.UDFUniform");
        RelNodeExpressionBuilder.functionForceNotRequireBuiltIn.put("SYNONYM", "com.aliyun.odps.udf.UDFSynonym");
    }

    public RelDataType relDataType(Type type) {
        return relDataType(type, true);
    }

    public RelDataType relDataType(Type type, boolean nullability){
        return type2RelDataTypeConvertor.relDataType(type, nullability);
    }
}
