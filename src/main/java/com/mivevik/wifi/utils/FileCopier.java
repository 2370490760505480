/*
 * File helpers: put text on the clipboard, copy a folder tree without overwriting, delete one
 * file, and open a file in a viewer picked by MIME type. copyFiles walks fromDir with listFiles,
 * mirrors each subfolder by calling itself and streams each new file through copyFile. openFile
 * takes the type from the name's extension and starts an ACTION_VIEW intent.
 */
package com.mivevik.wifi.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {

    /**
     * Puts the text on the clipboard.
     */
    public static void copy(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "path" describes the clip and is not part of the pasted text.
        clipboard.setPrimaryClip(ClipData.newPlainText("path", text));
    }

    /**
     * Copies every file below fromDir into the same place below toDir. Files toDir already holds
     * are kept, and a missing fromDir copies nothing.
     */
    public static void copyFiles(String fromDir, String toDir) {
        File[] files = new File(fromDir).listFiles();
        // A missing or unreadable source gives null and returns before toDir is created.
        if (files == null) {
            return;
        }
        // mkdirs also creates missing parents of toDir and leaves an existing folder alone.
        new File(toDir).mkdirs();
        for (File file : files) {
            File target = new File(toDir, file.getName());
            if (file.isDirectory()) {
                copyFiles(file.getPath(), target.getPath());
            } else if (!target.exists()) {
                try {
                    copyFile(file, target);
                } catch (IOException e) {
                    // A failed file is logged and the loop goes on with the rest.
                    Logger.error("FileCopier", "copy failed: " + e);
                }
            }
        }
    }

    private static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            // Streams 8 KB at a time so a large file is never held whole; read gives -1 at the end
            // of the file.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Deletes one file or an empty folder and returns false when nothing was deleted.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Opens the file in an app that views its MIME type, taken from the file name's extension.
     */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        String name = file.getName();
        // Without a dot, lastIndexOf gives -1 and the whole name becomes the extension;
        // "Photo.JPG" yields "jpg".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no matching app only a log line is written; the user sees nothing.
            Logger.error("FileCopier", "no app opens " + type);
        }
    }
}
