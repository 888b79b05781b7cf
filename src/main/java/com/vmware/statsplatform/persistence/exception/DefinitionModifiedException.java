/*
 * Runtime exception built only from a LocalizedMsg, which is handed to LocalizedRuntimeException;
 * there is no plain-string or cause constructor.
 */
package com.vmware.statsplatform.persistence.exception;

import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;

public class DefinitionModifiedException extends LocalizedRuntimeException {
   public DefinitionModifiedException(LocalizedMsg msg) {
      super(msg);
   }
}
