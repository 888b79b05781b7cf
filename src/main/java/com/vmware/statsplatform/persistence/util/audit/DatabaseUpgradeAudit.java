/*
 * Keeps an append-only, timestamped text log in a fixed directory under the STORAGE environment
 * variable, in a file named by the constructor argument. Both public methods rebuild the full path
 * through getLogLocation, which creates the directory tree when it is absent, so they can be
 * called in either order. Errors in either method are caught and are not passed to the caller.
 */
package com.vmware.statsplatform.persistence.util.audit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseUpgradeAudit {
    String auditFileName = null;

    public DatabaseUpgradeAudit(String auditFileName) {
        this.auditFileName = auditFileName;
    }

    /**
     * STORAGE is read on every call rather than cached, and mkdirs creates each missing parent
     * directory before the path is returned.
     */
    private String getLogLocation() {
        // $STORAGE/db/vcops/upgrade_summary/db_upgrades
        String storageLocEnvValue = System.getenv("STORAGE");
        String pakRepoLocation = storageLocEnvValue + File.separator + "db" + File.separator + "vcops" +
                File.separator + "upgrade_summary" + File.separator + "db_upgrades";
        File file = new File(pakRepoLocation);
        if (!file.exists()) {
            //Create the logs directory
            file.mkdirs();
        }
        return pakRepoLocation;
    }

    // Method to delete the log file
    public void deleteOldAuditLogFile() {
        try {
            // When no file exists, nothing is deleted, and any exception is swallowed, so the
            // caller never sees an error.
            String upgradeOrchStatusFile = getLogLocation() + File.separator + auditFileName;
            File file = new File(upgradeOrchStatusFile);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    // Append to the Log file
    public void appendToAuditLogFile(String message) {
        BufferedWriter bufferWriter = null;
        try {
            String upgradeOrchStatusFile = getLogLocation() + File.separator + auditFileName;
            File file = new File(upgradeOrchStatusFile);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append mode keeps earlier entries, and each call adds exactly one line: the
            // timestamp, a space, the message, then a newline.
            FileWriter fileWriter = new FileWriter(file, true);
            bufferWriter = new BufferedWriter(fileWriter);
            // A new formatter is created on every call, so no formatter instance is shared between
            // threads; the z adds the time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS z");
            bufferWriter.write(format.format(new Date()) + " ");
            bufferWriter.write(message);
            bufferWriter.write("\n");
        } catch (IOException e) {
        } finally {
            // Closing the BufferedWriter flushes it and closes the FileWriter beneath it; without
            // the close, the buffered line would not reach the file.
            try {
                if (bufferWriter != null)
                    bufferWriter.close();
            } catch (Exception ex) {
            }
        }
    }

}
