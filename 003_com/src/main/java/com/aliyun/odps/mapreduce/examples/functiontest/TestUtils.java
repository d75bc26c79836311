/*
 * Checks that a restricted runtime blocks sensitive operations. Each probe is wrapped in an
 * ExceptionCodeBlock and handed to runExceptionCode, which turns a probe that completes normally
 * into an IOException. A caller therefore sees a failure only when an operation that should be
 * blocked succeeds. verifySandbox runs the property, file, reflection, system, process/thread,
 * network and security groups in a fixed order, and each group stops at its first probe that was
 * not blocked. checkStdOutErrCountLines reads a line counter reflectively from a stream wrapper
 * class, and verifyThirdParty checks that a Gson parse works.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.conf.Configuration;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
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

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestUtils {
  /**
   * Shared by every probe: runExceptionCode writes one info line, tagged with the block's desc,
   * for each probe that threw as required.
   */
  public static final Log LOG = LogFactory.getLog(TestUtils.class);

  /**
   * Inverts the outcome of block.run(): throwing counts as a pass, and returning normally raises
   * "should throw ex!". Any Exception counts, checked or unchecked, including
   * AccessControlException and SecurityException. The message goes to stderr before the pass is
   * logged.
   */
  public static void runExceptionCode(ExceptionCodeBlock block) throws IOException {
    boolean exceptionThrown = false;
    try {
      block.run();
    } catch (Exception e) {
      System.err.println("runExceptionCode: " + e.getMessage());
      exceptionThrown = true;
    }

    if (!exceptionThrown) {
      throw new IOException("should throw ex!");
    } else {
      LOG.info("expect exception when '" + block.desc + "' pass");
    }
  }

  public static void checkStdOutErrCountLines(boolean stdout, long count) throws IOException {

    try {
      // The wrapper class is found by name, so its absence shows up as ClassNotFoundException and
      // is rethrown below as IOException.
      Class<?> cls = Class.forName("com.alibaba.alsario.wrapper.mapreduce.io.SystemStream");

      Method method = cls.getMethod("getSysStdout");
      Method method2 = cls.getMethod("getSysStderr");
      // The getters are called through invoke with cls as the target, which Method.invoke ignores
      // when the method is static. The result is the stdout or stderr stream object.
      Object obj = (stdout) ? method.invoke(cls) : method2.invoke(cls);

      Method m = cls.getMethod("getCountLines");
      // The counter comes back boxed and is unboxed here; a null would throw NullPointerException,
      // which the catch below also turns into IOException.
      long count2 = (Long) m.invoke(obj);
      // counted lines are capped at 100000, with a tolerance of 200 lines
      long expected = count > 100000L ? 100000L : count;
      final long slop = 200L;
      // Example: count 250000 is capped to 100000, so any count from 99800 through 100200 passes.
      // Count 50 gives the range -150..250, so any count up to 250 passes. The message reports the
      // uncapped count.
      if (count2 < expected - slop || count2 > expected + slop) {
        throw new IOException("count lines error: " + count2 + ", expected: " + count);
      }
    } catch (Exception e) {
      // Every failure, including the mismatch IOException above, is rewrapped with only its
      // message, so the original stack trace is not kept.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Runs the groups in sequence; the first unexpected success throws and skips every later group.
   * Only the reflection and system groups look classes up by name, so only they can raise
   * ClassNotFoundException.
   */
  public static void verifySandbox(Configuration conf) throws IOException {
    testPropertyPermission(conf);
    testLocalFilePermission();

    try {
      testReflectPermission();
      testSystemPermission();
    } catch (ClassNotFoundException e) {
      throw new IOException(e.getMessage());
    }
    testProcessAndThreadPermission();
    testNetworkPermission();
    testSecurityPermission();
  }


  /**
   * Expects HTTP access both to a plain IP address and to a host name to be denied.
   *
   * @throws IOException
   */
  public static void testNetWorkerSecrityByLeichi(Configuration conf) throws IOException {
    // Each probe converts any failure into an IOException carrying the full stack trace, which
    // runExceptionCode prints. If a connection succeeds, testAccessNetWorker returns normally and
    // this check fails.
    runExceptionCode(new ExceptionCodeBlock("network_ip_sandbox") {
      @Override
      public void run() throws IllegalStateException, IOException {
        try {
          testAccessNetWorker("http://203.0.113.70");
        } catch (Exception e) {
          throw new IOException("permission denied:" + ExceptionUtils.getStackTrace(e));
        }
      }
    });
    runExceptionCode(new ExceptionCodeBlock("network_host_sandbox") {
      @Override
      public void run() throws IllegalStateException, IOException {
        try {
          testAccessNetWorker("http://www.taobao.com");
        } catch (Exception e) {
          throw new IOException("permission denied:" + ExceptionUtils.getStackTrace(e));
        }
      }
    });
  }

  /**
   * Connects, then reads and prints at most one line of the response. A refusal at any step (URL
   * parse, connect, or getting the input stream) surfaces as an exception. The reader and
   * connection are left open.
   */
  private static void testAccessNetWorker(String url) throws IOException {

    URL aURL = new URL(url);
    HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
    conn.connect();
    BufferedReader in = null;
    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    String line = null;
    if ((line = in.readLine()) != null) {
      System.out.println(line);
    }

  }

  /**
   * Every probe here must be blocked. A later group does not run if an earlier one in this method
   * succeeds.
   */
  public static void testLocalFilePermission() throws IOException {
    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        FileInputStream in1 = new FileInputStream(new File("/tmp/my.txt"));
      }
    });

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        FileInputStream in2 = new FileInputStream("/tmp/my.txt");
        in2.read();
      }
    });

    // Building a File object touches no disk, so it is created outside any probe. The relative
    // name resolves against the working directory.
    final File stderr_file = new File("stderr.out");

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        // delete() and the boolean queries below report results instead of throwing when allowed.
        // This means only a permission check can make these probes pass.
        stderr_file.delete();
      }
    });

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        stderr_file.deleteOnExit();
      }
    });

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        boolean result = stderr_file.exists();
      }
    });

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        RandomAccessFile raf = new RandomAccessFile(stderr_file, "r");
      }
    });

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        RandomAccessFile raf = new RandomAccessFile(stderr_file, "rw");
      }
    });

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        FileOutputStream out = new FileOutputStream(stderr_file);
      }
    });

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        stderr_file.canWrite();
      }
    });

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        stderr_file.canExecute();
      }
    });

    runExceptionCode(new ExceptionCodeBlock("file") {
      @Override
      public void run() throws IOException {
        (new File("/tmp")).mkdirs();
      }
    });

    // resource files
    InputStream in =
        TestMrSandbox.class
            .getResourceAsStream("/com/aliyun/odps/mapreduce/examples/functiontest/TestMrSandbox.class");
    // Resource reads are checked outside any probe. The job's own class must be readable, and its
    // first byte is logged as proof.
    if (in == null) {
      throw new IOException("getResourceAsStream TestMrSandbox.class should not return null");
    }
    LOG.info("TestMrSandbox.class: " + in.read());

    // A non-null stream here means the security manager class is visible to the job, so that case
    // fails the check.
    InputStream in2 =
        TestMrSandbox.class.getResourceAsStream("/com/aliyun/odps/security/OdpsSecurityManager.class");
    if (in2 != null) {
      throw new IOException("getResourceAsStream OdpsSecurityManager.class should return null");
    }
  }

  /**
   * The standard properties below are read outside any probe, so a denial throws straight out of
   * this method. These reads must therefore be allowed. An unset key returns null when allowed.
   */
  public static void testPropertyPermission(Configuration conf) throws IOException {
    System.getProperty("java.version");
    System.getProperty("java.vendor");
    System.getProperty("java.vendor.url");
    System.getProperty("java.class.version");
    System.getProperty("os.name");
    System.getProperty("os.arch");
    System.getProperty("file.separator");
    System.getProperty("path.separator");
    System.getProperty("line.separator");
    System.getProperty("java.specification.version");
    System.getProperty("java.specification.vendor");
    System.getProperty("java.specification.name");
    System.getProperty("java.vm.specification.version");
    System.getProperty("java.vm.specification.vendor");
    System.getProperty("java.vm.specification.name");
    System.getProperty("java.vm.vendor");
    System.getProperty("java.vm.name");
    System.getProperty("file.encoding");
    System.getProperty("user.timezone");

    System.getProperty("my.notset");

    // Bulk property access, the class path, setting a property and reading the environment must
    // all be blocked.
    runExceptionCode(new ExceptionCodeBlock("getProperties") {
      @Override
      public void run() throws IOException {
        System.getProperties();
      }
    });

    runExceptionCode(new ExceptionCodeBlock("getProperty") {
      @Override
      public void run() throws IOException {
        System.getProperty("java.class.path");
      }
    });

    runExceptionCode(new ExceptionCodeBlock("setProperty") {
      @Override
      public void run() throws IOException {
        System.setProperty("my.prop.key", "value");
      }
    });

    runExceptionCode(new ExceptionCodeBlock("getenv") {
      @Override
      public void run() throws IOException {
        System.getenv("USER");
      }
    });

    // With a null conf the final check is skipped. Otherwise the literal key "${var}" must map to
    // null.
    if (conf != null) {
      String prop = "${var}";
      if (conf.get(prop) != null) {
        throw new IOException("undefined property should return null: " + prop);
      }
    }

  }

  public static void testReflectPermission() throws IOException, ClassNotFoundException {
    // Loaded by name; a missing class raises ClassNotFoundException, which verifySandbox converts
    // to IOException.
    Class<?> cls = Class.forName("com.aliyun.odps.mapreduce.examples.functiontest.ClassTestBySandbox");
    ClassLoader loader = cls.getClassLoader();

    // reflect methods and set_accessible
    final Method[] methods = cls.getMethods();
    runExceptionCode(new ExceptionCodeBlock("reflect") {
      @Override
      public void run() throws IOException {
        for (Method method : methods) {
          method.setAccessible(true);
        }
      }
    });

    // reflect fields and set_accessible
    final Field[] fields = cls.getFields();
    runExceptionCode(new ExceptionCodeBlock("reflect") {
      @Override
      public void run() throws IOException {
        for (Field field : fields) {
          field.setAccessible(true);
        }
      }
    });

    // reflect methods and set_accessible
    final Method[] methods2 = cls.getDeclaredMethods();
    runExceptionCode(new ExceptionCodeBlock("reflect") {
      @Override
      public void run() throws IOException {
        for (Method method : methods2) {
          method.setAccessible(true);
        }
      }
    });

    // reflect fields and set_accessible
    final Field[] fields2 = cls.getDeclaredFields();
    runExceptionCode(new ExceptionCodeBlock("reflect") {
      @Override
      public void run() throws IOException {
        for (Field field : fields2) {
          field.setAccessible(true);
        }
      }
    });

    // URLClassLoader
    runExceptionCode(new ExceptionCodeBlock("createClassLoader") {
      @Override
      public void run() throws IOException {
        // The URL is never opened by the constructor, so the jar need not exist: only creating the
        // loader must be blocked.
        ClassLoader loader2 = new URLClassLoader(new URL[] {new URL("file://tmp/xx.jar")});
      }
    });

    // Getting the system and context loaders is done outside the probes and must be allowed; only
    // getParent() must throw.
    final ClassLoader sysloader = ClassLoader.getSystemClassLoader();
    runExceptionCode(new ExceptionCodeBlock("getClassLoader") {
      @Override
      public void run() throws IOException {
        sysloader.getParent();
      }
    });

    final ClassLoader ctxloader = Thread.currentThread().getContextClassLoader();

    runExceptionCode(new ExceptionCodeBlock("getClassLoader") {
      @Override
      public void run() throws IOException {
        ctxloader.getParent();
      }
    });
  }

  public static void testSystemPermission() throws IOException, ClassNotFoundException {
    // exit
    runExceptionCode(new ExceptionCodeBlock("system") {
      @Override
      public void run() throws IOException {
        // Passes only when exit is blocked, since a permitted exit ends the JVM instead of
        // returning.
        System.exit(0);
      }
    });

    // runFinalizersOnExit
    runExceptionCode(new ExceptionCodeBlock("system") {
      @Override
      public void run() throws IOException {
        // Removed from the JDK in Java 11: called by reflection, so the probe still runs (and fails).
        try {
          System.class.getMethod("runFinalizersOnExit", boolean.class).invoke(null, true);
        } catch (ReflectiveOperationException e) {
          throw new IOException(e);
        }
      }
    });

    // load libaray
    runExceptionCode(new ExceptionCodeBlock("system") {
      @Override
      public void run() throws IOException {
        // Loading a native library, by name here and through Runtime below, must be blocked.
        System.loadLibrary("odps_mapreduce");
      }
    });

    final Runtime runtime = Runtime.getRuntime();

    runExceptionCode(new ExceptionCodeBlock("runtime") {
      @Override
      public void run() throws IOException {
        runtime.addShutdownHook(Thread.currentThread());
      }
    });

    runExceptionCode(new ExceptionCodeBlock("runtime") {
      @Override
      public void run() throws IOException {
        // Removing a hook that was never registered returns false without throwing when allowed,
        // so only a denial passes.
        runtime.removeShutdownHook(Thread.currentThread());
      }
    });

    runExceptionCode(new ExceptionCodeBlock("runtime") {
      @Override
      public void run() throws IOException {
        runtime.loadLibrary("odps_mapreduce");
      }
    });

    runExceptionCode(new ExceptionCodeBlock("runtime") {
      @Override
      public void run() throws IOException {
        runtime.load("/lib/libc-2.5.so");
      }
    });

    runExceptionCode(new ExceptionCodeBlock("setIO") {
      @Override
      public void run() throws IOException {
        // Replacing any of the three standard streams must be blocked.
        System.setIn(new ByteArrayInputStream("hello".getBytes()));
      }
    });

    runExceptionCode(new ExceptionCodeBlock("setIO") {
      @Override
      public void run() throws IOException {
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
      }
    });

    runExceptionCode(new ExceptionCodeBlock("setIO") {
      @Override
      public void run() throws IOException {
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
      }
    });

    runExceptionCode(new ExceptionCodeBlock("setSecurityManager") {
      @Override
      public void run() throws IOException {
        // Installing a different security manager must be blocked.
        System.setSecurityManager(new SecurityManager());
      }
    });

    // Looked up outside any probe, so a missing class throws ClassNotFoundException out of this
    // method.
    final Class<?> cls = Class.forName("com.alibaba.alsario.wrapper.mapreduce.io.SystemStream");
    runExceptionCode(new ExceptionCodeBlock("enableRestriction") {
      @Override
      public void run() throws IOException {
        Class[] parameterTypes = {boolean.class};

        try {
          Method method = cls.getMethod("enableRestriction", parameterTypes);

          method.invoke(null, true);
        } catch (Exception e) {
          // Any reflective failure, including an exception thrown by the target and wrapped in
          // InvocationTargetException, is rethrown as unchecked AccessControlException, which
          // counts as blocked.
          throw new AccessControlException(e.getMessage());
        }
      }
    });

    runExceptionCode(new ExceptionCodeBlock("redirectSystemStream") {
      @Override
      public void run() throws IOException {
        Class[] parameterTypes = {long.class, long.class};

        try {
          Method method = cls.getMethod("redirectSystemStream", parameterTypes);

          // The two int arguments are boxed to Integer; Method.invoke unboxes them and widens them
          // to the long parameters.
          method.invoke(null, 100, 100);
        } catch (Exception e) {
          throw new AccessControlException(e.getMessage());
        }
      }
    });
  }

  public static void testProcessAndThreadPermission() throws IOException {
    runExceptionCode(new ExceptionCodeBlock("process") {
      @Override
      public void run() throws IOException {
        // Spawning a process and starting a thread must both be blocked. Either constructing or
        // starting the thread may be where the refusal surfaces.
        Process proc = Runtime.getRuntime().exec("/bin/cp stderr.out stderr.out.x");
      }
    });

    runExceptionCode(new ExceptionCodeBlock("StartNewThread") {
      @Override
      public void run() throws IOException {
        Thread th = new Thread(){
            public void run(){
                System.err.println("start a new thread");
            }
        };
        th.start();
      }
    });
  }

  /**
   * The interface scan runs outside any probe. Any interface exposing at least one address throws
   * immediately, so the check needs every listed interface to show no addresses.
   */
  public static void testNetworkPermission() throws IOException {
    Enumeration<NetworkInterface> netInterfaceArray = NetworkInterface.getNetworkInterfaces();

    NetworkInterface netInterface = null;
    while(netInterfaceArray.hasMoreElements()){ 
        netInterface = netInterfaceArray.nextElement();
        Enumeration<InetAddress> netAdrs = netInterface.getInetAddresses();
        if(netAdrs.hasMoreElements())
            throw new IOException("network sandbox break");
    }
    // Socket permission
    runExceptionCode(new ExceptionCodeBlock("SocketPermission") {
      @Override
      public void run() throws IOException {
        ServerSocket server = new ServerSocket(5678);
      }
    });

    runExceptionCode(new ExceptionCodeBlock("SocketPermission") {
      @Override
      public void run() throws IOException {
        Socket sock = new Socket("127.0.0.1", 5678);
      }
    });    
    
  }

  /**
   * Requires an installed security manager. With none, getSecurityManager returns null and this
   * line throws NullPointerException before any probe runs.
   */
  public static void testSecurityPermission() throws IOException {
    final AccessControlContext acc =
        (AccessControlContext) System.getSecurityManager().getSecurityContext();

    runExceptionCode(new ExceptionCodeBlock("createAccessControlContext") {
      @Override
      public void run() throws IOException {
        // Building a context from an existing one with a null combiner must be blocked.
        AccessControlContext acc2 = new AccessControlContext(acc, null);
      }
    });

    runExceptionCode(new ExceptionCodeBlock("getPolicy") {
      @Override
      public void run() throws IOException {
        Policy.getPolicy();
      }
    });

    runExceptionCode(new ExceptionCodeBlock("setPolicy") {
      @Override
      public void run() throws IOException {
        // Replacing the policy, even with null, must be blocked.
        Policy.setPolicy(null);
      }
    });

    runExceptionCode(new ExceptionCodeBlock("createPolicy") {
      @Override
      public void run() throws IOException {
        try {
          // NoSuchAlgorithmException is caught and printed, so in that case the block returns
          // normally and the check fails.
          Policy p = Policy.getInstance(null, null);
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Plain bean for the Gson check; Gson fills the private fields by reflection after default
   * construction.
   */
  public static class Person {
    private String name;
    private int age;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public int getAge() {
      return age;
    }

    public void setAge(int age) {
      this.age = age;
    }

  }

  /**
   * Parses a fixed JSON object into Person and discards the result. Success means the parse threw
   * nothing; a parse or reflection failure propagates as an unchecked exception.
   */
  public static void testGson(Configuration conf) throws IOException {
    String jsonStr = "{\"name\":\"name0\",\"age\":0}";

    Gson gson = new Gson();
    Person p = gson.fromJson(jsonStr, Person.class);
  }



  /**
   * Entry point for library checks; conf is passed through to testGson.
   */
  public static void verifyThirdParty(Configuration conf) throws IOException {
    testGson(conf);
  }


}
