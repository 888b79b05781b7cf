/*
 * Holds the XQuery text pieces that a resource search is built from. SortingXPathEnum maps each
 * sortable ResourceField to an XPath, rooted either at the per-resource alias $rd or at a $one_...
 * variable. XQueryTockenEnum gives each search criterion a condition format, and optionally a let
 * clause that builds a lookup sequence and a per-resource let clause that picks this resource's
 * entry from it. It also lists the sort entries each criterion can serve. The ADAPTER_KIND,
 * RESOURCE_KIND and CREDENTIAL_NAME sort paths read variables that only exist once the matching
 * token's let clauses are in the query. getBySortingField maps a sort field back to the token that
 * lists it.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.common.ObjectType;

public class ResourceSearchQueryConstants {
  /**
   * Root path of the resource records: the resource object type's document string followed by
   * /ResourceData.
   */
  public final static String MAIN_QUERY = ObjectType.RESOURCE.getDocStr() + "/ResourceData";
  public final static String SEARCH_STRING_PARAM_NAME = "searchStringParam";
  /**
   * The condition formats below write "$rd" literally instead of using this constant, so the alias
   * must stay "$rd" for them to keep matching.
   */
  public final static String RESOURCE_DATA_ALIAS = "$rd";

  /**
   * Pattern that matches any text: "." is any character and "*" repeats it zero or more times.
   */
  public static String WILDCARD_MATCH_ALL = ".*";

  public enum SortingXPathEnum {
    /**
     * Every path starts with a newline so it can be appended directly to query text built
     * elsewhere.
     */
    RESOURCE_UUID(ResourceSearchParam.ResourceField.RESOURCE_UUID, "\n" + RESOURCE_DATA_ALIAS + "/id/@UUID"),
    RESOURCE_NAME(ResourceSearchParam.ResourceField.RESOURCE_NAME, "\n" + RESOURCE_DATA_ALIAS + "/ResourceKey/ResourceName/@SearchValue"),
    /**
     * These three paths read $one_... variables bound by the sortingHelperParamQuery of
     * AdapterKindNameToken, ResourceKindNameToken and CredentialName, so those let clauses must
     * come before the sort expression.
     */
    ADAPTER_KIND(ResourceSearchParam.ResourceField.ADAPTER_KIND, "\n$one_adapterKindNameTokenParam/@LocalizedName"),
    RESOURCE_KIND(ResourceSearchParam.ResourceField.RESOURCE_KIND, "\n$one_resourceKindNameTokenParam/@LocalizedName"),
    CREDENTIAL_NAME(ResourceSearchParam.ResourceField.CREDENTIAL_NAME, "\n$one_credentialUuidByResIdParam/@Name"),
    RESOURCE_IDENTIFIER1(ResourceSearchParam.ResourceField.RESOURCE_IDENTIFIER1, "\n" + RESOURCE_DATA_ALIAS + "/ResourceKey/ResourceIdentifier[1]/ResourceIdentifierValue/@SearchValue"),
    RESOURCE_IDENTIFIER2(ResourceSearchParam.ResourceField.RESOURCE_IDENTIFIER2, "\n" + RESOURCE_DATA_ALIAS + "/ResourceKey/ResourceIdentifier[2]/ResourceIdentifierValue/@SearchValue"),
    RESOURCE_IDENTIFIER3(ResourceSearchParam.ResourceField.RESOURCE_IDENTIFIER3, "\n" + RESOURCE_DATA_ALIAS + "/ResourceKey/ResourceIdentifier[3]/ResourceIdentifierValue/@SearchValue"),
    RESOURCE_IDENTIFIER4(ResourceSearchParam.ResourceField.RESOURCE_IDENTIFIER4, "\n" + RESOURCE_DATA_ALIAS + "/ResourceKey/ResourceIdentifier[4]/ResourceIdentifierValue/@SearchValue"),
    RESOURCE_IDENTIFIER5(ResourceSearchParam.ResourceField.RESOURCE_IDENTIFIER5, "\n" + RESOURCE_DATA_ALIAS + "/ResourceKey/ResourceIdentifier[5]/ResourceIdentifierValue/@SearchValue"),
    RESOURCE_CREATION_TIME(ResourceSearchParam.ResourceField.RESOURCE_CREATION_TIME, "\n" + RESOURCE_DATA_ALIAS + "/CreationTime"),
    /**
     * The description is lower-cased, so ordering by it ignores case.
     */
    RESOURCE_DESCRIPTION(ResourceSearchParam.ResourceField.RESOURCE_DESCRIPTION, "\n" + RESOURCE_DATA_ALIAS + "/fn:lower-case(Information)"),
    /**
     * Unlike the other entries this path holds a %d placeholder, so it must be formatted with an
     * AdapterInfo position (XPath positions start at 1) before use.
     */
    RESOURCE_STATE(ResourceSearchParam.ResourceField.RESOURCE_STATE, "\n" + RESOURCE_DATA_ALIAS + "/AdapterInfo[%d]/ResourceState");

    public final ResourceSearchParam.ResourceField sortByField;
    public final String xPath;

    private SortingXPathEnum(final ResourceSearchParam.ResourceField sortByField, final String xPath) {
      this.sortByField = sortByField;
      this.xPath = xPath;
    }

  }

  /**
   * Each constant supplies up to four query pieces; a null piece means the criterion adds nothing
   * of that kind, for example ResourceIdentToken only contributes sorting.
   */
  public enum XQueryTockenEnum {
    /**
     * The let clause binds all collector info documents; the condition keeps resources with an
     * AdapterInfo/AdapterId whose UUID is among the adapter instance UUIDs of collectors whose
     * InternalId matches the value put in for %s.
     */
    CollectorIds("\n ($rd/AdapterInfo/AdapterId[fn:exists(fn:index-of($aiUuidByColIdParam[id/@InternalId = %s]/AdapterInstance/@UUID, @UUID))]) \n",
        "\n let $aiUuidByColIdParam := " + ObjectType.COLLECTOR.getDocStr() + "//CollectorInfo ", null, null, false),
    /**
     * Reads CollectorIds' fields while this constant is being constructed, so CollectorIds must
     * stay declared above it; it has no condition of its own.
     */
    CollectorNames(null, CollectorIds.supportParamInitQuery, CollectorIds.sortingHelperParamQuery, null, true),
    AdapterKind("\n ($rd/ResourceKey/AdapterKind/@SearchValue = %s) \n", null, null, null, true),
    /**
     * The init clause builds one element per adapter describe that has an English name, holding
     * the lower-cased adapter key and lower-cased short description. The helper finds this
     * resource's entry by the position of its adapter kind among those keys; if the kind is the
     * third key, index 3 selects the third element.
     */
    AdapterKindNameToken(null,
        "\nlet $adapterKindNameTokenParam := "
            + "(let $adapterKindNodes := " + ObjectType.DESCRIBE.getDocStr() + "//AdapterDescribe \n"
            + "for $adapterKindNode in $adapterKindNodes \n"
            + "let $name := $adapterKindNode/LanguageNameDescribe[LangCode = '" + "en" + "']/NameDescribe[Key = $adapterKindNode/NameKey] \n"
            + "return if(fn:empty($name)) \n  then ()\n"
            + "  else <AdapterKey_LocalizedName AdapterKey = '{fn:lower-case($adapterKindNode/AdapterKey)}' LocalizedName = '{fn:lower-case($name/ShortDescription)}'/>) ",
        "\nlet $one_adapterKindNameTokenParam_index := fn:index-of($adapterKindNameTokenParam/@AdapterKey, $rd/ResourceKey/AdapterKind/@SearchValue) \n"
            + "let $one_adapterKindNameTokenParam := $adapterKindNameTokenParam[$one_adapterKindNameTokenParam_index] ",
        new SortingXPathEnum[] { SortingXPathEnum.ADAPTER_KIND }, true),
    /**
     * Plain equality conditions: %s is replaced with the value expression, and a resource passes
     * if any matching node equals it.
     */
    AttrPkgUuid("\n ($rd/AttributePackageId/@UUID = %s) \n", null, null, null, false),
    /**
     * Keeps only resources created strictly after the given value, and also serves creation-time
     * sorting.
     */
    CreationTime("\n ($rd/CreationTime > %s) \n", null, null, new SortingXPathEnum[] { SortingXPathEnum.RESOURCE_CREATION_TIME }, false),
    MSUuid("\n ($rd/MaintenanceScheduleId/@UUID = %s) \n", null, null, null, false),
    /**
     * Has no condition or let clauses; it only supplies sorting on identifiers 1 to 5.
     */
    ResourceIdentToken(null, null, null, new SortingXPathEnum[] { SortingXPathEnum.RESOURCE_IDENTIFIER1, SortingXPathEnum.RESOURCE_IDENTIFIER2, SortingXPathEnum.RESOURCE_IDENTIFIER3, SortingXPathEnum.RESOURCE_IDENTIFIER4, SortingXPathEnum.RESOURCE_IDENTIFIER5}, true),
    ResourceInfoToken(null, null, null, new SortingXPathEnum[] { SortingXPathEnum.RESOURCE_DESCRIPTION}, true),
    ResourceKind("\n ($rd/ResourceKey/ResourceKind/@SearchValue = %s) \n", null, null, null, true),
    /**
     * Entries are keyed by adapter key and resource kind key together, so the helper filters on
     * both attributes instead of using index-of as AdapterKindNameToken does.
     */
    ResourceKindNameToken(null,
        "\nlet $resourceKindNameTokenParam := "
            + "(let $resourceKindNodes := " + ObjectType.DESCRIBE.getDocStr() + "//AdapterDescribe/ResourceKindDescribe \n"
            + "for $resourceKindNode in $resourceKindNodes \n"
            + "let $name := $resourceKindNode/../LanguageNameDescribe[LangCode = '" + "en" + "']/NameDescribe[Key = $resourceKindNode/NameKey] \n"
            + "return if(fn:empty($name)) \n  then () \n"
            + "  else <ResourceKindKey_LocalizedName AdapterKindKey = '{fn:lower-case($resourceKindNode/../AdapterKey)}' ResourceKindKey = '{fn:lower-case($resourceKindNode/Key)}' LocalizedName = '{fn:lower-case($name/ShortDescription)}'/>) ",
        "\nlet $one_resourceKindNameTokenParam := $resourceKindNameTokenParam[@AdapterKindKey = $rd/ResourceKey/AdapterKind/@SearchValue and @ResourceKindKey = $rd/ResourceKey/ResourceKind/@SearchValue]",
        new SortingXPathEnum[] { SortingXPathEnum.RESOURCE_KIND }, true),
    ResourceNameToken(null, null, null, new SortingXPathEnum[] { SortingXPathEnum.RESOURCE_NAME }, true),
    ResourceState("\n ($rd/AdapterInfo/ResourceState = %s) \n", null, null, new SortingXPathEnum[] {SortingXPathEnum.RESOURCE_STATE}, false),
    ResourceType("\n ($rd/ResourceKindType = %s) \n", null, null, null, false),
    /**
     * Like ResourceType, but also keeps resources that have no ResourceKindType element at all.
     */
    ResourceTypeWithGeneral("\n ($rd[ResourceKindType = %s or fn:not(fn:exists(ResourceKindType))]) \n", null, null, null, false),
    ResourceSubtype("\n ($rd/ResourceSubType = %s) \n", null, null, null, false),
    /**
     * Both UUID constants list RESOURCE_UUID; getBySortingField scans in declaration order, so a
     * UUID sort resolves to ResourceUuid.
     */
    ResourceUuid(null, null, null, new SortingXPathEnum[] {SortingXPathEnum.RESOURCE_UUID}, false),
    ResourceUuidToken(null, null, null, new SortingXPathEnum[] {SortingXPathEnum.RESOURCE_UUID}, true),
    SMPackageUuid("\n ($rd/SMPackageId/@UUID = %s) \n", null, null, null, false),
    CredentialIds("\n ($rd/CredentialId/@UUID = %s) \n", null, null, null, false),
    /**
     * Builds a UUID and lower-cased name pair for every credential; the helper picks the pairs
     * whose UUID equals this resource's CredentialId.
     */
    CredentialName(null,
        "\nlet $credentialUuidByResIdParam := "
            + "(for $credential in " + ObjectType.CREDENTIAL.getDocStr() + "//Credential \n"
            + "return <CredentialResult UUID = '{$credential /id/@UUID}' Name = '{fn:lower-case($credential/CredentialKey/Name)}'/>) ",
        "\nlet $one_credentialUuidByResIdParam  := $credentialUuidByResIdParam[@UUID = $rd/CredentialId/@UUID] ", null, true),
    /**
     * Takes two %s values in order, the property name and then the value; both sides are
     * lower-cased and the value is matched as full-text with wildcards.
     */
    Property("\n ($rd/ResourceProperty[fn:lower-case(@PropertyName) = '%s' and  fn:lower-case(@PropertyValue) contains text '%s' using wildcards]) \n", null, null, null, true);

    public final String conditionFMT;
    public final String supportParamInitQuery;
    public final String sortingHelperParamQuery;
    /**
     * When not null, the array is expected to be non-empty; getBySortingField asserts this.
     */
    public final SortingXPathEnum[] sortingInfos;
    public final boolean isParamCaseSensitive;

    private XQueryTockenEnum(String conditionFMT, String supportParamInitQuery, String sortingHelperParamQuery,
        SortingXPathEnum[] sortingInfos, boolean isParamCaseSensitive) {
      this.conditionFMT = conditionFMT;
      this.supportParamInitQuery = supportParamInitQuery;
      this.sortingHelperParamQuery = sortingHelperParamQuery;
      this.sortingInfos = sortingInfos;
      this.isParamCaseSensitive = isParamCaseSensitive;
    }

    /**
     * Returns the first constant, in declaration order, whose sortingInfos contains a
     * SortingXPathEnum with this field, or null when the field is null or no constant lists it.
     */
    public static XQueryTockenEnum getBySortingField(ResourceSearchParam.ResourceField resourceField) {
      if (null != resourceField) {
        for (XQueryTockenEnum oneEnum : XQueryTockenEnum.values()) {
          if (null == oneEnum.sortingInfos) {
            continue;
          } else {
            // Only checked when assertions are enabled.
            assert (oneEnum.sortingInfos.length > 0);
            for (SortingXPathEnum sortingXPathEnum : oneEnum.sortingInfos) {
              if (sortingXPathEnum.sortByField == resourceField) {
                return oneEnum;
              }
            }
          }
        }
      }
      return null;
    }
  }
}
