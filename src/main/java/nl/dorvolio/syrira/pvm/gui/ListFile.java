package nl.dorvolio.syrira.pvm.gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.output.FileWriterWithEncoding;

/**
 * &quot;Domain&quot;: create a list file from a set of
 * {@link File}s.
 */
public class ListFile {

   private File[] files;
   private File listFile;

   /**
    * The array is copied, so later changes by the caller do not affect the list. The file is
    * written during construction.
    */
   public ListFile(File parent, File[] selectedFiles) throws IOException {
         ensureExistingDirectory(parent);
         files = new File[selectedFiles.length];
         System.arraycopy(selectedFiles, 0, files, 0, selectedFiles.length);
         listFile = write(parent);
   }

   void ensureExistingDirectory(File parent) throws IllegalStateException {
      // Rejects null and non-directories before any file is created.
      if (parent == null || !parent.isDirectory() || !parent.exists()) {
         throw new IllegalStateException("parent must be an existing directory");
      }
   }

   private File write(File parent) throws IOException {
      // The name carries the count. For example, 3 files gives pvm_3_files_<random>.lst in parent,
      // and decodeCountFromFilename reads it back.
      File file = File.createTempFile(filenameWithEncodedNumber(files.length), ".lst", parent);
      // One path per line, UTF-8 encoded.
      try (PrintWriter w = new PrintWriter(new FileWriterWithEncoding(file, "UTF8"))) {
         for (File f : files) {
            w.println(f.getPath());
         }
         file.deleteOnExit();
         return file;
      }
   }

   
   public static String filenameWithEncodedNumber(int count) {
      return "pvm_" + count + "_files_";
   }
   
   /**
    * Look for a list file with filename like pvm_50_files_abc.something and return 50.
    * <br/>
    * If the given filename does not follow the scheme of a
    * {@link ListFile}, return -1.
    * 
    * @param filename has to be just the filename, without any path information. 
    * @return the number encoded in the list filename
    */
   public static int decodeCountFromFilename(String filename) {
      // Example: "pvm_50_files_abc.lst" gives 50. A digit run too large for an int makes parseInt
      // throw NumberFormatException.
      if (filename.matches(".*pvm_\\d+_files_.*")) {
         return Integer.parseInt(filename.replaceFirst(".*pvm_(\\d+)_files_.*", "$1"));
      } else {
         return -1;
      }
   }
   
   public File getListFile() {
      return listFile;
   }
}
