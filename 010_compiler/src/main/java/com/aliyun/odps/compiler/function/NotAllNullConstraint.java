/*
 * Group constraint requiring at least one argument among its member parameters to be non-null. Its
 * per-argument test always passes. testAll scans the arguments, matching each to its parameter and
 * treating extra arguments as the last parameter. It succeeds at the first member argument whose
 * type is not VOID and records the indices of VOID member arguments otherwise.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.util.ArrayList;
import java.util.List;

public class NotAllNullConstraint implements FunctionParameterGroupConstraint {


  @Override
  public String getName() {
    return "at least one parameter should be non-null";
  }

  @Override
  public boolean test(FunctionParameterInfo paramInfo,
                      Type expectedType,
                      FunctionArgumentInfo argInfo,
                      TypeConversion typeConversion) {
    return true;
  }

  @Override
  public boolean isValueConstraint() {
    return false;
  }

  /**
   * Indices accumulate across calls and are cleared only when a test succeeds, so a failed call
   * can leave indices from earlier failures.
   */
  List<Integer> errorIndex = new ArrayList<>();
  @Override
  public boolean testAll(List<FunctionParameterInfo> paramInfo, List<? extends FunctionArgumentInfo> argInfo,
      TypeConversion typeConversion) {
    for (int i = 0; i < argInfo.size(); ++i) {
      // Arguments past the parameter list reuse the last parameter, which covers variadic calls.
      FunctionParameterInfo param = paramInfo.get(i < paramInfo.size() ? i : paramInfo.size() - 1);
      if (param.getValueConstraints() != null && param.getValueConstraints().contains(this)) {
        // Example: parameters (a, b) in one group with argument types (VOID, INT) record index 0
        // and then succeed on index 1, clearing the list; (VOID, VOID) leaves [0, 1] and fails.
        if (argInfo.get(i).getType() != PrimitiveTypes.VOID) {
          errorIndex.clear();
          return true;
        }
        errorIndex.add(i);
      } else if (i >= paramInfo.size()) {
        return false;
      }
    }
    return false;
  }

  @Override
  public List<Integer> getErrorIndex() {
    return errorIndex;
  }

}
