/*
 * Keeps token files current. For each registered request, one token is written at once, and a task
 * on a single-thread scheduler then regenerates and rewrites it every ttl seconds. Tokens come
 * from a generator chosen by the request's authority. They are signed with a private key loaded
 * once in the constructor, first from the service meta cache and otherwise from a global flag.
 * Handles and requests are kept in lists so that close() can, in order, cancel the tasks, stop the
 * scheduler, delete each written file and close the client.
 */
package com.aliyun.odps.sqltask.token;

import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.util.GFDecode;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.NuwaClient;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.project.ServiceMetaManagerCacheImpl;
import com.aliyun.odps.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TokenRefresher {
  /**
   * 存放签名私钥的 global flag 名称
   */
  public static final String ENCODED_KEY_GLOBAL_FLAG_NAME = "odps_impersonate_signing_priv_key";

  /**
   * The pool has one worker thread, so refresh runs for all requests execute one after another,
   * never at the same time.
   */
  private ScheduledExecutorService service;
  /**
   * This list and the requests list are both filled by registerRequest and read by close().
   * Nothing in this class removes entries from them.
   */
  private ArrayList<ScheduledFuture<?>> scheduledHandles = new ArrayList<>();
  private ArrayList<Request> registeredRequests = new ArrayList<>();
  private NuwaClient nuwaClient;
  /**
   * Holds the decoded key that is handed to every new generator; if no key is found the
   * constructor throws, so no refresher is built.
   */
  private String privKey;
  private Logger logger;

  /**
   * 用于标记生成 Token 的方法的枚举类型，目前只支持 Keycenter
   */
  public enum Authority {
    /**
     * This is the only value, and getTokenGenerator maps it to KeyCenterTokenGenerator.
     */
    KEYCENTER
  }

  /**
   * 每次调用 registerRequest(Request req) 都会创建一个新的 Request 对象，该类封装了该 Token 需要的所有接口参数
   */
  public static class Request {

    /**
     * 用于指定权限校验的用户 id
     */
    private String userId;

    /**
     * 用于指定 Token 文件的生成路径
     */
    private String addr;

    /**
     * 用于指定生成 Token 的方法
     */
    private Authority authority;

    /**
     * 用于指定 Token 文件的刷新周期（秒）
     */
    private int ttl;

    /**
     * 用于标记创建当前 Token 的属性
     */
    private String capability;

    /**
     * 创建一个 Token 的请求
     *
     * @param userId
     *     用于指定权限校验的用户 id
     * @param ttl
     *     用于指定 Token 文件的刷新周期（秒）
     * @param addr
     *     用于指定 Token 文件的生成路径
     * @param authority
     *     用于指定指定生成 Token 的方法
     * @param capability
     *     某些需要指定属性的 Token, 可以通过该参数进行设置
     */
    public Request(String userId, int ttl, String addr, Authority authority, String capability) {
      this.userId = userId;
      this.ttl = ttl;
      this.addr = addr;
      this.authority = authority;
      this.capability = capability;
    }

    public Request(String userId, int ttl, String addr, Authority authority) {
      // The capability defaults to the empty string, which is passed unchanged to the client's
      // create and delete calls.
      this(userId, ttl, addr, authority, "");
    }
  }

  public TokenRefresher() {
    service = Executors.newScheduledThreadPool(1);
    // The client comes from the Context's dependency factory, while the logger comes from
    // DependencyProvider's factory.
    nuwaClient = Context.getInstance().getDependencyFactory().getNuwaClient();
    logger = DependencyProvider.getDependencyFactory().getLogger();
    // This runs after the logger is assigned because getPrivateKey logs through it.
    privKey = getPrivateKey();
  }


  /**
   * 注册一个 Token：先立即生成一次 Token 文件，之后按 ttl 秒定时刷新
   *
   * @param request
   *     封装创建任务所需要的所有参数
   */
  public void registerRequest(Request request) {
    // The first token is written synchronously. Any failure reaches the caller as a
    // RuntimeException, and in that case no periodic task is scheduled.
    createInitialToken(request);
    // The initial delay equals the period, so with ttl 30 the file is rewritten about 30, 60 and
    // 90 seconds after the immediate write.
    ScheduledFuture<?> handle = service.scheduleAtFixedRate(() -> {
      try {
        TokenGenerator tokenGen = getTokenGenerator(request.authority);
        String token = tokenGen.genWithCurrentTime(request.userId);
        nuwaClient.createOrUpdateFile(request.addr, token, request.capability);
      } catch (IOException e) {
        logger.logError(StringUtils.stringifyException(e));
      }
    }, request.ttl, request.ttl, TimeUnit.SECONDS);
    scheduledHandles.add(handle);
    registeredRequests.add(request);
  }

  private TokenGenerator getTokenGenerator(Authority authority) {
    if (authority == Authority.KEYCENTER) {
      // A new generator is built on every call, so the key is parsed and a signer initialized once
      // per token.
      return new KeyCenterTokenGenerator(privKey);
    }
    return null;
  }

  private void createInitialToken(Request request) {
    try {
      TokenGenerator tokenGen = getTokenGenerator(request.authority);
      String token = tokenGen.genWithCurrentTime(request.userId);
      nuwaClient.createOrUpdateFile(request.addr, token, request.capability);
    } catch (Throwable e) {
      logger.logError(StringUtils.stringifyException(e));
      throw new RuntimeException(e);
    }
  }

  /**
   * 用于关闭所有的 Token. 在 close() 方法中，将会依次：
   * 1. 停止调度 Token 刷新任务
   * 2. 关闭 Token 刷新服务
   * 3. 释放掉本地生成的 Token 文件
   * 4. 关闭 nuwaClient
   */
  public void close() {
    // Tasks are cancelled and the pool stopped before files are deleted, so a refresh run is not
    // left rewriting a file during deletion. The client closes last because deletion uses it.
    cancelAllTasks();
    shutDownService();
    deleteTokenFiles();
    nuwaClient.close();
  }


  private void cancelAllTasks() {
    for (ScheduledFuture<?> handle : scheduledHandles) {
      // Passing true also interrupts a run that is already in progress.
      handle.cancel(true);
    }

  }

  private void shutDownService() {

    // shutdownNow drops queued runs and interrupts the running one. awaitTermination then waits up
    // to 60 seconds for it to end.
    service.shutdownNow();

    try {
      if (!service.awaitTermination(60, TimeUnit.SECONDS)) {
        logger.logError("The pool of token refresher did not terminate");
      }
    } catch (InterruptedException e) {
      // (Re-)Cancel if current thread also interrupted
      service.shutdownNow();
      // Restores the interrupt flag so that the caller of close() can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }

  private void deleteTokenFiles() {
    for (Request request : registeredRequests) {
      try {
        // Each deletion is attempted on its own; a failure is logged and the loop moves on to the
        // next request.
        nuwaClient.deleteFile(request.addr, request.capability);
      } catch (Throwable e) {
        logger.logError(StringUtils.stringifyException(e));
      }
    }
  }

  private String getPrivateKey() {
    String encodedKey = null;
    try {
      // Any failure reading the service meta cache is logged and treated like a missing key, which
      // falls through to the global flag.
      encodedKey = ServiceMetaManagerCacheImpl.getInstance().getEncodedPrivateKey();
    } catch (Throwable e) {
      logger.logError(StringUtils.stringifyException(e));
    }
    if (StringUtils.isNullOrEmpty(encodedKey)) {
      logger.logInfo(
          "Loading private key from service meta failed, try to load it from global flag");
      encodedKey = DependencyProvider.getDependencyFactory().getGlobalFlag()
          .getStringValue(ENCODED_KEY_GLOBAL_FLAG_NAME);
      if (StringUtil.isNullOrEmpty(encodedKey)) {
        throw new OdpsSqlTaskException("Private key for token signing was not found");
      }
    } else {
      logger.logInfo("Private key loaded from service meta");
    }
    //秘钥解密
    String key = GFDecode.decode(encodedKey);
    // The decoded result is what each KeyCenterTokenGenerator receives, so it must be Base64
    // PKCS#8 key text.
    return key;
  }
}
