/*
 * Bundles a list of integer ids and a list of strings into one Serializable value; the constructor
 * stores both lists as given.
 */
package com.vmware.statsplatform.persistence.resource;

import java.io.Serializable;
import java.util.ArrayList;

public class PropertyStringCreationResult implements Serializable {
    public ArrayList<String> stringList;
    public ArrayList<Integer> idList;

    public PropertyStringCreationResult(ArrayList<Integer> idList, ArrayList<String> stringList) {
        this.idList = idList;
        this.stringList = stringList;
    }
}
