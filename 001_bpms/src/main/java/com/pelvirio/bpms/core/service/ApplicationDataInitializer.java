/*
 * Prepares the database when the application starts. It logs the system id, then loads the initial
 * SQL and process models chosen by the configured edition, then records a start-up entry in the
 * system log. SQL loading goes through DataInitializer.init, which skips the scripts once the
 * data_version metadata row exists. Process models are loaded only when process_model_info has no
 * rows.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.log.SystemLogType;
import com.pelvirio.bpms.core.log.SystemLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * アプリケーション起動時に必要な初期データを読み込むためのサービスです。
 * 
 */
@Component
@Scope("singleton")
public class ApplicationDataInitializer {
    
	final static Logger log = LoggerFactory.getLogger(ApplicationDataInitializer.class);
    
    @Autowired
    private ProcessModelInitializer processModelInitializer;
    
    @Autowired
    private QbpmConfiguration qbpmConfiguration;
    
    @Autowired
    private DataInitializer dataInitializer;
    
    @Autowired
    private MetadataService metadataService;
    
    @Autowired
    private SystemLogger systemLogger;
    
    /**
     * A row for key data_version marks the database as already initialized, so the edition's SQL
     * scripts are not run again.
     */
    private final static String CHECK_SQL = "select id from system_metadata where key='data_version'";

    /**
     * 初期化を実行します。
     * 
     * @throws Exception 例外が発生した場合
     */
    public void init() throws Exception {
    	
        String systemId = metadataService.getSystemId();
        
        if ( log.isInfoEnabled() ) {
        	log.info( new StringBuilder("systemid ").append( systemId ).toString() );
        }
        
        // Setup runs before the start-up entry is logged, so that entry is written only if setup
        // throws nothing.
        setup();
        
        systemLogger.log(SystemLogType.SYSTEM_START_UP);
    }

    /**
     * エディションに応じた初期データを設定します。
     * 
     * @throws Exception 例外が発生した場合
     */
    private void setup() throws Exception {
    	
        // Editions are checked in turn. SaaS loads SQL only, Download and Customized also load
        // process models, and any other edition sets up nothing.
        if (qbpmConfiguration.getEdition() == QbpmConfiguration.Edition.Download) {
            dataInitializer.init("sql/_download_order", CHECK_SQL);
            
	        // checkInit also returns false when the query fails, so a failing query leads to
	        // loading the process models as well.
	        if (!dataInitializer.checkInit("select * from process_model_info")) {
	        	
	        	processModelInitializer.setup("archive/_download_config");
	        	
	        }
	        
        } else
        	
        if (qbpmConfiguration.getEdition() == QbpmConfiguration.Edition.SaaS) {
        	
            dataInitializer.init("sql/_saas_order", CHECK_SQL);
            
        } else
        	
        if (qbpmConfiguration.getEdition() == QbpmConfiguration.Edition.Customized) {
        	
            dataInitializer.init("sql/_customized_order", CHECK_SQL);
            
            if (!dataInitializer.checkInit("select * from process_model_info")) {
            	
                processModelInitializer.setup("archive/_customized_config");
                
            }
            
        }
        
    }

}
