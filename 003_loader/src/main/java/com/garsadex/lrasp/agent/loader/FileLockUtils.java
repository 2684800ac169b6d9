/*
 * Provides cross-process mutual exclusion by holding an operating-system lock on a file through
 * one shared instance. addLock creates the file if needed, opens it read-write and keeps the file,
 * channel and lock in fields so the lock stays held; deleteLock releases them and removes the
 * file. isLocked probes a path with its own short-lived handles and never touches those fields.
 */
package com.garsadex.lrasp.agent.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLockUtils {

    /**
     * Created on the first getInstance call and reused after that, so the fields below describe
     * one held lock at a time.
     */
    private static FileLockUtils INSTANCE = null;

    public static FileLockUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FileLockUtils();
        }
        return INSTANCE;
    }

    /**
     * Kept open while the lock is held, since closing the file or its channel also releases the
     * lock.
     */
    private RandomAccessFile randomAccessFile;
    private FileChannel fileChannel;
    private FileLock fileLock;

    private FileLockUtils() {
    }

    /**
     * Throws RuntimeException if the file cannot be created or opened, or if the lock is already
     * taken; on success the lock lasts until deleteLock or process exit.
     */
    public void addLock(String file) {
        File lockFile = new File(file);
        try {
            if (!lockFile.exists()) {
                if (!lockFile.createNewFile()) {
                    throw new RuntimeException("can't create lock in " + file);
                }
            }
            randomAccessFile = new RandomAccessFile(lockFile, "rw");
            fileChannel = randomAccessFile.getChannel();
        } catch (Exception e) {
            deleteLock(file);
            throw new RuntimeException("get lock file channel failed.", e);
        }
        if (null != fileChannel) {
            try {
                // tryLock returns null rather than blocking when another process holds the lock;
                // if this JVM already holds an overlapping lock, it throws instead and the catch
                // below handles it.
                fileLock = fileChannel.tryLock();
                if (null == fileLock) {
                    throw new RuntimeException("lock file has been occupied by other process");
                }
                lockFile.deleteOnExit();
            } catch (Exception e) {
                // The file is the holder's: only this side's handle is closed, the file stays.
                try {
                    randomAccessFile.close();
                } catch (IOException ignored) { //NOSONAR
                    // nothing
                }
                throw new RuntimeException("lock file failed.", e);
            }
        }
    }

    /**
     * Releases the lock, closes the channel and then closes the file, ignoring IOExceptions so
     * that every step still runs.
     */
    public void deleteLock(String file) {
        if (null != fileLock) {
            try {
                fileLock.release();
            } catch (IOException e) { //NOSONAR
                // nothing
            }
        }
        if (null != fileChannel) {
            try {
                fileChannel.close();
            } catch (IOException e) { //NOSONAR
                // nothing
            }
        }
        if (null != randomAccessFile) {
            try {
                randomAccessFile.close();
            } catch (IOException e) { //NOSONAR
                // nothing
            }
        }
        File lockFile = new File(file);
        if (lockFile.exists()) {
            lockFile.delete();
        }
    }

    /**
     * Returns true only when the file exists and a probe lock cannot be taken; a missing file or a
     * failure to open it counts as unlocked. For example, after addLock in this JVM, tryLock
     * throws OverlappingFileLockException and the result is true.
     */
    public boolean isLocked(String file) {
        File lockFile = new File(file);
        if (lockFile.exists()) {
            RandomAccessFile fileRandomAccessFile = null;
            FileChannel fileFileChannel = null;
            FileLock fileFileLock = null;
            try {
                fileRandomAccessFile = new RandomAccessFile(lockFile, "rw");
                fileFileChannel = fileRandomAccessFile.getChannel();
                try {
                    fileFileLock = fileFileChannel.tryLock();
                    return null == fileFileLock;
                } catch (Exception e) { //NOSONAR
                    // failing to take the lock counts as locked
                    return true;
                }
            } catch (FileNotFoundException e) {
                return false;
            } catch (Exception e) { //NOSONAR
                return false;
            } finally {
                // Releases a successful probe lock so that the check does not leave the file
                // locked itself.
                if (null != fileFileLock) {
                    try {
                        fileFileLock.release();
                    } catch (IOException e) { //NOSONAR
                        // nothing
                    }
                }
                if (null != fileFileChannel) {
                    try {
                        fileFileChannel.close();
                    } catch (IOException e) { //NOSONAR
                        // nothing
                    }
                }
                if (null != fileRandomAccessFile) {
                    try {
                        fileRandomAccessFile.close();
                    } catch (IOException e) { //NOSONAR
                        // nothing
                    }
                }
            }
        }
        return false;
    }
}
