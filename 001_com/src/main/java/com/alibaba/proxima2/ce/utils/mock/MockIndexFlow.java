/*
 * Stub IndexFlow whose load, set_searcher and both search_impl overloads do nothing and return 0.
 * Each context it creates reports the same three hits, whatever query, index or topk is given.
 */
package com.alibaba.proxima2.ce.utils.mock;

import com.alibaba.proxima2.core.IndexDocument;
import com.alibaba.proxima2.core.IndexDocumentVector;
import com.alibaba.proxima2.core.IndexFlow;
import com.alibaba.proxima2.core.IndexParams;
import com.alibaba.proxima2.core.IndexQueryMeta;

import java.nio.ByteBuffer;

public class MockIndexFlow extends IndexFlow {

  private static MockIndexFlow sUniqInstance = null;

  /**
   * Lazily creates one shared instance on the first call; later calls return that same object.
   */
  public static MockIndexFlow getInstance() {
    if (sUniqInstance == null) {
      sUniqInstance = new MockIndexFlow();
    }

    return sUniqInstance;
  }

  @Override
  public int load(String patch) {
    return 0;
  }

  @Override
  public int set_searcher(String name, IndexParams params) {
    return 0;
  }

  @Override
  public MockContext create_context() {
    return new MockContext();
  }

  @Override
  public int search_impl(ByteBuffer query, IndexQueryMeta qmeta, Context context) {
    return 0;
  }

  @Override
  public int search_impl(ByteBuffer query, IndexQueryMeta qmeta, int count, Context context) {
    return 0;
  }

  public static class MockContext extends Context {
    MockContext()  {
      super(null);
    }

    /**
     * Builds a fresh vector on each call holding keys 777, 888 and 999 with scores 1, 0.9 and 0.8,
     * in that order.
     */
    @Override
    public IndexDocumentVector result() {
      IndexDocumentVector v = new IndexDocumentVector();
      IndexDocument[] is = new IndexDocument[3];
      is[0] = new IndexDocument(); is[0].set_key(777); is[0].set_score(1);
      is[1] = new IndexDocument(); is[1].set_key(888); is[1].set_score((float)0.9);
      is[2] = new IndexDocument(); is[2].set_key(999); is[2].set_score((float)0.8);
      v.put(is);
      return v;
    }

    @Override
    public IndexDocumentVector result(long index) {
      return result();
    }

    /**
     * Ignored, so results always hold three documents.
     */
    @Override
    public void set_topk(int topk) {
    }
  }
}
