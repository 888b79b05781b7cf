// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.vmware.vcops.kvstore.KvStore;
import com.vmware.vcops.kvstore.exception.DBException;
import com.vmware.vcops.kvstore.model.ActionResult;
import com.vmware.vcops.kvstore.model.ActionResultItem;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.BlobValue;
import com.vmware.vcops.kvstore.model.ClassType;
import com.vmware.vcops.kvstore.model.Condition;
import com.vmware.vcops.kvstore.model.ConditionalOperator;
import com.vmware.vcops.kvstore.model.DeleteNamespaceRequest;
import com.vmware.vcops.kvstore.model.DeleteNamespaceResult;
import com.vmware.vcops.kvstore.model.NamespaceInfoRequest;
import com.vmware.vcops.kvstore.model.NamespaceInfoResult;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.NamespaceResult;
import com.vmware.vcops.kvstore.model.QueryByKeysRequest;
import com.vmware.vcops.kvstore.model.QueryByMetadataRequest;
import com.vmware.vcops.kvstore.model.QueryRequest;
import com.vmware.vcops.kvstore.model.QueryResult;
import com.vmware.vcops.kvstore.model.StringValue;
import com.vmware.vcops.kvstore.model.Value;
import com.vmware.vcops.kvstore.model.ValueType;
import com.vmware.vcops.kvstore.model.data.Action;
import com.vmware.vcops.kvstore.model.data.ActionItem;
import com.vmware.vcops.kvstore.model.data.Item;
import com.vmware.vcops.kvstore.model.data.MetadataValue;
import com.vmware.vcops.kvstore.model.data.MetadataValueType;
import com.vmware.vcops.kvstore.model.data.StringMetadataValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@link KvStore} kept in two tables of the client's keyspace, created when missing:
 * kv_namespace holds the class types of each namespace, kv_item the items, keyed by namespace,
 * class type, value type and key. An item's version starts at 1 and grows by one on every
 * update. Version-checked writes go through lightweight transactions, and a batch with a version
 * mismatch found before writing writes nothing.
 */
public class CassandraKvStore implements KvStore {
    private static final Logger logger = Logger.getLogger(CassandraKvStore.class);

    private static final String T_NAMESPACE = "kv_namespace";
    private static final String T_ITEM = "kv_item";
    private static final String Q_CREATE_NAMESPACE_TABLE = "CREATE TABLE IF NOT EXISTS " + T_NAMESPACE
            + " (namespace text, class_type text, need_version_check boolean, metadata_defs map<text, text>,"
            + " PRIMARY KEY (namespace, class_type))";
    private static final String Q_CREATE_ITEM_TABLE = "CREATE TABLE IF NOT EXISTS " + T_ITEM
            + " (namespace text, class_type text, value_type text, key text, string_value text, blob_value blob,"
            + " version bigint, metadata map<text, text>, PRIMARY KEY (namespace, class_type, value_type, key))";

    private static final String Q_UPSERT_CLASS_TYPE = "UPDATE " + T_NAMESPACE
            + " SET need_version_check = ?, metadata_defs = metadata_defs + ? WHERE namespace = ? AND class_type = ?";
    private static final String Q_SELECT_CLASS_TYPES = "SELECT class_type, need_version_check, metadata_defs FROM "
            + T_NAMESPACE + " WHERE namespace = ?";
    private static final String Q_DELETE_NAMESPACE = "DELETE FROM " + T_NAMESPACE + " WHERE namespace = ?";
    private static final String Q_DELETE_NAMESPACE_ITEMS = "DELETE FROM " + T_ITEM + " WHERE namespace = ?";

    private static final String ITEM_COLUMNS = "class_type, value_type, key, string_value, blob_value, version, metadata";
    private static final String Q_SELECT_NAMESPACE_ITEMS = "SELECT " + ITEM_COLUMNS + " FROM " + T_ITEM
            + " WHERE namespace = ?";
    private static final String Q_SELECT_ITEMS = "SELECT " + ITEM_COLUMNS + " FROM " + T_ITEM
            + " WHERE namespace = ? AND class_type = ? AND value_type = ?";
    private static final String Q_SELECT_ITEMS_BY_KEYS = Q_SELECT_ITEMS + " AND key IN ?";
    private static final String Q_SELECT_VERSION = "SELECT version FROM " + T_ITEM
            + " WHERE namespace = ? AND class_type = ? AND value_type = ? AND key = ?";

