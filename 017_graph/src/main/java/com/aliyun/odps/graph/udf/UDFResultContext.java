/*
 * Gives a result formatter the arguments and the master context's configuration.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.MasterContext;

import java.util.ArrayList;
import java.util.List;

public class UDFResultContext {

  private final MasterContext context;
  private List<String> args;
  
  public UDFResultContext(MasterContext context, List<String> args) {
    this.context = context;
    this.args = args;
  }
  
  public List<String> getArgs(){
    // A null argument list gives a new empty list on each call; otherwise the list passed to the
    // constructor is returned as is.
    if (args == null){
      return new ArrayList<String>(0);
    }
    
    return args;
  }
  
  public Configuration getConfiguration(){
    return context.getConfiguration();
  }
  
}
