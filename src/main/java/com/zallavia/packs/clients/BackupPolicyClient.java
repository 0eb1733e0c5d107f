/*
 * Creates backup policies on a remote policy-save endpoint and passes other policy lookups, saves
 * and deletes straight to the injected BackupPolicyDao. Both create methods follow the same path.
 * They look up the request's cloud id in the registry to build the save URL from its base URL and
 * the cloud name, and switch the scheme to plain http when that cloud says so. They then POST a
 * fixed JSON body with the policy name escaped into it, sending the request's token as a header. A
 * status other than 200 writes an error OrderStatus onto the caller's OrderResponse and then
 * throws. Every exception in either create method is logged and rethrown unchanged, so callers
 * must read both the exception and the status.
 */
package com.zallavia.packs.clients;

import com.zallavia.httpclient.util.HttpClientUtil;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.constants.OrderError;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.element.OrderStatus;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.domain.BackupPolicy;

import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose two collaborators are injected by field. The DAO also has a getter and setter,
 * so it can be swapped without the container.
 */
@Service
public class BackupPolicyClient {

    private static final String PREFIX_HTTP = "http://";

    private static final String PREFIX_HTTPS = "https://";

    /**
     * Every read, write and delete of stored policies goes through this DAO. The delegating
     * methods read the field at call time, so a value set through the setter is used from the next
     * call on.
     */
    @Autowired
    BackupPolicyDao backupPolicyDao;

    /**
     * Keyed by cloud id. Supplies each cloud's base URL and its http flag for both create methods.
     */
    @Autowired
    CloudConfigRegistry registry;

    public BackupPolicyDao getBackupPolicyDao() {
        return backupPolicyDao;
    }

