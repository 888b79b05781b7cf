/*
 * Platform call result that can also carry a batch of AlertData, accumulated through
 * addAlertDatas.
 */
package com.vmware.statsplatform.persistence.alert;

import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AlertActionResult extends PlatformResult {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null until addAlertDatas gets a non-null collection, so results without alerts
	 * allocate no list.
	 */
	private List<AlertData> alertDatas = null;

	public AlertActionResult() {
	}

	public AlertActionResult(String errorMessage, PlatformTracer parentTracer) {
		super(errorMessage, parentTracer);
	}

	public AlertActionResult(LocalizedMsg errorMessage, PlatformTracer parentTracer) {
		super(errorMessage, parentTracer);
	}

	/**
	 * Never returns null: an immutable empty list stands in until something is added, after which
	 * the live internal list is returned.
	 */
	public List<AlertData> getAlertDatas() {
		if(alertDatas != null) {
			return (alertDatas);
		}
		else {
			return (Collections.<AlertData> emptyList());
		}
	}

	/**
	 * Appends every given alert, duplicates included; a null argument is ignored, and the return
	 * is null if no collection was ever added.
	 */
	public List<AlertData> addAlertDatas(Collection<AlertData> alerts) {
		if(alerts != null) {
			if(alertDatas == null) {
				alertDatas = new ArrayList<AlertData>();
			}
			alertDatas.addAll(alerts);
		}
		return (alertDatas);
	}
}
