/*
 * Watches the user LI agent configuration namespace and passes its host, port and protocol to
 * java.util.Observable observers. When change is called, it reads the HOST, PORT and PROTOCOL
 * entries from the configuration service and takes one value from each. It then sends them as a
 * nested Pair of ((host, port), protocol). Observers are notified only when all three entries
 * exist, and every failure is logged rather than thrown.
 */
package com.vmware.statsplatform.persistence.global;

import com.integrien.alive.common.util.Pair;
import com.vmware.vcops.platform.api.configuration.ConfigurationService;
import com.vmware.vcops.platform.api.configuration.IConfigurationService;
import com.vmware.vcops.platform.api.configuration.KeyValuesEntry;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies observers with the LI agent host, port and protocol when the user namespace changes.
 */

public class LiAgentConfigurationChangeListener extends Observable implements KvStoreNamespaceListener {
	
	public static final String LI_AGENT_CONFIGURATION_NAMESPACE = "LI_AGENT_CONFIGURATION";
	public static final String LI_AGENT_CONFIGURATION_USER_NAMESPACE =  "LI_AGENT_CONFIGURATION_USER";
	public static final String HOST = "HOST";
	public static final String PORT = "PORT";
	public static final String PROTOCOL = "PROTOCOL";
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	private ConfigurationService configurationService = null;

    /**
     * The argument is cast to the concrete ConfigurationService, so any other
     * IConfigurationService implementation fails here with a ClassCastException.
     */
    public LiAgentConfigurationChangeListener(IConfigurationService configurationService) {
        this.configurationService = (ConfigurationService)configurationService;
    }
    
	@Override
	public void change(Map<String, IGlobalPersistenceLisenter.ChangeType> keys) {
		logger.debug("LI Configuration changed , updating the property file");
		try {
			// Java checks assert only when assertions are enabled; without them, any key map is
			// accepted and the three values are read anyway.
			assert(keys != null && keys.size() == 1 && keys.containsKey(LI_AGENT_CONFIGURATION_USER_NAMESPACE));
				
			// Observable.notifyObservers does nothing unless the changed flag is set. If an entry
			// turns out to be missing, the flag stays set until the next notification.
			setChanged();
			KeyValuesEntry hostKeyValueEntry = configurationService.getNamespaceKeyValues(LI_AGENT_CONFIGURATION_USER_NAMESPACE, HOST);
		    KeyValuesEntry portKeyValueEntry = configurationService.getNamespaceKeyValues(LI_AGENT_CONFIGURATION_USER_NAMESPACE, PORT);
		    KeyValuesEntry protocolKeyValueEntry = configurationService.getNamespaceKeyValues(LI_AGENT_CONFIGURATION_USER_NAMESPACE, PROTOCOL);
		    
		    if(isNotNull(hostKeyValueEntry, portKeyValueEntry, protocolKeyValueEntry)) {
		    	// The value collections are cast to HashSet, so another Set type throws
		    	// ClassCastException, which the catch below logs.
		    	HashSet<String> hostSet = (HashSet<String>) hostKeyValueEntry.getValues();
		    	HashSet<String> portSet = (HashSet<String>) portKeyValueEntry.getValues();
		    	HashSet<String> protocolSet = (HashSet<String>) protocolKeyValueEntry.getValues();
		    	
		        // An empty value set makes next() throw NoSuchElementException, which is logged
		        // and skips the notification. With several values, the one taken depends on
		        // HashSet iteration order.
		        String host = hostSet.iterator().next();
		        String port = portSet.iterator().next();
		        String protocol = protocolSet.iterator().next();
		        logger.debug("LI Agent configuration changed, updating the property file");
		        
				// For example, host "h1", port "9543" and protocol "https" reach observers as
				// Pair(Pair("h1", "9543"), "https").
				Pair<String, String> hostPortPair = new Pair<String,String>(host, port);
				Pair<Pair<String, String>, String> liAgentConfigurationPair = new Pair<Pair<String, String>, String>(hostPortPair, protocol);
				notifyObservers(liAgentConfigurationPair);
				
		    } 
		} 
		catch(Exception e) {
		     // Every exception stops here, so the caller of change never sees a failure and
		     // observers are not notified for that change.
		     logger.error(" Error while receiving notification", e);
		}

	}
	
	public String getNamesapce() {
		return LI_AGENT_CONFIGURATION_USER_NAMESPACE;
	}
	
	public String getFilter() {
		return null;
	}
	
	public boolean sendMeDeleteAll() {
		return false;
	}
	
	public String getName() {
		return this.getClass().getSimpleName();
	}   
	
   /**
    * Returns true only if the varargs array is non-null and has no null element, so a call with no
    * arguments returns true.
    */
   private boolean isNotNull(final Object... args) {
		boolean result = false;
		if(args != null) {
			result = true;
			for (final Object object : args) {
				if (object == null) {
					result = false;
					break;
				}
			}
		}
		return result;
  }  

}