    private static final String ITEM_WHERE = " WHERE namespace = ? AND class_type = ? AND value_type = ? AND key = ?";
    private static final String Q_INSERT_ITEM = "INSERT INTO " + T_ITEM
            + " (namespace, class_type, value_type, key, string_value, blob_value, version, metadata)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String Q_INSERT_ITEM_IF_NOT_EXISTS = Q_INSERT_ITEM + " IF NOT EXISTS";
    private static final String Q_DELETE_ITEM = "DELETE FROM " + T_ITEM + ITEM_WHERE;
    private static final String Q_DELETE_ITEM_IF_VERSION = Q_DELETE_ITEM + " IF version = ?";

    /** Keys per read of a by-keys query. */
    private static final int KEYS_PER_READ = 100;

    private final CassandraDAO client;
    private volatile boolean tablesReady;

    public CassandraKvStore(CassandraDAO client) {
        this.client = client;
    }

    /**
     * Creates the two tables if missing. Runs by itself before the first request.
     */
    public synchronized void init() throws DBException {
        if (!tablesReady) {
            client.executeWrite(Q_CREATE_NAMESPACE_TABLE);
            client.executeWrite(Q_CREATE_ITEM_TABLE);
            tablesReady = true;
        }
    }

    private void ready() throws DBException {
        if (!tablesReady) {
            init();
        }
    }

    @Override
    public NamespaceResult createOrUpdateNamespace(NamespaceRequest request) {
        NamespaceResult result = new NamespaceResult();
        if (request == null || isEmpty(request.getNamespace())) {
            result.addError("No namespace given");
            return result;
        }
        try {
            ready();
            if (request.getClassTypes() != null) {
                for (ClassType classType : request.getClassTypes()) {
                    if (isEmpty(classType.getName())) {
                        result.addError("Class type without name in namespace " + request.getNamespace());
                        continue;
                    }
                    Map<String, String> defs = new HashMap<String, String>();
                    if (classType.getMetadataDefinitions() != null) {
                        for (Map.Entry<String, MetadataValueType> e : classType.getMetadataDefinitions().entrySet()) {
                            defs.put(e.getKey(), e.getValue() == null ? MetadataValueType.TEXT.name() : e.getValue().name());
                        }
                    }
                    client.executeWrite(Q_UPSERT_CLASS_TYPE, classType.isNeedVersionCheck(), defs,
                            request.getNamespace(), classType.getName());
                }
            }
        } catch (DBException e) {
            logger.error("Unable to create or update namespace " + request.getNamespace(), e);
            result.addError(e.getMessage());
        }
        return result;
    }

    @Override
    public NamespaceInfoResult getNamespaceInfo(NamespaceInfoRequest request) {
        NamespaceInfoResult result = new NamespaceInfoResult();
        if (request == null || isEmpty(request.getNamespace())) {
            result.addError("No namespace given");
            return result;
        }
        result.setNamespace(request.getNamespace());
        try {
            ready();
            Map<String, ClassType> classTypes = readClassTypes(request.getNamespace(), request.isIncludeMetadataInfo());
            result.setNamespaceExists(!classTypes.isEmpty());
            for (ClassType classType : classTypes.values()) {
                if (request.getClassType() == null || request.getClassType().equals(classType.getName())) {
                    result.getClassTypesMap().put(classType.getName(), classType);
                }
            }
        } catch (DBException e) {
            logger.error("Unable to read namespace " + request.getNamespace(), e);
            result.addError(e.getMessage());
        }
        return result;
    }

    private Map<String, ClassType> readClassTypes(String namespace, boolean withMetadata) throws DBException {
        Map<String, ClassType> classTypes = new LinkedHashMap<String, ClassType>();
        for (Row row : client.executeRead(Q_SELECT_CLASS_TYPES, namespace)) {
            ClassType classType = new ClassType.Builder().setName(row.getString("class_type"))
                    .setNeedVersionCheck(row.getBool("need_version_check")).build();
            if (withMetadata) {
                Map<String, MetadataValueType> defs = new HashMap<String, MetadataValueType>();
                for (Map.Entry<String, String> e : row.getMap("metadata_defs", String.class, String.class).entrySet()) {
                    defs.put(e.getKey(), MetadataValueType.valueOf(e.getValue()));
                }
                classType.setMetadataDefinitions(defs);
            }
            classTypes.put(classType.getName(), classType);
        }
        return classTypes;
    }

