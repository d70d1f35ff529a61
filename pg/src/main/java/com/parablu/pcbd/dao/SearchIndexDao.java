/*
 * Declares how a SearchIndex entry for a file to be indexed is added.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.SearchIndex;

public interface SearchIndexDao {

	public void addFileToBeIndexed(SearchIndex searchIndex);

}
