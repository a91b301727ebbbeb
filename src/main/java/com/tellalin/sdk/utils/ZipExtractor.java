package com.tellalin.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder, keeping the entries' sub folders and overwriting files of the
 * same name. The zip file itself is left in place.
 */
public class ZipExtractor {

    private final String zipPath;
    private final String targetDir;

    public ZipExtractor(String zipPath, String targetDir) {
        this.zipPath = zipPath;
        this.targetDir = targetDir;
    }

    /**
     * The zip file is read once from start to end. An I/O error stops extraction and leaves the
     * files written so far.
     */
    public void extract() throws IOException {
        File target = new File(targetDir);
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names keep their folder parts, so a file lands under the matching sub
                // folder of the target.
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made here too, because a file entry may come before its
                    // folder entry, or have none.
                    file.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(file);
                    try {
                        int length;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // zip.
                        while ((length = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, length);
                        }
                    } finally {
                        os.close();
                    }
                }
                // Moves on to the next entry.
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }
}
