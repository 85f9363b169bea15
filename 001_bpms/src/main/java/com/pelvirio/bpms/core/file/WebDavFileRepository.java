/*
 * Deprecated repository type that adds nothing to the FileRepositoryImpl it extends.
 */
package com.pelvirio.bpms.core.file;

@Deprecated
public class WebDavFileRepository extends FileRepositoryImpl {

}
