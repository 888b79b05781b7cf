package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * The shard side of an {@link EmbeddedShardingClient}: registered with the function handler, it
 * runs each call that reaches this shard on the local data service bean and hands back the value,
 * or the failure, as a result.
 *
 * @param <T> the data type
 * @param <S> the data service type
 */
public abstract class EmbeddedShardServer<T, S extends IEmbeddedAbstractDataService<T>>
      implements EmbeddedShardServerInterface<T> {

   private static final Logger logger = Logger.getLogger(EmbeddedShardServer.class);

   private final SpringService.Beans.DataService bean;
   private final Class<S> serviceType;

   protected EmbeddedShardServer(SpringService.Beans.DataService bean, Class<S> serviceType) {
      this.bean = bean;
      this.serviceType = serviceType;
   }

   /** The local data service, looked up on each call so a restarted context is followed. */
   protected S service() {
      return SpringService.getBean(bean, serviceType);
   }

   protected <V> Result<V> result(String name, Callable<V> call) {
      try {
         return Result.success(call.call());
      } catch (Exception e) {
         logger.error(name + " failed on this shard", e);
         return Result.failure(null, name + " failed: " + e);
      }
   }

   protected PlatformResult run(String name, Runnable call) {
      try {
         call.run();
         return new PlatformResult();
      } catch (RuntimeException e) {
         logger.error(name + " failed on this shard", e);
         return new PlatformResult(name + " failed: " + e, null);
      }
   }

   @Override
   public Result<XDBDocumentID> insert(T obj) {
      return result("insert", () -> service().insert(obj));
   }

   @Override
   public Result<XDBDocumentID> insertOnly(T obj) {
      return result("insertOnly", () -> service().insertOnly(obj));
   }

   @Override
   public PlatformResult update(T obj) {
      return run("update", () -> service().update(obj));
   }

   @Override
   public Result<T> fetchById(XDBDocumentID id) {
      return result("fetchById", () -> service().fetchById(id));
   }

   @Override
   public Result<List<T>> fetchByIdSet(Set<XDBDocumentID> idSet) {
      return result("fetchByIdSet", () -> service().fetchByIdSet(idSet));
   }

   @Override
   public Result<Boolean> delete(XDBDocumentID id) {
      return result("delete", () -> service().delete(id));
   }

   @Override
   public Result<Integer> deleteByIdCollection(Collection<XDBDocumentID> idSet) {
      return result("deleteByIdCollection", () -> service().deleteByIdCollection(idSet));
   }
}
