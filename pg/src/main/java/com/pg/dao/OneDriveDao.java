/*
 * Single token lookup for OneDrive, taking the stored token element.
 */
package com.pg.dao;

import com.pg.element.PciAuthorizationTokenElement;

public interface OneDriveDao {

	public String getOneDriveAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

}
