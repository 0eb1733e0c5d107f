/*
 * Builds and sends the notification mail for an order as the last step of order handling. execute
 * acts only on EXECUTE requests. A base-plan activation resets the customer's password and sends a
 * welcome mail with the new credentials, details from the first pack and a cached getting-started
 * guide. Every other action type looks up the delegated admin of the subscription's policy and
 * sends a transaction mail whose template name comes from the action type and SKU.
 * setAllRecipients then makes the subject user the direct recipient and puts active admins on the
 * notify list before the mail service sends it.
 */
package com.zallavia.packs.service.impl;

import com.zallavia.mail.service.CloudMailService;
import com.zallavia.packs.clients.BackupPolicyClient;
import com.zallavia.packs.clients.UserDeviceCloudClient;
import com.zallavia.packs.constants.ActionType;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.service.BaseOrderHandler;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no per-request state: each mail is built in a fresh EmailProps, so one instance can serve
 * concurrent orders.
 */
@Component
public class EmailService implements BaseOrderHandler {
	/**
	 * Remote source of the endpoint getting-started guide, fetched by attachGuide only when no
	 * cached copy exists.
	 */
	private static final String ZALLAVIA_GETTING_STARTED_DOWNLOAD_LINK="https://downloads.vendor.example/guides/getting_started.pdf";
	/**
	 * File name the guide is cached and attached under, inside GUIDE_DIRECTORY.
	 */
	private static final String ZALLAVIA_GETTING_STARTED_PDF="Getting started.pdf";
	
	/**
	 * Server counterpart of the two guide constants above, used when a server add-on is activated
	 * or increased.
	 */
	private static final String ZALLAVIA_SERVER_GETTING_STARTED_DOWNLOAD_LINK="https://downloads.vendor.example/guides/server_getting_started.pdf";
	private static final String ZALLAVIA_SERVER_GETTING_STARTED_PDF="Server getting started.pdf";
	/**
	 * Relative folder appended to the cloud's mount point; it ends in a separator so the file name
	 * can be appended directly.
	 */
	private static final String GUIDE_DIRECTORY="bkpOverview/GUIDE/";

	private static final Logger logger = LogManager.getLogger();

	@Autowired
	private UserDeviceCloudClient userDeviceCloudClient;

	@Autowired
	private CloudMailService cloudMailService;

	@Autowired
	private BackupPolicyClient backupPolicyClient;
	
	/**
	 * Per-cloud configuration, read here for the portal base URL and for the guide cache location.
	 */
	@Autowired
	CloudConfigRegistry registry;

	public UserDeviceCloudClient getUserDeviceCloudClient() {
		return userDeviceCloudClient;
	}

	public void setUserDeviceCloudClient(
			UserDeviceCloudClient userDeviceCloudClient) {
		this.userDeviceCloudClient = userDeviceCloudClient;
	}

