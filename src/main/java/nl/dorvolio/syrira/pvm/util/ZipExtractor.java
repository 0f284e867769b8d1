/*
 * Unpacks every entry of one zip archive under a given root directory. Each entry name is split on
 * "/", and the directories are created one level at a time before the file contents are copied. A
 * name with a ".." segment stops the whole extraction with UnsafeZipfileException, and entries
 * written before it stay on disk.
 */
package nl.dorvolio.syrira.pvm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.dorvolio.syrira.pvm.UnsafeZipfileException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ZipExtractor {
  private final File zip;

  public ZipExtractor(File zip){
    this.zip = zip;
  }

  public void extract(File rootDir) throws IOException {
    try (ZipFile file = new ZipFile(zip)) {
      for (ZipEntry entry : Collections.list(file.entries())) {
        String name = entry.getName();
        String[] parts = name.split("/");
        // The check runs for each entry before anything is created for it; for example,
        // "a/../b.txt" splits to [a, .., b.txt] and is rejected.
        if (ArrayUtils.contains(parts, "..")) {
          throw new UnsafeZipfileException("Suspect filename in zipfile: " + name);
        }

        if(entry.isDirectory()) {
          File dir = rootDir;
          for (String part : parts) {
            dir = createDirIfNotPresent(dir, part);
          }
        } else {

          File dir = rootDir;
          // create all directories
          for (int i = 0; i < parts.length -1 ; i++) {
            dir = createDirIfNotPresent(dir, parts[i]);
          }

          // The last segment is the file itself, and an existing file of that name is overwritten.
          File f = new File(dir, parts[parts.length -1]);
          try (OutputStream out = new FileOutputStream(f);
               InputStream in = file.getInputStream(entry)) {
            IOUtils.copy(in, out);
          }
        }
      }
    }
  }

  private File createDirIfNotPresent(File dir, String part) throws IOException {
    dir = new File(dir, part);
    if(!dir.exists()){
      // mkdir creates a single level only, which is why callers walk the path one segment at a
      // time.
      if(!dir.mkdir()){
        throw new IOException("Failed to create " +dir.getPath());
      }
    }
    return dir;
  }
}
