/*
 * An integration test that starts the stack, creates the LI agent namespace, registers the
 * configuration change listener on the global store and checks what its observers receive when a
 * map of settings is put there. The observer passes each argument into a blocking queue, and the
 * test waits on that queue with a timeout.
 */
package com.vmware.statsplatform.persistence.global;

import static org.junit.Assert.assertEquals;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.vcops.platform.api.configuration.ConfigurationService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The LI agent settings, put into their namespace of the global store, reach the observers of the
 * listener the host registers there.
 */
public class LiAgentConfigurationChangeListenerTest {

    @Test
    public void observersReceiveTheHostPortAndProtocolPut() throws Exception {
        StartExample.start();
        IGlobalPersistence global = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
        String ns = LiAgentConfigurationChangeListener.LI_AGENT_CONFIGURATION_USER_NAMESPACE;
        global.createNamespace(ns);
        // The listener reads the settings through a configuration service built on the same global
        // store the test writes to.
        LiAgentConfigurationChangeListener listener = new LiAgentConfigurationChangeListener(
                new ConfigurationService(global));
        BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
        // Each notification argument goes onto the queue, so the test can wait for it.
        listener.addObserver((observable, arg) -> heard.add(arg));
        global.registerNotificationListener(listener);
        try {
            // The random host keeps the expected value apart from anything stored by an earlier
            // run.
            String host = "host-" + UUID.randomUUID();
            HashMap<String, HashSet<String>> keyValues = new HashMap<String, HashSet<String>>();
            keyValues.put(LiAgentConfigurationChangeListener.HOST, new HashSet<String>(Collections.singleton(host)));
            keyValues.put(LiAgentConfigurationChangeListener.PORT, new HashSet<String>(Collections.singleton("9543")));
            keyValues.put(LiAgentConfigurationChangeListener.PROTOCOL, new HashSet<String>(Collections.singleton("cfapi")));
            // The settings are stored under a key equal to the namespace name, as a map from
            // setting name to a one-element set of values.
            global.put(ns, new KeyValueData<HashMap<String, HashSet<String>>>(ns, keyValues), false);
            // The observer receives the pair ((host, port), protocol) built from those three
            // single values.
            assertEquals(new Pair<Pair<String, String>, String>(new Pair<String, String>(host, "9543"), "cfapi"),
                    heard.poll(20, TimeUnit.SECONDS));
        } finally {
            // Removal sits in `finally`, so the listener does not stay registered if the assertion
            // fails.
            global.removeNotificationListener(listener);
        }
    }
}
