/*
 * Returns the packs of one cloud as a JSON model. getPacks reads the token, Base64-encoded
 * userName, packType and packActive headers. It then validates the cloud license, confirms an MSP
 * environment and authorizes the token through the inherited performAuthorization, and only after
 * that queries PackManagementService with the upper-cased pack type. Outcomes are signalled
 * through the servlet status: 400 for a license failure or unknown pack type, 403 without MSP, 500
 * on any exception and 200 with the packs.
 */
package com.zallavia.packs.controller;

import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.packs.constants.PackType;
import com.zallavia.packs.service.PackManagementService;
import com.zallavia.paracloud.element.PackElement;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PackManagementController extends BaseController {

    /** Class logger. */
    private static Logger logger = LogManager.getLogger(PackManagementController.class);

    /** Default view used for rendering JSON output responses. */
    protected static final String JSON_VIEW = "jsonview";

    @Autowired
    private LicenseService licenseService;

    @Autowired
    PackManagementService packManagementService;

    @GetMapping(value = { "versions/{versionNumber}/clouds/{cloudName}/pack/load/packs" })
    public ModelAndView getPacks(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
        String token = request.getHeader("token");
        String userName = request.getHeader("userName");
        if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
        String packType = request.getHeader("packType");
        String packActive = request.getHeader("packActive");

        logger.debug(
                "process=Request came for /versions/{versionNumber}/clouds/{cloudName}/pack/load/packs, packType={}, packActive={}",
                packType, packActive);

        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName(JSON_VIEW);
       
        try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			// On a license failure, null is returned instead of the JSON view, and the status is
			// set to 400 whatever checkLicense set.
			if (!checkLicense(cl, response)) {
				response.setStatus(400);
				return null;
			}
			// The path name is replaced by the name stored for the licensed cloud, and that
			// cloud's id is used for authorization and the pack query.
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			
        if (packManagementService.checkIfMspEnvironment(cloudName)) {
            // Returns null without setting a status here. The outcome is left to
            // performAuthorization, which receives the response.
            if (!performAuthorization(cloudId,cloudName, token, response,userName)) {
                return null;
            }
            // The check ignores case, so a lowercase header value passes and is upper-cased for
            // valueOf. A missing header fails the check and gives 400.
            if (!EnumUtils.isValidEnumIgnoreCase(PackType.class, packType)) {
                response.setStatus(400);
                return modelAndView;
            }
            List<PackElement> packElements = packManagementService.getPacks(cloudId, cloudName , PackType.valueOf(packType.toUpperCase()).toString(), packActive);

            if (packElements == null || packElements.size() <= 0) {
                logger.debug("There are no packs available for the packType and packActive sent");
            } else {
                logger.debug("The packs count available for the packType and packActive sent are {}",
                        packElements.size());
            }
            // Spring names the attribute after the element type and skips an empty list, so a
            // query with no packs answers 200 with no pack attribute in the model.
            modelAndView.addObject(packElements);
            response.setStatus(200);
        } else {
            logger.debug("the cloud requested for does not have MSP license");
            response.setStatus(403);

        }
        }
        catch(
        Exception e)
        {
        // Any exception, including one thrown by license validation, ends with status 500 and the
        // JSON view.
        response.setStatus(500);
        logger.error("An error ocurred during get pack details, e={}", e);
        }
        logger.debug("process=end of loading packs ...");
        return modelAndView;
    }

}