	public CloudMailService getCloudMailService() {
		return cloudMailService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	public BackupPolicyClient getBackupPolicyClient() {
		return backupPolicyClient;
	}

	public void setBackupPolicyClient(BackupPolicyClient backupPolicyClient) {
		this.backupPolicyClient = backupPolicyClient;
	}

	@Override
	public void execute(OrderRequest orderRequest,
			OrderResponse orderResponse) throws Exception {
		try {
			// Requests with any other action, or no action, are ignored. The null check comes
			// first, so equals is never called on a null action.
			if (orderRequest.getAction() != null	&& orderRequest.getAction().equals(OrderConstants.EXECUTE)) {
				logger.debug("process= start email service service with reference number ={}",orderRequest.getReferenceNumber());
				
				int cloudId = orderRequest.getCloud().getCloudId();
				
				// The new-customer case: the password is reset before the mail is built so that
				// the mail carries the credentials the account now has.
				if (orderRequest.getActionType().equals(
						ActionType.ACTIVATE_BASE_PLAN)) {
					logger.debug("Update user password to trigger mail with new user credentials");
					User user = userDeviceCloudClient.getUserInfoByName(orderRequest.getCloud().getCloudId(),orderRequest.getUserEmail());
					String password = userDeviceCloudClient.updateUserPassword(orderRequest,user);
					logger.debug("preparing to send email for ACTIVATE_BASE plan transaction");
					sendNewCustomerMail(orderRequest, user,password);	
				}else{
					// For other action types the mail goes to the delegated admin of the policy
					// bound to the subscription. A null policy throws on getPolicyName, which is
					// logged below, and no mail is sent.
					BackupPolicy backupPolicy = backupPolicyClient.getBackupPolicyForSubscriptionIdMsp(cloudId, orderRequest.getSubscriptionID());
					User user = userDeviceCloudClient.getDelegatedAdminFromPolicy(orderRequest.getCloud().getCloudId(),backupPolicy.getPolicyName());
					logger.debug("Send Email for plan transaction");
					sendTransactionMail(orderRequest,user);	
				}		
				logger.debug("process= end email service service with reference number ={}",orderRequest.getReferenceNumber());
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so a mail failure does not fail
			// acknowledgeOrder, which calls this handler after the policy and user have already
			// been set up.
			logger.error("There is an exception while sending an email e=", e);
		}
	}

	/**
	 * The guide download and pack lookup run in their own try, so if either fails the mail is
	 * still sent, only without the attachment or pack fields.
	 */
	private void sendNewCustomerMail(OrderRequest orderRequest,User actionOnUser,String password) {

		String cloudName = orderRequest.getCloud().getCloudName();
		int cloudId = orderRequest.getCloud().getCloudId();
		String actionByName = "AUTO_Pack_Manager";

		if (!StringUtils.isEmpty(actionByName)) {
			EmailProps email = new EmailProps();

			email.setActionOn(actionOnUser.getUserName());
			email.setActionBy(actionByName);

			email.setCloudName(cloudName);
			email.setUserName(actionOnUser.getDisplayName());

			email.setLoginUserName(actionOnUser.getUserName());

			email.setToAdmins(true);
			email.setToUser(true);
			// The portal link is the cloud's configured base URL with the local-login path
			// appended.
			email.setCloudURL(registry.get(cloudId).getPropertyFileValueCloudUrl()+"/portal/locallogin");
			email.setPassword(password);

			try {
				email.setUserName(actionOnUser.getDisplayName());
				email.setLoginUserName(actionOnUser.getUserName());
				attachGuide(orderRequest.getCloud().getCloudId(),ZALLAVIA_GETTING_STARTED_DOWNLOAD_LINK,ZALLAVIA_GETTING_STARTED_PDF,email);
				BackupPolicy backupPolicy = backupPolicyClient.getBackupPolicy(cloudId, cloudName, actionOnUser.getPolicyName());

				// Only the first pack of the policy is read. If there is no policy or no pack, the
				// action, SKU and pool fields stay unset.
				if (backupPolicy != null && backupPolicy.getPacks() != null && backupPolicy.getPacks().size() > 0) {
					PackElement purchasedPack = backupPolicy.getPacks().get(0);

					String purchasedSkuCode = purchasedPack.getSkuCode();
					logger.debug("The purchased sku by the customer is {}",purchasedSkuCode);

					// A pack with a positive cost gets the paid template. A zero-cost pack gets
					// the free template plus a purge date.
					if (purchasedPack.getCost() > 0.0) {
						email.setAction("create-paid-msp-customer");
					} else {
						email.setAction("create-free-msp-customer");
						logger.debug("Freemium subscription end date is ={}",purchasedPack.getSubscriptionEndDate());
						// Date(long) reads the end date as epoch milliseconds, and the formatter
						// prints it as the abbreviated month, two-digit day and four-digit year
						// joined by hyphens.
						Date date = new Date(purchasedPack.getSubscriptionEndDate());
						SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
						email.setPurgeDataDate(sdf.format(date));
					}

					email.setSkuName(purchasedSkuCode);

					email.setUserPool(Integer.toString(purchasedPack.getMinUserCount()));
					// Storage is multiplied by one million before formatting. A storage size of
					// 500 becomes 500,000,000, which formatStorageSizeForMsp prints as 500.00 GB.
					email.setStoragePool(formatStorageSizeForMsp(purchasedPack.getStorageSize() * 1000L * 1000L));
				}
			}catch(Exception e){
				logger.error("There is an exception while downloading the customer getting started guide e=", e);
			}
			// Recipients are set after the try, so they are present even when the guide or pack
			// lookup failed.
			setAllRecipients(cloudName, cloudId, email, actionOnUser);
			logger.debug("calling email..");
			cloudMailService.sendMail(orderRequest.getCloud(), email);
		}
	}

	/**
	 * Fills the pool sizes, chooses a template name from the branches below (the first match
	 * wins), then fills the common fields and sends. If no branch matches, no action is set on the
	 * mail.
	 */
	private void sendTransactionMail(OrderRequest orderRequest, User actionOnUser) {
		String cloudName = orderRequest.getCloud().getCloudName();
		int cloudId = orderRequest.getCloud().getCloudId();
		String actionByName = "AUTO_Pack_Manager";
		EmailProps email = new EmailProps();

		// CANCEL skips pool sizes because its mail is addressed from the customer user in the
		// request metadata, not from the policy's packs.
		if (!orderRequest.getActionType().equals(ActionType.CANCEL)) {
			setAllPoolsSize(orderRequest, actionOnUser,	email);
		}

		if (orderRequest.getActionType().equals(ActionType.CHANGE_BASE_PLAN)) {
			logger.debug("preparing to send email for CHANGE_BASE_PLAN transaction");
			email.setAction("change-msp-base-plan");
		} else if (StringUtils.isNotBlank(orderRequest.getSkuCode())
				&& orderRequest.getSkuCode().startsWith(OrderConstants.SERVER_ADDON)
				&& (orderRequest.getActionType().equals(ActionType.ACTIVATE_ADDON) || orderRequest.getActionType().equals(ActionType.CHANGE_ADDON_QUANTITY))) {
			try {
				// An ACTIVATE_ADDON with a quantity above one returns before anything is sent. A
				// quantity that does not parse, such as "abc", lands in the catch and the mail is
				// still sent.
				if(orderRequest.getActionType().equals(ActionType.ACTIVATE_ADDON) 
						&& Integer.parseInt(orderRequest.getNumQuantity()) > 1) {
					logger.debug("Skipping email send as addon quantity for activate addon is greater than 1");
					return;
				}
			}catch (NumberFormatException e) {
				logger.debug("num quantity is invalid, send mail ");
			}
			logger.debug("preparing to send email for ACTIVATE_ADDON or CHANGE_ADDON_QUANTITY transaction for server addon");
			// A reduced quantity gets the decrease template and no guide. Otherwise the server
			// guide is attached, if it can be fetched, and the server add-on template is set.
			if(orderRequest.getOrderRequestMetaData().isAddonQuantityReduced())
				email.setAction("server-add-on-plan-decrease");
			else {
				attachGuide(orderRequest.getCloud().getCloudId(),ZALLAVIA_SERVER_GETTING_STARTED_DOWNLOAD_LINK,ZALLAVIA_SERVER_GETTING_STARTED_PDF,email);
				email.setAction("server-add-on-plan");
			}
		} else if (StringUtils.isNotBlank(orderRequest.getSkuCode())
				&& !orderRequest.getSkuCode().startsWith(OrderConstants.SERVER_ADDON)
				&& (orderRequest.getActionType().equals(ActionType.ACTIVATE_ADDON) || orderRequest.getActionType().equals(ActionType.CHANGE_ADDON_QUANTITY))) {
			// Same quantity check as the server branch. This branch takes every non-blank SKU that
			// does not start with the server add-on prefix.
			try {
				if(orderRequest.getActionType().equals(ActionType.ACTIVATE_ADDON) 
						&& Integer.parseInt(orderRequest.getNumQuantity()) > 1) {
					logger.debug("Skipping email send as addon quantity for activate addon is greater than 1");
					return;
				}
			}catch (NumberFormatException e) {
				logger.debug("num quantity is invalid, send mail ");
			}
			logger.debug("preparing to send email for ACTIVATE_ADDON or CHANGE_ADDON_QUANTITY transaction for endpoint addon");
			if(orderRequest.getOrderRequestMetaData().isAddonQuantityReduced())
				email.setAction("endpoint-add-on-plan-decrease");
			else
				email.setAction("endpoint-add-on-plan");
		} else if (orderRequest.getActionType().equals(ActionType.SUSPEND)) {
			logger.debug("preparing to send email for SUSPEND transaction");
			email.setAction("suspend-plan");
		} else if (orderRequest.getActionType().equals(ActionType.RESUME)) {
			logger.debug("preparing to send email for RESUME transaction");
			email.setAction("resume-plan");
		} else if (orderRequest.getActionType().equals(ActionType.CANCEL)) {
			logger.debug("preparing to send email for CANCEL transaction");
			// For CANCEL, the delegated admin found by execute is replaced by a copy of the
			// customer user from the request metadata. The name, address and policy used below and
			// in setAllRecipients are then the customer's.
			actionOnUser = new User();
			BeanUtils.copyProperties(orderRequest.getOrderRequestMetaData().getCustomerUser(), actionOnUser);
			email.setAction("cancel-plan");
		}

		email.setSkuName(orderRequest.getSkuCode());

		email.setActionOn(actionOnUser.getUserName());
		email.setActionBy(actionByName);
		email.setCloudName(cloudName);
		email.setUserName(actionOnUser.getDisplayName());
		email.setToAdmins(true);
		email.setToUser(true);
		email.setCloudURL(registry.get(cloudId).getPropertyFileValueCloudUrl()+"/portal/locallogin");

		setAllRecipients(cloudName, cloudId, email, actionOnUser);
		logger.debug("calling email..");
		cloudMailService.sendMail(orderRequest.getCloud(), email);
	}

	/**
	 * Only actionOnUser goes into the direct recipient list. Active cloud admins and then active
	 * read-only admins of that user's policy go into the notify list, and inactive ones are
	 * dropped.
	 */
	private void setAllRecipients(String cloudName, int cloudId, EmailProps email, User actionOnUser) {
		EmailRecipent emailRecipent = new EmailRecipent();
		List<EmailRecipent> notifyRecipentsList = new ArrayList<>();
		List<EmailRecipent> recipentsList = new ArrayList<EmailRecipent>();

		// Cloud admins are looked up by cloud name, while the read-only admins below are looked up
		// by cloud id and policy name.
		List<User> allAdmins = userDeviceCloudClient.getAllAdmins(cloudName);
		for (User adminUser:allAdmins){
			if(adminUser.isActive()) {
				emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(adminUser.getUserName());
				emailRecipent.setEmail(adminUser.getEmailId());
				notifyRecipentsList.add(emailRecipent);
				logger.debug("...admin...." + adminUser.getUserName());
			}
		}
		List<String> policyNames = new ArrayList<>();
		policyNames.add(actionOnUser.getPolicyName());
		List<User> delegatedAdmins = userDeviceCloudClient.getAllReadOnlyAdminsForPolicyName(cloudId, policyNames);
		for (User delegatedAdmin:delegatedAdmins){
			if(delegatedAdmin.isActive()) {
				emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(delegatedAdmin.getUserName());
				emailRecipent.setEmail(delegatedAdmin.getEmailId());
				notifyRecipentsList.add(emailRecipent);
				logger.debug("...delegated admin...." + delegatedAdmin.getUserName());
			}
		}

		// The end user is the direct recipient; admins are only notified
		emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(actionOnUser.getUserName());
		emailRecipent.setEmail(actionOnUser.getEmailId());
		recipentsList.add(emailRecipent);

		// Remove duplicate recipients
		Set<EmailRecipent> recipentsSet = new HashSet<EmailRecipent>(
				recipentsList);

		// The list is refilled from the set, so the recipient order follows the set's iteration
		// order.
		recipentsList.clear();
		recipentsList.addAll(recipentsSet);

		email.setRecipents(recipentsList);
		email.setNotifyRecipents(notifyRecipentsList);
	}

	/**
	 * Totals the first active pack and its active add-ons. Every active add-on adds storage, and
	 * its min user count goes to the server pool when its SKU contains the server add-on marker,
	 * otherwise to the user pool. For example, a pack with 10 users and 100 storage, an endpoint
	 * add-on with 5 and 50, and a server add-on with 2 and 20 give 15 users, 2 servers and 170
	 * storage. With no policy nothing is set.
	 */
	private void setAllPoolsSize(OrderRequest orderRequest,User user, EmailProps emailProps) {
		String policyName = user.getPolicyName();
		BackupPolicy backupPolicy = backupPolicyClient.getBackupPolicy(orderRequest.getCloud().getCloudId(),orderRequest.getCloud().getCloudName(), policyName);
		if (backupPolicy != null) {
			long totalNoOfUsersAlloted = 0l;
			long totalNoOfServersAlloted = 0l;
			long totalStorageAlloted = 0l;
	
			List<PackElement> packs = backupPolicy.getPacks();
			if (packs != null && packs.size() > 0) {
				for (PackElement pack : packs) {
					// Inactive packs are skipped, and the break at the end of the body stops after
					// the first active pack.
					if(!pack.isSubscriptionActive()) continue;
					totalNoOfUsersAlloted = totalNoOfUsersAlloted + pack.getMinUserCount();
					totalStorageAlloted = totalStorageAlloted + pack.getStorageSize();
					List<PackElement> addons = pack.getAddons();
	
					if (addons != null && addons.size() > 0) {
						for (PackElement addon : addons) {
							if (addon.isSubscriptionActive()) {
								totalStorageAlloted = totalStorageAlloted + addon.getStorageSize();
								if(!addon.getSkuCode().contains(OrderConstants.SERVER_ADDON))
									totalNoOfUsersAlloted = totalNoOfUsersAlloted + addon.getMinUserCount();
								else if(addon.getSkuCode().contains(OrderConstants.SERVER_ADDON))
									totalNoOfServersAlloted = totalNoOfServersAlloted + addon.getMinUserCount();
							}
						}
					}
					break;
				}
			
			logger.debug("process=setting all pool size, totalNoOfUsersAlloted={}, totalNoOfServersAlloted={}",totalNoOfUsersAlloted,totalNoOfServersAlloted );
			logger.debug("process=setting all pool size, totalStorageAlloted={}",totalStorageAlloted );
			}
			// These run whenever the policy exists, so a policy with no active pack yields "0"
			// users, "0" servers and "0.00 MB" storage.
			emailProps.setUserPool(Long.toString(totalNoOfUsersAlloted));
			emailProps.setStoragePool(formatStorageSizeForMsp(totalStorageAlloted * 1000 * 1000));
			emailProps.setServerPool(Long.toString(totalNoOfServersAlloted));
		}
	}

	/**
	 * Caches the guide under the cloud's mount point and downloads it only when the file is
	 * missing, so later mails reuse the same copy. The mount point is joined to GUIDE_DIRECTORY by
	 * plain concatenation, so it must end with a path separator. Any failure is logged and leaves
	 * the attachment unset.
	 */
	private void attachGuide(int cloudId, String downloadUrl,String destinationFile,EmailProps email) {
		try {	
			String localDirectory = registry.get(cloudId).getPropertyFileValueParacloudMountPoint()
					+ GUIDE_DIRECTORY;
			File directory = new File(localDirectory);

			logger.debug("action = send customer mail, send mail started");

			if(!directory.exists()){
				logger.debug("action = send customer mail, directory not present hence create {}",localDirectory);
				directory.mkdirs();
			}

			String fileName = localDirectory + destinationFile;
			File file = new File(fileName);

			if(!file.exists()){
				logger.debug("action = send customer mail, guide pdf file not present hence create {}",fileName);
				// getInputStream throws an IOException for an error status, which reaches the
				// outer catch, so no file is created.
				HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
				InputStream inputStream = connection.getInputStream();

				File parentDir = file.getParentFile();
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
				// A download that fails partway leaves no file behind, so a later mail tries again.
				try (inputStream; FileOutputStream outputStream = new FileOutputStream(fileName)) {
					int bytesRead = -1;
					byte[] buffer = new byte[1024];
					// Copies in 1 KB chunks until read returns -1 at the end of the stream.
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}
				} catch (IOException e) {
					file.delete();
					throw e;
				}
			}

			logger.debug("action = send mail to customer, attach file ={}",fileName);
			// The attachment is recorded only once the file exists, either as a cached copy or
			// after a completed download.
			email.setAttachFileName(fileName);
		}catch(Exception e) {
			logger.error("There is an exception while downloading the getting started guide e=", e);
		}
	}

	/**
	 * Divides by powers of 1000 and picks the largest unit whose value is strictly above 1, with
	 * two decimals. For example, 2,000,000,000 gives t = 2 and prints "2.00 TB", while exactly
	 * 1,000,000 gives g = 1, which is not above 1, so it prints "1000.00 MB".
	 */
	private String formatStorageSizeForMsp(long size) {
		double m = (double) size / 1000;
		double g = (double) size / (1000 * 1000);
		double t = (double) size / (1000 * 1000 * 1000);
		DecimalFormat dec = new DecimalFormat("0.00");

		String hrSize;
		if (t > 1)
			hrSize = dec.format(t).concat(" TB");
		else if (g > 1)
			hrSize = dec.format(g).concat(" GB");
		else {
			// Zero or negative sizes print as "0.00 MB".
			if (m <= 0)
				m = 0;
			hrSize = dec.format(m).concat(" MB");
		}
		return hrSize;
	}

}
