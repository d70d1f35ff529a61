package com.pg.dao.impl;

import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SharePoint (OneDrive for Business) folders and token refresh. The HTTP calls made:
 * <ul>
 * <li>Token refresh: {@code POST <tokenUrl>} with {@code Accept: application/json} and the form body
 * ({@code application/x-www-form-urlencoded; charset=UTF-8}) {@code grant_type=refresh_token},
 * {@code client_id}, {@code client_secret}, {@code refresh_token}, {@code redirect_uri}. A 200 answer
 * with a JSON {@code access_token} (and optionally {@code refresh_token}) succeeds; anything else
 * fails.</li>
 * <li>Folder check: {@code GET <folder url>} with {@code Authorization: Bearer <access token>} and
 * {@code Accept: application/json;odata=verbose}, the folder url being
 * {@code <sharePointUrl>/_api/web/GetFolderByServerRelativeUrl('<path>')}. 200: the folder exists;
 * 404: it is created; any other answer fails.</li>
 * <li>Folder creation: {@code POST <sharePointUrl>/_api/web/folders} with the same two headers,
 * {@code Content-Type: application/json; charset=UTF-8} and the body
 * {@code {"ServerRelativeUrl":"<path>"}}. Any 2xx answer succeeds.</li>
 * </ul>
 * A trailing "/" of sharePointUrl is dropped.
 */
public class Office365DaoImpl implements Office365Dao {

	private static Logger logger = LoggerFactory.getLogger(Office365DaoImpl.class);

	private static final String FOLDER_URL_START = "GetFolderByServerRelativeUrl('";
	private static final String FOLDER_URL_END = "')";
	private static final String ODATA_JSON = "application/json;odata=verbose";

	private String odbFolderName = "PB";

	private String tokenUrl;

	public void setOdbFolderName(String odbFolderName) {
		this.odbFolderName = odbFolderName;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	@Override
	public String getOdbFolderName(int cloudId) {
		return odbFolderName;
	}

	/**
	 * Sets the new tokens on the given element and returns it, or returns null when the refresh
	 * fails.
	 */
	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		JSONObject json = refreshToken(tokenUrl, pciAuthorizationTokenElement);
		if (json == null) {
			return null;
		}
		pciAuthorizationTokenElement.setAccessToken(json.getString("access_token"));
		if (!StringUtils.isEmpty(json.optString("refresh_token"))) {
			pciAuthorizationTokenElement.setRefreshToken(json.getString("refresh_token"));
		}
		return pciAuthorizationTokenElement;
	}

	@Override
	public boolean createLibraryIfNotExists(String sharePointUrl, String accessToken, String accountId,
			String pbFolderName, String cloudStoragePath) {
		String folderUrl = PCHelperConstant.getParabluLibraryUrl(sharePointUrl, accountId, "", cloudStoragePath,
				pbFolderName);
		return createFolderIfNotExists(sharePointUrl, accessToken, folderUrl);
	}

	@Override
	public boolean createParaBluFolderIfNotExists(String sharePointUrl, String accessToken, String folderUrl,
			String accountId, String userName, String cloudStoragePath, String pbFolderName) {
		return createFolderIfNotExists(sharePointUrl, accessToken, folderUrl);
	}

	/**
	 * False for an expired token or any other failure; the caller then refreshes the token.
	 */
	private boolean createFolderIfNotExists(String sharePointUrl, String accessToken, String folderUrl) {
		String folderPath = StringUtils.substringBetween(folderUrl, FOLDER_URL_START, FOLDER_URL_END);
		if (StringUtils.isEmpty(accessToken) || StringUtils.isEmpty(folderPath)) {
			return false;
		}
		try {
			HttpGet httpGet = new HttpGet(folderUrl);
			int status = execute(httpGet, accessToken);
			if (status == 200) {
				return true;
			}
			if (status != 404) {
				logger.error("Folder check failed with status " + status + " : " + folderUrl);
				return false;
			}
			HttpPost httpPost = new HttpPost(
					StringUtils.removeEnd(StringUtils.trimToEmpty(sharePointUrl), "/") + "/_api/web/folders");
			String body = new JSONObject().put("ServerRelativeUrl", folderPath).toString();
			httpPost.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
			status = execute(httpPost, accessToken);
			logger.debug("Folder " + folderPath + " created with status " + status);
			return status >= 200 && status < 300;
		} catch (Exception e) {
			logger.error("Exception while creating folder " + folderUrl + " : " + e.getMessage());
			return false;
		}
	}

	private static int execute(HttpRequestBase request, String accessToken) throws Exception {
		request.addHeader("Authorization", "Bearer " + accessToken);
		request.addHeader("Accept", ODATA_JSON);
		HttpClient httpClient = HttpClientUtil.getSSlConnection();
		try {
			HttpResponse response = httpClient.execute(request);
			EntityUtils.consumeQuietly(response.getEntity());
			return response.getStatusLine().getStatusCode();
		} finally {
			request.releaseConnection();
			HttpClientUtils.closeQuietly(httpClient);
		}
	}

	/**
	 * The refresh call shared with OneDriveDaoImpl: the JSON answer when it holds an access
	 * token, otherwise null.
	 */
	static JSONObject refreshToken(String tokenUrl, PciAuthorizationTokenElement token) {
		if (token == null || StringUtils.isEmpty(token.getRefreshToken())) {
			return null;
		}
		HttpClient httpClient = HttpClientUtil.getSSlConnection();
		HttpPost httpPost = new HttpPost(tokenUrl);
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("grant_type", "refresh_token"));
			form.add(new BasicNameValuePair("client_id", StringUtils.defaultString(token.getClientId())));
			form.add(new BasicNameValuePair("client_secret", StringUtils.defaultString(token.getClientSecret())));
			form.add(new BasicNameValuePair("refresh_token", token.getRefreshToken()));
			form.add(new BasicNameValuePair("redirect_uri", StringUtils.defaultString(token.getRedirectUri())));
			httpPost.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
			httpPost.addHeader("Accept", "application/json");
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status != 200) {
				logger.error("Token refresh failed with status " + status);
				return null;
			}
			JSONObject json = new JSONObject(body);
			if (StringUtils.isEmpty(json.optString("access_token"))) {
				logger.error("Token refresh answer holds no access token");
				return null;
			}
			return json;
		} catch (Exception e) {
			logger.error("Exception while refreshing the token : " + e.getMessage());
			return null;
		} finally {
			httpPost.releaseConnection();
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
}
