/*
 * Drives test process instances from an uploaded CSV file. Each data row names a starting user and
 * group, gives form values, and carries a status that decides whether a second user completes the
 * next workitem or the instance is stopped. setup builds dataIdMap from the model's data
 * definitions and parses the file with readTestData, which uses buildRecord to join quoted lines
 * and splitRecord to split columns. It then replays every row through PeQbpmContext, using
 * inputForm and the set overloads to write values into a WorkitemForm through dataIdMap.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.StartableQuserDao;
import com.pelvirio.bpms.core.dao.WorkitemDao;
import com.pelvirio.bpms.core.exception.ActivityDoesNotExistException;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.StartableQuser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.formdata.DataCurrency;
import com.pelvirio.bpms.core.model.formdata.DataFile;
import com.pelvirio.bpms.core.model.formdata.DataMultipleSelect;
import com.pelvirio.bpms.core.model.formdata.DataQuser;
import com.pelvirio.bpms.core.model.formdata.WorkitemForm;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.DiscussionDataService;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * テストデータのCSVからプロセスを開始・実行する
 * テスト用アクションクラス
 */
public class ForTestAction extends ActionSupport {
    
	private Long processModelId;
	
	private File testDataFile;
	/**
	 * Attached as the File value of every row, always with content type text/plain.
	 */
	private File uploadFile;
    
    public void setProcessModelId(Long processModelId) { 
        this.processModelId = processModelId; 
    }
    
    public void setTestDataFile(File testDataFile) {
    	this.testDataFile = testDataFile;
    }
    public void setUploadFile(File uploadFile) {
    	this.uploadFile = uploadFile;
    }
    
    @Autowired
    private PeQbpmContext peQbpmContext;
    
    @Autowired
    private DiscussionDataService discussionDataService;
    
	@Autowired
	private ProcessDataService processDataService;
	
	@Autowired
	private QuserDao quserDao;
	
	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;
    
	@Autowired
    private WorkitemDao workitemDao;
    
	@Autowired
	private StartableQuserDao startableQuserDao;
	
	private ProcessModel processModel;
	
	/**
	 * Maps a data definition name to its definition number as a string, and the WorkitemForm data
	 * map is looked up by that number.
	 */
	private Map<String,String> dataIdMap;
	
	/**
	 * Plain setter for text-like fields. The other overloads cast the found entry to the specific
	 * data class that the named field must hold.
	 */
	private void set(WorkitemForm form , String name, String value) {
		form.getData().get(dataIdMap.get(name)).setInput(value);
	}
	
    private void set(WorkitemForm form , String name, String value, String fraction) {
		((DataCurrency)form.getData().get(dataIdMap.get(name))).setInput(value);
		((DataCurrency)form.getData().get(dataIdMap.get(name))).setFraction(fraction);
	}
    
    private void set(WorkitemForm form , String name, String[] value) {
		((DataMultipleSelect)form.getData().get(dataIdMap.get(name))).setSelects(value);
	}
    
    private void set(WorkitemForm form, String name, Long groupId, String email) {
		 ((DataQuser)form.getData().get(dataIdMap.get(name))).setEmail(email);
	}
	
    private void set(WorkitemForm form, String name, String value, File upload) {
		try {
			((DataFile)form.getData().get(dataIdMap.get(name))).setUploadFileName(value);
			((DataFile)form.getData().get(dataIdMap.get(name))).setUploadContentType("text/plain");
			((DataFile)form.getData().get(dataIdMap.get(name))).setUpload(upload);
		} catch (IOException e) {
			// An IOException from setUpload is only printed, so the row continues without the
			// file.
			e.printStackTrace();
		}
	}
	
    // for test
    public String view() { 
    	return "success";
    }
    
