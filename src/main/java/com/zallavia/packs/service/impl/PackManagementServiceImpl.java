/*
 * Provides pack lookup, a cloud MSP check and audit logging for pack management, each backed by
 * its own DAO. Pack queries go through the pack DAO, and the results are copied into PackElement
 * objects so callers never receive the Pack domain objects. The MSP check scans the cloud's
 * customisable details for a named entry. Audit calls build an AuditHistory with fixed actor and
 * source fields and hand it to the audit DAO.
 */
package com.zallavia.packs.service.impl;

import com.zallavia.packs.service.PackManagementService;
import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.PacksDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Pack;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PackManagementServiceImpl implements PackManagementService {

  @Autowired
  private PacksDao packsDao;
  
  @Autowired
  private CloudDao cloudDao;
  
  @Resource
  private AuditHistoryDao auditHistoryDao;
  
  private static Logger logger = LogManager.getLogger(PackManagementServiceImpl.class);

  /**
   * This method calls pack dao for fetching pack information.
   */
  @Override
  public List<PackElement> getPacks(int cloudId, String cloudName, String packType,String packActive) throws Exception {
    List<Pack> packsList = packsDao.getPacks(cloudId, cloudName, packType, packActive);
    return getPackElement(packsList);
  }

  /**
   * This method map packs pojo to pack elements
   * 
   * @param packsList
   */
  private List<PackElement> getPackElement(List<Pack> packsList) {
    // The result list is created up front, so a null or empty DAO result yields an empty list
    // rather than null.
    List<PackElement> packElements = new ArrayList<PackElement>();
    if (packsList != null && packsList.size() > 0) {
      logger.debug("process=mapping the Pack to PackElement");
      for (Pack pack : packsList) {
        PackElement element = new PackElement();
        // Spring copies each readable Pack property to the writable PackElement property with the
        // same name and compatible type; properties without a match are skipped.
        BeanUtils.copyProperties(pack, element);
        logger.debug(element.toString());
        packElements.add(element);
      }
    }
    return packElements;
  }

  /**
   * This method returns the MSP flag passed from db.
   * 
   * @param cloudName
   */
  @Override
  public boolean checkIfMspEnvironment(String cloudName) {
    boolean isMSPEnvEnabled = false;
    List<CloudCustomisableDetails> cloudCustomisableDetails =
        cloudDao.getCloudCustomisableDetails(cloudName);
    if (cloudCustomisableDetails != null && cloudCustomisableDetails.size() > 0) {
      logger.debug(
          "process=Iterating through the cloudCustomisableDetails to check if MSP license is enabled");
      for (CloudCustomisableDetails cloudCustomisableDetail : cloudCustomisableDetails) {
        // Only the entry name is compared, so the mere presence of a matching entry sets the flag,
        // whatever its value.
        if ("MSP Environment Enabled".equals(cloudCustomisableDetail.getName())) {
          isMSPEnvEnabled = true;
          break;
        }
      }
    }
    return isMSPEnvEnabled;
  }

  @Override
  public void saveStatisticToDatabase(int cloudId, String cloudName, String action,
      String actionOnUser, int actionType) {
    AuditHistory audit = new AuditHistory();
    audit.setAction(action);
    audit.setActionByUserName("AUTO_Pack_Manager");
    // Time is recorded in epoch milliseconds at the moment of the call.
    audit.setTimestamp(System.currentTimeMillis());
    audit.setActionUsingObject("Order Center");
    audit.setActionType(actionType);
    // String concatenation turns a null actionOnUser into "Customer Id: null" rather than failing.
    audit.setActionOnObject("Customer Id: "+actionOnUser);
    auditHistoryDao.saveAudit(cloudId, cloudName, audit);
  }
}
