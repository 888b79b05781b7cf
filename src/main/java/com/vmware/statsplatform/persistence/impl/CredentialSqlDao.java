/*
 * Reads and writes credentials in the credential table, and adapter user credentials in the
 * adapter_credential table, through the inherited Spring JDBC templates. Credential queries return
 * CredentialSqlData rows built by CredentialRowMapper, while writes take Credential objects and
 * store their field list as JSON through CredentialSqlData.FieldsConverter. Lookups by name,
 * adapter key or kind key compare lowercased values on both sides, so they ignore case. When a
 * statistics collector is set, the credential-table operations other than rename report their
 * elapsed milliseconds under a fixed label; the adapter credential methods report nothing.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.monitoring.ISqlStatistics;
import com.vmware.statsplatform.persistence.resource.AdapterInstanceCredential;
import com.vmware.statsplatform.persistence.resource.Credential;
import com.vmware.vcops.platform.common.CredentialField;
import com.vmware.vcops.platform.common.CredentialKey;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

//DAO for credentials
public class CredentialSqlDao extends BasicSqlDao {

	/**
	 * Optional; while null, no timings are recorded.
	 */
	private ISqlStatistics statsCollector = null;

	public void setStatsCollector(ISqlStatistics statsCollector) {
		this.statsCollector = statsCollector;
	}

	private static Logger logger = Logger.getLogger(CredentialSqlDao.class);

	private static final String QUERY_BY_ID_SQL = "SELECT * FROM credential WHERE credential_id = :id ";

	/**
	 * Compares lowercased columns with parameters that the caller lowercases, giving a
	 * case-insensitive match on all three key parts.
	 */
	private static final String QUERY_BY_KEY_SQL =
			"SELECT * FROM credential " +
					" WHERE lower(credential_name) = :cn " +
					" AND lower(adapter_key) = :ak " +
					" AND lower(credential_kind_key) = :ckk ";

	private static final String INSERT_SQL =
			"INSERT INTO credential(credential_id, credential_name, adapter_key, credential_kind_key, fields) " +
					" VALUES (:id, :cn, :ak, :ckk, :fi)";

	private static final String UPDATE_SQL =
			"UPDATE credential SET credential_name=:cn, adapter_key=:ak, credential_kind_key=:ckk, fields=:fi " +
					" WHERE credential_id=:id";

	/**
	 * The named-parameter template expands the ids collection into one placeholder per element.
	 */
	private static final String DELETE_SQL = "DELETE FROM credential WHERE credential_id IN (:ids)";

	/**
	 * The ak values are matched against lower(adapter_key), so they must already be lowercase.
	 */
	private static final String QUERY_BY_ADAPTERS_SQL = "SELECT * FROM credential WHERE lower(adapter_key) IN (:ak)";

	private static final String QUERY_BY_IDS_SQL = "SELECT * FROM credential WHERE credential_id IN (:ids)";

	private static final String QUERY_ALL_SQL = "SELECT * FROM credential";

	private static final String DELETE_ALL_SQL = "DELETE FROM credential";

	/**
	 * These four statements use positional parameters with the plain JdbcTemplate, so arguments
	 * must follow the order of the question marks.
	 */
	private static final String QUERY_ADAPTER_CREDENTIAL_SQL="select * from adapter_credential where user_name = ?";
	private static final String INSERT_ADAPTER_CREDENTIAL_SQL="insert into adapter_credential(adapter_credential_id, user_name, user_password) values (?,?,?)";
	private static final String DELETE_ADAPTER_CREDENTIAL_SQL="delete from adapter_credential where user_name = ?";
	private static final String RENAME_CREDENTIAL_SQL = "update credential set credential_name = ? where credential_id = ?";

	//query credential by id from db
	CredentialSqlData query(UUID id) {
		// A null id returns null without querying.
		if (id == null) {
			return null;
		}
		long begin = System.currentTimeMillis();
		List<CredentialSqlData> rows = getNamedParameterJdbcTemplate().query(QUERY_BY_ID_SQL,
				Collections.singletonMap("id", converter.convert(id)),
				new CredentialRowMapper());

		// An empty result returns here, before the timing is recorded, so only successful lookups
		// are timed.
		if ((rows == null) || rows.isEmpty()) {
			return null;
		}

		// Credential ids are expected to be unique; with assertions off, the first row is returned
		// whatever the count.
		assert (rows.size() == 1);

		if ( statsCollector != null ) {
			long duration = System.currentTimeMillis()-begin;
			statsCollector.addTransactionDuration(duration,"QueryCredentialById");
		}
		return rows.get(0);
	}

	//query credential by key from db
	CredentialSqlData query(String name, String adapterKey, String credentialKindKey) {
		long begin = System.currentTimeMillis();
		Map<String, Object> queryArgs = new HashMap<>(3);
		// Each part is lowercased to match the lower() columns; a null part binds SQL NULL, and a
		// comparison with NULL matches no row.
		queryArgs.put("cn", (name == null) ? null : name.toLowerCase());
		queryArgs.put("ak", (adapterKey == null) ? null : adapterKey.toLowerCase());
		queryArgs.put("ckk", (credentialKindKey == null) ? null : credentialKindKey.toLowerCase());

		List<CredentialSqlData> rows =
				getNamedParameterJdbcTemplate().query(QUERY_BY_KEY_SQL, queryArgs, new CredentialRowMapper());

		if ((rows == null) || rows.isEmpty()) {
			return null;
		}

		assert (rows.size() == 1);

		if ( statsCollector != null ) {
			long duration = System.currentTimeMillis()-begin;
			statsCollector.addTransactionDuration(duration,"QueryCredentialByKey");
		}
		return rows.get(0);
	}

	//insert or update credential in db
	void upsert(Credential credential, UUID id, boolean bInsert) {
		// Does nothing for a null credential or id.
		if ((credential == null) || (id == null)) {
			return;
		}

		long begin = System.currentTimeMillis();
		// Key parts are stored as given, not lowercased; the lookups lowercase both sides instead.
		CredentialKey key = credential.getKey();
		Map<String, Object> queryArgs = new HashMap<>(5);
		queryArgs.put("id", converter.convert(id));
		queryArgs.put("cn", key.getName());
		queryArgs.put("ak", key.getAdapterKey());
		queryArgs.put("ckk", key.getCredentialKindKey());

		List<CredentialField> fields = credential.getFields();
		// A null or empty field list stores NULL rather than an empty JSON array.
		queryArgs.put("fi",
				((fields == null) || fields.isEmpty()) ? null :
						new CredentialSqlData.FieldsConverter().fieldsToSql(fields));

		// The caller decides between INSERT and UPDATE; no existence check is made here.
		if (bInsert) {
			getNamedParameterJdbcTemplate().update(INSERT_SQL, queryArgs);
		} else {
			getNamedParameterJdbcTemplate().update(UPDATE_SQL, queryArgs);
		}

		if ( statsCollector != null ) {
			long duration = System.currentTimeMillis()-begin;
			statsCollector.addTransactionDuration(duration,"UpsertCredential");
		}

	}

	//delete credentials from db
	void delete(List<UUID> ids) {
		// A null or empty list returns before any statement runs or any timing is reported.
		long begin = System.currentTimeMillis();
		if ((ids == null) || ids.isEmpty()) {
			return;
		}
		getNamedParameterJdbcTemplate().update(DELETE_SQL,
				Collections.singletonMap("ids", converter.convertToUUIDList(ids)));


		if ( statsCollector != null ) {
			long duration = System.currentTimeMillis()-begin;
			statsCollector.addTransactionDuration(duration,"DeleteCredentials");
		}
	}

	//credential query by adapter credential keys and ids
	List<CredentialSqlData> query(Map<String, Set<String>> adapterCredentialsKeys, List<UUID> credentialIds) {
		// Without an adapter map the ids decide: null ids return every credential, otherwise only
		// those ids are loaded, and an empty id list yields an empty result.
		if (adapterCredentialsKeys == null) {
			return (credentialIds == null) ? queryAll() : query(
					credentialIds);
		}
		long begin = System.currentTimeMillis();
		// idSet stays null when no ids were given, which turns off the id filter below.
		Set<UUID> idSet = null;

		if (credentialIds != null) {
			idSet = new HashSet<>(credentialIds);
			// dont return here, since even though empty list is passed, we have to filter by adapter
		}

		List<CredentialSqlData> credentials = null;

		if (adapterCredentialsKeys != null) {
			if (adapterCredentialsKeys.isEmpty()) {
				// we dont want *all* credentials..
				return Collections.emptyList();
			}

			// The map keys go straight into the IN list, so they must already be lowercase to
			// match lower(adapter_key) and the map lookup below.
			List<String> adapterKeys = new ArrayList<>(adapterCredentialsKeys.keySet());
			credentials = getNamedParameterJdbcTemplate().query(QUERY_BY_ADAPTERS_SQL,
					Collections.singletonMap("ak", adapterKeys),
					new CredentialRowMapper());

			// An empty result is turned into null so that both cases return the empty list below.
			if ((credentials != null) && credentials.isEmpty()) {
				credentials = null;
			}
		}

		if (credentials == null) {
			return Collections.emptyList();
		}

		// filter by adapter key
		Iterator<CredentialSqlData> iterator = credentials.iterator();
		while (iterator.hasNext()) {
			CredentialSqlData c = iterator.next();
			// The row's adapter and kind keys are lowercased before lookup, so the map's keys and
			// sets must hold lowercase values. For example, with map {vc -> {pw}} and ids [A], a
			// row with adapter key VC, kind key PW and id A is kept, while a row with kind key
			// KEY, or with id B, is removed; with an empty id list every row is removed.
			Set<String> credentialKindKeys =
					adapterCredentialsKeys.get(c.adapterKey.toLowerCase());
			if ((credentialKindKeys == null) ||
					!credentialKindKeys.contains(c.kindKey.toLowerCase()) ||
					((idSet != null) && !idSet.contains(c.id))) {
				// remove if -
				// a) no such credential; OR
				// b) credential_kind_key mismatch; OR
				// c) credential_id (if specified) mismatch
				iterator.remove();
			}
		}

		if ( statsCollector != null ) {
			long duration = System.currentTimeMillis()-begin;
			statsCollector.addTransactionDuration(duration,"QueryCredentialByAdapter");
		}
		return credentials;
	}

	//credential query in db
	List<CredentialSqlData> query(List<UUID> ids) {
		// Null or empty ids return an empty list without querying.
		if ((ids == null) || ids.isEmpty()) {
			return Collections.emptyList();
		}
		long begin = System.currentTimeMillis();
		List<CredentialSqlData> rows =
				getNamedParameterJdbcTemplate().query(QUERY_BY_IDS_SQL,
						Collections.singletonMap("ids", converter.convertToUUIDList(ids)),
						new CredentialRowMapper());

		if ( statsCollector != null ) {
			long duration = System.currentTimeMillis()-begin;
			statsCollector.addTransactionDuration(duration,"QueryCredentialByIds");
		}
		// A null result becomes an empty list, so this method never returns null.
		if (rows == null) {
			return Collections.emptyList();
		}
		return rows;
	}

	//query all credentials from db
	public List<CredentialSqlData> queryAll() {
		long begin = System.currentTimeMillis();
		// Uses the plain template because the statement has no parameters.
		List<CredentialSqlData> rows = getJdbcTemplate().query(QUERY_ALL_SQL, new CredentialRowMapper());
		if ( statsCollector != null ) {
			long duration = System.currentTimeMillis()-begin;
			statsCollector.addTransactionDuration(duration,"QueryAllCredentials");
		}
		if (rows == null) {
			return Collections.emptyList();
		}
		return rows;
	}

	//delete all credentials from db
	void deleteAll() {
		long begin = System.currentTimeMillis();
		// Removes every credential row; there is no filter.
		getJdbcTemplate().update(DELETE_ALL_SQL);
		if ( statsCollector != null ) {
			long duration = System.currentTimeMillis()-begin;
			statsCollector.addTransactionDuration(duration,"DeleteAllCredentials");
		}
	}

	//queries the instance credentials list by user name - right now should be single entry
	AdapterInstanceCredential queryByUserName(String userName) {
		// Returns null when no row matches; when several match, it logs a warning and returns the
		// first.
		List<AdapterInstanceCredential> results = getJdbcTemplate().query(QUERY_ADAPTER_CREDENTIAL_SQL, new Object[] { userName}, new AdapterCredentialRowMapper());
		if ( results == null || results.isEmpty() ) return null;
		if ( results.size() > 1 )  logger.warn("more than 1 adapter credential in system for user name:" + userName);
		return results.get(0);
	}

	//add instance credential to db
	void insertAdapterCredential(AdapterInstanceCredential credential, String uuid){
		// Values bind in column order: the converted id, then user name, then password.
		getJdbcTemplate().update(INSERT_ADAPTER_CREDENTIAL_SQL,
				converter.convert(uuid),credential.getUsername(),credential.getPassword());
	}

	//delete instance credential from db
	void deleteAdapterCredential(Collection<String> userNames){
		// The names are copied into a list so the batch setter can fetch the i-th name by index;
		// the batch runs one DELETE per name, and an empty collection gives a batch of size zero.
		final List<String> userNameList = new ArrayList<>(userNames);
		getJdbcTemplate().batchUpdate(DELETE_ADAPTER_CREDENTIAL_SQL,
				new BatchPreparedStatementSetter() {
					public void setValues(PreparedStatement ps, int i) throws SQLException {
						ps.setString(1, userNameList.get(i));
					}
					public int getBatchSize() {
						return userNameList.size();
					}
				});
	}

	//changes credential end-user display name
	public void rename(String uuid, String newName) {
		// Arguments follow the placeholders, new name first and then the converted id; only the
		// display name changes, and no timing is reported.
		getJdbcTemplate().update(RENAME_CREDENTIAL_SQL,newName,converter.convert(uuid));
	}
}
