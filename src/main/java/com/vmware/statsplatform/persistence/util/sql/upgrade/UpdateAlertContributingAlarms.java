/*
 * Rewrites the contributing_alarms text of each alert row in place, turning every
 * "symptomDefId":"x" entry into a one-element "symptomDefIds":["x"] array. execute scans the alert
 * table through an updatable result set and passes each non-empty value to
 * processContributingAlarm. It then writes the rewritten value back to the same row. Query
 * failures are logged and rethrown, while failures closing the result set or statement are only
 * logged.
 */
package com.vmware.statsplatform.persistence.util.sql.upgrade;

import com.vmware.statsplatform.persistence.util.sql.JavaUpgraderBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpdateAlertContributingAlarms extends JavaUpgraderBase {
    private static final Logger logger = Logger.getLogger(UpdateAlertContributingAlarms.class);

    public UpdateAlertContributingAlarms(Connection conn) {
        super(conn);
    }

    @Override
    public void execute() throws Exception {
        String sql =
                "SELECT alert_id, contributing_alarms FROM alert";
        Statement stmt = null;
        ResultSet resultset = null;
        try {
            // The result set must be CONCUR_UPDATABLE because each row is changed through
            // updateString and updateRow, not through separate UPDATE statements.
            stmt =
                    conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                            ResultSet.CONCUR_UPDATABLE);
            resultset = stmt.executeQuery(sql);
            while (resultset.next()) {
                String contriAlarm = resultset.getString("contributing_alarms");
                // Null or empty values are left untouched and get no updateRow call.
                if (contriAlarm == null || contriAlarm.isEmpty()) {
                    continue;
                }
                String newContribAlarm = processContributingAlarm(contriAlarm);
                resultset.updateString("contributing_alarms", newContribAlarm);
                resultset.updateRow();
            }
        } catch (SQLException e) {
            logger.error("Query failed: " + sql, e);
            throw e;
        } finally {
            try {
                if (resultset != null)
                    resultset.close();
            } catch (Exception e) {
                logger.warn("Failed to close Resultset", e);
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                logger.warn("Failed to close stmt", e);
            }
        }
    }

    /**
     * Splits on the old key and rebuilds the text with the array form. For
     * {"symptomDefId":"abc","x":1} the split gives "{" and abc","x":1}, which becomes
     * {"symptomDefIds":["abc"],"x":1}. Text without the key splits into one piece and comes back
     * unchanged.
     */
    private static String processContributingAlarm(String contriAlarm) {
        String filler = "\"symptomDefIds\":[\"";
        String[] split = contriAlarm.split("\"symptomDefId\":\"");
        StringBuilder result = new StringBuilder(split[0]);
        for (int i = 1; i < split.length; i++) {
            result.append(filler);
            String s = split[i];
            // The first quote left in each piece closes the old id value, so replacing it with "]
            // closes the new array right after the id.
            String replaced = s.replaceFirst("\"", "\"]");
            result.append(replaced);
        }

        return result.toString();
    }
}
