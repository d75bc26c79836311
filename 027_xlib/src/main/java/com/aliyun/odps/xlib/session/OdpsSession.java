/*
 * Process-wide holder for one ODPS client. The first init stores it, runs XLibSession.init and
 * starts the history cleaner thread; if that fails the client is cleared so init can be retried,
 * and a later init with a client that OdpsUtil.compareOdps finds different is rejected. The other
 * static methods use the stored client for project lookups and table listing, and the class also
 * keeps a global lifecycle guarded by lock, a settings map and the version used in the user agent.
 */
package com.aliyun.odps.xlib.session;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Project;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableFilter;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.xlib.util.OdpsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OdpsSession {
	
	private static Odps sOdps = null;
	private static HashMap<String, Project> projectList = new HashMap<String, Project>();
	/**
	 * Guards writes to GLOBALLIFYCYCLE.
	 */
	public static Lock lock = new ReentrantLock();
	/**
	 * Accepted values are -1 or any positive number; setGLOBALLIFYCYCLE rejects 0 and other
	 * negatives.
	 */
	private static long GLOBALLIFYCYCLE = -1;
	private static String XLIB_VERSION = null;
	private static Map<String,String> settings = null;

	public static void init(Odps odps) throws OdpsException, Exception {
		OdpsUtil.checkOdps(odps);
		// Only the first successful init stores a client and starts the cleaner; a repeat call
		// with a matching client does nothing.
		if (sOdps == null) {
			sOdps = odps;
			try{
				XLibSession.init();
				HistoryJobsCleanerThread hjCleaner = new HistoryJobsCleanerThread();
		        Thread t = new Thread(hjCleaner);
		        t.setName("cleanHistoryThread");
		        t.start();
			}catch(Exception ex){
				// Resetting to null lets a later init call try again.
				sOdps = null;
				throw ex;
			}
		} else if(!OdpsUtil.compareOdps(odps,sOdps)) {
			throw new OdpsException("please use origin project!");
		}
	}
	
	public static void init(String odps_ENDPOINT, String odps_ACCESS_ID, String odps_ACCESS_KEY,
			String projectName) throws OdpsException, Exception {
		  init(odps_ENDPOINT, odps_ACCESS_ID, odps_ACCESS_KEY, projectName, null, -1);
	}
	
	public static void init(String odps_ENDPOINT, String odps_ACCESS_ID, String odps_ACCESS_KEY,
			String projectName, String proxyHost, int proxyPort) throws OdpsException, Exception {
		// Endpoint and project name are trimmed; the access id and key are passed unchanged.
		odps_ENDPOINT = odps_ENDPOINT.trim();
		projectName = projectName.trim();

		AliyunAccount account = new AliyunAccount(odps_ACCESS_ID, odps_ACCESS_KEY);
		Odps odps = new Odps(account);
		odps.setDefaultProject(projectName);
		odps.setEndpoint(odps_ENDPOINT);
		// With no version found the agent is just "XLib/".
		odps.setUserAgent("XLib/" + GetXLibVersion());
		init(odps);
	}
	
	public static Odps getOdps() {
		return sOdps;
	}
	
	public static Project getProject() throws OdpsException {
		return sOdps.projects().get(sOdps.getDefaultProject());
	}

	public static String getPROJECT_NAME() {
		return sOdps.getDefaultProject();
	}

	/**
	 * The map is rebuilt from scratch: each name is trimmed and looked up, and empty entries and
	 * the default project are left out.
	 */
	public static void refreshProjects(String[] projNames) throws OdpsException {
		projectList.clear();
		for (int i = 0; i < projNames.length; i++) {
			String projName = projNames[i].trim();
			if (projNames[i].isEmpty() || projNames[i].equals(sOdps.getDefaultProject())) {
				continue;
			}
			Project proj = sOdps.projects().get(projName);
			projectList.put(projName, proj);
		}
	}

	public static String[] getProjectNames() {
		return projectList.keySet().toArray(new String[projectList.keySet().size()]);
	}

	public static List<String> listTableNames() throws Exception {
		return listTableNames(sOdps.getDefaultProject());
	}

	public static List<String> listTableNames(String projName) throws Exception {
		ArrayList<String> namelist = new ArrayList<String>();
		Iterator<Table> iter = sOdps.tables().iterator(projName);
		while (iter.hasNext()) {
			namelist.add(iter.next().getName());
		}
		return namelist;
	}

	public static List<String> listTableNames(String projName, String prefix)
			throws Exception {
		ArrayList<String> namelist = new ArrayList<String>();
		TableFilter filter = new TableFilter();
		// The filter name restricts the listing to tables matching the given prefix.
		filter.setName(prefix);
		Iterator<Table> iter = sOdps.tables().iterator(projName, filter);
		while (iter.hasNext()) {
			namelist.add(iter.next().getName());
		}
		return namelist;
	}

	public static long getGLOBALLIFYCYCLE() {
		return GLOBALLIFYCYCLE;
	}

	public static void setGLOBALLIFYCYCLE(long GLOBALLIFYCYCLE) throws Exception {
		lock.lock();
		try{
			if(GLOBALLIFYCYCLE > 0 || GLOBALLIFYCYCLE == -1){
				OdpsSession.GLOBALLIFYCYCLE = GLOBALLIFYCYCLE;
			}else{
				throw new Exception("Unvalid global lifycycle.");
			}
		}finally{
			lock.unlock();
		}
	}

	public static void setSetting(Map<String,String> st){

		settings = st;

		if(settings != null){

			// Removing through the iterator avoids ConcurrentModificationException; the caller's
			// map itself loses its null-valued keys.
			Iterator it = settings.keySet().iterator();
			while(it.hasNext()){

				if(settings.get(it.next()) == null){
					it.remove();//删除空值key

				}
			}
		}
	}

	public static Map<String,String> getSettings(){

		return settings;
	}
	
	/**
	 * The version is read from /version.properties once and cached; when the file or property is
	 * missing, "" is cached, so the file is not read again.
	 */
	private static String GetXLibVersion()
	{
		if(null==XLIB_VERSION)
		{
			try
			{
				InputStream in = Object.class.getResourceAsStream("/version.properties");
				if(in != null)
				{
					Properties p = new Properties();
					p.load(in);
					XLIB_VERSION = p.getProperty("version");
				}
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
	  
		if(XLIB_VERSION == null) XLIB_VERSION = "";
		
		return XLIB_VERSION;
	}
}
