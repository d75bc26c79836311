/*
 * A studio entity that is known by one name and exposes a list of Function overloads.
 */
package com.aliyun.odps.studio.project.api;

import com.aliyun.odps.compiler.function.Function;

import java.util.List;

public interface StudioFunctionWithOverloads extends StudioEntity {

    @Override
    String getName();

    List<Function> getOverloads();
}
