/*
 * Creates and lists local-run instances. create turns an SQLTask into a LocalSQLTask by
 * reflection, tags it with run properties, wraps it in a live LocalInstance and starts it.
 * iterator rebuilds stored-mode instances from the localInstance.json files under the workspace
 * directory. Only SQL tasks can be created; lookup by id and job-based creation return null.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.aliyun.odps.Job;
import com.aliyun.odps.Task;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.InstancesEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.task.SQLTask;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalInstances implements InstancesEx {
    private LocalOdps odps;

    public LocalInstances(LocalOdps odps) {
        this.odps = odps;
    }

    /**
     * Instantiates clz through its no-argument constructor and copies name, comment and properties
     * into fields declared on its direct superclass. clz must therefore extend the class that
     * holds those fields, and the fields must be writable from here; any reflection failure is
     * wrapped in StudioOdpsException.
     */
    private <T> T convertTask(Task task, Class<T> clz) throws StudioOdpsException {
        try {
            T localTask = clz.newInstance();
            Class parent = clz.getSuperclass();
            Field nameField = parent.getDeclaredField("name");
            nameField.set(localTask, task.getName());

            Field commentField = parent.getDeclaredField("comment");
            commentField.set(localTask, task.getComment());

            Field propertiesField = parent.getDeclaredField("properties");
            propertiesField.set(localTask, task.getProperties());

            return localTask;
        } catch (Exception e) {
            throw new StudioOdpsException(e);
        }
    }

    @Override
    public InstanceEx create(String projectName, Task innerTask, Integer priority, String runningCluster, String jobName) throws StudioOdpsException {
        if (innerTask instanceof SQLTask) {
            LocalSQLTask task = convertTask(innerTask, LocalSQLTask.class);
            task.setQuery(((SQLTask) innerTask).getQuery());
            // A null priority becomes the string null through String.valueOf.
            task.setProperty("priority", String.valueOf(priority));
            task.setProperty("cluster", runningCluster);
            task.setProperty("jobName", jobName);
            // The project property comes from the odps default project, not from the projectName
            // argument.
            task.setProperty("project", odps.getDefaultProject());

            LocalInstance localInstance = new LocalInstance(odps, task);
            // start() runs after the instance wraps the task; while the task runs, the returned
            // instance reads its status from the task.
            task.start();
            return localInstance;
        }
        throw new StudioOdpsException("task type not supported.");
    }

    @Override
    public InstanceEx get(String instId) throws StudioOdpsException {
        return null;
    }

    @Override
    public InstanceEx create(Job job) throws StudioOdpsException {
        return null;
    }

    @Override
    public Iterator<InstanceEx> iterator() {
        String workPath = Paths.get(LocalRunConfigs.getRootPath(), "workspace").toString();
        File file = new File(workPath);
        List<InstanceEx> list = new ArrayList<>();
        Gson gson = new Gson();

        // listFiles also returns null when the path is not a directory or cannot be read.
        File[] insFiles = file.listFiles();
        // no workspace yet means no saved local instances
        if(insFiles == null){
            return list.iterator();
        }

        for(File insFile: insFiles){
            // Each entry in the workspace is treated as one instance directory; entries without
            // localInstance.json are skipped.
            String dataPath = Paths.get(insFile.getAbsolutePath(),"localInstance.json").toString();
            File dataFile = new File(dataPath);
            if(dataFile.exists()) {
                try(
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile),"UTF8"))
                ) {
                    StringBuffer result = new StringBuffer();
                    while (true){
                        // Lines are joined without separators, which keeps the JSON valid because
                        // JSON needs no line breaks between tokens.
                        String line = reader.readLine();
                        if(null == line){
                           break;
                        }
                        result.append(line);
                    }
                    LocalInstanceStorage storage = gson.fromJson(result.toString(), LocalInstanceStorage.class);
                    // A storage-backed instance, so every getter answers from the saved copy.
                    LocalInstance instance = new LocalInstance(storage);
                    list.add(instance);
                } catch (IOException e) {
                    // An unreadable file is printed and skipped, and the remaining files are still
                    // listed.
                    e.printStackTrace();
                }
            }
        }

        return list.iterator();
    }


}
