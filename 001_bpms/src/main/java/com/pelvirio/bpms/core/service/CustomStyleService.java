package com.pelvirio.bpms.core.service;

import java.io.File;
import java.io.IOException;

/**
 * カスタムスタイルサービス
 */
public interface CustomStyleService {

	/**
	 * 許可されたファイルのContent Typeリスト
	 */
	public static final String[] ACCEPTABLE_LOGO_CONTENT_TYPE = {
		"image/png",
		"image/gif",
		"image/jpeg",
		"image/x-png",
		"image/pjpeg",
	};

	/**
	 * コンテキストパラメータを更新します。
	 */
	public void updateLogo();

	/**
	 * ロゴ画像を設定します。
	 * @param file ロゴとして設定するファイル
	 * @param contentType Content Type
	 * @throws IOException 入出力エラーが発生した場合
	 */
	public void setLogo(File file, String contentType) throws IOException;

	/**
	 * ロゴ画像を削除します。
	 */
	public void deleteLogo();

	/**
	 * ロゴ画像の有無を判定します。
	 * @return ロゴ画像が存在する場合はtrueを返却します
	 */
	public boolean logoExists();

}
