package com.pg.helper.constant;

public final class GeneralHelperConstant {

	/** Separator of staging and cloud paths; a String so that it can be appended to a File. */
	public static final String CLOUD_PATH_SEPARATOR = "/";

	private GeneralHelperConstant() {
	}
}
