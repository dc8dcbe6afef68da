/*
 * Writes the given files into one zip archive at outputPath as soon as the object is constructed.
 * Each file becomes a flat entry named after the part of its path that follows the last "/", and
 * its bytes are copied in 2048-byte chunks. Any failure is only logged, so the caller cannot tell
 * a partial archive from a complete one.
 */
package com.meldevex.carautobt.unlock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipArchiver {
    private static final Logger log = Logger.getLogger(ZipArchiver.class);
    private String[] files;
    private String outputPath;

    public ZipArchiver(String[] files, String outputPath) {
        this.files = files;
        this.outputPath = outputPath;

        writeZip();
    }

    private void writeZip() {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try  {
            FileOutputStream dest = new FileOutputStream(outputPath);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[2048];

            // An empty array yields an archive with no entries.
            for (int i = 0; i < files.length; i++) {
                System.out.println("Adding: " + files[i]);
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, 2048);
                // Example: "/sdcard/logs/a.txt" becomes entry "a.txt". Two inputs with the same
                // file name in different folders make putNextEntry throw a duplicate-entry
                // ZipException, which ends the archive at that point.
                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        } catch (Exception e) {
            log.debug("Exception", e);
        } finally {
            // Closing again after the success path is harmless.
            try {
                if (origin != null) origin.close();
                if (out != null) out.close();
            } catch (Exception e) {
                log.debug("Exception", e);
            }
        }

    }
}
