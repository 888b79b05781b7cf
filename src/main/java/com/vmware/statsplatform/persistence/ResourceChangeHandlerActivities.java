/*
 * Wraps resource change notifications as activity phases. Each phase reads its inputs from the
 * execution context's arguments under the ARG_ constants, checks the required ones, and forwards
 * them to a data-change or relationship-change listener given at construction. All phases share
 * the retry rules in AbstractResourceActivityPhase. An UnrecoverableException, thrown directly or
 * as the cause of a RuntimeException, stops retries; otherwise retries are capped by the
 * maxActivityErrorRetry property, or are unlimited when it is unset, and have no delay. Missing
 * required arguments raise UnrecoverableException, so they fail at once instead of being retried,
 * and each execute returns null.
 */
package com.vmware.statsplatform.persistence;

import com.vmware.statsplatform.activity.api.ActivityExecutionArguments;
import com.vmware.statsplatform.activity.api.ActivityExecutionContext;
import com.vmware.statsplatform.activity.api.ActivityPhase;
import com.vmware.statsplatform.persistence.exception.UnrecoverableException;
import com.vmware.statsplatform.persistence.resource.IResourceDataChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceRelationshipChangeListener;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceChangeHandlerActivities {
    static Logger logger = LoggerFactory.getLogger(ResourceChangeHandlerActivities.class);

    /** The resource change data that the change listener handles. */
    public static final String ARG_DATA = "data";

    /** The resource Id that the delete listener handles. */
    public static final String ARG_RESOURCE_ID = "resourceId";

    /** The collection of related resource Ids that the add or remove relations listener handles. */
    public static final String ARG_RELATION_RESOURCE_IDS = "relationResourceIdCollection";
    /** The original resource data that the change listener handles.  can be null on an insert. */
    public static final String ARG_ORIG_DATA = "origData";

    /** The timestamp of the update */
    public static final String ARG_UPDATE_TIME="updateTime";
    
    /**
     * Serializable wrapper holding a copy of the related resource ids
     * for add and remove relations.
     */
    public static class RelationResourceIdCollectionWrapper implements Serializable {
        private final Set<RelationResourceId> relationIds;
        private static final long serialVersionUID = 1L;

        public RelationResourceIdCollectionWrapper(Collection<RelationResourceId> relationResourceIds) {
            // Copies the input into a HashSet, so later changes to the caller's collection are not
            // seen and duplicate ids collapse.
            relationIds = new HashSet<RelationResourceId>(relationResourceIds);
        }
        /**
         * Returns the internal set itself, not a copy.
         */
        public Set<RelationResourceId> getRelationIds() {
            return relationIds;
        }
    }

    /**
     * AbstractResourceActivityPhase provides default funcions for getId and
     * shouldRetry.
     */
    abstract public static class AbstractResourceActivityPhase implements ActivityPhase {
        private final String ID;
        public AbstractResourceActivityPhase(String id) {
            this.ID = id;
        }
        @Override
        public String getId() {
            return this.ID;
        }
        @Override
        public boolean shouldRetry(ActivityExecutionContext context, int retryCount, Exception exception) {
            // The limit is read from Spring properties on each call, so it takes whatever
            // SpringPropertiesUtil loaded; an unset property means no limit.
            String maxErrorRetryString = SpringPropertiesUtil.getProperty("maxActivityErrorRetry",null);
            Integer maxErrorRetry = (maxErrorRetryString == null)?(null):(new Integer(maxErrorRetryString));
            // An unrecoverable error is never retried, whatever the count.
            if (exception instanceof UnrecoverableException) {
                return false;
            }
            // An UnrecoverableException may arrive wrapped in a RuntimeException, so unpack it here:
            if (exception instanceof RuntimeException) {
                RuntimeException error = (RuntimeException)exception;
                // Only the direct cause is checked, so an UnrecoverableException wrapped two
                // levels deep is not found here.
                if ((error.getCause() != null) && (error.getCause() instanceof UnrecoverableException)) {
                    return false;
                }
            }
            // Example: with maxActivityErrorRetry=3, retryCount values 0 to 2 give true and 3
            // gives false.
            if (maxErrorRetry != null) {
                return (retryCount < maxErrorRetry);
            } else {
                return true;
            }
        }
        @Override
        public long getRetryDelay(ActivityExecutionContext context, int retryCount, Exception exception) {
            // Every retry is requested with zero delay.
            return 0;
        }
    }

    /**
     * Base for phases that forward resource data changes to the IResourceDataChangeListener set at
     * construction, which subclasses reach through listenerImpl.
     */
    abstract public static class AbstractResourceChangePhase extends AbstractResourceActivityPhase {
        protected IResourceDataChangeListener listenerImpl;
        public AbstractResourceChangePhase (String id, IResourceDataChangeListener listener) {
            super(id);
            this.listenerImpl = listener;
        }
    }
    
    /**
     * ISHandleInsert gets the resource data from the argument list and
     * calls the handleInsert.
     */
    public static class HandleInsert extends AbstractResourceChangePhase {
        public HandleInsert(String id, IResourceDataChangeListener listener) {
            super(id, listener);
        }

        @Override
        public String execute(ActivityExecutionContext context) {
            logger.debug("execute ISHandleInsert activity");
            ActivityExecutionArguments args = context.getArguments();
            // ARG_DATA must hold a ResourceData, or the cast throws ClassCastException. A missing
            // value becomes an UnrecoverableException, which shouldRetry refuses to retry.
            ResourceData resourceData = (ResourceData) args.get(ARG_DATA);
            if (resourceData == null) {
                throw new UnrecoverableException("ResourceData argument is null");
            }
            this.listenerImpl.handleInsert(resourceData);
            return null;
        }
    }

    /**
     * Requires both the new data under ARG_DATA and the original under ARG_ORIG_DATA, but passes
     * only the new data to handleUpdate.
     */
    public static class HandleUpdate extends AbstractResourceChangePhase {
        public HandleUpdate(String id, IResourceDataChangeListener listener) {
            super(id, listener);
        }
        @Override
        public String execute(ActivityExecutionContext context) {
            ActivityExecutionArguments args = context.getArguments();
            ResourceData resourceData = (ResourceData) args.get(ARG_DATA);
            if (resourceData == null) {
                throw new UnrecoverableException("data argument is null");
            }
            ResourceData origData = (ResourceData)args.get(ARG_ORIG_DATA);
            if (origData == null) {
                throw new UnrecoverableException("origData argument is null");
            }
            this.listenerImpl.handleUpdate(resourceData);
            return null;
        }
    }

    public static class HandleDelete extends AbstractResourceChangePhase {
        public HandleDelete(String id, IResourceDataChangeListener listener) {
            super(id, listener);
        }
        @Override
        public String execute(ActivityExecutionContext context) {
            ActivityExecutionArguments args = context.getArguments();
            XDBDocumentID docId = (XDBDocumentID) args.get(ARG_RESOURCE_ID);
            if (docId == null) {
                throw new UnrecoverableException("resourceId is null");
            }
            // The single id is wrapped in a one-element list for the listener's handleDelete.
            this.listenerImpl.handleDelete(Arrays.asList(docId));
            return null;
        }
    }
    
    /**
     * Base for phases that forward relation changes to the IResourceRelationshipChangeListener set
     * at construction.
     */
    public abstract static class AbstractResourceRelationChangePhase extends AbstractResourceActivityPhase {
        protected IResourceRelationshipChangeListener listenerImpl;
        public AbstractResourceRelationChangePhase(String id, IResourceRelationshipChangeListener listener) {
            super(id);
            this.listenerImpl = listener;
        }
    }
    
    public static class HandleAddRelations extends AbstractResourceRelationChangePhase {
        public HandleAddRelations(String id, IResourceRelationshipChangeListener listener) {
            super(id, listener);
        }
        @Override
        public String execute(ActivityExecutionContext context) {
            ActivityExecutionArguments args = context.getArguments();
            XDBDocumentID docId = (XDBDocumentID) args.get(ARG_RESOURCE_ID);
            // Relation ids arrive inside the Serializable wrapper, and a missing wrapper is
            // treated like a missing id set.
            RelationResourceIdCollectionWrapper wrapper = (RelationResourceIdCollectionWrapper)args.get(ARG_RELATION_RESOURCE_IDS);
            Set<RelationResourceId> relationIds = (wrapper == null) ? null : wrapper.getRelationIds();
            if ((docId == null) || (relationIds == null)) {
                throw new UnrecoverableException("resourceId is null or relationResourceIdCollection is null ");
            }
            // The update time is not checked, so null can reach the listener.
            final Date updateTime = (Date)args.get(ARG_UPDATE_TIME);
            this.listenerImpl.handleAddRelations(docId, relationIds, updateTime);
            return null;
        }
    }
    
    /**
     * Mirrors HandleAddRelations with the same argument checks, but calls handleRemoveRelations.
     */
    public static class HandleRemoveRelations extends AbstractResourceRelationChangePhase {
        public HandleRemoveRelations(String id, IResourceRelationshipChangeListener listener) {
            super(id, listener);
        }
        @Override
        public String execute(ActivityExecutionContext context) {
            ActivityExecutionArguments args = context.getArguments();
            XDBDocumentID docId = (XDBDocumentID) args.get(ARG_RESOURCE_ID);
            RelationResourceIdCollectionWrapper wrapper = (RelationResourceIdCollectionWrapper)args.get(ARG_RELATION_RESOURCE_IDS);
            Set<RelationResourceId> relationIds = (wrapper == null) ? null : wrapper.getRelationIds();
            if ((docId == null) || (relationIds == null)) {
                throw new UnrecoverableException("resourceId is null or relationResourceIdCollection is null ");
            }
            final Date updateTime = (Date)args.get(ARG_UPDATE_TIME);
            this.listenerImpl.handleRemoveRelations(docId, relationIds,updateTime);
            return null;
        }
    }
}
