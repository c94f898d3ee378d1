/*
 * Supplies the recovery steps for TivGuid's loader. Two parsers pull a library's absolute path out
 * of UnsatisfiedLinkError messages, returning null when their pattern is absent, which the caller
 * treats as unrecoverable. createTempLibraryName then copies that library into a numbered
 * subdirectory of a libtemp directory beside it and returns the copy's path. The copies and the
 * directories it creates are registered for deletion at JVM exit.
 */
package com.syrerio.srm.guid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TivGuidLoaderHelper
{

    private static final int BUFFER_SIZE = 1024;
    private static final String LIB_TEMP_DIR = "libtemp";

    private static final String BEGIN_PATTERN = "Native Library";
    private static final String END_PATTERN = "already loaded in another classloader";

    private static final String SE_PATTERN = "cannot restore segment prot after reloc";
    private static final String CL_PATTERN = "Can't load ";

    static String parseLibNameFromAlreadyLoadedMessage(String message)
    {
        String libAbsolutePath = null;
        if (message != null) {
            int beginIndex = message.indexOf(BEGIN_PATTERN);
            int endIndex = message.indexOf(END_PATTERN);
            // Requiring begin before end keeps substring from throwing; e.g. "Native Library
            // /opt/x/libtivguid.so already loaded in another classloader" yields
            // "/opt/x/libtivguid.so" after trimming.
            if (beginIndex != -1 && endIndex != -1 && beginIndex < endIndex) {
                beginIndex += BEGIN_PATTERN.length();
                libAbsolutePath = message.substring(beginIndex, endIndex);
                libAbsolutePath = libAbsolutePath.trim();
            }
        }

        return libAbsolutePath;
    }

    static String parseLibNameSELinuxMessage(String message)
    {
        String libAbsolutePath = null;
        if (message != null) {
            int beginIndex = message.indexOf(CL_PATTERN);
            if (beginIndex != -1) {
                beginIndex += CL_PATTERN.length();
                // Everything after the prefix up to the end of the message is taken, so "Can't
                // load /a/b.so" gives "/a/b.so".
                libAbsolutePath = message.substring(beginIndex);
                libAbsolutePath = libAbsolutePath.trim();
            }
            if (libAbsolutePath == null) {
                // otherwise take the path before the first ':' of the relocation message
                beginIndex = message.indexOf(SE_PATTERN);
                if (beginIndex != -1) {
                    // Here the path is assumed to start the message, as in "/a/b.so: cannot
                    // restore segment prot after reloc: ..." which gives "/a/b.so".
                    beginIndex = 0;
                    int endIndex = message.indexOf(":");
                    if (endIndex != -1) {
                        libAbsolutePath = message.substring(beginIndex, endIndex);
                        libAbsolutePath = libAbsolutePath.trim();
                    }
                }
            }
        }

        return libAbsolutePath;
    }

    static void copyToTempLibrary(String srcPath, String destPath) throws IOException
    {
        // Opened outside the try; if opening the destination then throws, the finally block still
        // closes this channel.
        FileChannel srcChannel = new FileInputStream(srcPath).getChannel();
        FileChannel destChannel = null;

        try {
            destChannel = new FileOutputStream(destPath).getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            while (srcChannel.read(buffer) != -1) {
                // flip exposes the bytes just read for writing, and clear resets the buffer for
                // the next read.
                buffer.flip();
                destChannel.write(buffer);
                buffer.clear();
            }
        } finally {
            if (srcChannel != null) {
                srcChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
        }
    }

    static String createTempLibraryName(String absolutePath) throws IOException
    {
        File realLib = new File(absolutePath);
        File mainLibTempDir = new File(realLib.getParentFile(), LIB_TEMP_DIR);
        File currentTempDir = null, libTempFile = null;
        String libName = realLib.getName();
        // Takes the first index whose directory is missing or lacks this file name; e.g. if
        // libtemp/0 holds the library and libtemp/1 does not exist, libtemp/1 is used.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            currentTempDir = new File(mainLibTempDir, Integer.toString(i));
            libTempFile = new File(currentTempDir, libName);
            if (!currentTempDir.exists() || !libTempFile.exists()) {
                break;
            }
        }
        // Delete-on-exit runs in reverse registration order, so registering this first makes it
        // the last deletion attempted, after its contents.
        mainLibTempDir.deleteOnExit();
        // mkdirs also creates libtemp when missing; an existing directory being reused is not
        // registered for deletion here.
        if (!currentTempDir.exists()) {
            currentTempDir.mkdirs();
            currentTempDir.deleteOnExit();
        }
        copyToTempLibrary(realLib.getAbsolutePath(), libTempFile.getAbsolutePath());
        // schedule to delete the file from the disk after the process exits;
        // the directories are only removed if they are empty by then
        libTempFile.deleteOnExit();
        return libTempFile.getAbsolutePath();
    }

}
