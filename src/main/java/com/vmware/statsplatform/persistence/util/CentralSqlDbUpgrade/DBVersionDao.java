/*
 * Reads and writes the build column of the version row selected by major and minor, through the
 * JdbcTemplate inherited from BasicSqlDao.
 */
package com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade;

import com.vmware.statsplatform.persistence.impl.BasicSqlDao;

public class DBVersionDao extends BasicSqlDao {

   private static String SELECT_SQL = "select build from version where major = ? and minor = ?";
   public int getCurrentDBVersion(int major, int minor) {

      Integer version = getJdbcTemplate().queryForObject(SELECT_SQL,
               new Object[] { major, minor },
               Integer.class);

      // queryForObject returns null when the matched row's build is NULL; that case is turned into
      // an error here.
      if (version == null) {
         throw new RuntimeException("build does not exist for version:" + major + "."
                  + minor);
      }
      return version;
   }
   
   private static String UPDATE_SQL = "update version set build = ? where major = ? and minor =?";
   public void updateDBVersion(int major, int minor, int version) {
      // The arguments follow the placeholders in order: build, then major, then minor.
      getJdbcTemplate().update(UPDATE_SQL, new Object[] {  version, major, minor });

   }

}
