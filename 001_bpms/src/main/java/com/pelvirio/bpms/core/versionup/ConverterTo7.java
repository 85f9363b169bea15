/*
 * Converts users who have only a raw password into users with an encoded one. Each such user is
 * persisted after the raw password is cleared. Users who already have an encoded password, or have
 * no raw password, are left unchanged.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.QuserService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo7 implements Converter {

	private Logger log = LoggerFactory.getLogger(ConverterTo7.class);

	@Resource
	private QuserDao quserDao;
	
	@Resource
	private QuserService quserService;

	@Override
	@Transactional
	public void execute() {		
		ShaPasswordEncoder passwordEncoder = new ShaPasswordEncoder(256);
		passwordEncoder.setEncodeHashAsBase64(false);	
		
		List<Quser> qusers = quserDao.findAll();
		for(Quser quser : qusers) {
			// Both conditions must hold, so a user with neither password is also skipped.
			if(quser.getEncodedPassword() == null && quser.getRawPassword() != null) {
				// The encoding is delegated to quserService, which receives the user and its raw
				// password.
				quserService.setEncodedPassword(quser, quser.getRawPassword());
				// Clearing the raw password after encoding means a repeat run no longer selects
				// this user.
				quser.setRawPassword(null);
				quserDao.persist(quser);
			}
		}						
	}
}
