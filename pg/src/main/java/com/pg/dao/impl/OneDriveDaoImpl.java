package com.pg.dao.impl;

import com.pg.dao.OneDriveDao;
import com.pg.element.PciAuthorizationTokenElement;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Token refresh for OneDrive: {@code POST <tokenUrl>}, the same call as Office365DaoImpl makes.
 */
public class OneDriveDaoImpl implements OneDriveDao {

	private String tokenUrl;

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	/**
	 * The new access token, or null when the refresh fails. The new tokens are also set on the
	 * given element.
	 */
	@Override
	public String getOneDriveAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		JSONObject json = Office365DaoImpl.refreshToken(tokenUrl, pciAuthorizationTokenElement);
		if (json == null) {
			return null;
		}
		pciAuthorizationTokenElement.setAccessToken(json.getString("access_token"));
		if (!StringUtils.isEmpty(json.optString("refresh_token"))) {
			pciAuthorizationTokenElement.setRefreshToken(json.getString("refresh_token"));
		}
		return pciAuthorizationTokenElement.getAccessToken();
	}
}
