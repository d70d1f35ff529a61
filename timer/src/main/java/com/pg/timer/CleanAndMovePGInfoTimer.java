/*
 * Quartz job that fetches the list of cloud names over REST from the configured paracloud URL. For
 * each name in order, it has the service move PG info from the local store into the main database
 * under this gateway's name. Concurrent runs are disallowed. One try wraps both the fetch and the
 * loop, so a failure in the fetch or in any cloud ends the run. The failure is logged, and later
 * clouds are left unprocessed.
 */
package com.pg.timer;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.CleanAndMovePGInfoService;

import java.util.ArrayList;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.web.client.RestTemplate;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class CleanAndMovePGInfoTimer extends QuartzJobBean implements Job {

    private static Logger logger = LoggerFactory
            .getLogger(CleanAndMovePGInfoTimer.class);

    /**
     * Read once at class load from the local DB URL setting and passed as the gateway name for
     * every cloud.
     */
    private static final String GATEWAY_NAME = PCHelperConstant.getPropertyFileValueForLocalDBUrl();
    
    private CleanAndMovePGInfoService cleanAndMovePGInfoService;
    
    public void setCleanAndMovePGInfoService(CleanAndMovePGInfoService cleanAndMovePGInfoService) {
        this.cleanAndMovePGInfoService = cleanAndMovePGInfoService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context)
            throws JobExecutionException {
        try {
            logger.debug("Entering to get PG INFO........@@@@");

            List<String> cloudNames = getAllCloudNames();

            for (String cloudName : cloudNames) {

                logger.debug(" Enter cloudName ..... " + cloudName);

                cleanAndMovePGInfoService.getInfoFromLocalPGAndSaveToMainDB(cloudName, GATEWAY_NAME);

            }

        } catch (Exception e) {
            logger.error("Error in clean and move pg info...", e);
        }
    }

    /**
     * Each call builds its own request factory and RestTemplate and releases the factory
     * afterwards. Only the Jackson converter is registered, so the body must be a JSON array of
     * strings. A request failure reaches executeInternal after the finally block runs.
     */
    private List<String> getAllCloudNames() {
        logger.debug("Entering get cloudNames................");
        HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
                .getHttpRequestFactory();

        RestTemplate restTemplate = new RestTemplate(reqFactory);

        List<String> cloudNames = new ArrayList<String>();

        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        messageConverters.add(converter);
        restTemplate.setMessageConverters(messageConverters);

        HttpHeaders headers = new HttpHeaders();

        // The placeholder body and empty headers are sent with the GET request.
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/load/all/cloudNames/";
        try {
            ResponseEntity<String[]> result = restTemplate.exchange(url, HttpMethod.GET, entity, String[].class);
            // A null body throws here. An empty array yields an empty list, and the job then does
            // nothing.
            for (String cloudName : result.getBody()) {
                cloudNames.add(cloudName);
            }
        } finally {
            try {
				// Releases the HTTP client behind the factory, whether the call succeeded or not. A
				// failure here is logged only at debug level.
				reqFactory.destroy();
			} catch (Exception e) {
				logger.debug(""+e);
			}
        }

        return cloudNames;
    }

    

}
