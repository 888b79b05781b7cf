/*
 * Pairs a user's UUID with a display name; both fields are public and mutable.
 */
package com.vmware.statsplatform.persistence.alertnote;

import java.util.UUID;

public class AlertNoteUserData 
{
	public UUID userId;
	public String userName;
	
	public AlertNoteUserData(UUID userId, String userName)
	{
		this.userId = userId;
		this.userName = userName;
	}
}
