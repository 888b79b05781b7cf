/*
 * Connects kvstore namespace notifications to java.util.Observable. Any change delivered for
 * namespace "GLOBAL_SETTINGS" marks this object changed and notifies observers with no argument,
 * so observers must re-read the settings themselves. It declares no filter and opts out of
 * delete-all notices.
 */
package com.vmware.statsplatform.persistence.global;

import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSettingsChangeListener extends Observable implements KvStoreNamespaceListener {

    protected final Logger logger = LoggerFactory.getLogger(getClass());    
    private List<String> keys = null;
    
    public GlobalSettingsChangeListener(List<String> keys){
      this.keys = keys;
    }
    
    /* (non-Javadoc)
	 * @see com.vmware.statsplatform.persistence.global.KvStoreNamespaceListener#change(java.util.Map)
	 */
    @Override
    public void change(Map<String, IGlobalPersistenceLisenter.ChangeType> keys) {
      // Checked only when assertions are enabled. It expects exactly one changed key,
      // "GLOBAL_SETTINGS".
      assert(keys != null && keys.size() == 1 && keys.containsKey("GLOBAL_SETTINGS"));
      // Needed because notifyObservers does nothing unless the changed flag is set;
      // notifyObservers then clears the flag.
      setChanged();
      notifyObservers();
    }

    @Override
    public String getNamesapce() {
      return "GLOBAL_SETTINGS";
    }

    @Override
    public String getFilter() {
      return null;
    }

    @Override
    public boolean sendMeDeleteAll() {
      return false;
    }
  
    @Override
    public String getName() {
    	return getClass().getSimpleName();
    }

  }
