/*
 * Java upgrade step that changes no data. It only confirms, through the Spring context supplied by
 * processJAVA, that the transactionPropagationSupport bean is the SQL implementation, and throws
 * otherwise so the version is not advanced.
 */
package com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade;

import com.vmware.statsplatform.persistence.impl.TransactionPropagationSupportSqlImpl;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public class JavaNoOpUpgrader implements ICentralDBJavaUpgrader{

    private Logger logger = Logger.getLogger(JavaNoOpUpgrader.class);
    private ApplicationContext context;
    
    @Override
    public void setUpgradeApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void upgrade() {
        // context is null until setUpgradeApplicationContext is called, so that call must come
        // first.
        Object obj = context.getBean("transactionPropagationSupport");
        if (obj instanceof TransactionPropagationSupportSqlImpl) {
            logger.info("got the spring bean");
        } else {
            throw new RuntimeException("cannot get spring bean");
        }
    }

}
