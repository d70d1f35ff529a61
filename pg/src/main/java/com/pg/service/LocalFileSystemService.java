/*
 * Declares no methods; implementers gain only the type.
 */
package com.pg.service;

public interface LocalFileSystemService {

}
