package com.pg.service.impl;

import com.pg.service.LocalFileSystemService;

/**
 * The local file system service. The OneDrive upload holds a reference to it and calls nothing on
 * it.
 */
public class LocalFileSystemServiceImpl implements LocalFileSystemService {
}
