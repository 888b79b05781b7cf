/*
 * Turns a resource search parameter into query state and then into a set of matching resource
 * UUIDs. The constructor sets up a token wrapper from the parameter's max count, light-retrieval
 * flag and sort fields, and may consume a test-only property. buildResourceIdSet then fills the
 * wrapper's filter tokens from the resource property and hands the same parameter to
 * ResourceSearchQueryBuilder2, whose filtered UUID set is returned.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.SpringPropertiesUtil;
import com.vmware.vcops.platform.api.model.common.comparator.PaginationEntryComparator;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * this class contains the resource search query rules
 *
 */
public class ResourceSearchQueryBuilder {
    private static final Logger logger = Logger.getLogger(ResourceSearchQueryBuilder.class);

    private final ResourceSearchQueryParam      searchQueryParam;
    private final XQueryTokenWrapper            queryTokenWrapper;

    public ResourceSearchQueryBuilder(ResourceSearchQueryParam searchQueryParam)
    {
        this.searchQueryParam = searchQueryParam;
        this.queryTokenWrapper = new XQueryTokenWrapper(searchQueryParam.maxCount, searchQueryParam.retrieveLight);

        // Any non-null value for the testOnly property enables this branch.
        if(SpringPropertiesUtil.getProperty("testOnly", null) != null)
        {
        	logger.info("in ui testOnly mode");
            if(searchQueryParam.resourceProperty != null)
            {
	            String propName = searchQueryParam.resourceProperty.getPropertyName();
	            // A property named testnocount, in any case, is treated as a test switch rather
	            // than a search filter. It is cleared from the parameter so that initQueryTokens
	            // adds no property token for it.
	            if(propName.equalsIgnoreCase("testnocount"))
	            {
		            String propValue = searchQueryParam.resourceProperty.getPropertyValue();	                
		            // Boolean.parseBoolean yields true only for "true", ignoring case; any other
		            // value, or null, gives false.
		            Boolean noCountVal = Boolean.parseBoolean(propValue);
		            logger.info("nocount is " + noCountVal);
		            queryTokenWrapper.setTestNoCount(noCountVal);
	            	// we only need the testno count, no resource property
		            searchQueryParam.resourceProperty = null;
	            }
            }
        }
        if(searchQueryParam.sortCriterias != null && searchQueryParam.sortCriterias.size() > 0)
        {
        	List<ResourceSearchParam.ResourceField> sortFields = new ArrayList<ResourceSearchParam.ResourceField>();
        	for(PaginationEntryComparator.SortCriteria<ResourceSearchParam.ResourceField> criteria : searchQueryParam.sortCriterias)
        		sortFields.add(criteria.getSortBy());
        	queryTokenWrapper.setIndexedSortByFields(sortFields);
        }
    }
    
    public Set<String> buildResourceIdSet() {
        initQueryTokens();

        Set<String> preFilteredResUuids = new ResourceSearchQueryBuilder2(searchQueryParam).filterResources();

        return preFilteredResUuids;
    }

    // init the query tokens based on search query param
    private void initQueryTokens() {
        // check if the search query param has something to filter
        if(searchQueryParam == null) return ;
        if(searchQueryParam.resourceProperty != null) {          
            String propertyName = searchQueryParam.resourceProperty.getPropertyName() ;
            assert(propertyName != null) : "property name is null!" ;

            String propertyValue = searchQueryParam.resourceProperty.getPropertyValue();
            // A missing value is replaced by the match-all wildcard constant before formatting.
            if(propertyValue == null){
            	propertyValue = ResourceSearchQueryConstants.WILDCARD_MATCH_ALL;
            }
            fillQueryTokens(ResourceSearchQueryConstants.XQueryTockenEnum.Property, propertyName, propertyValue);
        }
    }


    /**
     * fill the query tokens based on enum type and searchValues.
     */
    private void fillQueryTokens(ResourceSearchQueryConstants.XQueryTockenEnum tokenEnum, String... searchValues) {

        assert tokenEnum != null;
        String condition = null;

        // With values, each fills the condition format's placeholders in order, for example name
        // then value for a property token; with none, the format string is used verbatim as the
        // condition.
        if(searchValues != null && searchValues.length != 0) {
            Object[] searchValuesInternal = new Object[searchValues.length];
            for( int i = 0;i<searchValues.length; i++)
            {
                searchValuesInternal[i] = tokenEnum.isParamCaseSensitive ? searchValues[i].toLowerCase():searchValues[i];
            }

            condition = String.format(tokenEnum.conditionFMT, searchValuesInternal);
        }else{
            condition = tokenEnum.conditionFMT;
        }

        queryTokenWrapper.filters.add(condition);
        // A token may carry a supporting init query, which is recorded alongside the filter only
        // when it is defined.
        if(tokenEnum.supportParamInitQuery != null) {
            queryTokenWrapper.supportParams.add(tokenEnum.supportParamInitQuery) ;
        }

    }
}
