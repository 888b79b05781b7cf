/*
 * Static helpers that build and split alert library paths. A resource path is "/" plus the alert
 * library name plus "/resource-<id>", so id 7 gives "/<alert lib>/resource-7". getTimeStampLib
 * names a library by the UTC calendar year of a millisecond timestamp, so 0 gives "1970".
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.InsensitiveStringLocker;
import com.integrien.alive.common.util.Pair;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertLibraryHelper {
	static Logger logger = LoggerFactory.getLogger(AlertLibraryHelper.class);
	private  static final String resourceLibPrefix="resource-";
	InsensitiveStringLocker libPathLocker=new InsensitiveStringLocker();
	/**
	 * Equals 300000 milliseconds.
	 */
	final static Integer lockTimeOut= 300*1000; // 5 minutes
	
	public static String getNodePathForAlert(){
		return "/"+ObjectType.ALERT.getLibName();
	}
	public static String getNodePathForResource(Integer resourceId){
		return getNodePathForAlert()+"/"+getResourceLibName(resourceId);
	}
	
	public static String getResourceLibName(Integer resourceId){
		return resourceLibPrefix+resourceId;
	}
	
	public static String getTimeStampLib(Long timeStamp){
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT-0"));
        cal.setTimeInMillis(timeStamp);
        return String.format("%d", cal.get(Calendar.YEAR));
	}
	public static Pair<String,String> parseLibPath(String lib){
		// Null or empty input returns null. Exactly two split parts become a pair, e.g. "a/b"
		// gives ("a","b") and "/a" gives ("","a"). Anything else, such as "a", "a/b/c" or "a/"
		// (split drops the trailing empty part), returns (lib, null).
		if(lib==null||lib.length()==0)
			return null;
		String[] libs=lib.split("/");
		if (libs.length==2)
			return new Pair<String,String>(libs[0],libs[1]);
		else{
			// fall back
			logger.error("valid library path: {} parses to {}",lib,lib);
			return new Pair<String,String>(lib,null);
		}
	}
}
