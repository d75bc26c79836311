/*
 * Cleans up after other sessions: it claims their job and temp-table history files by renaming
 * them with a "_bak" suffix, skipping this session's own files. Each claimed file is read as a
 * toggle list in which a name seen an even number of times cancels out. The names left are
 * filtered down to those still alive on the server, passed to XLibSession to kill jobs and drop
 * tables, and then the claimed files and both folders are deleted. Any exception escaping a step
 * ends run silently and skips the later steps. getAllRunningIns and getAllTempTableString report
 * the resulting lists.
 */
package com.aliyun.odps.xlib.session;

import com.aliyun.odps.Instance;
import com.aliyun.odps.InstanceFilter;
import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HistoryJobsCleanerThread implements Runnable {
	
    /**
     * Renamed job history files claimed by this run; setMoveFiles can replace the list before run
     * starts.
     */
    private List<File> hisJobFiles = new LinkedList<File>();
    private List<OdpsTaskInst> historyJobs = new LinkedList<OdpsTaskInst>();
    /**
     * Temp table names left over from other sessions; replaced by the filtered list in
     * generatAliveTables.
     */
    private List<String> aliveTables = new LinkedList<String>();
    private List<File> hisTableFiles = new LinkedList<File>();
    private OdpsTaskInst oneJob;
      
    @Override
    public void run() { 
        try {
            // Renaming happens before reading, so a file claimed here is not also claimed by
            // another cleaner running at the same time.
            generateJobFiles();
            generateTempTableFiles();
            generatAliveTables();
            
            generatAliveJobs();
            // Kill and drop are requested before the record files are deleted.
            XLibSession.killAllHistoryJobs(historyJobs);
            XLibSession.deleteAllTempTables(aliveTables);
            cleanHistoryJobFiles();
            cleanHistoryTableFiles();
            // File.delete on a directory only succeeds when it is empty, so a folder still holding
            // files stays in place; delete reports this by returning false rather than throwing.
            deleteHistoryJobFolder();
            deleteHistoryTmpTableFolder();
        } catch (Exception ex) {
        } 
    }
    
    private void cleanHistoryJobFiles() {
        for (File file : hisJobFiles) {
            try {
                file.delete();
            } catch (Exception ex) {
            }
        }
    }
    
    private void cleanHistoryTableFiles() {
        for (File file : hisTableFiles) {
            try {
                file.delete();
            } catch (Exception ex) {
            }
        }
    }
    
    private void deleteHistoryJobFolder() {
        
        File file = new File(XLibSession.getJobHistoryFolderPath());
        try {
            file.delete();
        } catch (Exception ex) {
        }
    }
    
    private void deleteHistoryTmpTableFolder() {
        
        File file = new File(XLibSession.getTableHistoryFolderPath());
        try {
            file.delete();
        } catch (Exception ex) { 
        }
    }
    
    private void generatAliveJobs() {
        
        // Jobs of one file are gathered here, added to historyJobs only when some remain, and then
        // cleared for the next file.
        List<OdpsTaskInst> tempJobs = new LinkedList<OdpsTaskInst>();
        Date earliestTime = new Date();
        for (File file : hisJobFiles) { 
            
            try {
                BufferedReader bw = new BufferedReader(new FileReader(file.getPath()));
                String line = null;
                while ((line = bw.readLine()) != null) {
                    
                    oneJob = new OdpsTaskInst(line, null);
                    
                    // A second occurrence of a job (by equals) cancels the first; with lines a, b,
                    // a only b is kept.
                    if (tempJobs.contains(oneJob)) {
                       tempJobs.remove(oneJob);
                       continue; 
                    }
                    
                    tempJobs.add(oneJob);
                }
                
                bw.close();
                
            } catch(Exception ex) {
                continue;
            }
            
            // A file whose entries all cancel out adds no jobs and does not move earliestTime.
            if (tempJobs.size() == 0) {
                continue;
            }
            
            historyJobs.addAll(tempJobs);
            // The name minus "history", split on "_", gives year, month and day in its first three
            // pieces, joined as yyyy-mm-dd for java.sql.Date.valueOf; a name not in that form
            // throws and ends run through its catch.
            String[] dateInfo = file.getName().replace("history", "").split("_");
            String date = dateInfo[0] + "-" + dateInfo[1] + "-" + dateInfo[2];
            Date createDate = java.sql.Date.valueOf(date);
            // earliestTime starts at now and moves back to the oldest file date, so the server
            // query covers every claimed file.
            if (earliestTime.after(createDate)) {
                earliestTime = createDate;
            }
            tempJobs.clear();
        }
        
        // 如果历史任务记录较少，则没有必要再去判断历史任务是否存活，这样可以节省CPU
        if (historyJobs.size() >= 50) {
            
            // Below 50 jobs every remaining job is kept without asking the server; from 50 up,
            // only those present among RUNNING and SUSPENDED instances since earliestTime are
            // kept.
            InstanceFilter f = new InstanceFilter();      
            f.setStatus(Instance.Status.RUNNING);
            f.setFromTime(earliestTime);
            Iterator<Instance> it = OdpsSession.getOdps().instances().iterator(f);
            List<Instance> liveJobs = new LinkedList<Instance>();
            while(it.hasNext())
            {
                liveJobs.add(it.next());
            }
             
            f.setStatus(Instance.Status.SUSPENDED);
            it = OdpsSession.getOdps().instances().iterator(f);
            while(it.hasNext())
            {
                liveJobs.add(it.next());
            }
            
            // retainAll keeps a job only when the live list contains it by equals.
            historyJobs.retainAll(liveJobs);
        }
    }

    private void generatAliveTables() {
        
        List<String> tempTables = new LinkedList<String>();
        
        for (File file : hisTableFiles) {
            
            try {
                BufferedReader bw = new BufferedReader(new FileReader(file.getPath()));
                String line = null;
                while ((line = bw.readLine()) != null) {
                    
                    // Same toggle rule as for jobs: a table name listed twice cancels out.
                    if (tempTables.contains(line)) {
                       tempTables.remove(line);
                       continue; 
                    }
                    
                    tempTables.add(line);
                }
                
                bw.close();
                
            } catch(Exception ex) {
                continue;
            }
            
            aliveTables.addAll(tempTables);
            tempTables.clear();
        }
        
        List<String> allTables = new LinkedList<String>();
        // From 50 names up, one listing of all tables is used; if that listing fails, allTables
        // stays empty and retainAll removes every name.
        if (aliveTables.size() >= 50) {
            try {
                allTables = OdpsSession.listTableNames();
            }catch(Exception ex) {
            }

            aliveTables.retainAll(allTables);
        }else{
            // Below 50 names each table is checked on its own; a failing check counts as not
            // existing.
            for(String tempTableName : aliveTables){
                try{
                    if(OdpsTable.exists(tempTableName)){
                        allTables.add(tempTableName);
                    }
                }catch(Exception ex){
                }
            }
            aliveTables = allTables;
        }
    }
    
    /**
     * Replaces the list that generateJobFiles appends its renamed files to.
     */
    public void setMoveFiles(List<File> moveFiles) {
        hisJobFiles = moveFiles;
    }
    
    public synchronized String getAllRunningIns() throws InterruptedException {
        StringBuilder sbu = new StringBuilder();
        for(OdpsTaskInst inst : historyJobs) {
            String instName = inst.name;
            sbu.append(instName);
            sbu.append("\n");
        }
        return sbu.toString();
    }
    
    public synchronized String getAllTempTableString() throws InterruptedException {
        StringBuilder sbu = new StringBuilder();
        for(String tempTableName : aliveTables) {
            sbu.append(tempTableName).append("\n");
        }
        return sbu.toString();
    }
    
    private void generateJobFiles() {
        
        File historyFolder = new File(XLibSession.getJobHistoryFolderPath());
        if (!historyFolder.exists()) return;
        
        File[] historys = historyFolder.listFiles();
        for(int i = 0 ; i < historys.length; ++i) {
            // This session's own history file, which XLibSession.init has just made, is not claimed.
            if (historys[i].equals(new File(XLibSession.getJobHistoryPath()))) continue;
            try {
                
                // The "_bak" name marks the file as claimed; a failed rename (returning false)
                // leaves it for another cleaner.
                File file = new File(historys[i].getPath() + "_bak");
                if(historys[i].renameTo(file)){
                    hisJobFiles.add(file);  
                }
                
            //捕获重命名失败的情况，防止整个线程退出
            } catch (Exception ex) {
            }
        }
    }
    
    private void generateTempTableFiles() {
        
        File historyFolder = new File(XLibSession.getTableHistoryFolderPath());
        File[] historys = historyFolder.listFiles();
        // listFiles returns null when the folder is missing or not a directory, in which case no
        // table files are claimed.
        if (historys == null) return;
        for(int i = 0 ; i < historys.length; ++i) {
            if (historys[i].equals(new File(XLibSession.getTableHistoryPath()))) continue;
            try {
                
                File file = new File(historys[i].getPath() + "_bak");
                if(historys[i].renameTo(file)){
                    hisTableFiles.add(file);  
                }
                
            } catch (Exception ex) {
            }
        }
    }  
}
