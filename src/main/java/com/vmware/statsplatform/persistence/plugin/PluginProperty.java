package com.vmware.statsplatform.persistence.plugin;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * A property that an alert plugin type takes, as listed in its {@link AlertPluginMetadata}. The
 * layer only stores and hands these on; it reads none of their members.
 */
@XStreamAlias("PluginProperty")
public class PluginProperty implements Serializable {
   private static final long serialVersionUID = 1L;
}