	public String setup() throws IOException, AuthorityViolationException, LicenseException, ActivityDoesNotExistException {
        	
		// processModelId is needed in practice, because processModel is dereferenced just below.
		if (processModelId != null) {
			processModel = getQbpmContext().findProcessModel(processModelId);
		}
		
		//前準備--------------------------------------------------------------------------------
    	//データ名からデータ番号へのマップを作成
    	List<ProcessDataDefinition> pdds = processDataDefinitionDao.findByProcessModelInfoOrderByNumberDesc( processModel.getProcessModelInfo() );
        // Definitions arrive in descending number order, so if two share a name, the later put
        // wins, which is the one with the lower number.
        dataIdMap = new HashMap<String, String>();
        for(ProcessDataDefinition pdd : pdds){
        	 dataIdMap.put(pdd.getName() , pdd.getProcessDataDefinitionNumber().toString());
        }
        
        BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream(testDataFile), "UTF-8"));
        
        
        //テストデータ取得---------------------------------------------------------------------
        List<Map> testDataList;
        try {
            testDataList = readTestData(br);
        } finally {
            br.close();
        }
        for(Map testData : testDataList) {
                
        	StartableQuser su = null;
        	// The init user column holds a numeric user id. That user becomes the context user for
        	// starting the process and for the lookup below.
        	Quser quser = quserDao.find(Long.valueOf(((String)testData.get("init user"))));
            getQbpmContext().setQuser(quser);
            List<StartableQuser> sus = startableQuserDao.findByQuserAndProcessModel( getQuser() , processModel);
            for (StartableQuser i : sus) {
            	if (i.getMembership().getQgroup().getId().equals((Long.valueOf(((String)testData.get("init group")))))) {
    				su = i;
    				break;
    			}
            }
            
        	// Rows whose user cannot start the model in the given group are skipped without error.
        	if (su == null) {
        		continue;
        	}
        	
        	//タスク開始
        	Workitem first = peQbpmContext.startProcess(su.getActivity().getId());
        	Long workitemId = first.getId();
        	
        	//タスク実行登録 : 下書き
        	WorkitemForm form = new WorkitemForm();
        	// The same form object is passed to executeWorkitem, then filled by inputForm and
        	// saved.
        	peQbpmContext.executeWorkitem(first.getId(), form);
        	
        	//データの登録
        	form = inputForm(first, form ,testData);
        	form.setQgroupId(su.getMembership().getQgroup().getId());
 
        	peQbpmContext.saveInputData(first.getId(), form);
        	// The start date and start2 columns are applied to the first workitem here, and the
        	// same call repeats with false after the status branch.
        	peQbpmContext.updateDatetime( (String)testData.get("start date") , (String) testData.get("start2"), workitemId, true);
        	
        	
        		
        	// Status end hands the instance to user2: the first offered workitem in the same
        	// process instance is accepted, given the row's title and group2, and saved. Status
        	// failed stops the instance, and other values leave it as started.
        	if (((String)testData.get("status")).equals("end")) {
        		
        		quser = quserDao.find(Long.valueOf(((String)testData.get("user2"))));
                getQbpmContext().setQuser(quser);
                List<Workitem> offeredWorkitems = getQbpmContext().findOfferedWorkitems();
                Workitem second = null;
                for (Workitem w : offeredWorkitems) {
                	if (w.getProcessInstance().getId().equals(first.getProcessInstance().getId())) {
                		second = w;
                		break;
                	}
                }
                if (second == null) {
                	// When user2 has no offered workitem in this instance, the row is abandoned
                	// here, which also skips the final updateDatetime call below.
                	continue;
                }
                workitemId = second.getId();
                
                peQbpmContext.acceptWorkitem(second.getId(), true);
    	    	
            	//タスク実行登録 : 完了タスク
            	form = new WorkitemForm();
        	    peQbpmContext.executeWorkitem(second.getId(), form);
        	    
        	    //テストデータの登録
                form.setTitle((String)testData.get("title"));
            	form.setQgroupId(Long.valueOf(((String)testData.get("group2"))));
            	
            	peQbpmContext.saveInputData(second.getId(), form);
            	peQbpmContext.updateDatetime( (String)testData.get("start date") , (String) testData.get("start2"), workitemId, true);
        		
        	} else if (((String)testData.get("status")).equals("failed")) {
        		
        		// workitemId still points at the first workitem here, and the process instance
        		// stopped is the one it belongs to.
        		Workitem lastWorkitem = workitemDao.findOrException(workitemId);
        		peQbpmContext.stopProcessInstance( lastWorkitem.getProcessInstance().getId());
        		
        	}
        	// Runs for every row that reached the status branch, whatever its status, against
        	// whichever workitem was handled last.
        	peQbpmContext.updateDatetime( (String)testData.get("start date") , (String) testData.get("start2"), workitemId, false);
        }
    	return "success";
    }

	/*
	 * 各種形式データをinputする 
	 */
	private  WorkitemForm inputForm(Workitem wi, WorkitemForm form, Map map) {

		// The row is read by the exact field names below. MultipleChoice, Dollar and Euro are
		// split at once, so those three columns must be present.
		form.setTitle((String)map.get("title"));
    	set(form, "TextBox1Line",(String)map.get("TextBox1Line"));
    	//改行、タブ、ダブルクォーテーションのテストデータ入れ
    	set(form, "TextBoxSomeLines", (String)map.get("TextBoxSomeLines"));
    	
		set(form, "Integer",(String)map.get("Integer"));
		set(form, "SingleChoiceRadioButton",(String)map.get("SingleChoiceRadioButton"));
    	set(form, "SingleChoiceSelectBox",(String)map.get("SingleChoiceSelectBox"));
		set(form, "DateY/M/D",(String)map.get("DateY/M/D"));
    	set(form, "DateY/M",(String)map.get("DateY/M"));
    	set(form, "DateM/D",(String)map.get("DateM/D"));
    	set(form, "DateY",(String)map.get("DateY"));
		set(form, "Yen",(String)map.get("Yen"));
		set(form, "User", (Long.valueOf((String)map.get("User groupId"))), (String)map.get("User email"));
		set(form, "File",(String)map.get("File"), uploadFile);
		// MultipleChoice lists its selections separated by hyphens; for example, a-b-c becomes the
		// three selects a, b and c.
		String[] buf = ((String)map.get("MultipleChoice")).split("-");
		set(form, "MultipleChoice", buf);
		
		// Currency text is split at the decimal point: 12.50 gives input 12 and fraction 50, while
		// 12 gives an empty fraction.
		buf = ((String)map.get("Dollar")).split("\\.");
		set(form, "Dollar", buf[0], buf.length > 1 ? buf[1] : "");
		buf = ((String)map.get("Euro")).split("\\.");
		set(form, "Euro", buf[0], buf.length > 1 ? buf[1] : "");
    	form.getData().get("");
    	
    	//前準備
    	List<ProcessDataInstance> pdis = processDataService.findProcessDataInstances(wi);
        // Discussion is not part of the form. It is saved straight to the process data instance
        // whose definition number matches the Discussion entry in dataIdMap.
        for(ProcessDataInstance di : pdis) {
        	if( di.getProcessDataDefinitionNumber().toString().equals(dataIdMap.get("Discussion")) ) {
				discussionDataService.saveValue(di.getId(), (String) map.get("Discussion"));// PdiのID , 挿入する文字列
        	}
        }
        
		return form;

	}

	/**
	 * テストデータを読み込む
	 * @param br
	 */
	private List<Map> readTestData(BufferedReader br) throws IOException {
		List<Map> testDataList = new ArrayList<Map>();
		String[] key = null;	// ヘッダのキー
		int countCol = 0;			// キーの個数
		// The first line is the header. Split with limit 0 drops trailing empty names and ignores
		// quotes, so header names must not contain commas.
		key = br.readLine().split(",",0);		// ヘッダ行を読み込む
		countCol = key.length;
	    
	    String line;
	    // buildRecord returns null at end of file and may join several physical lines into one
	    // record.
	    while ( (line = buildRecord(br)) != null ) {
			Map testData = new HashMap();	// データ個用
			
			//	カンマで区切られる列ごとに代入する。
    		LinkedList<Object> dest = new LinkedList<Object>();
			splitRecord(line, dest);
			// Columns are paired with header names by position. Columns past the header count are
			// ignored, and a record with fewer columns than the header throws
			// IndexOutOfBoundsException from dest.get.
			for(int j = 0;j < countCol; j++)
				testData.put(key[j],dest.get(j));
			testDataList.add(testData);
	    }
	    br.close();
	
		return testDataList;
	}
	
    /**
     * 入力行から２重引用符の囲みをチェックする。
     * そして一つのレコードを作成し、返す。
     * 
     * @param reader CSVファイルに対応するリーダー
     * @return ２重引用符をチェック済みのレコード
     */
    private String buildRecord( BufferedReader reader ) throws IOException {
        String result = reader.readLine();

        // カレントから１行読み込みができない場合は処理終了
        if ( result == null ) {
            return null;
        }

        String returnStr = System.getProperty( "line.separator" );
        int pos;

        // 文字列長がゼロ or 引用符無しの場合は、二重引用符のチェックが不要。
        if ( result.length() > 0 && (pos = result.indexOf( "\"" )) >= 0 ){
            String rawline = result;
            String newline = null;
            // pos holds the first quote, and inString starts true because that quote opens a
            // quoted region.
            boolean inString = true;
            StringBuffer buff = new StringBuffer( 4096 );

            // ２重引用符のチェック
            while( true ) {
                // Each pass searches from just after the last quote found. After a line join, pos
                // is set to -1 so that the search restarts at column 0 of the new line.
                pos ++;
                if ( (pos = rawline.indexOf( "\"", pos )) < 0 ){
                    // 引用符の内側で行が終わった場合は、次の行を読み込んで連結する（改行は通常通り加える）
                    if ( inString == true && (newline = reader.readLine()) != null ) {
                        buff.append( rawline );
                        buff.append( returnStr );
                        rawline = newline;
                        pos = - 1;
                        continue;

                    } else if ( inString == true || buff.length() > 0 ) {
                        // 複数行にまたがるが正常に得られた場合 あるいは 引用符の個数が奇数のデータが間違っている
                        // とき
                        buff.append( rawline );

                        // 引用符の個数が奇数だった場合は閉じ引用符を補う
                        if ( inString == true ) {
                            // When the file ends inside quotes, a closing quote is appended so
                            // that splitRecord still sees a closed value.
                            buff.append( "\"" );
                        }

                        result = buff.toString();
                        break;
                    }

                    break;
                } else {
                    inString = ! inString;
                }
            }
        }

        // 引用符無しの場合　あるいは　１行で閉じている場合 result の代入は不要。
        return result;
    }

    /**
     * 指定した行をカンマ単位で分割し、 各カラムをリストへ格納する。
     * ２重引用符で囲まれたカラム内のカンマは区切りとして扱わない。
     *
     * @param line 分割する行
     * @param dest 格納先のリスト
     */
    private void splitRecord(String line, LinkedList<Object> dest ) {
      // Limit -1 keeps trailing empty columns, so a line ending in a comma yields an empty last
      // column.
      String[] columns = line.split(",", -1);    // １行読み込む
      
      StringBuffer buff = new StringBuffer( 4096 );    // カラムバッファ
      int columnlen;    // カラムバッファの文字列長
        
      int index = 0;            // 配列カウンタ
      int startPos;            // カラムバッファ解析の開始位置
      int endPos;            // カラムバッファ解析の終了位置
        
      boolean isInString;  // 引用符内フラグ

      int maxlen = columns.length;

      boolean isEscaped = false;                   // ２重引用符のエスケープ フラグ 

      for ( index = 0; index < maxlen; index++ ) {

        String column = columns[ index ];    // カラム格納変数

        // 引用符が含まれる場合、引用符を除外した文字列を格納
        if ( (endPos = column.indexOf( "\"" )) >= 0 ) {
  
          // A quote at position 0 marks a quoted column, and startPos then skips that opening
          // quote.
          isInString = (endPos == 0);
          isEscaped = false;

          columnlen = column.length();
          startPos = 0;

          // バッファのクリア
          buff.setLength( 0 );

          if ( isInString == true ) startPos ++;

          while ( startPos < columnlen ) {
            if ( (endPos = column.indexOf( "\"", startPos )) >= 0 ) {
              // For example, "he said ""hi""" yields he said "hi". isEscaped flips on every quote,
              // so of two adjacent quotes the second appends one quote character, while the
              // closing quote after such a pair appends nothing.
              if ( startPos < endPos ) {
                // 引用符までの文字列を追記
                buff.append( column.substring( startPos, endPos ) );
              } else {
                // 連続した引用符はエスケープとして一文字だけ扱う
                buff.append( isEscaped == true ? "\"" : "" );
              }
              isEscaped = ! isEscaped;
              isInString = ! isInString;

              startPos = ++ endPos;
            } else {
              // 引用符無しの場合
              buff.append( column.substring( startPos ) );

              // 文字カラムの途中で区切られる場合、次のカラムを対象とする。
              if ( isInString == true && index < maxlen - 1 ) {
                // A comma inside quotes split the value across columns, so the next column is
                // consumed here and the comma restored. For example, "a,b" arrives as "a and b"
                // and is rebuilt as a,b, and the outer loop resumes after the consumed column.
                column = columns[ ++ index ];
                columnlen = column.length();
                
                // カンマは取り除かれているので元データに戻しておく
                buff.append( "," );
                
                startPos = 0;
                continue;
              } else {
                break;
              }
            }
          }
          // Values are trimmed after the quotes are removed, so leading and trailing spaces inside
          // quotes are dropped too.
          dest.addLast(buff.toString().trim());

        } else {
          // 引用符無しの場合、変更無しのまま格納
          dest.addLast(column.trim());
        }
      }
    }
}
