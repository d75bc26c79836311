/*
 * Static helpers for the debugger: 4-byte int conversion for frame lengths, local port
 * reservation, port range parsing and random debug ids. Port reservation combines an in-process
 * set, inUsePorts, with an optional lock file per port in a folder under the working directory.
 * isLocalPortAvailable both tests and reserves a port. Each reservation should later be undone
 * with releaseLocalPort, which clears both the set entry and any lock file.
 */
package com.aliyun.odps.debugger;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class DebugUtils {

    /**
     * When set, a free port is additionally reserved through a lock file in the portLocks folder.
     */
    public static boolean local_stress_test_mode = false;

    /**
     * ByteBuffer defaults to big-endian, so 258 becomes {0, 0, 1, 2}; bytesToInt reverses this.
     */
    public static byte[] intToBytes(int x) {
        return ByteBuffer.allocate(4).putInt(x).array();
    }

    /**
     * Expects exactly 4 bytes: more overflow the buffer on put, and fewer make getInt fail after
     * flip.
     */
    public static int bytesToInt(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).put(bytes);
        byteBuffer.flip();
        return byteBuffer.getInt();
    }

    /**
     * Ports handed out by isLocalPortAvailable in this process; a port stays here until
     * releaseLocalPort removes it.
     */
    public static Set<Integer> inUsePorts = new HashSet<>();
    public static final int DEBUG_ID_SIZE = 12;

    public static void releaseLocalPort(int localPort){
        synchronized(inUsePorts){
            inUsePorts.remove(localPort);
        }
        unLockPortAsFile(localPort);
    }

    /**
     * A port that is already reserved is refused at once, without probing the socket.
     */
    public synchronized static boolean isLocalPortAvailable(int port) throws DebugException {
        if (inUsePorts.contains(port)){
            return false;
        }

        Socket s = null;
        try {
            // A successful connect means something already listens on the port, so the port is
            // reported busy.
            s = new Socket("localhost", port);
            return false;
        } catch (IOException e) {
            inUsePorts.add(port);
            if(!local_stress_test_mode){
                return true;
            }
            // In stress test mode the result also depends on creating the lock file, which lets
            // separate processes sharing the working directory avoid the same port.
            return lockPortAsFile(port);
        }finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public synchronized static boolean lockPortAsFile(int port) throws DebugException {
        try {
            // The lock folder is resolved against the current working directory and created on
            // first use.
            File folder = Paths.get(Paths.get("").toAbsolutePath().toString(), CommonConstants.PORT_LOCK_FOLDER_NAME).toFile();
            if (!folder.exists()) {
                folder.mkdir();
            }
            File file = Paths.get(folder.toString(), String.valueOf(port)).toFile();
            // createNewFile returns false when the file already exists, so only the first caller
            // gets true for a given port.
            return file.createNewFile();
        } catch (IOException e) {
            throw new DebugException("Port: IOException when create portLock file: " + e.getMessage());
        }
    }

    /**
     * A lock file that is already absent counts as unlocked, so this returns true.
     */
    public synchronized static boolean unLockPortAsFile(int port) {
        File file = Paths.get(Paths.get("").toAbsolutePath().toString(), CommonConstants.PORT_LOCK_FOLDER_NAME, String.valueOf(port)).toFile();
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * "5000-5002" yields {5000, 5001, 5002} and "5007" yields {5007}; non-numeric parts throw
     * NumberFormatException, which is not wrapped.
     */
    public static int[] parsePortRange(String portRangeString) throws DebugException {
        // A leading dash, as in "-5", splits into an empty first part, so parseInt fails on it.
        String[] portStartEnd = portRangeString.split("-");
        if (portStartEnd.length != 1 && portStartEnd.length != 2) {
            throw new DebugException("[Configuration] format error: port_range: " + portRangeString);
        }

        if (portStartEnd.length == 1) {
            return new int[]{Integer.parseInt(portStartEnd[0])};
        } else {
            int start = Integer.parseInt(portStartEnd[0]);
            int end = Integer.parseInt(portStartEnd[1]);
            if (start > end) {
                throw new DebugException("[Configuration] value error: port_range: " + portRangeString);
            }

            // Both ends are inclusive: 5000 to 5002 gives 3 entries.
            int[] ports = new int[end - start + 1];
            for (int i = start; i <= end; i++) {
                ports[i - start] = i;
            }
            return ports;
        }
    }

    /**
     * Builds 12 characters from 36 symbols chosen with Math.random; uniqueness is not checked.
     */
    public static String generateRandomDebugId() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        char[] array = new char[DEBUG_ID_SIZE];
        for(int i=0;i<DEBUG_ID_SIZE; i++){
            array[i] = alphabet.charAt((int)(Math.random() * alphabet.length()));
        }
        return new String(array);
    }
}
