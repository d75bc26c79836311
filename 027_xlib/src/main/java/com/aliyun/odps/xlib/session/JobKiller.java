/*
 * Stops each listed ODPS instance by name. Instances whose stop fails only because they are
 * already terminated are skipped quietly; other failures are collected and printed in one line
 * after the loop. A failure outside stop, such as a lookup error, ends the loop through the outer
 * catch. setHistoryJobs must be called before run.
 */
package com.aliyun.odps.xlib.session;

import com.aliyun.odps.Instance;

import java.util.List;

class JobKiller implements Runnable {
    
    private List<OdpsTaskInst> historyJobs;
    
    @Override
    public void run() {
        
        String instanceIdListStr = "";
        try {
            for(OdpsTaskInst inst : historyJobs) {
                
                String instName = inst.name;
                Instance jobInstance = OdpsSession.getOdps().instances().get(instName);
                try {
                    jobInstance.stop();
                    System.out.println("stop odps instance [ " + instName + " ] success.");
                }catch(Exception ex) {
                    if(ex.getMessage().contains("It is not allowed to set status from [Terminated] to [Terminated]")) {
                        continue;
                    }else{
                        instanceIdListStr += instName;
                        instanceIdListStr += " ";
                    }
                }
            }
            
        }catch (Exception ex) { 
        }
        
        if (!instanceIdListStr.isEmpty()) {
            System.out.println("stop odps instance [ stop instances { " + instanceIdListStr + " } failed. " + " ] failed.");
        }
    }
    
    public void setHistoryJobs(List<OdpsTaskInst> historyJobs) {
        this.historyJobs = historyJobs;
    }
}
