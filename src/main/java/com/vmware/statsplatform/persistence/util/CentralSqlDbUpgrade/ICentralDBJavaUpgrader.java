/*
 * Contract for Java upgrade steps: the Spring context is set first, then upgrade() runs.
 */
package com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade;

import org.springframework.context.ApplicationContext;

public interface ICentralDBJavaUpgrader {

   void setUpgradeApplicationContext(ApplicationContext context);

   void upgrade();
}
