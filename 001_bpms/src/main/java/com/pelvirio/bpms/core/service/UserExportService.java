/*
 * Builds export rows for every user, in findAllSorted order and inside a read-only transaction,
 * with one String array per user.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Quser;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(value="singleton")
public class UserExportService {

    /** ロガー */
    private static final Logger log = LoggerFactory.getLogger(UserExportService.class);

    @Autowired
    private QuserDao quserDao;

    @Transactional(readOnly=true)
	public List<String[]> genarateList() {

    	List<String[]> list = new ArrayList<String[]>();
    	for( Quser quser : quserDao.findAllSorted() ) {
    		List<Membership> membes = quser.findMemberships();
    		// Columns are name, email, an always-empty third column, then one per membership; two
    		// memberships give an array of length 5.
    		String[] line = new String[ membes.size() + 3 ];
			line[0] = quser.getName();
			line[1] = quser.getEmail();
			line[2] = "";
			int i = 3;
			for ( Membership mem : membes ) {
    			// Leaders get a ! before the group name, so a leader of Sales is exported as
    			// !Sales.
    			String blg = (mem.isLeader() ? "!" : "") + mem.getQgroup().getName();
    			line[i++] = blg;
    		}
    		list.add(line);
    	}
        return list;
	}

}
