/*
 * Connects the pack service to user accounts in a cloud: it creates and deletes users by posting
 * to the cloud's REST endpoints, and reads or updates users and device summaries through the DAOs.
 * Each URL is built from the registry entry for the cloud id and switched from https to http when
 * that entry has HTTP enabled. User creation generates an 8-character password, sends it
 * AES-encrypted in a header and as a SHA-512 hex hash in the XML body, and calls the eradication
 * service's deletePolicy for the order when creation fails. Password reset reuses the same
 * generator and hash but writes through the DAO.
 */
package com.zallavia.packs.clients;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.httpclient.util.HttpClientUtil;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.constants.OrderError;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.element.OrderStatus;
import com.zallavia.packs.service.impl.EradicationService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserDeviceCloudClient {

  private static final String PREFIX_HTTP = "http://";
  private static final String PREFIX_HTTPS = "https://";

  @Autowired
  UserDao userDao;

  @Autowired
  DeviceDao deviceDao;
  
  @Autowired
  EradicationService eradicationService;
  
  @Autowired
  UserManagementService userManagementService;
  
  @Autowired
  CloudMailService cloudMailService;
  
  @Autowired
  CloudConfigRegistry registry;

  public UserDao getUserDao() {
    return userDao;
  }

  public void setUserDao(UserDao userDao) {
    this.userDao = userDao;
  }

  public DeviceDao getDeviceDao() {
    return deviceDao;
  }

  public void setDeviceDao(DeviceDao deviceDao) {
    this.deviceDao = deviceDao;
  }

  public EradicationService getEradicationService() {
    return eradicationService;
  }

  public void setEradicationService(EradicationService eradicationService) {
    this.eradicationService = eradicationService;
  }

  public UserManagementService getUserManagementService() {
    return userManagementService;
  }

  public void setUserManagementService(UserManagementService userManagementService) {
    this.userManagementService = userManagementService;
  }

  public CloudMailService getCloudMailService() {
    return cloudMailService;
  }

  public void setCloudMailService(CloudMailService cloudMailService) {
    this.cloudMailService = cloudMailService;
  }

  // Logger
  private static final Logger logger = LogManager.getLogger();

  /**
   * Password length shared by createUser and updateUserPassword.
   */
  private final int length = 8;

  public void createUser(OrderRequest orderRequest, OrderResponse orderResponse) throws Exception {
    try {
      // create the user
      String cloudName = orderRequest.getCloud().getCloudName();
      int cloudId = orderRequest.getCloud().getCloudId();
      String createUserUrl=registry.get(cloudId).getPropertyFileValueParacloudUrl()+
          "/paracloud/cloud/"+cloudName+ "/user/AUTO_Pack_Manager/";
      if(registry.get(cloudId).isHttpEnabled()) {
        createUserUrl = createUserUrl.replace(PREFIX_HTTPS, PREFIX_HTTP);
      }
      logger.debug("createUserUrl={}",createUserUrl);
    
     // The body is built by string concatenation, so free-text values are XML-escaped to keep it
     // well formed; for example R&D becomes R&amp;D. The password hash is hex and needs no
     // escaping.
     String policyName = StringEscapeUtils.escapeXml10(orderRequest.getOrderRequestMetaData().getPolicyName());
      String customerName = StringEscapeUtils.escapeXml10(orderRequest.getCustomerName());
      String emailId = StringEscapeUtils.escapeXml10(orderRequest.getUserEmail());
      String randomPassword = generateRandomPassword(length);

      // encrypt the password
      String cipher = "AES/CBC/PKCS5Padding";
      String keyString = "AES_KEY_PLACEHOLDER";
      // The plain password travels only inside the encPassword header, in the IV-plus-ciphertext
      // Base64 form described on aesEncrypt.
      String encrypted = aesEncrypt(randomPassword, keyString, cipher);
      logger.debug("Password encrypted");

      String passwordHash = generatePasswordHash(randomPassword);
      logger.debug("Password hash generated");
      CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
      HttpPost httpPost = new HttpPost(createUserUrl);
      httpPost.setHeader("Content-Type", "application/xml");
      httpPost.setHeader("Accept", "application/xml");
      httpPost.setHeader("encPassword", encrypted);
      httpPost.setHeader("Accept-Charset", "utf-8");
      // The order's token is forwarded as-is for the cloud endpoint to check.
      httpPost.setHeader("token", orderRequest.getToken());

      // Creates a non-admin, read-only admin with backup on and sync, share and the other backups
      // off; the order's policy is used as both the user's policy and its only backupPolicyAdmin
      // entry.
      String xmlRequestBody = "<user>\\n" + "  \r\n" + "    <user-name>" + emailId + "</user-name>\r\n"
          + "	       <display-name>" + customerName + "</display-name>\r\n"
          + "        <delegated-admin>false</delegated-admin>\r\n"
          + "            <google-secret-key>GOOGLE_SECRET_KEY_PLACEHOLDER</google-secret-key>\r\n"
          + "                <noOfDaysForAutoBlock>2000</noOfDaysForAutoBlock>\r\n"
          + "                    <autoExpireType>DISABLED</autoExpireType>\r\n"
          + "                        <policy-name>" + policyName + "</policy-name>\r\n"
          + "                            <sync-policy-name></sync-policy-name>\r\n"
          + "                                <oneDrivePolicyName></oneDrivePolicyName>\r\n"
          + "                                    <exchangePolicyName></exchangePolicyName>\r\n"
          + "                                        <password-hash>" + passwordHash
          + "</password-hash>\r\n" + "                                            <email-id>" + emailId
          + "</email-id>\r\n" + "                                                <odb-loginId>" + emailId
          + "</odb-loginId>\r\n" + "                                                    <is-admin>false</is-admin>\r\n"
          + "                                                        <is-readonly-admin>true</is-readonly-admin>\r\n"
          + "                                                            <sync-enabled>false</sync-enabled>\r\n"
          + "                                                                <syncAccessType>WEBANDENDPOINT</syncAccessType>\r\n"
          + "                                                                    <backup-enabled>true</backup-enabled>\r\n"
          + "                                                                        <onedriveBkpEnabled>false</onedriveBkpEnabled>\r\n"
          + "                                                                            <exchangeBkpEnabled>false</exchangeBkpEnabled>\r\n"
          + "                                                                                <server-backup-enabled>false</server-backup-enabled>\r\n"
          + "                                                                                    <share-enabled>false</share-enabled>\r\n"
          + "                                                                                        <mini-clouds/>\r\n"
          + "                                                                                        <backupPoliciesAdmin>\r\n"
          + "                                                                                            <backupPolicyAdmin>"
          + policyName + "</backupPolicyAdmin></backupPoliciesAdmin>\r\n"
          + "                                                                                                <syncPoliciesAdmin/>\r\n"
          + "                                                                                                <odbPoliciesAdmin/></user>";



      StringEntity entity = new StringEntity(xmlRequestBody, ContentType.APPLICATION_XML);

      httpPost.setEntity(entity);
      // Only the status code is read; the response is closed straight after, without reading its
      // body.
      CloseableHttpResponse response = httpclient.execute(httpPost);

      // check if user is created
      int responseCode = response.getCode();
      response.close();
      logger.debug("The response code received from user create api= " + responseCode);

      // Only 201 counts as success; any other code, even 200, marks the order response with
      // ERROR_500 and throws ORDER_SERVER_ERROR.
      if (responseCode != 201) {
        eradicationService.deletePolicy(orderRequest);

        OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(), OrderError.ERROR_500.getMessage());
        orderResponse.setOrderStatus(orderStatus);
        throw new Exception(OrderConstants.ORDER_SERVER_ERROR);
      }
    } catch (Exception e) {
      // Any exception from the steps above leads to deletePolicy for the order before it is
      // rethrown to the caller.
      eradicationService.deletePolicy(orderRequest);
      throw e;
    }



  }

  /**
   * Same DAO query as checkIfUserAlreadyPresent, but declared to throw a checked exception.
   */
  public boolean checkIfEmailAlreadyExists(int cloudId, String emailId) throws Exception {
    return userDao.checkIfEmailAlreadyExists(cloudId, emailId);
  }

  public List<String> getBackupPolicyNames(int cloudId, String cloudName, String emailId)
      throws Exception {

    // The user is looked up by email; the result is the list of backup policies that user
    // administers.
    User user = userDao.getUserDetailsbyMail(cloudId, cloudName, emailId);

    return user.getBackupPoliciesAdmin();
  }

  /**
   * Draws each character from a 72-symbol set (62 letters and digits plus 10 punctuation marks)
   * with SecureRandom, so 8 characters give 72^8, about 7.2e14, possible passwords.
   */
  private String generateRandomPassword(int length) {
    String characters =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$^*-_=+";

    // With start and end both 0 and a char array given, RandomStringUtils picks from the whole
    // array; the two false flags turn off its letter and digit filtering.
    return RandomStringUtils.random(length, 0, 0, false, false, characters.toCharArray(),
        new SecureRandom());
  }

  /**
   * Derives a 16-byte AES key from the MD5 digest of the key string, so the cipher runs as
   * AES-128. The cipher string must name a mode that accepts an IV, since one is always passed to
   * init.
   */
  private static String aesEncrypt(String password, String keyString, String cipherString) 
	        throws Exception {
	    try {

	        MessageDigest md = MessageDigest.getInstance("MD5");
	        byte[] keyBytes = md.digest(keyString.getBytes(StandardCharsets.UTF_8));
	        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

	        // A fresh random IV on each call means encrypting the same password twice gives
	        // different output.
	        byte[] iv = new byte[16];
	        SecureRandom random = new SecureRandom();
	        random.nextBytes(iv);
	        IvParameterSpec ivSpec = new IvParameterSpec(iv);

	        Cipher cipher = Cipher.getInstance(cipherString);
	        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
	        byte[] encryptedBytes = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

	        // IV is prepended to the cipher text
	        byte[] composed = new byte[iv.length + encryptedBytes.length];
	        System.arraycopy(iv, 0, composed, 0, iv.length);
	        System.arraycopy(encryptedBytes, 0, composed, iv.length, encryptedBytes.length);

	        // Example: an 8-character ASCII password is 8 bytes, which PKCS5 pads to 16, so the
	        // 16-byte IV plus 16 bytes of ciphertext make 32 bytes, or 44 Base64 characters. A
	        // receiver must take the first 16 decoded bytes as the IV.
	        return Base64.getEncoder().encodeToString(composed);

	    } catch (Exception e) {
	        // Prints the stack trace, then rethrows the same exception unchanged.
	        e.printStackTrace();
	        throw e;
	    }
	}



  private String generatePasswordHash(String password) {

    // Security.addProvider returns -1 and adds nothing when a provider with that name is already
    // installed, so calling this on each hash leaves a single BouncyCastle entry.
    Security.addProvider(new BouncyCastleProvider());

    byte[] digest = null;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-512", "BC");

      // getBytes uses the platform default charset; generated passwords are ASCII, so their bytes
      // are the same under any common default.
      digest = messageDigest.digest(password.getBytes());

    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      logger.trace("getSHA512hash : " + e);
      logger.trace(e.getMessage());

    }

    // SHA-512 yields 64 bytes, which Hex turns into a 128-character lowercase string.
    return Hex.encodeHexString(digest);

  }


  /**
   * Unlike checkIfEmailAlreadyExists, this declares no checked exception.
   */
  public boolean checkIfUserAlreadyPresent(int cloudId, String emailId) {
    return userDao.checkIfEmailAlreadyExists(cloudId, emailId);

  }

  public List<User> getAllUsersForPolicy(int cloudId, String cloudName, List<String> policyNames) {
	  return userDao.getAllUsersWithoutPagination(cloudId, cloudName, policyNames);
  }

  public void updateUser(int cloudId, String cloudName, User user) {
    userDao.updateUser(cloudId, cloudName, user);
  }

  /**
   * Returns a user only when exactly one read-only admin holds the policy; a null list, no admins
   * or several admins all give null.
   */
  public User getDelegatedAdminFromPolicy(int cloudId, String policyName) throws Exception {

    List<String> policyNames = new ArrayList<>();
    policyNames.add(policyName);

    List<User> users = userDao.getAllReadOnlyAdminsForPolicyName(cloudId, policyNames);

    // only single delegated admin should be there
    if (users != null && users.size() == 1) {
      return users.get(0);
    }

    return null;
  }

  public void deleteUsersByName(OrderRequest orderRequest, List<String> userNames,
      OrderResponse orderResponse) throws Exception {
    // delete the users

    String cloudName = orderRequest.getCloud().getCloudName();
    int cloudId = orderRequest.getCloud().getCloudId();
    
	// Uses the versioned users delete endpoint, with the same registry base URL and http downgrade
	// as createUser.
	String deleteUsersUrl=registry.get(cloudId).getPropertyFileValueParacloudUrl()+
			"/paracloud/versions/2.2/clouds/"+cloudName+"/users/delete/";
	if(registry.get(cloudId).isHttpEnabled()) {
		deleteUsersUrl = deleteUsersUrl.replace(PREFIX_HTTPS, PREFIX_HTTP);
	}
	logger.debug("deleteUsersUrl={}",deleteUsersUrl);

    CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();

    // delete users
    HttpPost httpPost = new HttpPost(deleteUsersUrl);
    httpPost.setHeader("Content-Type", "application/json");
    // The deletedBy and client-name headers tell the cloud who made the deletion.
    httpPost.setHeader("deletedBy", "AUTO_Pack_Manager");
    httpPost.setHeader("client-name", "pack-management-client");
    
    String jsonPayload = buildJsonPayload(userNames);
    logger.debug("users which would be deleted as part of cancel order = {}", jsonPayload);
    StringEntity entity = new StringEntity(jsonPayload);
    httpPost.setEntity(entity);
    
    CloseableHttpResponse response = httpclient.execute(httpPost);

    // check if user is deleted
    int responseCode = response.getCode();
    response.close();
    logger.debug("The response code received from user delete api= " + responseCode);

    // Only 200 counts as success; any other code sets ERROR_500 on the order response and throws
    // ORDER_SERVER_ERROR.
    if (responseCode == 200) {
      // successfully deleted
      return;
    }

    else {
      OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(), OrderError.ERROR_500.getMessage());
      orderResponse.setOrderStatus(orderStatus);
      throw new Exception(OrderConstants.ORDER_SERVER_ERROR);
    }
  }

  /**
   * Only the hash is stored on the user; the plain password is returned so the caller can pass it
   * on, and unlike createUser it is never encrypted here.
   */
  public String updateUserPassword(OrderRequest orderRequest, User user) {
    String password = generateRandomPassword(length);

    String passwordHash = generatePasswordHash(password);
    user.setPasswdHash(passwordHash);

    updateUser(orderRequest.getCloud().getCloudId(),orderRequest.getCloud().getCloudName(), user);
    return password;
  }

	public User getUserInfoByName(int cloudId, String username) {
		User user =  userDao.getUserInfoByName(cloudId, username);
		return user;
	}
	
	public List<User> getAllAdmins(String cloudName){
	  
    // Passes a fixed 1 as the first DAO argument together with the cloud name.
    return userDao.getAllAdmins(1,cloudName);
	}
	
	 public List<User> getAllReadOnlyAdminsForPolicyName(int cloudId, List<String> policyNames) {
      
	    return userDao.getAllReadOnlyAdminsForPolicyName(cloudId, policyNames);
	  }

	public List<User> getAllUsersByBackupPoliciesAdmin(int cloudId,List<String> backupPoliciesAdmin) {
		return userDao.getAllUsersByBackupPoliciesAdmin(cloudId, backupPoliciesAdmin);
	}
	
	
	/**
	 * Returns the DAO's untyped result array unchanged.
	 */
	public Object[] getCloudOverView(int cloudId,boolean isMSPEnv,List<String> policyName, String productType) {
		return deviceDao.getCloudOverView(cloudId, isMSPEnv,policyName, productType);
	}



  /**
   * Serialises the names with Jackson; a null list becomes the text null. If serialisation fails
   * the payload falls back to [], so the delete request is still sent, with an empty list.
   */
  private static String buildJsonPayload(List<String> userNames) {
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.writeValueAsString(userNames);
    } catch (JsonProcessingException e) {
      return "[]";
    }
  }

}
