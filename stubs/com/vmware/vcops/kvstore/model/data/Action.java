// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model.data;

public enum Action {
    PUT,
    DELETE
}