    @Override
    public DeleteNamespaceResult deleteNamespace(DeleteNamespaceRequest request) {
        DeleteNamespaceResult result = new DeleteNamespaceResult();
        if (request == null || isEmpty(request.getNamespace())) {
            result.addError("No namespace given");
            return result;
        }
        try {
            ready();
            client.executeWrite(Q_DELETE_NAMESPACE_ITEMS, request.getNamespace());
            if (!request.isTruncate()) {
                client.executeWrite(Q_DELETE_NAMESPACE, request.getNamespace());
            }
        } catch (DBException e) {
            logger.error("Unable to delete namespace " + request.getNamespace(), e);
            result.addError(e.getMessage());
        }
        return result;
    }

    @Override
    public QueryResult query(QueryRequest request) {
        QueryResult result = new QueryResult();
        if (request == null || isEmpty(request.getNamespace())) {
            result.addError("No namespace given");
            return result;
        }
        String valueType = request.getValueType().name();
        try {
            ready();
            List<ResultSet> reads = new ArrayList<ResultSet>();
            if (request instanceof QueryByKeysRequest) {
                List<String> keys = new ArrayList<String>(((QueryByKeysRequest) request).getKeys());
                keys.remove(null);
                for (int from = 0; from < keys.size(); from += KEYS_PER_READ) {
                    List<String> part = keys.subList(from, Math.min(keys.size(), from + KEYS_PER_READ));
                    if (request.getClassType() != null) {
                        reads.add(client.executeRead(Q_SELECT_ITEMS_BY_KEYS, request.getNamespace(),
                                request.getClassType(), valueType, new ArrayList<String>(part)));
                    }
                }
                if (request.getClassType() == null && !keys.isEmpty()) {
                    reads.add(client.executeRead(Q_SELECT_NAMESPACE_ITEMS, request.getNamespace()));
                }
            } else if (request.getClassType() != null) {
                reads.add(client.executeRead(Q_SELECT_ITEMS, request.getNamespace(), request.getClassType(), valueType));
            } else {
                reads.add(client.executeRead(Q_SELECT_NAMESPACE_ITEMS, request.getNamespace()));
            }
            for (ResultSet rs : reads) {
                for (Row row : rs) {
                    if (!valueType.equals(row.getString("value_type"))) {
                        continue;
                    }
                    if (request instanceof QueryByKeysRequest
                            && !((QueryByKeysRequest) request).getKeys().contains(row.getString("key"))) {
                        continue;
                    }
                    Map<String, String> metadata = row.getMap("metadata", String.class, String.class);
                    if (request instanceof QueryByMetadataRequest
                            && !matches((QueryByMetadataRequest) request, metadata)) {
                        continue;
                    }
                    result.addItem(toItem(row, request, metadata));
                }
            }
        } catch (DBException e) {
            logger.error("Unable to query namespace " + request.getNamespace(), e);
            result.addError(e.getMessage());
        }
        return result;
    }

    private static boolean matches(QueryByMetadataRequest request, Map<String, String> metadata) {
        if (request.getConditions() == null || request.getConditions().isEmpty()) {
            return true;
        }
        boolean any = request.getOperator() == ConditionalOperator.OR;
        for (Condition condition : request.getConditions()) {
            boolean ok = condition.matches(metadata.get(condition.getMetadataKey()));
            if (any && ok) {
                return true;
            }
            if (!any && !ok) {
                return false;
            }
        }
        return !any;
    }

    private static Item toItem(Row row, QueryRequest request, Map<String, String> metadata) {
        Value value = null;
        if (request.isReturnValue()) {
            if (request.getValueType() == ValueType.BLOB) {
                ByteBuffer buffer = row.getBytes("blob_value");
                byte[] bytes = null;
                if (buffer != null) {
                    bytes = new byte[buffer.remaining()];
                    buffer.duplicate().get(bytes);
                }
                value = new BlobValue(bytes);
            } else {
                value = new StringValue(row.getString("string_value"));
            }
        }
        Map<String, MetadataValue> itemMetadata = null;
        if (request.isReturnMetadata()) {
            itemMetadata = new HashMap<String, MetadataValue>();
            for (Map.Entry<String, String> e : metadata.entrySet()) {
                itemMetadata.put(e.getKey(), new StringMetadataValue(e.getValue()));
            }
        }
        return new Item(row.getString("class_type"), row.getString("key"), value, row.getLong("version"), itemMetadata);
    }

