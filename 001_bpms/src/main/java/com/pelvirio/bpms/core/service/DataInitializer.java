/*
 * Runs SQL scripts against the configured DataSource to create and update database contents. A
 * config file lists script names. loadFile resolves each name by locale and database type, and
 * executeSql then runs it statement by statement through JdbcTemplate. init runs a given config
 * file at most once per JVM, tracked in a static set, and only when a check query returns no rows;
 * checkInit also reports no rows when the query fails.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * データベースの初期化を行うクラスです。
 */
public class DataInitializer {
	
    private final static Logger log = LoggerFactory.getLogger(DataInitializer.class);

    /**
     * Static, so it is shared by every instance in the JVM; it is read and written only inside the
     * lock taken by init.
     */
    private static Set<String> initializedSet = new HashSet<String>();
    
    @Autowired
    private DataSource dataSource;
    
    @Autowired
    private LocaleInitializingService localeInitializingService;
    
    @Autowired
    private JdbcTemplate jdbcTemplate;
    
    /**
     * Prefix for database-specific script names; with the default empty string, loadFile looks for
     * names such as _update_db_1.sql.
     */
    private String databaseType = "";
    
    private static final String PRESET_SQL_FILE = "sql/%s/%s";

    /**
     * データベースタイプを設定します。
     * 
     * @param databaseType データベースタイプ
     */
    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * 初期化を行います。
     * 
     * @param configFile コンフィグファイル名
     * @param checkQuery チェッククエリ
     * @throws Exception 例外が発生した場合
     */
    public void init(String configFile, String checkQuery) throws Exception {
        
        // Serializes all init calls so that the check, the scripts and the record of the config
        // file happen as one step.
        synchronized (getClass()) {
        	
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("checkQuery: ").append( checkQuery ).toString());
            }
            
            // Scripts run only if this config file was not handled in this JVM and the check query
            // finds no row; a failing check query counts as not initialized.
            if ( ! initializedSet.contains(configFile) && ! checkInit(checkQuery)) {
            	
                if (log.isInfoEnabled()) {
                    log.info(new StringBuilder("executing initialization scripts: ").append(configFile).toString());
                }
                setup(configFile);
            }
            
