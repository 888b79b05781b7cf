/*
 * Applies an adapter's content describe data by handing each part to its own describer in a fixed
 * order: traversal spec kinds, traversal spec extensions, then recommendations, symptom
 * definitions and problem definitions, then privileges. The adapter kind key is read once at
 * construction and used for logging and for every describer. Both entry points wrap any failure in
 * a ContentDescribeException that carries the key and, where the cause has one, its localized
 * message. The delete path runs the same steps apart from the alert content.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.exception.ContentDescribeException;
import com.vmware.statsplatform.persistence.metadata.ContentDescribeData;
import com.vmware.statsplatform.persistence.util.AuthorizationUtils;
import com.vmware.vcops.auth.bean.Privilege;
import com.vmware.vcops.auth.exception.AuthException;
import com.vmware.vcops.common.l10n.LocalizedException;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;

import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * This class has functionality to process the content describe data, it
 * delegates the processing to various sub processors
 * 
 */
public class ContentDescribeProcessor {

    private static final Logger logger = Logger.getLogger(ContentDescribeProcessor.class);
    private final ContentDescribeData contentDescribeData;
    /**
     * Cached from the describe data at construction; with assertions disabled a null argument
     * fails here with NullPointerException.
     */
    private final String akKey;

    public ContentDescribeProcessor(ContentDescribeData contentDescribeData) {
        assert (contentDescribeData != null) : "Null describe data passed";

        this.contentDescribeData = contentDescribeData;
        this.akKey = contentDescribeData.getAkKey();
    }

    /**
     * A failure in any step stops the later steps, so privileges are handled only after all alert
     * content went through.
     */
    public void processContentDescribeData() {
        try {
            processTraversalSpecKinds();
            processTraversalSpecExtensions();
            // Either flag alone is enough to force an update of recommendations, symptoms and
            // problems.
            boolean isForceUpdate = contentDescribeData.getIsForceUpdate()
                    || contentDescribeData.getIsProblemDefinitionForceUpdate();
            processSymptomsAndProblems(isForceUpdate);

            processPrivileges();
        } catch (Exception ex) {
            logger.error("Error occured while processing content describe of " + akKey + " adapter: "
                    + ExceptionUtils.getMessage(ex), ex);
            // Only the two localized exception types carry a LocalizedMsg; any other cause yields
            // null here and the shorter message below.
            LocalizedMsg localizedMsg = null;
            if (ex instanceof LocalizedException) {
                localizedMsg = ((LocalizedException) ex).getLocalizedMsg();
            } else if (ex instanceof LocalizedRuntimeException) {
                localizedMsg = ((LocalizedRuntimeException) ex).getLocalizedMsg();
            }
            LocalizedMsg localizedMsgFinal;
            if (localizedMsg != null) {
                // The cause's localized message is nested as the second argument, so the user sees
                // both the adapter key and the underlying reason.
                localizedMsgFinal = LocalizedMsg._tr("Error occured while processing content describe of %1 adapter : %2",
                                                     akKey,
                                                     localizedMsg);
            } else {
                localizedMsgFinal = LocalizedMsg._tr("Error occured while processing content describe of %1 adapter.",
                                                     akKey);
            }
            // The plain message of the cause is kept as the exception text next to the localized
            // message built above.
            throw new ContentDescribeException(ExceptionUtils.getMessage(ex), localizedMsgFinal);
        }
    }

    /**
     * This call delegate the processing of traversal spec kinds to the sub
     * processor
     * 
     * @throws Exception
     */
    private void processTraversalSpecKinds() throws Exception {
        if (logger.isInfoEnabled()) {
            logger.info("processing traversal specs kinds describe for adapter \"" + akKey);
        }
        // The describer receives only the traversal spec kinds and the key; all the update work
        // happens inside updateTraversalSpecTypes.
        TraversalSpecKindDescriber tsKindDescriber = new TraversalSpecKindDescriber(contentDescribeData.getTraversalSpecKinds(),
                                                                                    akKey);
        tsKindDescriber.updateTraversalSpecTypes();
    }

