/*
 * Collects the content parsed for one adapter kind key: traversal spec kinds, traversal spec
 * extension kinds, recommendations, symptom and alert definitions, and privileges to add or
 * delete, plus two force-update flags. Each collection starts null and is filled by its add
 * method, which appends batches in call order, so several sources can be merged into one object.
 * The privilege sets are replaced whole by their setters. Getters return the stored collections
 * themselves, so changes made through them alter this object.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.auth.bean.Privilege;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class ContentDescribeData {
   
   private Collection<TraversalSpecKind> traversalSpecKinds;
   private Collection<TraversalSpecExtensionKind> traversalSpecExtensionKind;
   private Collection<RecommendationKVData> recommendationKVData;
   private Collection<SymptomDefinitionData> symptomDefinitionData;
   private Collection<AlertDefinitionData> alertDefinitionData;
   private Set<Privilege> addPrivileges;
   private Set<String> deletePrivileges;
   private Boolean isForceUpdate;
   private Boolean isProblemDefinitionForceUpdate;
   private String akKey;
   
   public ContentDescribeData() {
	   // Starts with no adapter kind key and both force-update flags off; every collection stays
	   // null until something is added.
	   this(null,false,false);
   }

   public ContentDescribeData(String akKey, boolean isForceUpdate,
			boolean isProblemDefinitionForceUpdate) {
		this.akKey = akKey;
		this.isForceUpdate = isForceUpdate;
		this.isProblemDefinitionForceUpdate = isProblemDefinitionForceUpdate;
	}

	public Collection<TraversalSpecKind> getTraversalSpecKinds() {
      return traversalSpecKinds;
   }
   
   /**
    * Appends the batch to the stored list and ignores a null batch. The list is created only on
    * the first non-null batch, sized to that batch; for example, adding 3 kinds and then 2 yields
    * one list of 5 in that order. Until then the getter returns null rather than an empty list.
    */
   public void addTraversalSpecKinds(Collection<TraversalSpecKind> traversalSpecKinds) {
      if (traversalSpecKinds != null) {
         if (this.traversalSpecKinds == null) {
            this.traversalSpecKinds = new ArrayList<TraversalSpecKind>(traversalSpecKinds.size());
         }
         this.traversalSpecKinds.addAll(traversalSpecKinds);
      }
   }

   public Collection<TraversalSpecExtensionKind> getTraversalSpecExtensionKind() {
      return traversalSpecExtensionKind;
   }
   
   /**
    * Uses the same lazy append as addTraversalSpecKinds: null is ignored and duplicates are kept,
    * since entries go into a plain ArrayList.
    */
   public void addTraversalSpecExtensionKind(Collection<TraversalSpecExtensionKind> traversalSpecExtensionKind) {
      if (traversalSpecExtensionKind != null) {
         if (this.traversalSpecExtensionKind == null) {
            this.traversalSpecExtensionKind = new ArrayList<TraversalSpecExtensionKind>(traversalSpecExtensionKind.size());
         }
         this.traversalSpecExtensionKind.addAll(traversalSpecExtensionKind);
      }
   }

   public Collection<RecommendationKVData> getRecommendationKVData() {
	return recommendationKVData;
   }

   /**
    * Uses the same lazy append: the list is created on the first non-null batch and later batches
    * are added after it.
    */
   public void addRecommendationKVData(
		Collection<RecommendationKVData> recommendationKVData) {
	      if (recommendationKVData != null) {
	         if (this.recommendationKVData == null) {
	            this.recommendationKVData = new ArrayList<RecommendationKVData> (recommendationKVData.size());
	         }
	         this.recommendationKVData.addAll(recommendationKVData);
	      }
   }

   public Collection<SymptomDefinitionData> getSymptomDefinitionData() {
      return symptomDefinitionData;
   }

   /**
    * Uses the same lazy append; a null batch leaves the stored list, or its absence, unchanged.
    */
   public void addSymptomDefinitionData(
         Collection<SymptomDefinitionData> symptomDefinitionData) {
         if (symptomDefinitionData != null) {
            if (this.symptomDefinitionData == null) {
               this.symptomDefinitionData = new ArrayList<SymptomDefinitionData>(
                     symptomDefinitionData.size());
            }
            this.symptomDefinitionData.addAll(symptomDefinitionData);
         }
   }
   public Collection<AlertDefinitionData> getAlertDefinitionData() {
	      return alertDefinitionData;
	   }

	/**
	 * Uses the same lazy append; nothing is checked for duplicates between batches.
	 */
	public void addAlertDefinitionData(
	         Collection<AlertDefinitionData> alertDefinitionData) {
	         if (alertDefinitionData != null) {
	            if (this.alertDefinitionData == null) {
	               this.alertDefinitionData = new ArrayList<AlertDefinitionData>(
	            		   alertDefinitionData.size());
	            }
	            this.alertDefinitionData.addAll(alertDefinitionData);
	         }
	}

	public String getAkKey() {
		return akKey;
	}

	public void setAkKey(String akKey) {
		// The assert runs only when the JVM has assertions enabled; otherwise a null key is stored
		// as is.
		assert(akKey != null) : "Null Adapter Kind key provided";
		this.akKey = akKey;
	}

	/**
	 * Unboxes the stored Boolean, so this throws NullPointerException if setIsForceUpdate was
	 * given null; callers must pass a non-null value.
	 */
	public boolean getIsForceUpdate() {
		return isForceUpdate;
	}

	public void setIsForceUpdate(Boolean isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	}

	/**
	 * The same unboxing rule applies here: a null passed to setIsProblemDefinitionForceUpdate
	 * makes this getter throw.
	 */
	public boolean getIsProblemDefinitionForceUpdate() {
		return isProblemDefinitionForceUpdate;
	}

	public void setIsProblemDefinitionForceUpdate(Boolean isProblemDefinitionForceUpdate) {
		this.isProblemDefinitionForceUpdate = isProblemDefinitionForceUpdate;
	}

	public Set<Privilege> getAddPrivileges() {
		return addPrivileges;
	}

	/**
	 * Stores the caller's set by reference and does not merge it with any earlier set.
	 */
	public void setAddPrivileges(Set<Privilege> addPrivileges) {
		this.addPrivileges = addPrivileges;
	}

	public Set<String> getDeletePrivileges() {
		return deletePrivileges;
	}

	public void setDeletePrivileges(Set<String> deletePrivileges) {
		this.deletePrivileges = deletePrivileges;
	}

	   
}
