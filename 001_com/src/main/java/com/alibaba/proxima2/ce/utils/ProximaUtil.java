/*
 * Static helpers around the proxima native core: parsing index parameters, loading plugins,
 * loading index flows, computing element sizes and setting builder thread counts. A static
 * initializer creates the plugin broker and records in KERNEL_LOADED whether the native library
 * could be loaded. When it could not, ElementSizeof switches to a Java fallback table.
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.AlgoModelEnum;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.core.IndexFlow;
import com.alibaba.proxima2.core.IndexMeta;
import com.alibaba.proxima2.core.IndexParams;
import com.alibaba.proxima2.core.IndexPluginBroker;

import org.apache.commons.lang3.StringUtils;
import org.bytedeco.javacpp.BytePointer;

public class ProximaUtil {
  /**
   * Set once by the static initializer: true when the IndexPluginBroker was constructed, false
   * when the native library link failed.
   */
  public static boolean KERNEL_LOADED;
  private static IndexPluginBroker indexPluginBroker;

  static {
    try {
      indexPluginBroker = new IndexPluginBroker();
      KERNEL_LOADED = true;
    } catch (java.lang.UnsatisfiedLinkError ex) {
      System.out.println("Can not load proxima core:" + ex);
      ex.printStackTrace();
      KERNEL_LOADED = false;
    }
  }

  public static IndexParams parseParams(String value) throws ProximaCEException {
    IndexParams params = new IndexParams();
    // A null or empty value skips parsing and returns default IndexParams. Only a non-empty value
    // that fails to parse raises PARAMETER_FORMAT_ERROR.
    if (StringUtils.isNotEmpty(value)) {
      boolean succ = IndexParams.ParseFromBuffer(value, params);
      if (!succ) {
        throw new ProximaCEException(
            ErrorCode.PARAMETER_FORMAT_ERROR, String.format("无法解析IndexParams[%s]", value));
      }
    }
    return params;
  }

  public static void loadPlugin(String pluginPath) throws ProximaCEException {
    // A 1024-byte native buffer into which emplace writes the error text shown in the exception.
    BytePointer error = new BytePointer(1024L);
    if (!indexPluginBroker.emplace(pluginPath, error)) {
      throw new ProximaCEException(
          ErrorCode.SDK_ERROR, String.format("加载插件%s失败:%s", pluginPath, error.getString()));
    }
  }

  public static IndexFlow buildIndexFlow(String indexPath) throws ProximaCEException {
    IndexFlow flow = new IndexFlow();
    int ret = flow.load(indexPath);
    if (ret != 0) {
      // The non-zero return code of load is passed through as the exception's error code.
      throw new ProximaCEException(ret, "加载meta索引失败");
    }
    return flow;
  }

  public static long ElementSizeof(int dataType, int dimension) {
    if (KERNEL_LOADED) {
      return IndexMeta.ElementSizeof(dataType, dimension);
    } else {
      // Fallback element sizes when the native kernel is unavailable
      switch (dataType) {
        case 1:
        case 6:
          return dimension;
        case 3:
        case 7:
          return 2L * dimension;
        case 4:
          return 4L * dimension;
        case 5:
          return 8L * dimension;
        default:
          throw new RuntimeException(String.format("数据类型%s不支持", dataType));
      }
    }
  }

  /**
   * Mutates params in place and returns the same instance for chaining. Only the five listed
   * models get a thread_count key under their own name prefix; any other model leaves params
   * unchanged.
   */
  public static IndexParams setBuilderDefaultParams(IndexParams params, AlgoModelEnum algoModel) {
    switch (algoModel) {
      case GC:
        params.set("proxima.gc.builder.thread_count", Constants.BUILD_THREAD_COUNT);
        break;
      case HC:
        params.set("proxima.hc.builder.thread_count", Constants.BUILD_THREAD_COUNT);
        break;
      case QC:
        params.set("proxima.qc.builder.thread_count", Constants.BUILD_THREAD_COUNT);
        break;
      case SSG:
        params.set("proxima.ssg.builder.thread_count", Constants.BUILD_THREAD_COUNT);
        break;
      case HNSW:
        params.set("proxima.hnsw.builder.thread_count", Constants.BUILD_THREAD_COUNT);
        break;
      default:
        break;
    }
    return params;
  }
}
