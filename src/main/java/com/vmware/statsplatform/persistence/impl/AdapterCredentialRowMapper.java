/*
 * Turns one JDBC result row into an AdapterInstanceCredential. It builds the document id from the
 * adapter_credential_id column and the credential object type, and copies the user_name and
 * user_password columns into the username and password.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.resource.AdapterInstanceCredential;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AdapterCredentialRowMapper implements RowMapper<AdapterInstanceCredential> {

    @Override
    public AdapterInstanceCredential mapRow(ResultSet rs, int rowNum)
            throws SQLException {
        Object uuidObj = rs.getObject("adapter_credential_id");
        XDBDocumentID id = new XDBDocumentID();
        id.setType(AdapterInstanceCredential.thisObjectType);
        // The id column value is converted with toString, so a null column value throws
        // NullPointerException here.
        id.setUUID(uuidObj.toString());
        
        String name = rs.getString("user_name");
        String password = rs.getString("user_password");
        
        AdapterInstanceCredential retVal = new AdapterInstanceCredential();
        retVal.setId(id);
        retVal.setPassword(password);
        retVal.setUsername(name);
        
        return retVal;
    }

}
