package com.pelvirio.bpms.core.file;

/**
 * ファイル保存先に、サーバ上のファイルを選択した際に用います。
 *
 */
@Deprecated
public class LocalFileRepository extends FileRepositoryImpl {

}
