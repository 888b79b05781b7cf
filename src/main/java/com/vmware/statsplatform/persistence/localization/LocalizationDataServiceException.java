/*
 * Checked exception that carries only a message; the localization data service methods declare it.
 */
package com.vmware.statsplatform.persistence.localization;

public class LocalizationDataServiceException extends Exception
{
    public LocalizationDataServiceException( String message )
    {
        super(message);
    }
}
