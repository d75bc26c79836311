package com.zallavel.job;

import com.zallavel.lib.ThirdParty;

import java.io.IOException;

public class ReadFileInOtherJars {
  /**
   * Throws IOException at the first resource whose text is not exactly "hello", so even a trailing
   * newline fails.
   */
  public static void testRead() throws IOException {
    System.out.println("enter test read");
    ThirdParty t = new ThirdParty();
    //test resource in the library package, absolute path
    String content = t.getContent("/com/zallavel/lib/x.txt");
    if (!"hello".equals(content)) {
      throw new IOException("get wrong content: " + content);
    }
    //test resource in the job package, absolute path
    content = t.getContent("/com/zallavel/job/y.txt");
    if (!"hello".equals(content)) {
      throw new IOException("get wrong content: " + content);    
    }
    //test resource in the library package, via class loader
    content = t.getContent2("com/zallavel/lib/x.txt");
    if (!"hello".equals(content)) {
      throw new IOException("get wrong content: " + content);
    }
    //test resource in the job package, via class loader
    content = t.getContent2("com/zallavel/job/y.txt");
    if (!"hello".equals(content)) {
      throw new IOException("get wrong content: " + content);    
    }
  }
}
