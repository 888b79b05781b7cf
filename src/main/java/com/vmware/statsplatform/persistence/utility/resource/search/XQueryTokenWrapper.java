/*
 * Builds one XQuery text from parts that callers fill in through the public fields (search string,
 * declarations, support parameters, sorting helpers, filters, sorting clause). getXQueryString
 * puts them together in a fixed order: the declarations first, then a `let $searchResultAll` that
 * either loops over a given UUID set or runs the main query. After that come the where clause, the
 * sorting clause and the return expression. The final return yields the total match count followed
 * by the results, cut to `count` when it is positive; setIndexedSortByFields and setTestNoCount
 * must be called before that assembly to take effect.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class XQueryTokenWrapper
{
   private static final Logger logger = Logger.getLogger(XQueryTokenWrapper.class);
   
   /**
    * Whitelist of the sort fields that getConditionForIndexedSortByFields knows how to turn into a
    * condition; setIndexedSortByFields intersects the caller's fields with it.
    */
   private static final Set<ResourceSearchParam.ResourceField> allIndexedSortByFields = new HashSet<ResourceSearchParam.ResourceField>();
   static
   {
      allIndexedSortByFields.add(ResourceSearchParam.ResourceField.RESOURCE_CREATION_TIME);
      allIndexedSortByFields.add(ResourceSearchParam.ResourceField.RESOURCE_UUID);
      allIndexedSortByFields.add(ResourceSearchParam.ResourceField.RESOURCE_NAME);
   }
   
   public String searchString;
   public String sortingClause;
   public final Set<String> varDeclarations;
   public final Set<String> supportParams;
   public final Set<String> sortingHelperParamQuery;
   public final List<String> filters;
   /**
    * When positive, the returned results are cut to this many via subsequence; null, zero or
    * negative returns every match.
    */
   private final Integer count;
   private final boolean buildForLightResult;
   /**
    * When true, the query's first returned item is the literal 5000 instead of fn:count over all
    * matches.
    */
   private boolean testNoCount = false;
   
   private Collection<ResourceSearchParam.ResourceField> indexedSortByFields = new HashSet<ResourceSearchParam.ResourceField>();
   
   public XQueryTokenWrapper(Integer count, boolean buildForLightResult)
   {
      this.varDeclarations = new TreeSet<String>();
      this.supportParams = new TreeSet<String>();
      this.sortingHelperParamQuery = new TreeSet<String>();
      this.filters = new ArrayList<String>();
      this.count = count;
      this.buildForLightResult = buildForLightResult;
   }
   
   public void setTestNoCount(boolean testNoCount)
   {
      this.testNoCount = testNoCount;
   }
   
   /**
    * Copying into a HashSet drops duplicates, and retainAll then drops unsupported fields, e.g.
    * [RESOURCE_NAME, RESOURCE_NAME, another field] becomes {RESOURCE_NAME}.
    */
   public void setIndexedSortByFields(List<ResourceSearchParam.ResourceField> resourceFields)
   {
      this.indexedSortByFields = new HashSet<ResourceSearchParam.ResourceField>(resourceFields);
      indexedSortByFields.retainAll(allIndexedSortByFields);
   }
   
   /**
    * Holds for any string value of the element, since every string starts with the empty string,
    * so it mentions the sort path without narrowing by value.
    */
   private static String generateMatchAll(String element)
   {
      return "fn:starts-with(" + element + ", \"\")";
   }
   
   /**
    * Returns "" when no indexed sort field is set, otherwise one condition per field joined by "
    * and "; the HashSet gives no fixed order among them.
    */
   private String getConditionForIndexedSortByFields()
   {
      if (indexedSortByFields == null || indexedSortByFields.size() == 0)
      {
         return "";
      }
      List<String> conditions = new ArrayList<String>();      
      for (ResourceSearchParam.ResourceField sortField : indexedSortByFields)
      {
         switch (sortField)
         {
            case RESOURCE_CREATION_TIME:
               // Creation time is numeric, so it gets a "> 0" comparison instead of the string
               // match used for UUID and name.
               conditions.add(ResourceSearchQueryConstants.SortingXPathEnum.RESOURCE_CREATION_TIME.xPath + " > 0 ");
               break;
            case RESOURCE_UUID:
               conditions.add(generateMatchAll(ResourceSearchQueryConstants.SortingXPathEnum.RESOURCE_UUID.xPath));
               break;
            case RESOURCE_NAME:
               conditions.add(generateMatchAll(ResourceSearchQueryConstants.SortingXPathEnum.RESOURCE_NAME.xPath));
               break;
            default:
               break;
         }
      }
      return StringUtils.join(conditions, " and ");
   }
   
   /**
    * Precondition: uuids is null (scan the main query) or non-empty (look up one /resource
    * document per UUID); an empty set would trip the assert.
    */
   private String getXQueryString(Set<String> uuids)
   {
      assert uuids == null || !uuids.isEmpty();
      String xQueryString = "";
      if (this.searchString != null)
      {
         // The query then expects the caller to bind $searchStringParam as an external string
         // whenever searchString is set.
         xQueryString += "declare variable $searchStringParam as xs:string external; \n";
      }
      assert this.varDeclarations != null;
      assert this.supportParams != null;
      assert this.sortingHelperParamQuery != null;
      // A null separator concatenates with nothing between items, so each declaration must carry
      // its own terminator; the TreeSet emits them in sorted order, not insertion order.
      xQueryString += StringUtils.join(this.varDeclarations, null);
      xQueryString += StringUtils.join(this.supportParams, null);
      String conditions = getConditions(uuids);
      String sortConditions = getConditionForIndexedSortByFields();
      
      // Merges the sort conditions into the where clause: if getConditions produced none, a new
      // where is opened, e.g. no uuids, no filters and {RESOURCE_CREATION_TIME} give "\n where
      // \n<creation-time path> > 0 ".
      if (!sortConditions.isEmpty())
      {
         if (conditions.isEmpty())
         {
            conditions = "\n where \n" + sortConditions;
         }
         else
         {
            conditions = conditions + " and ";
            conditions += sortConditions;
         }
      }
      
      xQueryString += "\nlet $searchResultAll := (\n";
      // Both ternaries key on uuids, so the for/let pair and the main-query for are never mixed.
      xQueryString += uuids != null ? "\n for $uuid in $uuids \n" : "";
      xQueryString += uuids != null ? " let $rd := doc('/resource')/ResourceData[id/@UUID = $uuid] \n" : "for $rd in " + ResourceSearchQueryConstants.MAIN_QUERY;
      
      xQueryString += conditions + StringUtils.join(this.sortingHelperParamQuery, null);
      
      xQueryString += (this.sortingClause != null) ? ("\n" + this.sortingClause) : "";
      String returnAlias = "\n return";
      
      if (this.buildForLightResult)
      {
         // The light result keeps every child of the document except MetricKeyId, ResourceProperty
         // and Relationship.
         returnAlias += "<ResourceData>{$rd/* except ($rd/MetricKeyId, $rd/ResourceProperty, $rd/Relationship)}</ResourceData>";
      }
      else
      {
         returnAlias += "$rd";
      }
      
      xQueryString += returnAlias;
      xQueryString += "\n)\n";
      String searchResultFinal = "$searchResultAll";
      
      // E.g. count 50 gives "subsequence($searchResultAll, 1, 50)", while the first item still
      // counts the whole $searchResultAll.
      if (count != null && count > 0)
      {
         searchResultFinal = "subsequence($searchResultAll, 1, " + count + ")";
      }
      
      if (this.testNoCount)
      {
         xQueryString += "return (5000, " + searchResultFinal + ")";
      }
      else
      {
         xQueryString += "return (fn:count($searchResultAll), " + searchResultFinal + ")";
      }
      
      return xQueryString;
   }
   
   /**
    * Opens with exists($rd) on the UUID path, so UUIDs with no matching document are skipped, then
    * ANDs the filters; returns "" when uuids is null and no filters exist.
    */
   private String getConditions(Set<String> uuids)
   {
      StringBuilder filterBuilder = new StringBuilder();
      
      boolean hasFirstCondition = false;
      
      if (uuids != null)
      {
         filterBuilder.append("\n where \n" + "exists($rd)");
         hasFirstCondition = true;
      }
      
      String andedFilterStr = constructFilterGroup(this.filters);
      
      if (!andedFilterStr.isEmpty())
      {
         if (hasFirstCondition)
         {
            filterBuilder.append(" and ");
         }
         else
         {
            filterBuilder.append("\n where \n");
            hasFirstCondition = true;
         }
         
         filterBuilder.append(andedFilterStr);
      }
      
      return filterBuilder.toString();
   }
   
   /**
    * Joins the items' string forms with " and ", e.g. ["a", "b"] gives "a and b"; an empty
    * collection gives "".
    */
   private static String constructFilterGroup(Collection<?> filterGroup)
   {
      boolean appendConOp;
      StringBuilder filterGroupBuilder = new StringBuilder();
      if (!filterGroup.isEmpty())
      {
         appendConOp = false;
         
         for (Object condition : filterGroup)
         {
            if (appendConOp)
            {
               filterGroupBuilder.append(" and ");
            }
            
            filterGroupBuilder.append(condition);
            appendConOp = true;
         }
      }
      
      return filterGroupBuilder.toString();
   }
}