            // The file is recorded only when setup ran through; an error from setup stops the start.
            initializedSet.add(configFile);
        }
    }

    /**
     * クエリを確認して、初期化済みかを判定します。
     * 
     * @param checkQuery チェッククエリ
     * @return 初期化済であればtrueを返却します
     */
    public boolean checkInit(String checkQuery) {
    	
        Connection con = null;
        Statement statement = null;
        
        try {
        	
            con = dataSource.getConnection();
            statement = con.createStatement();
            // Auto-commit is off for the check, and the rollback in forceClose ends this
            // transaction before the connection is closed.
            con.setAutoCommit(false);
            ResultSet result = statement.executeQuery(checkQuery);
            
            return result.next();
            
        } catch (Exception e) {
        	
            if (log.isInfoEnabled()) {
                log.info(e.getMessage());
            }
            
            // Any error, for example a missing table on a fresh database, is logged at info level
            // and treated as not initialized.
            return false;
            
        } finally {
        	
            forceClose(statement);
            forceClose(con);
            
        }
    }

    /**
     * コンフィグファイルを基に設定を行います。
     * 
     * @param configFile コンフィグファイル名
     */
    private void setup(String configFile) throws IOException, SQLException {
    	
        try {
        	
            // The config file itself is read through ResourceUtils directly, not through loadFile,
            // so it has no locale or database-type variants.
            BufferedReader configReader = new BufferedReader(new InputStreamReader(
                    new ResourceUtils().readFileAsStream(configFile), "UTF-8"));
            String sqlFile = null;
            
            try {
            // Each line of the config file names one SQL file, resolved through loadFile. On an IO
            // or SQL error the remaining files are skipped and the error is logged and thrown.
            while ( ( sqlFile = configReader.readLine() ) != null ) {
            	
                InputStream input = loadFile(sqlFile, localeInitializingService.getLocale());
                
                executeSql(input);
                
            }
            } finally {
                configReader.close();
            }
        } catch (UnsupportedEncodingException e) {
        	
            log.error(e.getMessage(), e);
            throw e;
            
        } catch (IOException e) {
        	
            log.error(e.getMessage(), e);
            throw e;
            
        } catch (SQLException e) {
        	
            log.error(e.getMessage(), e);
            throw e;
            
        }
    }

    /**
     * データファイルを読み込むInputStreamを返却します。
     * <p>
     * ファイル名のみを指定して、次のロケール、データベースタイプによるファイルを取得します。<br>
     * <ol>
     *   <li>指定されているロケール/データベースタイプ_ファイル名</li>
     *   <li>指定されているロケール/ファイル名</li>
     *   <li>指定されているロケールの言語部分/データベースタイプ_ファイル名</li>
     *   <li>指定されているロケールの言語部分/ファイル名</li>
     *   <li>ベースロケール(root)/データベースタイプ_ファイル名</li>
     *   <li>ベースロケール(root)/ファイル名</li>
     * </ol>
     * 
     * @param sqlFile SQLファイル名
     * @param locale ロケール
     * @return ファイルを読み込むInputStreamを返します
     * @throws FileNotFoundException ファイルが存在しない場合
     */
    public InputStream loadFile(String sqlFile, Locale locale) throws FileNotFoundException {
    	
        // Candidates are tried in this order, and the first readable one wins. Example: locale
        // ja_JP, databaseType h2 and update_db_3.sql give sql/ja_JP/h2_update_db_3.sql,
        // sql/ja_JP/update_db_3.sql, sql/ja/h2_update_db_3.sql, sql/ja/update_db_3.sql,
        // sql/root/h2_update_db_3.sql and then sql/root/update_db_3.sql.
        List<String> files = new ArrayList<String>();
        
        String dbTypeFileName = new StringBuilder(String.valueOf(databaseType)).append("_").append(sqlFile).toString();
        
        files.add( String.format(PRESET_SQL_FILE, locale.toString(), dbTypeFileName) );
        files.add( String.format(PRESET_SQL_FILE, locale.toString(), sqlFile) );
        files.add( String.format(PRESET_SQL_FILE, locale.getLanguage(), dbTypeFileName) );
        files.add( String.format(PRESET_SQL_FILE, locale.getLanguage(), sqlFile) );
        files.add( String.format(PRESET_SQL_FILE, "root", dbTypeFileName) );
        files.add( String.format(PRESET_SQL_FILE, "root", sqlFile) );
        
        InputStream input = null;
        
        for (String aFile : files) {
            try {
            	
                input = new ResourceUtils().readFileAsStream(aFile);
                log.info("sql file found: " + aFile);
                
            } catch (FileNotFoundException e) {
                continue;
            }
            // Reached only when the read did not throw, so the stream from the first existing
            // candidate is kept.
            break;
        }
        
        if (input == null) {
        	
            // The exception carries the plain name; ApplicationDataUpdater relies on this
            // exception type to detect that no further update file exists.
            throw new FileNotFoundException(sqlFile);
            
        }
        
        return input;
    }

    /**
     * SQLを実行します。
     * 
     * @param sqlFile SQLファイル名
     * @throws IOException  入出力エラーが発生した場合
     * @throws SQLException SQLエラーが発生した場合
     */
    public void executeSql(String sqlFile) throws IOException, SQLException {
        // This overload reads the path as given, without the locale and database-type search.
        executeSql(new ResourceUtils().readFileAsStream(sqlFile));
    }

    /**
     * SQLを実行します。
     * @param input データファイルを読み込むInputStream
     * @throws IOException  入出力エラーが発生した場合
     * @throws SQLException SQLエラーが発生した場合
     */
    public void executeSql(InputStream input) throws IOException, SQLException {
    	
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        
        try {
        StringBuilder builder = new StringBuilder();
        
        String line = null;
        
        while ( ( line = reader.readLine() ) != null ) {
            
            // Comment lines and blank lines are skipped only between statements; inside a
            // statement, a line starting with -- is kept as SQL text.
            if (builder.length() == 0 && (line.startsWith("--") || line.length() == 0)) {
            	
                continue;
                
            }
            
            if (line.length() == 0) {
            	
                // A blank line inside a statement becomes a terminator, so a statement may end
                // with either a trailing semicolon or a blank line. Example: the lines CREATE
                // TABLE t ( and id INT), followed by a blank line, run as one statement, with the
                // two lines joined by a newline.
                line = ";";
                
            }
            
            if (builder.length() != 0) {
            	
                builder.append('\n');
                
            }
            
            builder.append(line);
            
            // Only a semicolon at the very end of a line ends a statement, and that semicolon is
            // dropped before execution; a semicolon in the middle of a line stays in the text.
            if (line.endsWith(";")) {
            	
                String sql = builder.toString().substring(0, builder.length() - 1);
                
                log.info(new StringBuilder("execute: ").append(sql).toString());
                
                jdbcTemplate.execute(sql);
                
                // Text still in the builder when the input ends, without a semicolon or blank
                // line, is not executed.
                builder = new StringBuilder();
                
            }
        }
        } finally {
            reader.close();
        }
    }

    /**
     * Statementをクローズします。エラーが発生した場合も例外をスローしません。
     * 
     * @param statement Statement
     */
    private static void forceClose(Statement statement) {
    	
        try {
        	
            if (statement != null) {
            	
                statement.close();
                
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Connectionをクローズします。エラーが発生した場合も例外をスローしません。
     * 
     * @param con Connection
     */
    private static void forceClose(Connection con) {
    	
        try {
        	
            if (con != null) {
            	
                // The rollback first ends the transaction that checkInit opened by turning
                // auto-commit off.
                con.rollback();
                con.close();
                
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

}