    /**
     * Where an item stands before the batch writes.
     */
    private static final class Plan {
        final ActionItem item;
        final ValueType valueType;
        final boolean check;
        Long storedVersion;

        Plan(ActionItem item, ValueType valueType, boolean check) {
            this.item = item;
            this.valueType = valueType;
            this.check = check;
        }
    }

    @Override
    public BatchActionResult batchAction(BatchActionRequest request) {
        BatchActionResult result = new BatchActionResult();
        if (request == null || isEmpty(request.getNamespace())) {
            result.addError("No namespace given");
            return result;
        }
        String namespace = request.getNamespace();
        if (request.getActionItems() == null || request.getActionItems().isEmpty()) {
            return result;
        }
        try {
            ready();
            Map<String, ClassType> classTypes = readClassTypes(namespace, false);
            // Read the stored versions and check them all before anything is written.
            List<Plan> plans = new ArrayList<Plan>();
            for (ActionItem item : request.getActionItems()) {
                if (isEmpty(item.getKey()) || isEmpty(item.getClassType())) {
                    result.addError("Item without key or class type in namespace " + namespace);
                    result.getActionResultItems().add(new ActionResultItem(item.getClassType(), item.getKey(),
                            ActionResult.FAILED, 0, "no key or class type"));
                    continue;
                }
                ClassType classType = classTypes.get(item.getClassType());
                boolean check = item.isVersionCheck() && (classType == null || classType.isNeedVersionCheck());
                if (item.getAction() == Action.DELETE) {
                    for (ValueType valueType : ValueType.values()) {
                        Plan plan = new Plan(item, valueType, check);
                        plan.storedVersion = readVersion(namespace, item, valueType);
                        if (plan.storedVersion != null || valueType == ValueType.BLOB && !hasPlanFor(plans, item)) {
                            plans.add(plan);
                        }
                    }
                } else {
                    ValueType valueType = item.getValue() == null ? ValueType.STRING : item.getValue().getValueType();
                    Plan plan = new Plan(item, valueType, check);
                    plan.storedVersion = readVersion(namespace, item, valueType);
                    plans.add(plan);
                }
            }
            boolean mismatch = false;
            for (Plan plan : plans) {
                if (versionMismatch(plan)) {
                    mismatch = true;
                    result.getActionResultItems().add(new ActionResultItem(plan.item.getClassType(), plan.item.getKey(),
                            ActionResult.VERSION_MISMATCH, plan.storedVersion == null ? 0 : plan.storedVersion,
                            "version " + plan.item.getVersion() + " does not match stored " + plan.storedVersion));
                }
            }
            if (mismatch) {
                result.setVersionMismatch(true);
                result.addError("Version mismatch in namespace " + namespace + "; nothing written");
                return result;
            }
            for (Plan plan : plans) {
                try {
                    ActionResultItem done = plan.item.getAction() == Action.DELETE
                            ? delete(namespace, plan) : put(namespace, plan);
                    if (done.getAction() == ActionResult.VERSION_MISMATCH) {
                        result.setVersionMismatch(true);
                        result.addError("Version mismatch for key " + plan.item.getKey());
                    }
                    result.getActionResultItems().add(done);
                } catch (DBException e) {
                    logger.error("Unable to write key " + plan.item.getKey() + " of namespace " + namespace, e);
                    result.addError(e.getMessage());
                    result.getActionResultItems().add(new ActionResultItem(plan.item.getClassType(),
                            plan.item.getKey(), ActionResult.FAILED, 0, e.getMessage()));
                }
            }
        } catch (DBException e) {
            logger.error("Unable to run batch on namespace " + namespace, e);
            result.addError(e.getMessage());
        }
        return result;
    }

