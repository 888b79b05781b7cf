/*
 * Maps criticality names to fixed integer levels, from CRITICAL at 4 down to NONE at 0, and finds
 * a constant by its level.
 */
package com.vmware.statsplatform.persistence.metadata;

public class MetadataConstants {
	
	public static enum CriticalityLevel {
		
		CRITICAL(4),
		IMMEDIATE(3),
		WARNING(2),
		INFO(1),
		NONE(0);
		
		private CriticalityLevel(int level) {
			
			this.level = level;
		}
		
		public final int level;
		
		/**
		 * Scans values() in order; a null level, or one outside 0..4 such as 5, returns null.
		 */
		public static CriticalityLevel fromLevel(Integer level){
			
			CriticalityLevel result = null;
			
			if(level != null) { 

				for(CriticalityLevel criticalityLevel : CriticalityLevel.values()){		
					
					if (criticalityLevel.level == (level.intValue())) {
					
						result = criticalityLevel;
						break;
					}
				}
			}
			
			return result;
		}
		
	}

}