    /**
     * This call delegate the processing of traversal spec extensions describe
     * data to the sub processor
     * 
     * @throws AuthException
     */
    private void processTraversalSpecExtensions() throws AuthException {
        if (logger.isInfoEnabled()) {
            logger.info("processing traversal specs extension kinds describe for adapter \"" + akKey);
        }
        // Same pattern as the traversal spec kinds, using the extension kinds of the describe
        // data.
        TraversalSpecExtensionKindDescriber tsExtKindDescriber = new TraversalSpecExtensionKindDescriber(contentDescribeData.getTraversalSpecExtensionKind(),
                                                                                                         contentDescribeData.getAkKey());
        tsExtKindDescriber.updateTraversalSpecExtensionTypes();
    }

    /**
     * This call delegate the processing of symptoms and problems within
     * ContentDescribeData, to the sub processor
     * 
     * @param forceUpdate
     */
    private void processSymptomsAndProblems(boolean forceUpdate) {
        if (logger.isInfoEnabled()) {
            logger.info("Processing alerts content in describe. forceContentUpdate=" + forceUpdate);
            logger.info("processing recommendations describe for adapter \"" + akKey);
        }

        // Each describer is built with the same force flag, and all three updates run before any
        // deletion.
        RecommendationDescriber recommendationDescriber = new RecommendationDescriber(contentDescribeData.getRecommendationKVData(),
                                                                                      akKey,
                                                                                      forceUpdate);
        recommendationDescriber.updateRecommendations();

        if (logger.isInfoEnabled()) {
            logger.info("processing symptom definitions describe for adapter \"" + akKey);
        }
        SymptomDefinitionDescriber symptomDefinitionDescriber = new SymptomDefinitionDescriber(contentDescribeData.getSymptomDefinitionData(),
                                                                                               akKey,
                                                                                               forceUpdate);
        symptomDefinitionDescriber.updateSymptomDefinitions();

        if (logger.isInfoEnabled()) {
            logger.info("processing problem definitions describe for adapter \"" + akKey);
        }
        ProblemDefinitionDescriber problemDefinitionDescriber = new ProblemDefinitionDescriber(contentDescribeData.getAlertDefinitionData(),
                                                                                               akKey,
                                                                                               forceUpdate);
        problemDefinitionDescriber.updateProblemDefinitions();

        // Deletions run in the reverse of the update order: problems, then symptoms, then
        // recommendations.
        problemDefinitionDescriber.deleteRemovedProblemDefinitions();
        symptomDefinitionDescriber.deleteRemovedSymptomDefinitions();
        recommendationDescriber.deleteRemovedRecommendations();

    }

    /**
     * This calls processes the delta (add and delete) of privileges present in
     * the content describe data with auth service
     */
    public void processPrivileges() {
        AuthorizationUtils actionAuthorizationUtils = AuthorizationUtils.getSpringInstance();
        Set<Privilege> addPrivileges = contentDescribeData.getAddPrivileges();
        // A null set means nothing to add and is skipped rather than passed to the auth utility.
        if (addPrivileges != null) {
            actionAuthorizationUtils.addPrivileges(addPrivileges);
        }
        // Deletions are sent after additions, and they are given as strings rather than Privilege
        // objects.
        Set<String> deletePrivileges = contentDescribeData.getDeletePrivileges();
        if (deletePrivileges != null) {
            actionAuthorizationUtils.deletePrivileges(deletePrivileges);
        }
    }

    /**
     * Processes the traversal spec kinds, traversal spec extensions and
     * privileges of the content describe data when the content is deleted
     * 
     * @throws ContentDescribeException
     */
    public void deleteContentDescribe() {
        try {
            processTraversalSpecKinds();
            processTraversalSpecExtensions();
            processPrivileges();
        } catch (Exception ex) {
            logger.error("Error occured while processing content describe of " + akKey + " adapter: "
                    + ExceptionUtils.getMessage(ex), ex);
            LocalizedMsg localizedMsg = null;
            if (ex instanceof LocalizedException) {
                localizedMsg = ((LocalizedException) ex).getLocalizedMsg();
            } else if (ex instanceof LocalizedRuntimeException) {
                localizedMsg = ((LocalizedRuntimeException) ex).getLocalizedMsg();
            }
            LocalizedMsg localizedMsgFinal;
            if (localizedMsg != null) {
                localizedMsgFinal = LocalizedMsg._tr("Error occured while processing content describe of %1 adapter : %2",
                                                     akKey,
                                                     localizedMsg);
            } else {
                localizedMsgFinal = LocalizedMsg._tr("Error occured while processing content describe of %1 adapter.",
                                                     akKey);
            }
            throw new ContentDescribeException(ExceptionUtils.getMessage(ex), localizedMsgFinal);
        }
    }
}
