package com.vmware.statsplatform.persistence.plugin;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * A property that an alert plugin type takes, as listed in its {@link AlertPluginMetadata}.
 */
@XStreamAlias("PluginProperty")
public class PluginProperty implements Serializable {
   private static final long serialVersionUID = 1L;

   @XStreamAlias("Name")
   private String name;

   @XStreamAlias("Type")
   private String type;

   @XStreamAlias("Required")
   private boolean required;

   public PluginProperty(String name, String type, boolean required) {
      this.name = name;
      this.type = type;
      this.required = required;
   }

   public String getName() {
      return name;
   }

   public String getType() {
      return type;
   }

   public boolean isRequired() {
      return required;
   }
}
