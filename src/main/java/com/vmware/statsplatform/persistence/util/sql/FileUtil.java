/*
 * Reads a whole file into a String using the platform default charset.
 */
package com.vmware.statsplatform.persistence.util.sql;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class FileUtil {
   
   private static final Logger logger = Logger.getLogger(FileUtil.class);
   
   /**
    * An IOException is logged and rethrown unchanged; any other exception, such as an invalid path
    * from Paths.get, is logged and wrapped in RuntimeException.
    */
   public static String readFile(String fileName) throws IOException {
      try {
         byte[] encoded = Files.readAllBytes(Paths.get(fileName));
         return new String(encoded, Charset.defaultCharset());
      } catch(IOException e) {
         logger.error("Failed to read file: " + fileName, e);
         throw e;
      } catch (Exception e) {
         logger.error("Failed to read file: " + fileName, e);
         throw new RuntimeException(e);
      }
   }
   
}
