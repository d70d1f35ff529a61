/*
 * Mutable holder of four running totals under an ObjectId key: two file counts and two sizes, each
 * a long starting at 0. Setters replace a value outright, so any adding up is done by callers.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class SyncOverView {

	private ObjectId id;

	private long totalFilesShared;

	private long totalFilesDownloaded;

	/**
	 * Sizes and file counts are separate fields, so setting one total never changes another.
	 */
	private long totalSizeUploaded;

	private long totalSizeDownloaded;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public long getTotalFilesShared() {
		return totalFilesShared;
	}

	public void setTotalFilesShared(long totalFilesShared) {
		this.totalFilesShared = totalFilesShared;
	}

	public long getTotalFilesDownloaded() {
		return totalFilesDownloaded;
	}

	public void setTotalFilesDownloaded(long totalFilesDownloaded) {
		this.totalFilesDownloaded = totalFilesDownloaded;
	}

	public long getTotalSizeUploaded() {
		return totalSizeUploaded;
	}

	public void setTotalSizeUploaded(long totalSizeUploaded) {
		this.totalSizeUploaded = totalSizeUploaded;
	}

	public long getTotalSizeDownloaded() {
		return totalSizeDownloaded;
	}

	public void setTotalSizeDownloaded(long totalSizeDownloaded) {
		this.totalSizeDownloaded = totalSizeDownloaded;
	}
}
