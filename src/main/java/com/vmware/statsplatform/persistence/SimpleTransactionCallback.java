/*
 * Binds an object and a public method name at construction, then invokes that method reflectively
 * with the arguments passed to call.
 */
package com.vmware.statsplatform.persistence;

import java.lang.reflect.Method;

/**
 * Simple implementation of a callback for transaction
 * 
 *
 */
public class SimpleTransactionCallback implements ITransactionCallback {

   private Object scope = null;
   private Method method = null;

   public SimpleTransactionCallback(Object scope, String methodName) {

      this.scope = scope;
      
      Class objClass = scope.getClass();
      // getMethods returns public methods, including inherited ones, in no defined order, so with
      // overloads it is not predictable which name match is taken.
      for (Method aMethod : objClass.getMethods()) {
         if (aMethod.getName().equals(methodName)) {
            this.method = aMethod;
            break;
         }
      }

      if (this.method == null) {
         String errMsg = "no such method:" + methodName + " in class:" + objClass.getName();
         throw new RuntimeException(errMsg);
      }
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("class:" + scope.getClass().toString());
      builder.append("method:" + method.getName());
      return builder.toString();
   }

   @Override
   public void call(Object... args) {
      try {
         // Any failure, including an exception thrown by the target method, is rethrown wrapped in
         // a RuntimeException. The argument count and types must match the chosen method.
         this.method.invoke(scope, args);
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

}
