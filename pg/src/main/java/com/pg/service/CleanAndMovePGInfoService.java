/*
 * Its shown implementation saves each local file record to the main database, then deletes it
 * locally.
 */
package com.pg.service;

public interface CleanAndMovePGInfoService {

	public void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName);

}
