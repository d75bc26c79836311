/*
 * Base for generators that turn one MetaOpInfo into text and save it to a file. Subclasses fill
 * metaBuffer in generate and report the target through getMetaDataPath; writeMetaData calls these
 * in that order, creates any missing parent folders and then writes the buffer, either replacing
 * or extending the file.
 */
package com.aliyun.odps.sqltask.dependency.localrun.meta.generator;

import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class MetaGenerator {

    public static Logger logger = ConsoleLogger.createLogger();
    public static String lineSeparator = System.getProperty("line.separator");

    protected MetaOpInfo metaOpInfo;
    /**
     * Accumulates generated text and is never cleared, so calling generate twice on one instance
     * repeats the content.
     */
    protected StringBuilder metaBuffer = new StringBuilder();

    public MetaGenerator(MetaOpInfo metaOpInfo) {
        this.metaOpInfo = metaOpInfo;
    }

    /**
     * write meta data to file;
     */
    public void writeMetaData() {
        writeMetaData(false);
    }

    /**
     * write meta data;
     * overwrite or append
     */
    public void writeMetaData(boolean append) {
        // generate must run before getMetaDataPath because subclasses set the path while
        // generating.
        generate();
        String metaPath = getMetaDataPath();
        File metaDir = new File(metaPath).getParentFile();
        if (!metaDir.exists()) {
            metaDir.mkdirs();
        }
        try {
            // FileWriter's append flag decides between adding to an existing file and replacing
            // it; write errors are printed and swallowed.
            PrintWriter writer = new PrintWriter(new FileWriter(metaPath, append));
            writer.write(metaBuffer.toString());
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getContent() {
        return metaBuffer.toString();
    }

    /**
     * generate meta
     */
    public abstract void generate();

    /**
     * get meta data path;
     */
    public abstract String getMetaDataPath();
}