    private static boolean hasPlanFor(List<Plan> plans, ActionItem item) {
        for (Plan plan : plans) {
            if (plan.item == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * A checked write needs the stored version to equal the item's; a new item (version 0) needs
     * no stored item.
     */
    private static boolean versionMismatch(Plan plan) {
        if (!plan.check) {
            return false;
        }
        if (plan.storedVersion == null) {
            return plan.item.getAction() != Action.DELETE && plan.item.getVersion() > 0;
        }
        return plan.storedVersion.longValue() != plan.item.getVersion();
    }

    private Long readVersion(String namespace, ActionItem item, ValueType valueType) throws DBException {
        Row row = client.executeRead(Q_SELECT_VERSION, namespace, item.getClassType(), valueType.name(),
                item.getKey()).one();
        return row == null ? null : row.getLong("version");
    }

    private ActionResultItem put(String namespace, Plan plan) throws DBException {
        ActionItem item = plan.item;
        String stringValue = item.getValue() instanceof StringValue ? ((StringValue) item.getValue()).getValue() : null;
        ByteBuffer blobValue = item.getValue() instanceof BlobValue && ((BlobValue) item.getValue()).getValue() != null
                ? ByteBuffer.wrap(((BlobValue) item.getValue()).getValue()) : null;
        Map<String, String> metadata = new HashMap<String, String>();
        if (item.getMetadata() != null) {
            for (Map.Entry<String, MetadataValue> e : item.getMetadata().entrySet()) {
                if (e.getValue() != null && e.getValue().asText() != null) {
                    // metadata keys ignore case, as the callers query them in lower case
                    metadata.put(e.getKey().toLowerCase(), e.getValue().asText());
                }
            }
        }
        if (plan.storedVersion == null) {
            ResultSet rs = client.executeWrite(plan.check ? Q_INSERT_ITEM_IF_NOT_EXISTS : Q_INSERT_ITEM, namespace,
                    item.getClassType(), plan.valueType.name(), item.getKey(), stringValue, blobValue, 1L, metadata);
            if (plan.check && !rs.wasApplied()) {
                return new ActionResultItem(item.getClassType(), item.getKey(), ActionResult.VERSION_MISMATCH, 0,
                        "item was added meanwhile");
            }
            return new ActionResultItem(item.getClassType(), item.getKey(), ActionResult.ADDED, 1L, null);
        }
        long newVersion = plan.storedVersion + 1;
        StringBuilder cql = new StringBuilder("UPDATE ").append(T_ITEM).append(" SET version = ?");
        List<Object> values = new ArrayList<Object>();
        values.add(newVersion);
        if (item.isReplaceValue()) {
            cql.append(", string_value = ?, blob_value = ?");
            values.add(stringValue);
            values.add(blobValue);
        }
        if (item.isReplaceMetadata()) {
            cql.append(", metadata = ?");
            values.add(metadata);
        }
        cql.append(ITEM_WHERE);
        Collections.addAll(values, namespace, item.getClassType(), plan.valueType.name(), item.getKey());
        if (plan.check) {
            cql.append(" IF version = ?");
            values.add(plan.storedVersion);
        }
        ResultSet rs = client.executeWrite(cql.toString(), values.toArray());
        if (plan.check && !rs.wasApplied()) {
            return new ActionResultItem(item.getClassType(), item.getKey(), ActionResult.VERSION_MISMATCH,
                    plan.storedVersion, "item was changed meanwhile");
        }
        return new ActionResultItem(item.getClassType(), item.getKey(), ActionResult.UPDATED, newVersion, null);
    }

    private ActionResultItem delete(String namespace, Plan plan) throws DBException {
        ActionItem item = plan.item;
        if (plan.storedVersion == null) {
            return new ActionResultItem(item.getClassType(), item.getKey(), ActionResult.NOT_FOUND, 0, null);
        }
        if (plan.check) {
            ResultSet rs = client.executeWrite(Q_DELETE_ITEM_IF_VERSION, namespace, item.getClassType(),
                    plan.valueType.name(), item.getKey(), plan.storedVersion);
            if (!rs.wasApplied()) {
                return new ActionResultItem(item.getClassType(), item.getKey(), ActionResult.VERSION_MISMATCH,
                        plan.storedVersion, "item was changed meanwhile");
            }
        } else {
            client.executeWrite(Q_DELETE_ITEM, namespace, item.getClassType(), plan.valueType.name(), item.getKey());
        }
        return new ActionResultItem(item.getClassType(), item.getKey(), ActionResult.DELETED, plan.storedVersion, null);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
