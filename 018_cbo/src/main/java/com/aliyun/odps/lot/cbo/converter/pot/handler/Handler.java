package com.aliyun.odps.lot.cbo.converter.pot.handler;

import com.aliyun.odps.lot.cbo.converter.pot.PotConverter;

/**
 *  对{@link Pot.TaskTree}里的各个field进行设置
 */
public interface Handler {

  /**
   * 处理 {@link Pot.TaskTree}里的各个field
   * @param convertContext Context of POT Conversion, which contains metadata of tasks
   */
  void execute(PotConverter.ConvertContext convertContext);

}