    /**
     * Replaces the injected DAO. Nothing here checks for null, so setting null makes every
     * delegating method fail with a NullPointerException on its next call.
     */
    public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
        this.backupPolicyDao = backupPolicyDao;
    }

    /**
     * The no-argument getLogger names the logger after the calling class, so log settings for this
     * class control the debug status lines and the error lines below.
     */
    private final static Logger logger = LogManager.getLogger();

    /**
     * Sends one POST that creates an endpoint backup policy named from the request metadata, and
     * returns nothing. Success means no exception was thrown. The request must carry a cloud,
     * metadata and a sku code; a null in any of them raises a NullPointerException, which the
     * catch block logs and rethrows.
     */
    public void createBackupPolicy(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
        try {
            // Stays null until the sku check below picks one of the two bodies.
            StringEntity backupEntity = null;
            String cloudName = orderRequest.getCloud().getCloudName();
            int cloudId = orderRequest.getCloud().getCloudId();
            String policyApiUrl = registry.get(cloudId).getPropertyFileValueParacloudUrl()
                    + "/paracloud/cloud/" + cloudName + "/backupPolicy/save";
            // This is a second registry lookup for the same id. When the flag is set, the https
            // scheme in the built URL is rewritten to http before the POST is created, so the
            // request goes out unencrypted to the same host and path.
            if(registry.get(cloudId).isHttpEnabled()) {
            	policyApiUrl = policyApiUrl.replace(PREFIX_HTTPS, PREFIX_HTTP);
            }
            // A client is obtained from the shared utility on each call. The URL must be final
            // before the HttpPost is built on the next line, which is why the scheme rewrite comes
            // first.
            CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
            HttpPost httpPost = new HttpPost(policyApiUrl);
            // Read once and inserted into both bodies below. Whichever body is chosen carries the
            // same name.
            String policyName = orderRequest.getOrderRequestMetaData().getPolicyName();
      		// Marks the body as JSON. The token header carries the caller's token from the
      		// request, and the endpoint receives no other credential from this method.
      		httpPost.setHeader("Content-Type", "application/json");
      		httpPost.setHeader("token", orderRequest.getToken());
      		
      		// Fixed body for free-tier orders. The policy name is the one value taken from the
      		// request. It differs from the paid body in backupFolderPaths, which here lists only
      		// "{user.home}". Values go out exactly as typed, a mix of quoted strings and bare
      		// numbers or booleans, so changing a value's quoting changes its JSON type. In the
      		// path entries, Java "\\/" becomes JSON "\/", which decodes to "/", and Java "\\\\"
      		// becomes JSON "\\", which decodes to one backslash.
      		String freeBackupRequestBody = "{\"sqlBackupFolders\":[],\"backupSystemFilesEnabled\":\"false\","
      				+ "\"legalHoldEnabled\":\"false\",\"sqlbkpEnabled\":\"false\",\"shareEnabled\":\"false\",\"highSecureShareEnabled\":\"true\",\"complexPassword\":true,"
      				+ "\"allowDownload\":false,\"shareExpireDateEnable\":true,\"googleAuth\":true,\"maxFileSizeForBkpBatch\":\"50\","
      				+ "\"clientDedup\":\"true\",\"policygroupName\":\""+escapeJson(policyName)+"\",\"description\":\"\",\"cloudCredential\":\"\","
      				+ "\"dcmEnabled\":false,\"destination\":\"\",\"backupFolderPaths\":[\"{user.home}\"],"
      				+ "\"maxVersions\":\"-1\",\"maxFileSize\":\"1048576\",\"osType\":\"universal\",\"pftEnabled\":\"true\","
      				+ "\"pftSize\":\"9\",\"dedup\":\"Global\",\"fullBackupEnabled\":\"false\",\"fullBackupStartDate\":-19800,"
      				+ "\"fileChunkableSize\":\"8\",\"nwFromPGToCloud\":\"4\",\"nwFromClientToPG\":10000,\"nwFromClientToPGMB\":10000,"
      				+ "\"filterInclusionName\":[\"Office_Files\",\"Pictures\"],\"searchFilterInclusionName\":[\"all_files\"],"
      				+ "\"vssEnabled\":\"true\",\"networkThrottlingNames\":[\"DEFAULT_NETWORK_THROTTLE\"],\"scheduleNames\":[\"DAILY_1230\"],"
      				+ "\"userSizeAllowed\":\"102400\",\"memoryUtilization\":\"128\",\"cpuUtilization\":\"80\",\"fullBackupSchedule\":\"\","
      				+ "\"compressionEnabled\":\"true\",\"privacyGatewayMappingElement\":{\"gatewayNwThrottlingName\":\"Default\","
      				+ "\"privacyGatewayNames\":[]},\"endpointUiPreferences\":[\"SUPPORT\",\"INTIATE_BACKUP\",\"RESTORE\",\"BACKUP_FILES\","
      				+ "\"REFRESH_BACKUP_POLICY\",\"PAUSE_BACKUP\",\"ABOUT\",\"UPDATE_AGENT\",\"SYSTRAYICON\"],"
      				+ "\"endpointDisabledUiPreferences\":[\"EXIT\",\"DISALLOW_ADMIN_RESTORES\",\"DECOUPLE\",\"STOP_BACKUP\",\"BACKUP_SETTINGS\",\"BLOCK_NOTIFICATIONS\"],"
      				+ "\"menuOptions\":{\"open\":\"true\",\"view\":\"true\",\"versions\":\"true\",\"share\":\"false\","
      				+ "\"download\":\"true\",\"restore\":\"false\"},\"calloutScripts\":[],\"crawlLimit\":\"500\","
      				+ "\"policyRefresh\":\"1:00\",\"canUserChangePassword\":\"false\","
      				+ "\"canAdminChangeUserPassword\":\"false\",\"canBackupHiddenFiles\":\"true\",\"downloadAgent\":\"true\","
      				+ "\"searchAlgoForPg\":\"NEAREST\",\"cpuThrottling\":\"5\",\"daysToWaitForNextBackup\":0,"
      				+ "\"noOfDevicesAllowed\":\"10\",\"endpointDomainCheck\":\"false\","
      				+ "\"allowedDomains\":\"\",\"webBasedLogin\":\"true\",\"canAdminRestore\":\"true\",\"canAdminDelete\":\"true\","
      				+ "\"contentIndexEnabled\":\"true\",\"noOfDaysToKeepDeviceNotHeard\":\"-1\",\"noOfDaysToKeepDeletedFiles\":\"-1\","
      				+ "\"filterType\":\"inclusion\",\"searchFilterType\":\"inclusion\",\"preScanCommand\":\"\",\"preBackupCommand\":\"\","
      				+ "\"postBackupCommand\":\"\",\"continueOnPreScan\":\"false\",\"continueOnPreBkp\":\"false\","
      				+ "\"continueOnPostBkp\":\"false\",\"preScanCommandEnabled\":\"false\",\"preBackupCommandEnabled\":\"false\","
      				+ "\"postBackupCommandEnabled\":\"false\",\"switchAgentPassword\":\"false\",\"agentPassword\":\"\","
      				+ "\"shareDomainType\":\"Share only with these Email domains\",\"shareDomainIncExclusions\":[\"\"],"
      				+ "\"allowEndUserTocontrolRestore\":\"false\",\"showShareLink\":\"false\","
      				+ "\"userConsentEnabled\":\"false\",\"userConsentDisplayText\":\"\",\"numberOfThreadsAllowedForBackup\":\"1\","
      				+ "\"shareDomainsEnabled\":\"false\",\"logUnaccessedFiles\":\"false\",\"rwDetectionEnabled\":\"false\","
      				+ "\"backupFilesWithoutExtension\":true,\"applyFilterToExceptionsToExclusion\":\"true\",\"serverUserName\":\"\","
      				+ "\"serverPassword\":\"\",\"autoUpdateAgent\":\"false\",\"policyStorageSizeAllowed\":\"400\","
      				+ "\"policyUsersAllowed\":\"50\",\"excludedFolderpaths\":[\"{linux\\/system.root\\/dev}\",\"{linux\\/system.root\\/proc}\","
      				+ "\"{linux\\/system.root\\/sys}\",\"{linux\\/system.root\\/tmp}\",\"{linux\\/system.root\\/run}\","
      				+ "\"{linux\\/system.root\\/media}\",\"{linux\\/system.root\\/boot}\",\"{linux\\/system.root\\/var}\","
      				+ "\"{linux\\/system.root\\/opt\\/parablu-epa}\",\"{linux\\/.ParaBlu}\",\"{mac\\/Library}\",\"{mac\\/Applications}\","
      				+ "\"{mac\\/System}\",\"{mac\\/Trash}\",\"{mac\\/.ParaBlu}\",\"{mac\\/system.root\\/Library}\",\"{mac\\/system.root\\/bin}\","
      				+ "\"{mac\\/system.root\\/sbin}\",\"{mac\\/system.root\\/System}\",\"{mac\\/system.root\\/Applications}\",\"{Volumes}\","
      				+ "\"{mac\\/system.root\\/usr}\",\"{mac\\/system.root\\/private}\",\"{cores}\",\"{mac\\/system.root\\/opt}\","
      				+ "\"{mac\\/system.root\\/etc}\",\"{dev}\",\"{tmp}\",\"{.trash}\",\"{mac\\/system.root\\/var}\","
      				+ "\"{.HFS+ Private Directory Data}\",\"{.journal}\",\"{.journal_info_block}\",\"{.AppleDouble}\","
      				+ "\"{.AppleDB}\",\"{lost+found}\",\"{Network Trash Folder}\",\"{.DocumentRevisions-V100}\","
      				+ "\"{.Spotlight-V100}\",\"{.fseventsd}\",\"{.hotfiles.btree}\",\"{.DS_Store}\",\"{.com.apple.NetBootX}\","
      				+ "\"{automount}\",\"{.vol}\",\"{net}\",\"{Backups.backupdb}\",\"{.MobileBackups}\",\"{.MobileBackups.trash}\","
      				+ "\"{.webtmp}\",\"{.Trashes}\",\"{mac.com.apple.Network}\",\"{mac\\/system.root\\/Network}\","
      				+ "\"{user.home}\\\\recent\",\"{win\\\\system.root\\\\Windows}\",\"{win\\\\system.root\\\\Program Files}\","
      				+ "\"{win\\\\system.root\\\\ProgramData}\",\"{win\\\\system.root\\\\Users\\\\all users}\",\"{temp}\","
      				+ "\"{AppData}\",\"{$RECYCLE.BIN}\",\"{hiberfil.sys}\",\"{UsrClass.dat}\",\"{pagefile.sys}\","
      				+ "\"{desktop.ini}\",\"{NTUSER.DAT}\",\"{thumbs.db}\",\"{credDB.cef}\",\"{swapfile.sys}\","
      				+ "\"{Local Settings}\",\"{user.home}\\\\SendTo\",\"{user.home}\\\\Start Menu\","
      				+ "\"{user.home}\\\\My Documents\",\"{user.home}\\\\Application Data\","
      				+ "\"{user.home}\\\\PrintHood\",\"{user.home}\\\\NetHood\","
      				+ "\"{user.home}\\\\Cookies\",\"{user.home}\\\\Local Settings\","
      				+ "\"{user.home}\\\\Templates\",\"{user.home}\\\\Documents\\\\My Music\","
      				+ "\"{user.home}\\\\Documents\\\\My Videos\",\"{user.home}\\\\Documents\\\\My Pictures\","
      				+ "\"{OneDrive}\"],\"exceptionsToExclusions\":[],\"emailsRestriction\":{\"createUser\":\"admins,readonlyadmins,users\","
      				+ "\"userDeleted\":\"admins,readonlyadmins,users\",\"userBlocked\":\"admins,readonlyadmins,users\","
      				+ "\"userLimitReached\":\"admins,readonlyadmins\",\"deviceDeleted\":\"admins,readonlyadmins,users\","
      				+ "\"deviceBlocked\":\"admins,readonlyadmins,users\",\"deviceDecoupled\":\"admins,readonlyadmins\","
      				+ "\"deviceLimitReached\":\"admins,readonlyadmins,users\",\"weeklyBkpreport\":\"admins,readonlyadmins\","
      				+ "\"firstBkpCompleted\":\"admins,readonlyadmins\",\"restoreInitiated\":\"admins,readonlyadmins,users\","
      				+ "\"restoreCompleted\":\"admins,readonlyadmins,users\",\"storageLimitReached\":\"admins,readonlyadmins\"}}";
      		
      		// Fixed body for all other orders. It matches the free body except that
      		// backupFolderPaths is ["ALL"]. Both strings are built on every call, even though only
      		// one is sent.
      		String paidBackupRequestBody = "{\"sqlBackupFolders\":[],\"backupSystemFilesEnabled\":\"false\","
      				+ "\"legalHoldEnabled\":\"false\",\"sqlbkpEnabled\":\"false\",\"shareEnabled\":\"false\",\"highSecureShareEnabled\":\"true\",\"complexPassword\":true,"
      				+ "\"allowDownload\":false,\"shareExpireDateEnable\":true,\"googleAuth\":true,\"maxFileSizeForBkpBatch\":\"50\","
      				+ "\"clientDedup\":\"true\",\"policygroupName\":\""+escapeJson(policyName)+"\",\"description\":\"\",\"cloudCredential\":\"\","
      				+ "\"dcmEnabled\":false,\"destination\":\"\",\"backupFolderPaths\":[\"ALL\"],"
      				+ "\"maxVersions\":\"-1\",\"maxFileSize\":\"1048576\",\"osType\":\"universal\",\"pftEnabled\":\"true\","
      				+ "\"pftSize\":\"9\",\"dedup\":\"Global\",\"fullBackupEnabled\":\"false\",\"fullBackupStartDate\":-19800,"
      				+ "\"fileChunkableSize\":\"8\",\"nwFromPGToCloud\":\"4\",\"nwFromClientToPG\":10000,\"nwFromClientToPGMB\":10000,"
      				+ "\"filterInclusionName\":[\"Office_Files\",\"Pictures\"],\"searchFilterInclusionName\":[\"all_files\"],"
      				+ "\"vssEnabled\":\"true\",\"networkThrottlingNames\":[\"DEFAULT_NETWORK_THROTTLE\"],\"scheduleNames\":[\"DAILY_1230\"],"
      				+ "\"userSizeAllowed\":\"102400\",\"memoryUtilization\":\"128\",\"cpuUtilization\":\"80\",\"fullBackupSchedule\":\"\","
      				+ "\"compressionEnabled\":\"true\",\"privacyGatewayMappingElement\":{\"gatewayNwThrottlingName\":\"Default\","
      				+ "\"privacyGatewayNames\":[]},\"endpointUiPreferences\":[\"SUPPORT\",\"INTIATE_BACKUP\",\"RESTORE\",\"BACKUP_FILES\","
      				+ "\"REFRESH_BACKUP_POLICY\",\"PAUSE_BACKUP\",\"ABOUT\",\"UPDATE_AGENT\",\"SYSTRAYICON\"],"
      				+ "\"endpointDisabledUiPreferences\":[\"EXIT\",\"DISALLOW_ADMIN_RESTORES\",\"DECOUPLE\",\"STOP_BACKUP\",\"BACKUP_SETTINGS\",\"BLOCK_NOTIFICATIONS\"],"
      				+ "\"menuOptions\":{\"open\":\"true\",\"view\":\"true\",\"versions\":\"true\",\"share\":\"false\","
      				+ "\"download\":\"true\",\"restore\":\"false\"},\"calloutScripts\":[],\"crawlLimit\":\"500\","
      				+ "\"policyRefresh\":\"1:00\",\"canUserChangePassword\":\"false\","
      				+ "\"canAdminChangeUserPassword\":\"false\",\"canBackupHiddenFiles\":\"true\",\"downloadAgent\":\"true\","
      				+ "\"searchAlgoForPg\":\"NEAREST\",\"cpuThrottling\":\"5\",\"daysToWaitForNextBackup\":0,"
      				+ "\"noOfDevicesAllowed\":\"10\",\"endpointDomainCheck\":\"false\","
      				+ "\"allowedDomains\":\"\",\"webBasedLogin\":\"true\",\"canAdminRestore\":\"true\",\"canAdminDelete\":\"true\","
      				+ "\"contentIndexEnabled\":\"true\",\"noOfDaysToKeepDeviceNotHeard\":\"-1\",\"noOfDaysToKeepDeletedFiles\":\"-1\","
      				+ "\"filterType\":\"inclusion\",\"searchFilterType\":\"inclusion\",\"preScanCommand\":\"\",\"preBackupCommand\":\"\","
      				+ "\"postBackupCommand\":\"\",\"continueOnPreScan\":\"false\",\"continueOnPreBkp\":\"false\","
      				+ "\"continueOnPostBkp\":\"false\",\"preScanCommandEnabled\":\"false\",\"preBackupCommandEnabled\":\"false\","
      				+ "\"postBackupCommandEnabled\":\"false\",\"switchAgentPassword\":\"false\",\"agentPassword\":\"\","
      				+ "\"shareDomainType\":\"Share only with these Email domains\",\"shareDomainIncExclusions\":[\"\"],"
      				+ "\"allowEndUserTocontrolRestore\":\"false\",\"showShareLink\":\"false\","
      				+ "\"userConsentEnabled\":\"false\",\"userConsentDisplayText\":\"\",\"numberOfThreadsAllowedForBackup\":\"1\","
      				+ "\"shareDomainsEnabled\":\"false\",\"logUnaccessedFiles\":\"false\",\"rwDetectionEnabled\":\"false\","
      				+ "\"backupFilesWithoutExtension\":true,\"applyFilterToExceptionsToExclusion\":\"true\",\"serverUserName\":\"\","
      				+ "\"serverPassword\":\"\",\"autoUpdateAgent\":\"false\",\"policyStorageSizeAllowed\":\"400\","
      				+ "\"policyUsersAllowed\":\"50\",\"excludedFolderpaths\":[\"{linux\\/system.root\\/dev}\",\"{linux\\/system.root\\/proc}\","
      				+ "\"{linux\\/system.root\\/sys}\",\"{linux\\/system.root\\/tmp}\",\"{linux\\/system.root\\/run}\","
      				+ "\"{linux\\/system.root\\/media}\",\"{linux\\/system.root\\/boot}\",\"{linux\\/system.root\\/var}\","
      				+ "\"{linux\\/system.root\\/opt\\/parablu-epa}\",\"{linux\\/.ParaBlu}\",\"{mac\\/Library}\",\"{mac\\/Applications}\","
      				+ "\"{mac\\/System}\",\"{mac\\/Trash}\",\"{mac\\/.ParaBlu}\",\"{mac\\/system.root\\/Library}\",\"{mac\\/system.root\\/bin}\","
      				+ "\"{mac\\/system.root\\/sbin}\",\"{mac\\/system.root\\/System}\",\"{mac\\/system.root\\/Applications}\",\"{Volumes}\","
      				+ "\"{mac\\/system.root\\/usr}\",\"{mac\\/system.root\\/private}\",\"{cores}\",\"{mac\\/system.root\\/opt}\","
      				+ "\"{mac\\/system.root\\/etc}\",\"{dev}\",\"{tmp}\",\"{.trash}\",\"{mac\\/system.root\\/var}\","
      				+ "\"{.HFS+ Private Directory Data}\",\"{.journal}\",\"{.journal_info_block}\",\"{.AppleDouble}\","
      				+ "\"{.AppleDB}\",\"{lost+found}\",\"{Network Trash Folder}\",\"{.DocumentRevisions-V100}\","
      				+ "\"{.Spotlight-V100}\",\"{.fseventsd}\",\"{.hotfiles.btree}\",\"{.DS_Store}\",\"{.com.apple.NetBootX}\","
      				+ "\"{automount}\",\"{.vol}\",\"{net}\",\"{Backups.backupdb}\",\"{.MobileBackups}\",\"{.MobileBackups.trash}\","
      				+ "\"{.webtmp}\",\"{.Trashes}\",\"{mac.com.apple.Network}\",\"{mac\\/system.root\\/Network}\","
      				+ "\"{user.home}\\\\recent\",\"{win\\\\system.root\\\\Windows}\",\"{win\\\\system.root\\\\Program Files}\","
      				+ "\"{win\\\\system.root\\\\ProgramData}\",\"{win\\\\system.root\\\\Users\\\\all users}\",\"{temp}\","
      				+ "\"{AppData}\",\"{$RECYCLE.BIN}\",\"{hiberfil.sys}\",\"{UsrClass.dat}\",\"{pagefile.sys}\","
      				+ "\"{desktop.ini}\",\"{NTUSER.DAT}\",\"{thumbs.db}\",\"{credDB.cef}\",\"{swapfile.sys}\","
      				+ "\"{Local Settings}\",\"{user.home}\\\\SendTo\",\"{user.home}\\\\Start Menu\","
      				+ "\"{user.home}\\\\My Documents\",\"{user.home}\\\\Application Data\","
      				+ "\"{user.home}\\\\PrintHood\",\"{user.home}\\\\NetHood\","
      				+ "\"{user.home}\\\\Cookies\",\"{user.home}\\\\Local Settings\","
      				+ "\"{user.home}\\\\Templates\",\"{user.home}\\\\Documents\\\\My Music\","
      				+ "\"{user.home}\\\\Documents\\\\My Videos\",\"{user.home}\\\\Documents\\\\My Pictures\","
      				+ "\"{OneDrive}\"],\"exceptionsToExclusions\":[],\"emailsRestriction\":{\"createUser\":\"admins,readonlyadmins,users\","
      				+ "\"userDeleted\":\"admins,readonlyadmins,users\",\"userBlocked\":\"admins,readonlyadmins,users\","
      				+ "\"userLimitReached\":\"admins,readonlyadmins\",\"deviceDeleted\":\"admins,readonlyadmins,users\","
      				+ "\"deviceBlocked\":\"admins,readonlyadmins,users\",\"deviceDecoupled\":\"admins,readonlyadmins\","
      				+ "\"deviceLimitReached\":\"admins,readonlyadmins,users\",\"weeklyBkpreport\":\"admins,readonlyadmins\","
      				+ "\"firstBkpCompleted\":\"admins,readonlyadmins\",\"restoreInitiated\":\"admins,readonlyadmins,users\","
      				+ "\"restoreCompleted\":\"admins,readonlyadmins,users\",\"storageLimitReached\":\"admins,readonlyadmins\"}}";

      		// A sku code beginning with the free-tier prefix constant selects the free body, and
      		// any other code selects the paid body. A null sku code throws a NullPointerException
      		// here, before any request is sent.
      		if(orderRequest.getSkuCode().startsWith(OrderConstants.FREEMIUM_PREFIX))
      			backupEntity = new StringEntity(freeBackupRequestBody);
      		else 
      			backupEntity = new StringEntity(paidBackupRequestBody);
      		
      		// The entity is attached only after the choice, so the POST always carries exactly one
      		// of the two bodies.
      		httpPost.setEntity(backupEntity);

            // Sends the request and blocks until a response arrives. A network failure surfaces as
            // an exception and reaches the catch block with the caller's status left unset.
            CloseableHttpResponse backupResponse = httpclient.execute(httpPost);
            // If no response object comes back, the method returns normally without touching the
            // OrderResponse. The caller then sees the same outcome as a success.
            if (backupResponse != null) {
            	// The status code is logged at debug level before the check, so failed and
            	// successful calls both leave a trace when debug is on.
            	int backupResponseCode = backupResponse.getCode();
            	logger.debug("The response code received from policy create api for backup policy = {}",backupResponseCode);
                // Only exactly 200 counts as success. A 201 or 204 from the endpoint is handled
                // the same way as a 500.
                if (backupResponseCode != 200) {
                	// The error status is stored on the caller's response before throwing. A
                	// caller that catches the exception can still read which error to report.
                	OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(), OrderError.ERROR_500.getMessage());
                	orderResponse.setOrderStatus(orderStatus);
                	throw new Exception(OrderConstants.ORDER_SERVER_ERROR);
              }
            }

        } catch (Exception e) {
        	// The exception thrown above lands here too, so a non-200 result is logged once as an
        	// error and then rethrown. The same exception object propagates, so callers see its
        	// original type.
        	logger.error("an error occurred, e={}", e);
        	throw e;
        }
    }

	/**
	 * Creates a server-type policy whose name comes from the request's policy name, and returns
	 * that name on a 200 response. It returns null when no response object comes back, and throws
	 * on any other status after setting the caller's error status. It uses the same URL, scheme
	 * rule, client and token header as createBackupPolicy.
	 */
	public String createServerPolicy(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {

		try {
			String cloudName = orderRequest.getCloud().getCloudName();
			// The same URL construction as createBackupPolicy. The base URL comes from the
			// registry entry for the request's cloud id, followed by the cloud name and the save
			// path.
			String policyApiUrl = registry.get(orderRequest.getCloud().getCloudId()).getPropertyFileValueParacloudUrl() + "/paracloud/cloud/" + cloudName
					+ "/backupPolicy/save";
			
            // A separate registry lookup for the same id. When the cloud's http flag is set, https
            // is rewritten to http just as in createBackupPolicy.
            if(registry.get(orderRequest.getCloud().getCloudId()).isHttpEnabled()) {
            	policyApiUrl = policyApiUrl.replace(PREFIX_HTTPS, PREFIX_HTTP);
            }

			CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpPost httpPost = new HttpPost(policyApiUrl);
            String policyName = orderRequest.getOrderRequestMetaData().getPolicyName();
            // The server policy name keeps only the text after the last hyphen. "Acme-Std-42"
            // splits to ["Acme","Std","42"] and gives "Server_Backup-42". A name with no hyphen,
            // such as "Acme", gives "Server_Backup-Acme". Split drops trailing empty strings, so
            // "Acme-" also gives "Server_Backup-Acme". A name made only of hyphens splits to an
            // empty array, and the index -1 throws. A null name throws a NullPointerException.
            String[] policyParts = policyName.split("-");
            String serverPolicy = "Server_Backup"+"-"+policyParts[policyParts.length-1];

			// Prepare request headers
			httpPost.setHeader("Content-Type", "application/json");
			// The caller's token is sent as the request's credential, the same as for endpoint
			// policies.
			httpPost.setHeader("token", orderRequest.getToken());

			// Fixed body for the server policy, built from the same layout as the endpoint bodies.
			// Besides the derived name, it adds a policyType field holding the SERVER constant's
			// string form, inserted without escaping. It also includes all_files in
			// filterInclusionName, the DAILY_0030 schedule, one allowed device, and BACKUP_FILES
			// and UPDATE_AGENT moved into the disabled UI preferences. The email restrictions go
			// to narrower recipient lists, several of them admins only. backupFolderPaths is
			// ["ALL"], as in the paid body.
			String serverRequestBody = "{\"sqlBackupFolders\":[],\"backupSystemFilesEnabled\":\"false\","
		            + "\"legalHoldEnabled\":\"false\",\"sqlbkpEnabled\":\"false\",\"shareEnabled\":\"false\",\"highSecureShareEnabled\":\"true\",\"complexPassword\":true,"
		            + "\"allowDownload\":false,\"shareExpireDateEnable\":true,\"googleAuth\":true,\"maxFileSizeForBkpBatch\":\"50\","
		            + "\"clientDedup\":\"true\",\"policygroupName\":\""+escapeJson(serverPolicy)+"\",  \"policyType\": \""+BackupPolicy.TYPE.SERVER.toString()+"\",\"description\":\"\",\"cloudCredential\":\"\","
		            + "\"dcmEnabled\":false,\"destination\":\"\",\"backupFolderPaths\":[\"ALL\"],"
		            + "\"maxVersions\":\"-1\",\"maxFileSize\":\"1048576\",\"osType\":\"universal\",\"pftEnabled\":\"true\","
		            + "\"pftSize\":\"9\",\"dedup\":\"Global\",\"fullBackupEnabled\":\"false\",\"fullBackupStartDate\":-19800,"
		            + "\"fileChunkableSize\":\"8\",\"nwFromPGToCloud\":\"4\",\"nwFromClientToPG\":10000,\"nwFromClientToPGMB\":10000,"
		            + "\"filterInclusionName\":[\"all_files\"],\"searchFilterInclusionName\":[\"all_files\"],"
		            + "\"vssEnabled\":\"true\",\"networkThrottlingNames\":[\"DEFAULT_NETWORK_THROTTLE\"],\"scheduleNames\":[\"DAILY_0030\"],"
		            + "\"userSizeAllowed\":\"102400\",\"memoryUtilization\":\"128\",\"cpuUtilization\":\"80\",\"fullBackupSchedule\":\"\","
		            + "\"compressionEnabled\":\"true\",\"privacyGatewayMappingElement\":{\"gatewayNwThrottlingName\":\"Default\","
		            + "\"privacyGatewayNames\":[]},\"endpointUiPreferences\":[\"SUPPORT\",\"INTIATE_BACKUP\",\"RESTORE\","
		            + "\"REFRESH_BACKUP_POLICY\",\"PAUSE_BACKUP\",\"ABOUT\",\"SYSTRAYICON\"],"
		            + "\"endpointDisabledUiPreferences\":[\"EXIT\",\"DISALLOW_ADMIN_RESTORES\",\"DECOUPLE\",\"STOP_BACKUP\","
		            + "\"BACKUP_FILES\",\"UPDATE_AGENT\",\"BACKUP_SETTINGS\",\"BLOCK_NOTIFICATIONS\"],"
		            + "\"menuOptions\":{\"open\":\"true\",\"view\":\"true\",\"versions\":\"true\",\"share\":\"false\","
		            + "\"download\":\"true\",\"restore\":\"false\"},\"calloutScripts\":[],\"crawlLimit\":\"500\","
		            + "\"policyRefresh\":\"1:00\",\"canUserChangePassword\":\"false\","
		            + "\"canAdminChangeUserPassword\":\"false\",\"canBackupHiddenFiles\":\"true\",\"downloadAgent\":\"true\","
		            + "\"searchAlgoForPg\":\"NEAREST\",\"cpuThrottling\":\"5\",\"daysToWaitForNextBackup\":0,"
		            + "\"noOfDevicesAllowed\":\"1\",\"endpointDomainCheck\":\"false\","
		            + "\"allowedDomains\":\"\",\"webBasedLogin\":\"true\",\"canAdminRestore\":\"true\",\"canAdminDelete\":\"true\","
		            + "\"contentIndexEnabled\":\"true\",\"noOfDaysToKeepDeviceNotHeard\":\"-1\",\"noOfDaysToKeepDeletedFiles\":\"-1\","
		            + "\"filterType\":\"inclusion\",\"searchFilterType\":\"inclusion\",\"preScanCommand\":\"\",\"preBackupCommand\":\"\","
		            + "\"postBackupCommand\":\"\",\"continueOnPreScan\":\"false\",\"continueOnPreBkp\":\"false\","
		            + "\"continueOnPostBkp\":\"false\",\"preScanCommandEnabled\":\"false\",\"preBackupCommandEnabled\":\"false\","
		            + "\"postBackupCommandEnabled\":\"false\",\"switchAgentPassword\":\"false\",\"agentPassword\":\"\","
		            + "\"shareDomainType\":\"Share only with these Email domains\",\"shareDomainIncExclusions\":[\"\"],"
		            + "\"allowEndUserTocontrolRestore\":\"false\",\"showShareLink\":\"false\","
		            + "\"userConsentEnabled\":\"false\",\"userConsentDisplayText\":\"\",\"numberOfThreadsAllowedForBackup\":\"1\","
		            + "\"shareDomainsEnabled\":\"false\",\"logUnaccessedFiles\":\"false\",\"rwDetectionEnabled\":\"false\","
		            + "\"backupFilesWithoutExtension\":true,\"applyFilterToExceptionsToExclusion\":\"true\",\"serverUserName\":\"\","
		            + "\"serverPassword\":\"\",\"autoUpdateAgent\":\"false\",\"policyStorageSizeAllowed\":\"400\","
		            + "\"policyUsersAllowed\":\"50\",\"excludedFolderpaths\":[\"{linux\\/system.root\\/dev}\",\"{linux\\/system.root\\/proc}\","
		            + "\"{linux\\/system.root\\/sys}\",\"{linux\\/system.root\\/tmp}\",\"{linux\\/system.root\\/run}\","
		            + "\"{linux\\/system.root\\/media}\",\"{linux\\/system.root\\/boot}\",\"{linux\\/system.root\\/var}\","
		            + "\"{linux\\/system.root\\/opt\\/parablu-epa}\",\"{linux\\/.ParaBlu}\",\"{mac\\/Library}\",\"{mac\\/Applications}\","
		            + "\"{mac\\/System}\",\"{mac\\/Trash}\",\"{mac\\/.ParaBlu}\",\"{mac\\/system.root\\/Library}\",\"{mac\\/system.root\\/bin}\","
		            + "\"{mac\\/system.root\\/sbin}\",\"{mac\\/system.root\\/System}\",\"{mac\\/system.root\\/Applications}\",\"{Volumes}\","
		            + "\"{mac\\/system.root\\/usr}\",\"{mac\\/system.root\\/private}\",\"{cores}\",\"{mac\\/system.root\\/opt}\","
		            + "\"{mac\\/system.root\\/etc}\",\"{dev}\",\"{tmp}\",\"{.trash}\",\"{mac\\/system.root\\/var}\","
		            + "\"{.HFS+ Private Directory Data}\",\"{.journal}\",\"{.journal_info_block}\",\"{.AppleDouble}\","
		            + "\"{.AppleDB}\",\"{lost+found}\",\"{Network Trash Folder}\",\"{.DocumentRevisions-V100}\","
		            + "\"{.Spotlight-V100}\",\"{.fseventsd}\",\"{.hotfiles.btree}\",\"{.DS_Store}\",\"{.com.apple.NetBootX}\","
		            + "\"{automount}\",\"{.vol}\",\"{net}\",\"{Backups.backupdb}\",\"{.MobileBackups}\",\"{.MobileBackups.trash}\","
		            + "\"{.webtmp}\",\"{.Trashes}\",\"{mac.com.apple.Network}\",\"{mac\\/system.root\\/Network}\","
		            + "\"{user.home}\\\\recent\",\"{win\\\\system.root\\\\Windows}\",\"{win\\\\system.root\\\\Program Files}\","
		            + "\"{win\\\\system.root\\\\ProgramData}\",\"{win\\\\system.root\\\\Users\\\\all users}\",\"{temp}\","
		            + "\"{AppData}\",\"{$RECYCLE.BIN}\",\"{hiberfil.sys}\",\"{UsrClass.dat}\",\"{pagefile.sys}\","
		            + "\"{desktop.ini}\",\"{NTUSER.DAT}\",\"{thumbs.db}\",\"{credDB.cef}\",\"{swapfile.sys}\","
		            + "\"{Local Settings}\",\"{user.home}\\\\SendTo\",\"{user.home}\\\\Start Menu\","
		            + "\"{user.home}\\\\My Documents\",\"{user.home}\\\\Application Data\","
		            + "\"{user.home}\\\\PrintHood\",\"{user.home}\\\\NetHood\","
		            + "\"{user.home}\\\\Cookies\",\"{user.home}\\\\Local Settings\","
		            + "\"{user.home}\\\\Templates\",\"{user.home}\\\\Documents\\\\My Music\","
		            + "\"{user.home}\\\\Documents\\\\My Videos\",\"{user.home}\\\\Documents\\\\My Pictures\","
		            + "\"{OneDrive}\"],\"exceptionsToExclusions\":[],\"emailsRestriction\":{\"createUser\":\"admins\","
		            + "\"userDeleted\":\"admins\",\"userBlocked\":\"admins\","
		            + "\"userLimitReached\":\"admins,readonlyadmins\",\"deviceDeleted\":\"admins,readonlyadmins\","
		            + "\"deviceBlocked\":\"admins,readonlyadmins\",\"deviceDecoupled\":\"admins\","
		            + "\"deviceLimitReached\":\"admins,readonlyadmins\",\"weeklyBkpreport\":\"admins,readonlyadmins\","
		            + "\"firstBkpCompleted\":\"admins\",\"restoreInitiated\":\"admins,readonlyadmins\","
		            + "\"restoreCompleted\":\"admins,readonlyadmins\",\"storageLimitReached\":\"admins,readonlyadmins\"}}";
			
            // There is no sku check here, so every caller gets this same body apart from the name.
            StringEntity serverEntity = new StringEntity(serverRequestBody);
            httpPost.setEntity(serverEntity);
            
            // The returned name is only meaningful after this call has succeeded. The caller can
            // store or link it knowing the endpoint accepted the policy.
            CloseableHttpResponse serverResponse = httpclient.execute(httpPost);
            if (serverResponse != null) {
                int serverResponseCode = serverResponse.getCode();
                logger.debug("The response code received from policy create api for server policy = {}",serverResponseCode);
                // Exactly 200 is required, as in createBackupPolicy. Any other code sets ERROR_500
                // on the caller's response and throws, so the name is never returned for a
                // rejected request.
                if (serverResponseCode  != 200) {
                	OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(), OrderError.ERROR_500.getMessage());
                	orderResponse.setOrderStatus(orderStatus);
                	throw new Exception(OrderConstants.ORDER_SERVER_ERROR);
                }
                else
                	return serverPolicy;
            }
            
            // Reached only when execute returned no response object. The caller gets null instead
            // of a name, with no error status set.
            return null;

        } catch (Exception e) {
        	// This catch block also receives the exception thrown for a non-200 status and the
        	// index or null failures from building the name. It logs each one and rethrows it
        	// unchanged.
        	logger.error("an error occurred, e={}", e);
        	throw e;
        }
	}

	/**
	 * Asks the DAO whether a policy with this name is already stored for the cloud id. It reads
	 * stored data only and makes no HTTP call, so it reflects what was saved through the DAO, not
	 * what the remote endpoint holds.
	 */
	public boolean checkIfPolicyalreadyExists(int cloudId, String policyName) {
		return this.backupPolicyDao.checkIfBackupPolicyNameExists(cloudId, policyName);
	}


	/**
	 * Looks up one stored policy by cloud id, cloud name and policy name through the DAO. What
	 * comes back when nothing matches depends on the DAO.
	 */
	public BackupPolicy getBackupPolicy(int cloudId, String cloudName, String policyName) {
		
		 return this.backupPolicyDao.getBackupPolicy(cloudId, cloudName,policyName);
	}

	/**
	 * Persists the given policy for the cloud through the DAO. Any exception from the DAO
	 * propagates to the caller without being logged here.
	 */
	public void saveBackupPolicy(int cloudId, String cloudName, BackupPolicy backupPolicy) throws Exception {
		this.backupPolicyDao.saveBackupPolicy(cloudId, cloudName,backupPolicy);
		
	}
	
	
	/**
	 * Removes the stored policy by cloud id and name through the DAO. It sends no request to the
	 * remote endpoint, so a policy created there by the methods above is not deleted.
	 */
	public void deleteBackupPolicyFromDB (int cloudId, String policyName) {
		
		 this.backupPolicyDao.deleteBackupPolicyFromDB(cloudId, policyName);
		
	}
	
	/**
	 * Fetches the stored details for every name in the list, for one cloud id, in one DAO call.
	 */
	public List<BackupPolicy> getCustomerPolicy(int cloudId,List<String> policyNames) {
		
		return this.backupPolicyDao.getAllPolicyDetailFromPolicyName(cloudId,policyNames);
	}

	/**
	 * Looks up the stored policy linked to a subscription id for the cloud through the DAO.
	 */
	public BackupPolicy getBackupPolicyForSubscriptionIdMsp(int cloudId, String subscriptionId){
		return this.backupPolicyDao.getBackupPolicyForSubscriptionIdMsp(cloudId, subscriptionId);
	}

	// Escapes backslashes and quotes so a value can be embedded in a JSON string literal
	private static String escapeJson(String value) {
		// Null passes through unchanged. When a null name is concatenated into a body, Java writes
		// the text null, so the JSON carries "policygroupName":"null".
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped. For a"b\c, doubling first gives
		// a"b\\c, then escaping quotes gives a\"b\\c, which is valid JSON. In the reverse order,
		// the backslash added before the quote would be doubled too, giving a\\"b\\c, which ends
		// the string early. Control characters such as newlines are left as they are.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}


}
