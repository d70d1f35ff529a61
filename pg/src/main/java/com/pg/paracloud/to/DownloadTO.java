/*
 * Restore result: the restored file's byte length and the MD5 computed over its contents.
 */
package com.pg.paracloud.to;

public class DownloadTO {

	private long size;

	private String md5;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
