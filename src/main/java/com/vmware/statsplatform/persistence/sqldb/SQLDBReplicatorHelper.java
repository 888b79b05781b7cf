/*
 * Runs an external Python script with a promote or demote action and an IP address, and polls the
 * main pooled data source until it answers. Each command is a platform prefix, then the script
 * path, action and address. On Linux the prefix is non-interactive sudo plus an interpreter read
 * from a properties file; elsewhere the interpreter comes from a system property or environment
 * variable. The script and the properties file both sit under the parent directory of the alive
 * base. A script failure is logged and rethrown as a RuntimeException.
 */
package com.vmware.statsplatform.persistence.sqldb;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.vmware.statsplatform.persistence.ConfigUtil;
import com.vmware.statsplatform.persistence.SpringService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLDBReplicatorHelper {

    static final Logger logger = LoggerFactory.getLogger(SQLDBReplicatorHelper.class);
    /**
     * check() makes at most 10 attempts 60000 ms apart, so a database that never answers is given
     * up on after about ten minutes.
     */
    static final int MAX_TRY_COUNT = 10;
    static final int PAUSE_IN_MSEC = 60000;
    static final String USER_BIN_LINUX_SUDO="/usr/bin/sudo";
    static final String ENV_LINUX="/usr/bin/env";
    static final String pythonExecutableKey="VMWARE_PYTHON_BIN";
    /**
     * Filled once by loadCasaPropertyFile and then shared by every later Linux command build.
     */
    static PropertiesConfiguration config=null;
    /**
     * Returns true on the first attempt whose connection check succeeds, or false after
     * MAX_TRY_COUNT failures.
     */
    public static boolean check() {
        ComboPooledDataSource mainDB = SpringService.getInstance().getBean(
                "mainJdbcDataSource", ComboPooledDataSource.class);

        int tryCount=1;
        boolean bSuccess=false;
        while (tryCount<=MAX_TRY_COUNT && bSuccess==false) {
            try {
                // The pause comes before each attempt, so even a database that is already up is
                // reported only after one minute; an interrupt aborts the wait with a
                // RuntimeException.
                Thread.sleep(PAUSE_IN_MSEC);
            } catch(InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            bSuccess=Utils.checkConnection(mainDB);
            tryCount++;
        }
        if (bSuccess==false) {
            logger.error("replica db is not functioning as master db after configured period of time");
        }
        return bSuccess;
    }

    /**
     * The script path is a sibling tree of the alive base, e.g. alive base /opt/x/alive gives
     * /opt/x/vmware-vcopssuite/utilities/bin/vcopsUpdatePostgres.py.
     */
    private static String getPostgresScript() {
        String aliveBasePath=ConfigUtil.getAliveBase();
        File aliveBase=new File(aliveBasePath);
        String parentPath=aliveBase.getParent();
        String postgresScript=parentPath+File.separator+"vmware-vcopssuite"+File.separator+
                "utilities"+File.separator+"bin"+File.separator+"vcopsUpdatePostgres.py";
        return postgresScript;
    }
    private static void loadCasaPropertyFile() {
        // The file is read once and kept in the static field; if loading throws, config stays null
        // and the next call tries again.
        if (config!=null) return;
        String aliveBasePath=ConfigUtil.getAliveBase();
        File aliveBase=new File(aliveBasePath);
        String parentPath=aliveBase.getParent();
        String casaConf=parentPath+File.separator+"vmware-vcopssuite"+File.separator+
                "utilities"+File.separator+"conf"+File.separator+"vCenterOperationsSuite.properties";
        logger.info("find python path from file:"+casaConf);
        try {
            config = new PropertiesConfiguration(casaConf);
        } catch (ConfigurationException ex) {
            logger.error("error load:" + casaConf, ex);
            throw new RuntimeException(ex);
        }
    }

    private static String[] getPythonExecutable() {
        // Lookup order is system property, then environment variable, then plain "python"; the
        // value is split on spaces, so "python3 -u" becomes two separate arguments.
        String pythonExecutable=System.getProperty(pythonExecutableKey);
        if (pythonExecutable==null) {
            pythonExecutable=System.getenv(pythonExecutableKey);
        }
        if (pythonExecutable==null) {
            logger.warn("cannot get "+pythonExecutableKey+" from property and enviornment.");
            pythonExecutable="python";
        }
        logger.info("python :"+pythonExecutable);
        return pythonExecutable.split(" ");
    }

    private static String[] getPythonExecutableForLinux() {
        loadCasaPropertyFile();
        // On Linux only the properties file is read; getString yields null for a missing key,
        // which falls back to "python".
        String pythonExecutable = config.getString(pythonExecutableKey);
        if (pythonExecutable==null) {
            logger.warn("cannot get "+pythonExecutableKey+" from property and environment.");
            pythonExecutable="python";
        }
        logger.info("python :"+pythonExecutable);
        return pythonExecutable.split(" ");
    }

    private static List<String> createSudoPythonPrefix() {
        List<String> arguments = new ArrayList<String>();
        //sudo command
        if (SystemUtils.IS_OS_LINUX) {
            logger.info("running on linux platform");
            arguments.add(USER_BIN_LINUX_SUDO);
            // The -n flag makes sudo fail instead of prompting for a password, so the script
            // cannot hang waiting for input.
            arguments.add("-n");
            String[] pythonExecutable=getPythonExecutableForLinux();
            arguments.addAll(Arrays.asList(pythonExecutable));
        } else {
            String[] pythonExecutable=getPythonExecutable();
            arguments.addAll(Arrays.asList(pythonExecutable));
        }
        return arguments;
    }

    public static void turnReplicaIntoMaster(String replicaIP) {

        List<String> prefixes = createSudoPythonPrefix();
        List<String> arguments = new ArrayList<String>(prefixes);
        arguments.add(getPostgresScript());
        arguments.add("promote");
        arguments.add(replicaIP);

        ExternalScriptHelper helper=new ExternalScriptHelper(arguments);
        ExternalScriptHelper.Result result=helper.execute();
        if (result.bSuccess) {
            logger.info("script is successful.");
        } else {
            logger.error("error:"+result.errorMsg);
            throw new RuntimeException(result.errorMsg);
        }
    }

    /**
     * Same flow as turnReplicaIntoMaster, but passes "demote" and the master's address.
     */
    public static void startReplica(String masterIP) {

        List<String> prefixes = createSudoPythonPrefix();
        List<String> arguments = new ArrayList<String>(prefixes);
        arguments.add(getPostgresScript());
        arguments.add("demote");
        arguments.add(masterIP);

        ExternalScriptHelper helper = new ExternalScriptHelper(arguments);
        ExternalScriptHelper.Result result = helper.execute();
        if (result.bSuccess) {
            logger.info("script is successful.");
        } else {
            logger.error("error:" + result.errorMsg);
            throw new RuntimeException(result.errorMsg);
        }
    }
}
