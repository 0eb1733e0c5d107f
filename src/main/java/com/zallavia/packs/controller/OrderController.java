/*
 * Serves three HTTP endpoints: one issues an API token, one discards it, and one places pack
 * orders. generateToken and discardToken both check the Username and Password headers against the
 * stored MD5 hash of the user record. They then call the cloud's remote authenticate endpoint with
 * fixed service credentials, whose password is encrypted by aesEncrypt, and differ only in how
 * they map the remote reply to a status and body. placeOrder resolves the cloud with id 1, then
 * checks the license, the MSP environment and the api-Key authorization in that order before
 * handing the request to OrderService.acknowledgeOrder. Each ResponseEntity that placeOrder
 * returns carries OrderError.SUCCESS's code, and the outcome is reported through the OrderStatus
 * in the body.
 */
package com.zallavia.packs.controller;

import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.packs.clients.AuthenticatorClient;
import com.zallavia.packs.constants.OrderConstants;
import com.zallavia.packs.constants.OrderError;
import com.zallavia.packs.element.OrderRequest;
import com.zallavia.packs.element.OrderRequestMetaData;
import com.zallavia.packs.element.OrderResponse;
import com.zallavia.packs.element.OrderStatus;
import com.zallavia.packs.service.OrderService;
import com.zallavia.packs.service.PackManagementService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.util.HttpClientUtil;
import com.zallavia.pcbd.dao.EtisalatUserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.EtisalatUser;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class OrderController extends BaseController {

    /**
     * These prefixes are used only to rewrite the authenticate URL from https to http when the
     * registry entry for the cloud has HTTP enabled.
     */
    private static final String PREFIX_HTTP = "http://";
    private static final String PREFIX_HTTPS = "https://";
    /** Class logger. */
    private static Logger logger = LogManager.getLogger();

    /**
     * View name assigned to every ModelAndView returned by generateToken and discardToken.
     */
    protected static final String JSON_VIEW = "jsonview";

    @Autowired
    private OrderService orderService;

    @Autowired
    LicenseService licenseService;

    @Autowired
    PackManagementService packManagementService;

    @Autowired
    EtisalatUserDao etisalatUserDao;

    @Autowired
    AuthenticatorClient authenticatorClient;
    
    @Autowired
    CloudConfigRegistry registry;


    /**
     * This method is to authenticate user by validating the user name and pasword and verifying the same with the
     * user table and generates the token.
     * 
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @GetMapping(value = { "api/v1/generatetoken" })
    public ModelAndView generateToken(HttpServletRequest request, HttpServletResponse response) 
    			throws Exception {
    
        // Credentials arrive as plain request headers, and a missing header yields null, which the
        // emptiness check below sends to the 400 branch.
        String clientUsername = request.getHeader("Username");
        String clientPassword = request.getHeader("Password");
        String cloudName = null;
    
      
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName(JSON_VIEW);
    
        logger.debug("action=generateToken, received Username={}", clientUsername);
        logger.debug("action=generateToken, received password present={}", StringUtils.isNotEmpty(clientPassword));
    
        // Both headers must be non-empty. Otherwise the outer else answers 400 with the same
        // message as a wrong password, so the caller cannot tell which check failed.
        if (!StringUtils.isEmpty(clientUsername) && !StringUtils.isEmpty(clientPassword)) {
            // Stored passwords are compared as lowercase MD5 hex digests, so the header value is
            // hashed the same way before it is compared with the user record.
            clientPassword = DigestUtils.md5Hex(clientPassword);
            logger.debug("action=generateToken, password encoded");
            // The user is looked up by name with a first argument of 1, and a null result falls
            // through to the 400 branch.
            EtisalatUser user = etisalatUserDao.getUserInfoByName(1,clientUsername);
    
          
            if (user != null && user.getPassword().equals(clientPassword)) {
    
                // The remote authenticate call uses fixed service credentials from OrderConstants,
                // not the caller's, so the caller's headers only decide whether this call is made.
                String userName = OrderConstants.USERNAME;
                String password =OrderConstants.PASSWORD;
                String clientType = OrderConstants.CLIENTTYPE;
                
                String cipher = "AES/CBC/PKCS5Padding";
                
                String keyString = "CHANGE_ME_AES_KEY";
        
                // aesEncrypt Base64-encodes a random IV followed by the ciphertext, so this header
                // value differs on every request even though the password is the same. It returns
                // null if encryption throws.
                String encrypted = aesEncrypt(password, keyString, cipher);
                logger.debug("Encrypted: " + (encrypted != null));   
    
               
              // Setup RestTemplate with custom HttpClient factory
                HttpComponentsClientHttpRequestFactory reqFactory =     HttpClientUtil.getHttpRequestFactory();
                // A new RestTemplate is built per request over the factory from HttpClientUtil,
                // and its converter list is replaced with Jackson alone, so the reply body is read
                // as JSON.
                RestTemplate restTemplate = new RestTemplate(reqFactory);
    
                // Setup Jackson converter
                List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
                messageConverters.add(new MappingJackson2HttpMessageConverter());
                restTemplate.setMessageConverters(messageConverters);
                HttpHeaders headers = new HttpHeaders();
    
                headers.add("userName", userName);
                headers.add("password", encrypted);
                headers.add("clientType", clientType);
              
                HttpEntity<String> entity = new HttpEntity<>(headers);
    
                // Picks the name of the cloud whose id is 1. If the list is null or empty or has
                // no such entry, cloudName stays null and is passed to getCloudDetails unchanged.
                List<Cloud> cloudlist = licenseService.getClouds();
                // fetching the cloudname
    
                if(cloudlist !=null && cloudlist.size()>0) {
    
                    for (Cloud cloud : cloudlist) {
                        if (cloud!=null && cloud.getCloudId() ==1 ) {
                            cloudName = cloud.getCloudName();
                            break;
                        }
                    }
                }
                Cloud cloud = licenseService.getCloudDetails(cloudName);
                String url = registry.get(cloud.getCloudId()).getPropertyFileValueParacloudUrl()+"/paracloud/cloud/" + cloudName + "/authenthicate";
                if(registry.get(cloud.getCloudId()).isHttpEnabled()) {
                    url = url.replace(PREFIX_HTTPS, PREFIX_HTTP);
                }
             
                logger.debug("authenticate url={}", url);
                try {
                    // The token is read from the token response header, not from the body, and it
                    // is added to the model only on a 202 reply.
                    ResponseEntity<ModelAndView> result = restTemplate.exchange(url, HttpMethod.GET, entity, ModelAndView.class);
                    logger.debug("result of authentication={}", result.getStatusCode());
                    HttpHeaders responseHeaders = result.getHeaders();
                    String token = responseHeaders.getFirst("token");
                    logger.debug("action=generateToken, token generated={}", StringUtils.isNotEmpty(token));
                    // Only 202 ACCEPTED counts as success. Any other non-error status, such as
                    // 200, is reported to the caller as bad credentials.
                    if (result.getStatusCode().equals(HttpStatus.ACCEPTED)) {
                        logger.debug("User is authenticated");
                        response.setStatus(202);
                        modelAndView.addObject("token", token);
                    } else {
                        response.setStatus(400);
                        modelAndView.addObject("error", "Bad username / password combination");
                    }
                } catch (Exception e) {
                    logger.error("an error occurred e={}", e);
                    // A RestTemplate built this way keeps the default error handler, which throws
                    // on 4xx and 5xx replies with the status code in the exception message. A
                    // remote 403 is therefore recognized by text and mapped to 400, and every
                    // other failure becomes 500.
                    if (e.getMessage().contains("403")) {
                        response.setStatus(400);
                        modelAndView.addObject("error", "Bad username / password combination");
                    } else {
                        response.setStatus(500);
                        modelAndView.addObject("error", "Unexpected Exception");
                    }
                }
                return modelAndView;
            } else {
                logger.error("The user is not part of the db");
                response.setStatus(400);
                modelAndView.addObject("error", "Bad username / password combination");
                return modelAndView;
            }
        } else {
            logger.error("The user/password is missing in request headers");
            response.setStatus(400);
            modelAndView.addObject("error", "Bad username / password combination");
            return modelAndView;
        }
    }

    

    /**
     * This method is to discard the generated token by validating the user name and pasword and verifying the same with
     * the user table and return the status message
     * 
     * @param request
     * @param response
     * @return
     * @throws Exception
     */

    @DeleteMapping(value = { "api/v1/discard/token" })
    public ModelAndView discardToken(HttpServletRequest request, HttpServletResponse response) 
    				throws Exception {
        // Reads the same credential headers as generateToken.
        String clientUsername = request.getHeader("Username");
        String clientPassword = request.getHeader("Password");
        String cloudName =null;
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName(JSON_VIEW);
    
        logger.debug("action=generateToken, received Username={}", clientUsername);
        logger.debug("action=generateToken, received password present={}", StringUtils.isNotEmpty(clientPassword));

        // Unlike generateToken, the user is looked up before the headers are checked, and a
        // missing password is rejected by the condition below.
        EtisalatUser user = etisalatUserDao.getUserInfoByName(1,clientUsername);
        
        // All three conditions must hold: the user exists, the Password header is present, and its
        // MD5 hex equals the stored hash. Any failure leads to the 604 Invalid user branch.
        if (user != null && clientPassword != null && user.getPassword().equals(DigestUtils.md5Hex(clientPassword))) {
            
                String userName = OrderConstants.USERNAME;
                String password =OrderConstants.PASSWORD;
                String clientType = OrderConstants.CLIENTTYPE;
                
                String cipher = "AES/CBC/PKCS5Padding";
                
                String keyString = "CHANGE_ME_AES_KEY";
        
                // Encrypts the same service password, with the same cipher and key string, as
                // generateToken.
                String encrypted = aesEncrypt(password, keyString, cipher);
                logger.debug("Encrypted: " + (encrypted != null));   
    
                // Setup RestTemplate with custom HttpClient factory
                HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
                RestTemplate restTemplate = new RestTemplate(reqFactory);
    
                // Setup Jackson converter
                List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
                messageConverters.add(new MappingJackson2HttpMessageConverter());
                restTemplate.setMessageConverters(messageConverters);
                HttpHeaders headers = new HttpHeaders();
    
                headers.add("userName", userName);
                headers.add("password", encrypted);
                headers.add("clientType", clientType);
              
                HttpEntity<String> entity = new HttpEntity<>(headers);
    
                // Uses the same id-1 cloud lookup as generateToken, so a missing cloud leaves
                // cloudName null here too.
                List<Cloud> cloudlist = licenseService.getClouds();
                // fetching the cloudname
    
                if(cloudlist !=null && cloudlist.size()>0) {
    
                    for (Cloud cloud : cloudlist) {
                        if (cloud!=null && cloud.getCloudId() ==1 ) {
                            cloudName = cloud.getCloudName();
                            break;
                        }
                    }
                }
                Cloud cloud = licenseService.getCloudDetails(cloudName);
                String url = registry.get(cloud.getCloudId()).getPropertyFileValueParacloudUrl()+"/paracloud/cloud/" + cloudName + "/authenthicate";
                if(registry.get(cloud.getCloudId()).isHttpEnabled()) {
                    url = url.replace(PREFIX_HTTPS, PREFIX_HTTP);
                }
               logger.debug("authenticate url={}", url);
                try {
                    // Makes the same remote authenticate call as generateToken. The returned token
                    // header is only logged, and a 202 reply is what produces the 200 discard
                    // message.
                    ResponseEntity<ModelAndView> result = restTemplate.exchange(url, HttpMethod.GET, entity, ModelAndView.class);
                    logger.debug("result of authentication={}", result.getStatusCode());
                    HttpHeaders responseHeaders = result.getHeaders();
                    String token = responseHeaders.getFirst("token");
                    logger.debug("action=discard token, token generated={}", StringUtils.isNotEmpty(token));
                    if (result.getStatusCode().equals(HttpStatus.ACCEPTED)) {
                        logger.debug("User is authenticated");
                        response.setStatus(200);
                        modelAndView.addObject("message", "Successfully discarded the API Key");
                    } else {
                        // Non-202 replies and remote 403s map to the custom status 604, and other
                        // failures to 605. Each is reported under a message key rather than an
                        // error key.
                        response.setStatus(604);
                        modelAndView.addObject("message", "Error: Invalid user");
                    }
                } catch (Exception e) {
                    logger.error("an error occurred e={}", e);
                    if (e.getMessage().contains("403")) {
                        response.setStatus(604);
                        modelAndView.addObject("message", "Error: Invalid user");
                    } else {
                        response.setStatus(605);
                        modelAndView.addObject("message", "Error: Something went wrong.  Please try again later");
                    }
                }
                return modelAndView;
                
        } else  {
            logger.error("The user is not part of the db");
            response.setStatus(604);
            modelAndView.addObject("message", "Error: Invalid user");
            return modelAndView;
        }
        }
        
    

    /**
     * This method is to place the pack order by validating the api key generated.
     * 
     * @param orderRequest
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @PostMapping(value = { "cloud/{cloudName}/v1/msp/orders" })
    @ResponseBody
    public ResponseEntity<OrderResponse> placeOrder(@RequestBody OrderRequest orderRequest, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Created before the try so the catch block can read any OrderStatus that an earlier
        // validation step set on it.
        OrderResponse orderResponse = new OrderResponse();

        String cloudName = null;
        try {
            // Each validation failure sets its own OrderStatus and then throws. The catch keeps
            // that status and sets ERROR_500 only when none was set.
            if (orderRequest == null) {
                OrderStatus orderStatus = new OrderStatus(400,"Request Order sent is null");
                orderResponse.setOrderStatus(orderStatus);
                throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
            }
            OrderRequestMetaData orderRequestMetaData = new OrderRequestMetaData();

            // Attaches a new, empty metadata object to the request before it is passed on.
            orderRequest.setOrderRequestMetaData(orderRequestMetaData);

            // The api-Key header carries the token that performAuthorization checks. userName
            // arrives Base64-encoded and is decoded by the inherited helper only when it is
            // non-empty.
            String token = request.getHeader("api-Key");
            String userName =  request.getHeader("userName");
            if (StringUtils.isNotEmpty(userName)) {
    			userName = decodeBase64UTFString(userName);
    		}
            logger.debug("The request was made with following data={}, token present={} with reference number={}", orderRequest.toString(), StringUtils.isNotEmpty(token),
                    orderRequest.getReferenceNumber());

            // Uses the same id-1 lookup as the token endpoints, but the matching Cloud is also
            // stored on the order. If no cloud matches, the license check receives a null name.
            List<Cloud> cloudlist = licenseService.getClouds();
            if(cloudlist !=null && cloudlist.size()>0) {

                for (Cloud cloud : cloudlist) {
                    if (cloud!=null && cloud.getCloudId() ==1 ) {
                        cloudName = cloud.getCloudName();
                        orderRequest.setCloud(cloud);
                        break;
                    }
                }
            }

            logger.debug("A call made for versions/{versionNumber}/msp/orders with action={}", orderRequest.getAction());
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            // The logged code is whatever status the servlet response holds after checkLicense.
            // The returned entity carries OrderError.SUCCESS's code with a 500 OrderStatus in the
            // body.
            if (!checkLicense(cl, response)) {
                logger.error("There is an error while checking the license code={}", response.getStatus());
                OrderStatus orderStatus = new OrderStatus(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase());
                orderResponse.setOrderStatus(orderStatus);
                return ResponseEntity.status(OrderError.SUCCESS.getCode()).body(orderResponse);
            }

            // Orders are processed only for clouds that the pack service reports as MSP
            // environments; other clouds get ERROR_430.
            if (!packManagementService.checkIfMspEnvironment(cloudName)) {

                OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_430.getCode(),OrderError.ERROR_430.getMessage());
                orderResponse.setOrderStatus(orderStatus);
                throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
            }

            // Start time for the duration logged after acknowledgeOrder, so the measured time
            // includes the authorization call.
            long startTime = System.currentTimeMillis();
            // Authorizes the api-Key token for the decoded user against the licensed cloud's id,
            // passing a new, empty User and the servlet response. A failure gives ERROR_431.
            if (!authenticatorClient.performAuthorization(cl.getCloud().getCloudId(),cloudName, token, new User(), response,userName) ) {
                OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_431.getCode(), OrderError.ERROR_431.getMessage());
                orderResponse.setOrderStatus(orderStatus);
                throw new Exception(OrderConstants.ORDER_VALIDATION_ERROR);
            }

            orderRequest.setToken(token);
            logger.debug("The request for Api processing started");
            // Its result replaces orderResponse, and a 200 OrderStatus is then set on it,
            // overwriting any status the service stored there.
            orderResponse = orderService.acknowledgeOrder(orderRequest, orderResponse);
            logger.debug("The request for Api processing completed at={}ms, with CompanyName={}",
                    (System.currentTimeMillis() - startTime), orderResponse.getCustomerName());

            OrderStatus orderStatus = new OrderStatus(200, "The request is processed successfully");
            orderResponse.setOrderStatus(orderStatus);
            if (orderResponse == null) {
                return null;
            } else {
                logger.debug("response status code at end of order is {}", response.getStatus());
                return ResponseEntity.status(OrderError.SUCCESS.getCode()).body(orderResponse);

            }

        } catch (Exception e) {
            // A null status here means the exception did not come from a validation step, for
            // example one thrown by licenseService or acknowledgeOrder, so the generic ERROR_500
            // is used.
            if (orderResponse.getOrderStatus() == null) {
                logger.error("An exception occurred e={}", e);
                OrderStatus orderStatus = new OrderStatus(OrderError.ERROR_500.getCode(), OrderError.ERROR_500.getMessage());
                orderResponse.setOrderStatus(orderStatus);
            }
            if (orderResponse != null) {
            logger.error("An exception occurred code={}, message={}", orderResponse.getOrderStatus().getStatusCode(),
                    orderResponse.getOrderStatus().getStatusMessage(), e);
            logger.debug("response status code at end of order is {}", response.getStatus());
            
            // Failures are reported only in the body, and the HTTP status is still
            // OrderError.SUCCESS's code.
            return ResponseEntity.status(OrderError.SUCCESS.getCode()).body(orderResponse);
            }
            else {
                return null;
            }
        }

    }
    
    /**
     * this method is to encrypt the password used in the header while authenticating the user while generate token
     * 
     * @param password
     * @param keyString
     * @param cipherString
     * @return
     */
    private static String aesEncrypt(String password, String keyString, String cipherString) {
        try {
            // Generate a 128-bit AES key from the given keyString
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The key is the 16-byte MD5 digest of the key string, which gives a 128-bit AES key
            // whatever the string's length.
            byte[] keyBytes = md.digest(keyString.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            // Generate a random 16-byte IV (Initialization Vector)
            byte[] iv = new byte[16];
            SecureRandom random = new SecureRandom();
            // A fresh 16-byte IV on each call makes the output differ every time. The receiver has
            // to take the first 16 decoded bytes as the IV to decrypt the rest.
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

              // Create cipher instance
              Cipher cipher = Cipher.getInstance(cipherString);
              // cipherString must name a mode that accepts an IvParameterSpec, such as the
              // AES/CBC/PKCS5Padding that both token endpoints pass.
              cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
              
              // Encrypt the password
              byte[] encryptedBytes = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
              
              // Prepend IV to encrypted bytes
            byte[] composed = new byte[iv.length + encryptedBytes.length];
            // The layout is the IV followed by the ciphertext. For example, an 8-byte password
            // pads to one 16-byte block, which gives 32 bytes in total and a 44-character Base64
            // string.
            System.arraycopy(iv, 0, composed, 0, iv.length);
            System.arraycopy(encryptedBytes, 0, composed, iv.length, encryptedBytes.length);

            // Convert encrypted bytes to Base64 encoded string
            return Base64.getEncoder().encodeToString(composed);
        } catch (Exception e) {
            // Any failure, such as an unknown cipher name, is printed and turned into a null
            // return.
            e.printStackTrace();
            return null;
        }
    }
}
