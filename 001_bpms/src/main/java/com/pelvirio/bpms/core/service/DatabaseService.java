/*
 * Writes backups of a database through the H2 Script tool into a directory and lists the backups
 * found there. url, username and password must be set before backup is called. Each backup gets a
 * new file name, so an existing file is not overwritten.
 */
package com.pelvirio.bpms.core.service;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.h2.tools.Script;

/**
 * データベースサービス
 */
public class DatabaseService {

	private String url;

	private String username;

	private String password;

	private static final String BACKUP_SUFFIX = ".zip";

	private static final String BACKUP_PREFIX = "backup";

	/** 
	 * ファイル名のフィルタです。
	 * 「backup」から開始する、「.zip」で終了するファイルを判定します。
	 */
	private static final FilenameFilter backupFilenameFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			if (name.startsWith(BACKUP_PREFIX) && name.endsWith(BACKUP_SUFFIX)) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * URLを設定します。
	 * @param url URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * ユーザ名を設定します。
	 * @param username ユーザ名
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * パスワードを設定します。
	 * @param password パスワード
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 指定されたディレクトリへバックアップを作成します。
	 * @param backupDir バックアップを保存するディレクトリ
	 * @return 作成されたバックアップファイルのパス
	 * @throws Exception 例外が発生した場合
	 */
	public String backup(String backupDir) throws Exception {
		String filename = getNewBackupFile(backupDir);

		// Script writes the database contents as an SQL script, and the compression zip option
		// compresses that file.
		String[] args = {
				"-url", url,
				"-user", username,
				"-password", password,
				"-script", filename,
				"-options", "compression", "zip"
		};
		Script.main(args);

		return filename;
	}

	/**
	 * 新しいバックアップファイルのパスを作成して返却します。
	 * @param backupDir バックアップを保存するディレクトリ
	 * @return 新しいバックアップファイルのパス
	 */
	private String getNewBackupFile(String backupDir) {
		/*
		 * ディレクトリがなければ作成
		 */
		File backupDirFile = new File(backupDir);
		// The directory is created if missing, along with its parents, before the file name is
		// chosen.
		if (!backupDirFile.isDirectory()) {
			backupDirFile.mkdirs();
		}

		String prefix = backupDir +
				File.separator +
				BACKUP_PREFIX +
				(new SimpleDateFormat("yyyyMMdd")).format(new Date(System.currentTimeMillis()));

		String fileName = prefix + BACKUP_SUFFIX;

		// The first backup of a day is backupYYYYMMDD.zip in the given directory. If that exists,
		// the name becomes backupYYYYMMDD-1.zip, then -2 and so on until an unused name is found.
		int num = 0;
		while (new File(fileName).exists()) {
			fileName = prefix + "-" + (++num) + BACKUP_SUFFIX;
		}

		return fileName;
	}

	/**
	 * 作成されたバックアップファイルの一覧を取得します。<br>
	 * 最終更新日時の古い順にソートして返却します。
	 * @param backupDir バックアップを保存するディレクトリ
	 * @return ファイルのリスト
	 */
	public File[] listBackupFiles(String backupDir) {
		/*
		 * ディレクトリがなければ作成
		 */
		File backupDirFile = new File(backupDir);
		if (!backupDirFile.isDirectory()) {
			backupDirFile.mkdirs();
		}

		File[] files = backupDirFile.listFiles(backupFilenameFilter);

		// ソート比較インスタンス
		// 最終更新日時
		Comparator<File> fileComparator = new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Sorts by last-modified time in ascending order, so the oldest backup comes first
				// and the newest last.
				if (f1.lastModified() > f2.lastModified()) {
					return 1;
				} else if (f1.lastModified() < f2.lastModified()) {
					return -1;
				} else {
					return 0;
				}
			}
		};

		Arrays.sort(files, fileComparator);

		return files;
	}

}
