// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.dataobject.events;

public class MessageEvent {
}
