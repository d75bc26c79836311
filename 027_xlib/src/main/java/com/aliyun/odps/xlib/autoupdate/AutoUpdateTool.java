/*
 * Downloads an update archive from the portal over HTTP, saves it as a zip file under a
 * caller-given base directory, then unpacks its entries into that same directory. update drives
 * the sequence: getJarFormServer returns the body bytes or null, a null body yields a FAIL result,
 * and otherwise writeToLocal must run before autoUpdate because extraction reopens the file just
 * written. Exceptions from connecting, writing or unpacking are not caught in update and propagate
 * to the caller instead of becoming a FAIL result.
 */
package com.aliyun.odps.xlib.autoupdate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AutoUpdateTool {
	public static void main(String args[]){
		try {
			AutoUpdateTool tool = new AutoUpdateTool();
			update("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 项目下载和更新
	 * @param xlabhome 当前项目的根目录
	 * @return 更新结果
	 * @throws Exception
	 */
	public static UpdateRes update(String xlabhome) throws Exception{ 
		// UpdateRes starts as SUCCESS with an empty message, so only the null-download branch
		// needs to set the failure fields.
		UpdateRes res = new UpdateRes();
		byte[] buffer = getJarFormServer();
		if(buffer == null){
			res.status = UpdateRes.Status.FAIL;
			res.message = "更新失败！原因：从XLabPortal上下载jar包失败！";
		}else{
			writeToLocal(buffer,xlabhome);
			autoUpdate(xlabhome);
			res.status = UpdateRes.Status.SUCCESS;
			res.message = "更新成功！";
		}
		return res;
	}
	private static byte[] getJarFormServer() throws Exception{
		URL target = new URL(UpdateConstant.XLAB_PORTAL_DOWNLOAD_URL);
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "text/xml");
        conn.setRequestProperty("Accept", "text/xml");
        conn.setConnectTimeout(30*1000);
        conn.setReadTimeout(30*1000);
        conn.connect();

        // Anything other than HTTP success returns null
        int code = conn.getResponseCode();
        // Only 2xx codes read a body; redirects and errors return null, which update reports as a
        // download failure.
        boolean success = code >= 200 && code < 300;
        byte[] buffer = null;
        if (success) {
        	InputStream in = conn.getInputStream();
            int size = conn.getContentLength();
            // An unknown Content-Length (-1) reads the whole body at once; the loop below then
            // hits end of stream on its first read and stops.
            if (size < 0) {
                buffer = in.readAllBytes();
                size = buffer.length;
            } else {
                buffer = new byte[size];
            }
            int currLen = 0;
            int readLen = 0;
            // For a known length such as 5000, reads may return 4096 then 904 until currLen
            // reaches 5000; a stream that ends early breaks out and leaves the rest of the array
            // at zero.
            while (currLen < size) {
                readLen = in.read(buffer, currLen, size - currLen);
                if (readLen <= 0) {
                    break;
                }
                currLen += readLen;
            }
            in.close();
        }
        return buffer;
	}
	private static void writeToLocal(byte[] buffer ,String basepath) throws Exception{
		String filepath = basepath+"/"+UpdateConstant.LOCAL_ZIP_FILE_PATH;
		File newfile = new File(filepath);
		// FileOutputStream truncates any existing archive, so each update replaces the previous
		// download.
		OutputStream ops = new BufferedOutputStream(new FileOutputStream(newfile));
		ops.write(buffer);
		ops.close();
	}
	private static void autoUpdate(String basepath) throws Exception{
		String filepath = basepath+"/"+UpdateConstant.LOCAL_ZIP_FILE_PATH;  
        File file = new File(filepath);  
		ZipFile zipFile = new ZipFile(new File(filepath));
        // The trailing separator keeps the prefix check exact: a base of /opt/x becomes /opt/x/,
        // so a sibling such as /opt/xy/a does not match it.
        String basedir = new File(basepath + "/").getCanonicalPath();
        if (!basedir.endsWith(File.separator)) {
            basedir += File.separator;
        }
        OutputStream outputStream;
        Enumeration enumeration = zipFile.entries();
        ZipEntry zipEntry = null;
        while (enumeration.hasMoreElements()) {
            zipEntry = (ZipEntry) enumeration.nextElement();
            // Entry names are resolved against the base path, so a name like ../a canonicalizes to
            // a path outside basedir.
            File loadFile = new File(basepath+"/"+zipEntry.getName());
            // skip entries that would be extracted outside the base directory
            if (!loadFile.getCanonicalPath().startsWith(basedir)) {
                continue;
            }
            if (zipEntry.isDirectory()) {
                loadFile.mkdirs();
            } else {
                // Archives may list files without separate directory entries, so missing parents
                // are created before writing.
                if (!loadFile.getParentFile().exists()) {
                    loadFile.getParentFile().mkdirs();
                }
                outputStream = new BufferedOutputStream(new FileOutputStream(
                        loadFile));
                InputStream inputStream = zipFile.getInputStream(zipEntry);
                int length = 0;
                // Each entry is copied in 1024-byte chunks until read returns -1, overwriting any
                // existing file at that path.
                byte[] b = new byte[1024];
                if (inputStream != null) {
                    while ((length = inputStream.read(b, 0, 1024)) != -1) {
                        outputStream.write(b, 0, length);
                    }
                    inputStream.close();
                }
                outputStream.close();
            }
        }
	}
}
