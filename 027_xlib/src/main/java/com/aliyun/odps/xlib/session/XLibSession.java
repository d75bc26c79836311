/*
 * Keeps process-wide static bookkeeping of ODPS task instances and temporary table names. Each
 * addition or removal is mirrored as a line appended to a per-session history file under the
 * working directory's xlibsyslog folder. init must run first: it creates both folders, opens both
 * history streams and resets the table list, and the modify methods write to those streams. On
 * shutdown, stopAllOdpsTaskInstAndClearTables hands every tracked instance to JobKiller threads
 * and every prefixed temp table to TempTableDeleter threads. It then closes and deletes the
 * history files and tries to remove their folders.
 */
package com.aliyun.odps.xlib.session;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.util.OdpsUtil;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class XLibSession {

  public static final String TempTableLifeCycleDays = "3";
  public static final String MaxTableLifeCycleDays = "36500";
  private static final String TempTablePrefix = "temp_xlib_table_";
  /**
   * SimpleDateFormat is not thread-safe; it is only used inside the synchronized getTempTableName.
   */
  private static final SimpleDateFormat dateFormat4TempTableName =
      new SimpleDateFormat("yyyyMMddHHmmss");
  private static List<String> tempTableNameList = new LinkedList<String>();

  private static List<OdpsTaskInst> instList = new LinkedList<OdpsTaskInst>();
  private static PrintStream ps4HistoryJobs = null;
  private static PrintStream ps4TempTables = null;
  private static String jobFilePath = null;
  private static String tableFilePath = null;

  private static final int maxHistoryRecord = 10000;
  /**
   * Counts lines written to the current job history file since it was opened; flushIntoFile
   * rotates the file once this exceeds maxHistoryRecord.
   */
  private static int historyRecordCount = 0;

  /**
   * Base folder only; getJobHistoryFolderPath appends a per-session OdpsUtil.CalcMD5 segment.
   */
  private static String historyJobFolderOrigin = System.getProperty("user.dir") + File.separator
      + "xlibsyslog" + File.separator + "jobs" + File.separator;
  private static String historyTableFolderOrigin = System.getProperty("user.dir") + File.separator
      + "xlibsyslog" + File.separator + "temptables" + File.separator;

  private static String historyJobFolderPath = null;
  private static String historyTableFolderPath = null;

  /**
   * Set once by stopAllOdpsTaskInstAndClearTables and never reset, so callers polling isIsStopping
   * see the session as permanently stopping afterwards.
   */
  private static boolean isStopping = false;
  // 创建/删除历史任务，临时表时，最多同时30个线程
  private static final int maxThreadNumber = 30;

  public static final boolean isOutVersion = false;
  /**
   * The folder getters call OdpsSession.getOdps(), so that session must be available before this
   * runs. The path getters cache their results, so the file names chosen here stay fixed until
   * rotation. new PrintStream truncates any existing file.
   */
  public static void init() throws Exception {

    File jobHistoryFolder = new File(getJobHistoryFolderPath());
    if ( !jobHistoryFolder.exists()) {
      jobHistoryFolder.mkdirs();
    }

    File tableHistoryFolder = new File(getTableHistoryFolderPath());
    if ( !tableHistoryFolder.exists()) {
      tableHistoryFolder.mkdirs();
    }

    String historyJobFilePath = getJobHistoryPath();
    File historyJobFile = new File(historyJobFilePath);
    historyJobFile.createNewFile();
    ps4HistoryJobs = new PrintStream(historyJobFilePath);

    String historyTableFilePath = getTableHistoryPath();
    File historyTableFile = new File(historyTableFilePath);
    historyTableFile.createNewFile();
    ps4TempTables = new PrintStream(historyTableFilePath);
    tempTableNameList = new LinkedList<String>();
  }

  /**
   * Yields temp_xlib_table_ plus a 14-digit yyyyMMddHHmmss stamp, an underscore and a UUID with
   * hyphens turned into underscores. The name is registered and written to the table history
   * before it is returned.
   */
  public synchronized static String getTempTableName() {

    String tempTableName =
    		TempTablePrefix + dateFormat4TempTableName.format(new Date()) + "_"
				        + UUID.randomUUID().toString().replaceAll("-", "_");
		tempTableName = tempTableName.toLowerCase();
		modifyOdpsTempTable(tempTableName, true);
		return tempTableName;
	}

  /**
   * Not synchronized; a linear scan of the shared list.
   */
  public static boolean isInTempTableNameList(String tempTableName) {

    if (tempTableNameList.contains(tempTableName)) {
      return true;
    }

    return false;
  }

  /**
   * Only the prefix is checked; deleteAllTempTables uses this to skip tables this class did not
   * name.
   */
  static boolean isTempTableFormat(String tableName) {
    if (null == tableName)
      return false;

    return tableName.startsWith(TempTablePrefix);
  }

  /**
   * 新增或者删除一个任务
   * 
   * @param inst
   * @param isAdd
   */
  public synchronized static void modifyOdpsTaskInst(OdpsTaskInst inst, boolean isAdd) {

    // Instances without a name are silently ignored, so they are neither tracked nor written.
    if (inst.name == null) {
      return;
    }

    // Both branches append the same bare name. The history file records that a change happened
    // without marking whether it was an add or a removal.
    if (isAdd) {
      if (instList.contains(inst)) {
        return;
      }
      instList.add(inst);
      flushIntoFile(inst.name);
    } else {
      if (instList.contains(inst)) {
        instList.remove(inst);
        flushIntoFile(inst.name);
      }

      return;
    }
  }

  /**
   * 管理一个临时表
   * 
   * @param tempTableName
   * @param isAdd
   *          ,true代表往后面加, false代表减
   */
  public synchronized static void modifyOdpsTempTable(String tempTableName, boolean isAdd) {

    // Duplicate adds and removals of unknown names are no-ops. Unlike jobs, the table file is
    // appended to without any rotation.
    if (isAdd) {
      if (tempTableNameList.contains(tempTableName)) {
        return;
      }
      tempTableNameList.add(tempTableName);
      flushTables(tempTableName);
    } else {
      if (tempTableNameList.contains(tempTableName)) {
        tempTableNameList.remove(tempTableName);
        flushTables(tempTableName);
      }

      return;
    }
  }

  public static boolean isIsStopping() {

    return isStopping;
  }

  public synchronized static void stopAllOdpsTaskInstAndClearTables() {
    // Set before any cleanup so other code polling isIsStopping can stop early.
    isStopping = true;
    try {
      // Failures while killing are swallowed so file and table cleanup still runs.
      killAllHistoryJobs(instList);
    } catch (Exception ex) {

    }
    File fileToDel = new File(getJobHistoryPath());
    ps4HistoryJobs.close();
    fileToDel.delete();
    instList.clear();

    // Passes the live list. deleteAllTempTables re-adds each name, which is a no-op here because
    // every name is already present, so the list is not modified while it is iterated.
    deleteAllTempTables(tempTableNameList);
    fileToDel = new File(getTableHistoryPath());
    ps4TempTables.close();
    fileToDel.delete();
    tempTableNameList.clear();

    // File.delete on a directory only succeeds when it is empty; otherwise it returns false
    // without throwing.
    File jobFolder = new File(getJobHistoryFolderPath());
    try {

      jobFolder.delete();
    } catch (Exception ex) {
    }

    File tableFolder = new File(getTableHistoryFolderPath());
    try {
      tableFolder.delete();
    } catch (Exception ex) {
    }

  }

  // 停掉已经开始了的Script任务
  public synchronized static void stopAllScriptInst() throws Exception {

    // Removals are collected and applied after the loop, because removing from instList while
    // iterating it would throw ConcurrentModificationException.
    List<OdpsTaskInst> scriptJobList = new LinkedList<OdpsTaskInst>();
    for (OdpsTaskInst inst : instList) {
      String instName = inst.name;

      if (inst.type != OdpsTaskInst.InstanceType.SCRIPT) {
        continue;
      }

      Instance jobInstance = OdpsSession.getOdps().instances().get(instName);
      try {

        // Added before stop(), so an instance is dropped from tracking even if stopping it throws.
        scriptJobList.add(inst);
        jobInstance.stop();
        System.out.println("stop odps instance [ " + instName + " ] success.");
      } catch (Exception ex) {
      }
    }

    for (OdpsTaskInst inst : scriptJobList) {
      modifyOdpsTaskInst(inst, false);
    }
  }

  private synchronized static String getRunningInsName() throws InterruptedException {

    StringBuilder sbu = new StringBuilder();
    for (OdpsTaskInst inst : instList) {
      String instName = inst.name;
      sbu.append(instName);
      sbu.append("\n");
    }

    return sbu.toString();
  }

  /**
   * Rewrites every tracked name and returns how many lines it wrote, which becomes the new
   * historyRecordCount. It returns 0 when the stream was never opened.
   */
  private synchronized static int flushRunningInsString() throws InterruptedException {

    if (ps4HistoryJobs != null) {
      ps4HistoryJobs.print(getRunningInsName());
      ps4HistoryJobs.flush();
      return instList.size();
    } else {
      return 0;
    }
  }

  private synchronized static void flushIns(String insName) {
    ps4HistoryJobs.println(insName);
    ps4HistoryJobs.flush();
  }

  private synchronized static void flushTables(String tableName) {
    ps4TempTables.println(tableName);
    ps4TempTables.flush();
  }

  /**
   * Cached on first call, so every later caller sees the same file until flushIntoFile replaces
   * jobFilePath (the table path is never replaced).
   */
  static String getTableHistoryPath() {

    if (tableFilePath == null) {
      tableFilePath = getNewTableHistoryPath();
    }

    return tableFilePath;
  }

  static String getJobHistoryPath() {

    if (jobFilePath == null) {
      jobFilePath = getNewJobHistoryPath();
    }

    return jobFilePath;
  }

  static String getJobHistoryFolderPath() {

    if (historyJobFolderPath == null) {
      historyJobFolderPath =
          historyJobFolderOrigin + OdpsUtil.CalcMD5(OdpsSession.getOdps()) + File.separator;
    }

    return historyJobFolderPath;
  }

  static String getTableHistoryFolderPath() {
    if (historyTableFolderPath == null) {
      historyTableFolderPath =
          historyTableFolderOrigin + OdpsUtil.CalcMD5(OdpsSession.getOdps()) + File.separator;
    }

    return historyTableFolderPath;
  }

  /**
   * Millisecond-resolution timestamp (yyyy_MM_dd_HH_mm_ss_SSS) keeps a rotated file's name
   * distinct from the one it replaces.
   */
  private static String getNewJobHistoryPath() {

    SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
    Date now = new Date();
    return getJobHistoryFolderPath() + "history" + df.format(now) + ".his";
  }

  private static String getNewTableHistoryPath() {
    SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
    Date now = new Date();
    return getTableHistoryFolderPath() + "history" + df.format(now) + ".his";
  }

  /**
   * 把任务名字追加写入历史文件。记录数超过maxHistoryRecord时，换一个新文件，
   * 删除旧文件，并把当前正在运行的任务重新写入新文件。
   */
  private static void flushIntoFile(String instName) {

    if (getJobHistoryPath() == null) {
      String historyPath = getNewJobHistoryPath();
      jobFilePath = historyPath;
    }

    // Rotation example: after 10001 writes, the next call closes the stream, opens a fresh file
    // and deletes the old one. It writes the 5 currently tracked names, and the count becomes 5.
    // The triggering name is not written on its own; it is covered only if it is still in
    // instList.
    if (historyRecordCount > maxHistoryRecord) {
      try {
        ps4HistoryJobs.close();

        File history = new File(getJobHistoryPath());
        String historyPath = getNewJobHistoryPath();
        ps4HistoryJobs = new PrintStream(historyPath);
        jobFilePath = historyPath;
        history.delete();
        historyRecordCount = flushRunningInsString();
      } catch (Exception ex) {

      }
    } else {
      flushIns(instName);
      historyRecordCount++;
    }

  }

  /**
   * Batching example: 120 jobs stay at 50 per thread, and a batch is emitted when it exceeds 50.
   * That gives threads with 51, 51 and 18 jobs. With 3000 jobs, 3000/50 > 30, so the per-thread
   * size becomes 100. That gives 29 threads of 101 plus one of 71.
   */
  static void killAllHistoryJobs(List<OdpsTaskInst> historyJobs) throws Exception {

    if (historyJobs == null || historyJobs.size() == 0) {
      return;
    }

    int jobNumberPerThread = 50; // 每个线程kill的任务数，线程数超过maxThreadNumber时加大
    if (historyJobs.size() * 1.0 / jobNumberPerThread > maxThreadNumber) {
      jobNumberPerThread = historyJobs.size() / maxThreadNumber;
    }

    List<OdpsTaskInst> tempInsts = new LinkedList<OdpsTaskInst>();
    List<Thread> allDeleteThread = new LinkedList<Thread>();
    for (OdpsTaskInst inst : historyJobs) {
      tempInsts.add(inst);
      if (tempInsts.size() > jobNumberPerThread) {
        List<OdpsTaskInst> tempInstsToKill = new LinkedList<OdpsTaskInst>();
        tempInstsToKill.addAll(tempInsts);
        tempInsts.clear();
        JobKiller jobKiller = new JobKiller();
        jobKiller.setHistoryJobs(tempInstsToKill);
        Thread t = new Thread(jobKiller);
        allDeleteThread.add(t);
        t.start();
      }
    }

    if (tempInsts.size() > 0) {
      JobKiller jobKiller = new JobKiller();
      jobKiller.setHistoryJobs(tempInsts);
      Thread t = new Thread(jobKiller);
      allDeleteThread.add(t);
      t.start();
    }

    // Waits for every killer thread; interruptions are ignored, so a thread that was being awaited
    // when interrupted is not joined again.
    for (Thread tempThread : allDeleteThread) {
      try {
        tempThread.join();
      } catch (InterruptedException ex) {

      }
    }
  }

  /**
   * Same batching with 10 tables per thread, widened once there are more than 300 tables. For
   * example, 25 prefixed tables run as threads of 11, 11 and 3.
   */
  static public void deleteAllTempTables(List<String> aliveTables) {

    if (aliveTables == null || aliveTables.size() == 0) {
      return;
    }

    int tableNumberPerThread = 10;
    if (aliveTables.size() * 1.0 / tableNumberPerThread > maxThreadNumber) {
      tableNumberPerThread = aliveTables.size() / maxThreadNumber;
    }

    // Registers any untracked names first, appending them to the table history file before
    // deletion starts.
    for (String tmpTable : aliveTables) {
      modifyOdpsTempTable(tmpTable, true);
    }

    List<String> tempTables41Thread = new LinkedList<String>();
    List<Thread> allDeleteThread = new LinkedList<Thread>();
    for (String tableName : aliveTables) {
      if ( !isTempTableFormat(tableName)) {
        continue;
      }
      tempTables41Thread.add(tableName);
      if (tempTables41Thread.size() > tableNumberPerThread) {
        List<String> tempTables2Delete = new LinkedList<String>();
        tempTables2Delete.addAll(tempTables41Thread);
        tempTables41Thread.clear();
        TempTableDeleter tableDeleter = new TempTableDeleter();
        tableDeleter.setTempTables(tempTables2Delete);
        Thread t = new Thread(tableDeleter);
        allDeleteThread.add(t);
        t.start();
      }
    }

    if (tempTables41Thread.size() > 0) {
      TempTableDeleter tableDeleter = new TempTableDeleter();
      tableDeleter.setTempTables(tempTables41Thread);
      Thread t = new Thread(tableDeleter);
      // Only the leftover batch's thread is named; full batches keep default thread names.
      t.setName("killTableThread");
      allDeleteThread.add(t);
      t.start();
    }

    for (Thread tempThread : allDeleteThread) {
      try {
        tempThread.join();
      } catch (InterruptedException ex) {

      }
    }
  }
}
