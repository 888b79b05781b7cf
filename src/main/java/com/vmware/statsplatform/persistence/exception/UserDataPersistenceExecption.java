/*
 * DaoException subtype with a fixed serialVersionUID, so its serialized form stays stable across
 * builds; its constructors forward message and cause unchanged.
 */
package com.vmware.statsplatform.persistence.exception;

public class UserDataPersistenceExecption extends DaoException {

   private static final long serialVersionUID = -3283899101041051580L;

   public UserDataPersistenceExecption() {

   }

   public UserDataPersistenceExecption(Throwable source) {
      super(source);
   }

   public UserDataPersistenceExecption(String message) {
      super(message);
   }

   public UserDataPersistenceExecption(String message, Throwable source) {
      super(message, source);
   }
}
