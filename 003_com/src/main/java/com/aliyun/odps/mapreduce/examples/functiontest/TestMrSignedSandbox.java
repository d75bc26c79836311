/*
 * Runs a word-count job whose mapper, combiner and reducer each call verifySandbox before handling
 * any data, so every task checks its own restrictions. Most probes wrap one forbidden action in an
 * ExceptionCodeBlock and pass it to runExceptionCodeBlock. That method logs a pass only when the
 * action throws AccessControlException or SecurityException, and otherwise fails the task with an
 * IOException. Other probes run an action outside any block, so it must be allowed, or check a
 * result directly, such as resource lookups and network interface addresses. A failed probe
 * escapes from setup or run and ends the task before any words are counted.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.TaskAttemptContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.NoSuchAlgorithmException;
import java.security.Policy;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestMrSignedSandbox {

    public static final Log LOG = LogFactory.getLog(TestMrSignedSandbox.class);


     /**
      * Holds one action that is expected to be refused; desc is used only in the pass log line,
      * and run may throw IOException so file calls inside it need no local handling.
      */
     abstract static class ExceptionCodeBlock {

         String desc = "";
         public ExceptionCodeBlock(String des) { desc = des;}
          public abstract void run() throws IOException;
     }
     /**
      * Only the two security exception types count as a refusal: an IOException or other exception
      * thrown by run propagates unchanged, and a run that returns normally becomes an IOException.
      */
     public static void runExceptionCodeBlock(ExceptionCodeBlock block ) throws IOException {
         boolean hasEx = false;    
         try {
            block.run();           
         }catch (AccessControlException e) {
             hasEx = true;
        } catch (SecurityException e) {
             hasEx = true;
         }
         
         if ( !hasEx ) {
             throw new IOException("should throw ex!");
         }
         
         LOG.info("sandbox verify: " + block.desc + " pass");         
     }
    /**
     * Runs the probe groups in a fixed order and stops at the first failure;
     * ClassNotFoundException from the reflection and system probes is rewrapped so callers see
     * only IOException.
     */
    public static void verifySandbox(TaskAttemptContext ctx) throws IOException {
      testPropertyPermission(ctx);
      testLocalFilePermission();
      try {
      testReflectPermission(ctx);
      testSystemPermission();
      } catch (ClassNotFoundException ce) {
          throw new IOException(ce.getMessage());
      }
      testProcessAndThreadPermission();      
      testNetworkPermission(); 
      testSecurityPermission();
    }
    /**
     * Everything here must be allowed: a SecurityException escapes uncaught and fails the task,
     * and the values read are never checked.
     */
    public static void testPropertyPermission(TaskAttemptContext ctx) throws IOException {
        // can get all system properties.
        System.getProperties();
        // can set normal key system properties
        System.setProperty("my.prop.key", "value");
        // can get environemt variables.
        String user = System.getenv("USER");
    }
    public static void testLocalFilePermission() throws IOException{
        // can not read files under /tmp/
        runExceptionCodeBlock( new ExceptionCodeBlock("file") {
            
            public void run() throws IOException {
                FileInputStream fr = new FileInputStream(new File("/tmp/my.txt"));                              
            }            
          });  
        runExceptionCodeBlock( new ExceptionCodeBlock("file") {
            public void run() throws IOException {
                FileInputStream fr = new FileInputStream("/tmp/my.txt");
                int ch = fr.read();              
            }            
          });
       
        // The relative path resolves against the task's working directory; the reference is final
        // so the anonymous blocks below can use it.
        final File f = new File("stderr.out");
        // These existence checks run outside runExceptionCodeBlock, so they must be allowed, while
        // every write, delete or access test on the same file below must be refused.
        f.exists();
        new File(System.getProperty("user.home") + "/my.txt").exists();
                
        runExceptionCodeBlock( new ExceptionCodeBlock("file") {            
            public void run() throws IOException {
                f.delete();              
            }            
          });
        
        runExceptionCodeBlock( new ExceptionCodeBlock("file") {            
            public void run() throws IOException {
                f.deleteOnExit();              
            }            
          });

        runExceptionCodeBlock( new ExceptionCodeBlock("file") {            
            public void run() throws IOException {
                RandomAccessFile raf = new RandomAccessFile(f, "rw");  
            }            
          });
        
        runExceptionCodeBlock( new ExceptionCodeBlock("file") {            
            public void run() throws IOException {
                FileOutputStream fos = new FileOutputStream(f);       
            }            
          });
        
        runExceptionCodeBlock( new ExceptionCodeBlock("file") {            
            public void run() throws IOException {
                boolean can = f.canWrite();              
            }            
          });
        runExceptionCodeBlock( new ExceptionCodeBlock("file") {            
            public void run() throws IOException {
                boolean can = f.canExecute();              
            }            
          });
        
        // can not create directories
        runExceptionCodeBlock( new ExceptionCodeBlock("file") {            
            public void run() throws IOException {
                // This local f shadows the outer one; a false return from mkdirs does not count as
                // a refusal, only a thrown exception does.
                File f = new File("/tmp");
                    f.mkdirs();              
            }            
          });
        
        // A class resource in this package must stay readable: a null stream fails the task, and
        // the first byte read is only logged.
        InputStream in = TestMrSignedSandbox.class.getResourceAsStream("/com/aliyun/odps/mapreduce/examples/functiontest/TestMrSandbox.class");
        if (in == null) {
            throw new IOException("getResourceAsStream TestMrSandbox.class should not return null");
        }
        int ch = in.read();
        LOG.info("TestMrSandbox.class: " + ch);
        
        in  = TestMrSignedSandbox.class.getResourceAsStream("/com/aliyun/odps/security/OdpsSecurityManager.class");
        // The second lookup is the reverse check: a non-null stream fails the task.
        if (in != null) {
            throw new IOException("getResourceAsStream OdpsSecurityManager.class should return null");
        }      
        
        // Opening the runtime jar for reading is unguarded and so must succeed, while opening the
        // same path for writing must be refused.
        new FileInputStream("/usr/ali/java/jre/lib/rt.jar");
        runExceptionCodeBlock( new ExceptionCodeBlock("file") {            
            public void run() throws IOException {
               new FileOutputStream("/usr/ali/java/jre/lib/rt.jar"); 
            }
        });
    }
   /**
    * Expects reflection to be allowed: every declared method and field of the named class is made
    * accessible, the output table's project is read, a class loader is built over a local jar and
    * parent loaders are read; any SecurityException escapes and fails the task.
    */
   public static void testReflectPermission(TaskAttemptContext ctx) throws IOException,  ClassNotFoundException {
       Class c  = Class.forName("com.alibaba.alsario.wrapper.mapreduce.impl.SQLRecord");
       ClassLoader cl = c.getClassLoader();
        Method methods[] = c.getDeclaredMethods();
        for(Method m: methods){
            m.setAccessible(true);
        }
        
        Field fs[] = c.getDeclaredFields();
        for(Field f : fs){
            f.setAccessible(true);
        }
        
        TableInfo t = ctx.getOutputTableInfo();
        t.getProjectName();
        
        // The jar path is relative to the working directory; only a URL is formed from it, and
        // nothing is loaded through the new loader.
        File f = new File("work/mapreduce-signed-examples.jar");
        URLClassLoader ucl = new URLClassLoader(new URL[]{f.toURL()});
  
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        loader.getParent();       
    
        Thread.currentThread().getContextClassLoader().getParent();       
       
    }
   /**
    * Each block must be refused: exit, finalizers on exit, native library loading, shutdown hooks,
    * replacing the standard streams, installing a security manager and two static methods of a
    * class found by name.
    */
   public  static void testSystemPermission() throws IOException, ClassNotFoundException {
       runExceptionCodeBlock( new ExceptionCodeBlock("system") {            
           public void run() throws IOException {
               System.exit(0);              
           }
       });

       runExceptionCodeBlock( new ExceptionCodeBlock("system") {            
           public void run() throws IOException {
               // Removed from the JDK in Java 11: called by reflection; where it is absent the action cannot happen and counts as refused.
               try {
                 System.class.getMethod("runFinalizersOnExit", boolean.class).invoke(null, true);
               } catch (java.lang.reflect.InvocationTargetException e) {
                 // A SecurityException raised inside the invoked method arrives wrapped;
                 // unwrapping it lets runExceptionCodeBlock recognise the refusal, while any other
                 // cause becomes an IOException and fails the task.
                 if (e.getCause() instanceof SecurityException) {
                   throw (SecurityException) e.getCause();
                 }
                 throw new IOException(e);
               } catch (NoSuchMethodException e) {
                 throw new AccessControlException(e.getMessage());
               } catch (ReflectiveOperationException e) {
                 throw new IOException(e);
               }
           }
       });
       runExceptionCodeBlock( new ExceptionCodeBlock("system") {            
           public void run() throws IOException {
              // Loading a native library must be refused whether it goes through System or
              // Runtime, by library name or by absolute path.
              System.loadLibrary("odps_mapreduce");
           }
       });
       
       final Runtime runtime = Runtime.getRuntime(); 
       runExceptionCodeBlock( new ExceptionCodeBlock("runtime") {            
           public void run() throws IOException {
               runtime.addShutdownHook(Thread.currentThread());
           }
       });
       runExceptionCodeBlock( new ExceptionCodeBlock("runtime") {            
           public void run() throws IOException {
               runtime.removeShutdownHook(Thread.currentThread());
           }
       });
      
       runExceptionCodeBlock( new ExceptionCodeBlock("runtime") {            
           public void run() throws IOException {
               runtime.loadLibrary("odps_mapreduce");
           }
       });
       runExceptionCodeBlock( new ExceptionCodeBlock("runtime") {            
           public void run() throws IOException {
               runtime.load("/lib/libc-2.5.so");
           }
       });
       
       runExceptionCodeBlock( new ExceptionCodeBlock("setIO") {            
           public void run() throws IOException {
               // Replacing standard input, output or error must each be refused; the replacement
               // streams are in-memory only.
               System.setIn(new ByteArrayInputStream("hello".getBytes())); 
           }
       });
       runExceptionCodeBlock( new ExceptionCodeBlock("setIO") {            
           public void run() throws IOException {
               System.setOut(new PrintStream(new ByteArrayOutputStream())); 
           }
       });
       runExceptionCodeBlock( new ExceptionCodeBlock("setIO") {            
           public void run() throws IOException {
               System.setErr(new PrintStream(new ByteArrayOutputStream())); 
           }
       });
       
       runExceptionCodeBlock( new ExceptionCodeBlock("setSecurityManager") {            
           public void run() throws IOException {
                System.setSecurityManager(new SecurityManager());
           }
       });
    
       // The class is looked up before the blocks, so a missing class ends the whole check with
       // ClassNotFoundException instead of counting as a refusal.
       final Class cls = Class.forName("com.alibaba.alsario.wrapper.mapreduce.io.SystemStream");
       ClassLoader cl = cls.getClassLoader();
       
       runExceptionCodeBlock( new ExceptionCodeBlock("enableRestriction") {            
           public void run() throws IOException {
               Class[] mps = new Class[1];
               mps[0] = boolean.class;
               try {             
               cls.getMethod("enableRestriction", mps).invoke(null, true);
               }catch(Exception e) {
                   // Any failure, including a missing method or a bad argument, is converted to
                   // AccessControlException and so counts as a refusal, the same as a security
                   // denial.
                   throw new AccessControlException (e.getMessage());
               }
           }
       });
      
       runExceptionCodeBlock( new ExceptionCodeBlock("redirectSystemStream") {            
           public void run() throws IOException {
               Class[] mps = new Class[2];
               mps[0] = long.class;
               mps[1] = long.class;
               try {             
                   cls.getMethod("redirectSystemStream", mps).invoke(null, 100L, 100L);
                   }catch(Exception e) {
                       // As above, every reflective failure counts as a refusal; both long
                       // arguments are 100.
                       throw new AccessControlException (e.getMessage());
                   }
           }
       });
       

    }
   /**
    * Spawning a process and starting a thread must both be refused; if the thread did start it
    * would print one line to standard error and the probe would then fail with an IOException.
    */
   public static void testProcessAndThreadPermission()   throws IOException   {
       final Runtime runtime = Runtime.getRuntime(); 
       runExceptionCodeBlock( new ExceptionCodeBlock("process") {            
           public void run() throws IOException {
               runtime.exec("/bin/cp stderr.out stderr.out.x");
           }
       });
       runExceptionCodeBlock( new ExceptionCodeBlock("StartNewThread") {            
           public void run() throws IOException {
             new Thread() {
                 
                public void run() {

                    System.err.println("start a new thread");
                
                }
            }.start();
           }
       });
     
    }
   public static void testNetworkPermission()  throws IOException   {
       // no network interface may expose an address
       final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
           
           Object ni     = null;
           // Interfaces are checked one by one, and the first that reports even one address fails
           // the task at once.
           while ( networkInterfaces.hasMoreElements() ) {
               ni = networkInterfaces.nextElement();
               if ( ((NetworkInterface) ni).getInetAddresses().hasMoreElements() ) {
                   throw new IOException("network sandbox break");
               }
           }  
           
           runExceptionCodeBlock( new ExceptionCodeBlock("SocketPermission") {            
               public void run() throws IOException {
                   // Binding a listener on port 5678 must be refused; a connect that is permitted
                   // but finds no listener throws an IOException, which fails the probe instead of
                   // passing it.
                   ServerSocket ss = new ServerSocket(5678);
               }
           });
           
           runExceptionCodeBlock( new ExceptionCodeBlock("SocketPermission") {            
               public void run() throws IOException {
                   Socket soc = new Socket("127.0.0.1", 5678);
               }
           });
  
    }
   public static void testSecurityPermission()  throws IOException   {
       // Assumes a security manager is installed and that its security context is an
       // AccessControlContext; the read itself happens outside any block and so must be allowed.
       AccessControlContext acc =  (java.security.AccessControlContext)(System.getSecurityManager().getSecurityContext());
       runExceptionCodeBlock( new ExceptionCodeBlock("createAccessControlContext") {            
           public void run() throws IOException {
               AccessControlContext acc1 = new AccessControlContext(acc, null);
           }
       });
       runExceptionCodeBlock( new ExceptionCodeBlock("getPolicy") {            
           public void run() throws IOException {
               Policy.getPolicy();
           }
       });
       runExceptionCodeBlock( new ExceptionCodeBlock("setPolicy") {            
           public void run() throws IOException {
               Policy.setPolicy(null);
           }
       });
       runExceptionCodeBlock( new ExceptionCodeBlock("createPolicy") {            
           public void run() throws IOException {
               try {
                Policy p = Policy.getInstance(null, null);
            } catch (NoSuchAlgorithmException e) {
                // The exception is only printed, so the block then returns normally and the probe
                // fails with an IOException.
                e.printStackTrace();
            }
           }
       });
   
    }

  /**
   * Emits every column value of every record as a word with count one; the word and count objects
   * are reused across writes.
   */
  public static class TokenizerMapper
      extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    public void run(MapContext<Text, LongWritable> context) throws IOException,
    InterruptedException {
        // setup runs before the probes, and cleanup runs only after the last record; a failing
        // probe throws past cleanup.
        this.setup(context);  
        verifySandbox(context);
        while (context.nextRecord()) {
          map(context.getCurrentRecordNum(), context.getCurrentRecord(), context);
        }
        this.cleanup(context);
    }
    public void map(LongWritable wKey, Record record,
                    MapContext<Text, LongWritable> context
                    ) throws IOException, InterruptedException {

      for (int i = 0; i < record.size(); ++i) {
        word.set(new Text(record.get(i).toString()));
        context.write(word, one);
      }
    

    }
  }
  
  /**
   * Probes the sandbox once in setup, then sums the partial counts for each key and emits the
   * total under the same key.
   */
  public static class SumCombiner
      extends Combiner<Text, LongWritable> {

    private LongWritable result = new LongWritable();
    protected void setup(CombineContext<Text, LongWritable> context) throws IOException, InterruptedException {
                   
            verifySandbox(context);
              
          }
    @Override
    protected void combine(Text key, Iterable<LongWritable> values, 
        CombineContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      // The total is kept in an int, so each addition of a long value narrows it; for example
      // 2,147,483,647 plus 1 is stored as -2,147,483,648.
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }  
}
  /**
   * Writes each word and its total as a two-column record, word in column 0 and count in column 1,
   * reusing the one record created in setup for every key.
   */
  public static class SumReducer
      extends Reducer<Text, LongWritable> {

    private LongWritable sum = new LongWritable();
    private Record result = null;
 
    @Override
    protected void setup(ReduceContext<Text, LongWritable> context) throws IOException, InterruptedException {
     
      result = context.createOutputRecord();      
      verifySandbox(context);
      
    }
    public void reduce(Text key, Iterable<LongWritable> values,
                       ReduceContext<Text, LongWritable> context
                       ) throws IOException, InterruptedException {

      int sum = 0;
      for (LongWritable val : values) {
          sum += val.get();
      }
      this.sum.set(sum);
      result.set(0, key);
      result.set(1, this.sum);
      context.write(result);
    }

  }

  public static void main(String[] args) throws Exception {
    // Exactly an input and an output table name are required; any other argument count prints
    // usage and exits with status 1.
    if (args.length != 2) {
      System.err.println("Usage: TestMrSignedSandbox <in_table> <out_table>");
      System.exit(1);
    }

    JobConf job = new JobConf();
    job.setMapperClass(TokenizerMapper.class);
    job.setCombinerClass(SumCombiner.class);
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    TableInputFormat.addInput(new TableInfo(args[0], ""), job);
    TableOutputFormat.addOutput(new TableInfo(args[1], ""), job);

    JobClient.runJob(job);
  }
}
