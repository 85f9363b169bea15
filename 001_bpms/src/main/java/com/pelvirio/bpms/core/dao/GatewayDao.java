/*
 * Binds GenericJpaDao to Gateway and Long and declares no further operations.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Gateway;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface GatewayDao extends GenericJpaDao<Gateway, Long> {
}
