/*
 * Keeps a database schema version for the kvstore. The target version is the first line of a
 * DBVERSION file under the alive base directory. The current version is a string value under key
 * "version", class type "kvstore", in namespace "dbupgrade". createUpgradeNamespace sets up that
 * namespace and class type, which the read in getCurrentDBVersion and the write in updateDbVersion
 * address. Every failure surfaces as a checked Exception.
 */
package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.ConfigUtil;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.ClassType;
import com.vmware.vcops.kvstore.model.NamespaceInfoRequest;
import com.vmware.vcops.kvstore.model.NamespaceInfoResult;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.NamespaceResult;
import com.vmware.vcops.kvstore.model.QueryByKeysRequest;
import com.vmware.vcops.kvstore.model.QueryResult;
import com.vmware.vcops.kvstore.model.StringValue;
import com.vmware.vcops.kvstore.model.ValueType;
import com.vmware.vcops.kvstore.model.data.ActionItem;
import com.vmware.vcops.kvstore.model.data.Item;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class CassandraVersionUpgrader {

	private final com.vmware.vcops.kvstore.KvStore kvStore;
	private static final Logger logger = Logger.getLogger(CassandraVersionUpgrader.class);


	private static final String dbVersionFilePath = "DBVERSION"; //$NON-NLS-1$
	private static final String aliveBase = ConfigUtil.getAliveBase();
		
	/**
	 * Resolves to aliveBase/dbupgrade/cassandradb once, at class load, from
	 * ConfigUtil.getAliveBase(), so later changes to that setting are not picked up.
	 */
	private static final String cassandraDBRoot = aliveBase + File.separator + "dbupgrade" +
	File.separator + "cassandradb";

	/*
	 * constructor
	 */
	public CassandraVersionUpgrader(com.vmware.vcops.kvstore.KvStore kvStore) {
		this.kvStore = kvStore;
	}

	/**
	 * Only the first line is read, then trimmed and parsed, so a file starting with " 3 " yields
	 * 3. An empty file makes readLine return null, and the trim then throws NullPointerException.
	 * Non-numeric text throws NumberFormatException. Neither of these is wrapped. The reader is
	 * closed quietly in every case.
	 */
	public static Integer getTargetDBVersion() throws Exception {
		BufferedReader reader = null;
		String dbVersionFile = cassandraDBRoot + File.separator + dbVersionFilePath;
		try {
			reader = new BufferedReader(new FileReader(dbVersionFile));
			String versionString = reader.readLine();

			return new Integer(versionString.trim());
		} catch (FileNotFoundException ex) {
			logger.error(ex.getMessage(), ex);
			throw new Exception(ex);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new Exception(ex);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Returns 0 when the key is absent, and callers treat 0 as "no version recorded yet".
	 */
	public int getCurrentDBVersion() throws Exception {
		QueryByKeysRequest request = new QueryByKeysRequest.Builder()
		.addKey("version")
		.setClassType("kvstore")
		.setNamespace("dbupgrade")
		.setReturnValue(true)
		.setValueType(ValueType.STRING) // I know that this value will be of kind string
		.build();
		QueryResult result = kvStore.query(request);
		// A failed query throws with the store's error string instead of falling back to 0, so a
		// store error is never mistaken for a fresh database.
		if(result.anyFailure())
			throw new Exception("Unable to get current db version: " + result.getErrorString());
		Map<String, Item> keyValues = result.getKeyValues();
		if(!keyValues.containsKey("version"))
			return 0;
		Item item = keyValues.get("version");
		// The cast relies on the request asking for ValueType.STRING.
		StringValue value = (StringValue) item.getValue();
		return Integer.parseInt(value.getValue());
	}

	/**
	 * Stores the int as its decimal string (5 becomes "5"), which getCurrentDBVersion parses back.
	 * setReplaceValue(true) overwrites any existing version.
	 */
	public void updateDbVersion(int version) throws Exception {
		BatchActionRequest request = new BatchActionRequest.Builder()
		.setNamespace("dbupgrade")
		.addActionItem(new ActionItem.Builder()
						.setClassType("kvstore")
						.setKey("version")
						.setValue(new StringValue(version + "")) // convert int to string value
						.setReplaceValue(true)
						.build())
		.build();
		BatchActionResult result = kvStore.batchAction(request);
		if(result.anyFailure()){
			logger.error("Unable to update db version to: "+version);
			throw new Exception("Unable to update db version to: "+version);
		}
	}
	
	/**
	 * Can be called repeatedly: it returns early when class type "kvstore" already exists.
	 * Otherwise it creates the class type with version checking enabled. A failed info query
	 * throws the same message as a failed creation.
	 */
	public void createUpgradeNamespace() throws Exception {
		NamespaceInfoRequest queryNamespaceRequest = new NamespaceInfoRequest.Builder()
			.setNamespace("dbupgrade")
			.setClassType("kvstore")
			.setIncludeMetadataInfo(false)
			.build();
		NamespaceInfoResult queryNamespaceResult = kvStore.getNamespaceInfo(queryNamespaceRequest);
		if (queryNamespaceResult.anyFailure()) {
			logger.error("Unable to create upgrade namespace");
			throw new Exception("Unable to create upgrade namespace");
		}

		boolean classTypeExists = queryNamespaceResult.checkIfClassTypeExists("kvstore");
		if (classTypeExists) {
			logger.info("Namespace: dbupgrade and classtype: kvstore already exists");
			return;
		}

		NamespaceRequest request = new NamespaceRequest.Builder()
			.setNamespace("dbupgrade")
			.addClassType(new ClassType.Builder().setName("kvstore")
					.setNeedVersionCheck(true)
					.build())
			.build();
		NamespaceResult result = kvStore.createOrUpdateNamespace(request);
		if(result.anyFailure()){
			throw new Exception("Unable to create upgrade namespace");
		}
	}


}
