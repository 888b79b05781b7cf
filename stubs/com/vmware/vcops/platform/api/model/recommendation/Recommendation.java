// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.recommendation;

import java.io.Serializable;

/**
 * A recommendation: id, description, optional action and where it comes from (adapter kind or
 * solution; neither for one defined by a user). Ids of defined recommendations start with
 * "Recommendation-df-", those of user recommendations with "Recommendation-ud-".
 */
public class Recommendation implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DEFINED_PREFIX = "Recommendation-df-";

    public static final String USER_DEFINED_PREFIX = "Recommendation-ud-";

    private String recommendationId;

    private String description;

    private RecommendedAction action;

    private String adapterSource;

    private String adapterSourceName;

    private String solutionSource;

    private String solutionSourceName;

    private boolean modifiedByUser;

    private Long version;

    public Recommendation() {
    }

    public Recommendation(String recommendationId, String description, RecommendedAction action,
            String adapterSource, String solutionSource, boolean modifiedByUser, Long version) {
        this.recommendationId = recommendationId;
        this.description = description;
        this.action = action;
        this.adapterSource = adapterSource;
        this.solutionSource = solutionSource;
        this.modifiedByUser = modifiedByUser;
        this.version = version;
    }

    /** For adapter kind "A" and id "R" this gives "Recommendation-df-A-R". */
    public static String constructAdapterDefinedId(String adapterKindKey, String id) {
        return DEFINED_PREFIX + adapterKindKey + "-" + id;
    }

    /** For id "R" this gives "Recommendation-df-R". */
    public static String constructSolutionDefinedId(String id) {
        return DEFINED_PREFIX + id;
    }

    public String getRecommendationId() {
        return recommendationId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RecommendedAction getAction() {
        return action;
    }

    public void setAction(RecommendedAction action) {
        this.action = action;
    }

    public String getAdapterSource() {
        return adapterSource;
    }

    public void setAdapterSourceName(String adapterSourceName) {
        this.adapterSourceName = adapterSourceName;
    }

    public String getSolutionSource() {
        return solutionSource;
    }

    public void setSolutionSourceName(String solutionSourceName) {
        this.solutionSourceName = solutionSourceName;
    }

    public Long getVersion() {
        return version;
    }
}
