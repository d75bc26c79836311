/*
 * Runs vector searches against an IndexFlow with a fixed top-k, for one query or for a batch, and
 * exposes the results. The constructor creates one query context and one IndexQueryMeta from the
 * data type and dimension, and every search call passes that same context to the flow. A single
 * search returns ctx.result(), while a batch search returns a ResultIterator that reads
 * ctx.result(i) lazily. setSearchWithBruteForce switches all later searches between search_impl
 * and search_bf_impl. IndexDocumentVectorSerializeIterator separately turns a result list into
 * serialized byte chunks.
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.core.IndexDocumentVector;
import com.alibaba.proxima2.core.IndexFlow;
import com.alibaba.proxima2.core.IndexQueryMeta;
import com.alibaba.proxima2.core.global.util;
import com.alibaba.proxima2.core.util.IndexDocumentVectorUtil;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class IndexFlowUtil {
  private IndexFlow flow;
  private int dataType;
  private int dimension;
  /**
   * Shared by every search on this object; ResultIterator reads from it when next() is called, not
   * when the iterator is created.
   */
  private IndexFlow.Context ctx;
  private IndexQueryMeta meta;
  private boolean searchWithBruteForce = false;

  public IndexFlowUtil(IndexFlow flow, int dataType, int dimension, int topk) {
    this.flow = flow;
    this.dataType = dataType;
    this.dimension = dimension;

    // topk is set once here and stays fixed for the lifetime of this object.
    ctx = flow.create_context();
    ctx.set_topk(topk);

    meta = new IndexQueryMeta(dataType, dimension);
  }

  public IndexDocumentVector search(ByteBuffer vector) throws ProximaCEException {
    int ret = searchWithBruteForce ? flow.search_bf_impl(vector, meta, ctx)
                                   : flow.search_impl(vector, meta, ctx);
    // Any non-zero return from the flow becomes an exception carrying that code.
    if (ret != 0) {
      throw new ProximaCEException(ret, "向量检索失败");
    }
    return ctx.result();
  }

  public IndexDocumentVector search(byte[] vector) throws ProximaCEException {
    // The byte length must equal meta.element_size() exactly; a shorter or longer array is
    // rejected before the flow is called.
    if (vector.length != meta.element_size()) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                                   String.format("向量大小不对 %d vs %d", vector.length,
                                                 meta.element_size()));
    }
    return search(ByteBuffer.wrap(vector));
  }

  public ResultIterator search(ByteBuffer vectorBatch, int batchSize) throws ProximaCEException {
    if (0 == vectorBatch.limit()) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                                   String.format("query 向量 batch 为空"));
    }

    // Per-query size is limit / batchSize in integer division. With element_size() 512 and
    // batchSize 4, a limit of 2048 passes. A batchSize of 0 throws ArithmeticException here.
    if (vectorBatch.limit() / batchSize != meta.element_size()) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                                   String.format("向量大小不对 %d vs %d",
                                                 vectorBatch.limit() / batchSize,
                                                 meta.element_size()));
    }
    int ret = searchWithBruteForce ? flow.search_bf_impl(vectorBatch, meta, batchSize, ctx)
                                   : flow.search_impl(vectorBatch, meta, batchSize, ctx);

    if (ret != 0) {
      throw new ProximaCEException(ret, "Batch 向量检索失败");
    }
    // The iterator yields exactly batchSize results, at indexes 0 to batchSize - 1.
    return new ResultIterator(batchSize);
  }

  public void setSearchWithBruteForce(boolean searchWithBruteForce) {
    this.searchWithBruteForce = searchWithBruteForce;
  }

  /**
   * Splits a result list into serialized chunks of at most
   * Constants.SEEK_RESULT_SERIALIZE_MAX_COUNT documents each. For example, 250 results with a
   * maximum of 100 come out as chunks of 100, 100 and 50.
   */
  public static class IndexDocumentVectorSerializeIterator implements Iterator<byte[]> {
    private long remainCount;
    private long start = 0L;
    private IndexDocumentVector result;

    public IndexDocumentVectorSerializeIterator(IndexDocumentVector result) {
      this.result = result;
      this.remainCount = result.size();
    }

    @Override
    public boolean hasNext() {
      return remainCount > 0L;
    }

    @Override
    public byte[] next() {
      long step = Math.min(remainCount, Constants.SEEK_RESULT_SERIALIZE_MAX_COUNT);
      byte[] buffer = IndexDocumentVectorUtil.allocateBuffer(step);
      // A failed serialization aborts iteration with an unchecked exception and leaves start and
      // remainCount unchanged.
      if (!util.SerializeIndexDocumentList(result, start, step, buffer, buffer.length)) {
        throw new RuntimeException("SerializeIndexDocumentList error");
      }
      remainCount -= step;
      start += step;
      return buffer;
    }
  }

  public class ResultIterator implements Iterator<IndexDocumentVector> {
    private int batchSize;
    private int currentIndex;

    public ResultIterator(int batchSize) {
      this.batchSize = batchSize;
      this.currentIndex = 0;
    }

    @Override
    public boolean hasNext() {
      return currentIndex < batchSize;
    }

    @Override
    public IndexDocumentVector next() {
      return ctx.result(currentIndex++);
    }

    /**
     * Returns the index that the next call to next() will read, which equals the number of results
     * already returned.
     */
    public int nextIndex() {
      return currentIndex;
    }
  }
}
