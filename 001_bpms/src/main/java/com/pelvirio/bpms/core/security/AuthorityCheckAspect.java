package com.pelvirio.bpms.core.security;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.service.QuserService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.stereotype.Component;

/**
 * Enforces {@link SystemAuthorized} and {@link ProcessAuthorized} for the user of the current
 * QbpmContext before the annotated method runs. A method carrying both needs both.
 */
@Aspect
@Component
public class AuthorityCheckAspect {

	@Autowired
	private QuserService quserService;

	@Autowired
	private JpaTemplate jpaTemplate;

	@Before("@annotation(systemAuthorized)")
	public void checkSystemAuthority(SystemAuthorized systemAuthorized) {
		quserService.checkSystemAuthority(getQuser(), systemAuthorized.types());
	}

	@Before("@annotation(processAuthorized)")
	public void checkProcessAuthority(JoinPoint jp, ProcessAuthorized processAuthorized) {
		Quser quser = getQuser();
		ProcessModelInfo processModelInfo = null;
		if (processAuthorized.target() != Object.class) {
			processModelInfo = findProcessModelInfo(processAuthorized.target(), jp.getArgs()[0]);
		}
		// No target, a null or negative id, an unknown object or a report without a model leave
		// nothing to check against, so the authority on any model is enough; a missing object is
		// then reported by the method itself.
		if (processModelInfo == null) {
			quserService.checkProcessAuthority(quser, processAuthorized.types());
		} else {
			quserService.checkProcessAuthority(quser, processModelInfo, processAuthorized.types());
		}
	}

	private Quser getQuser() {
		QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
		if (context == null || context.getQuser() == null) {
			throw new AuthorityViolationException();
		}
		return context.getQuser();
	}

	/**
	 * The argument is the target object itself or its id.
	 */
	private ProcessModelInfo findProcessModelInfo(Class<?> target, Object arg) {
		Object object = arg;
		if (!target.isInstance(arg)) {
			Long id = (Long) arg;
			if (id == null || id < 0) {
				return null;
			}
			object = jpaTemplate.find(target, id);
		}
		if (object == null) {
			return null;
		} else if (object instanceof ProcessModelInfo) {
			return (ProcessModelInfo) object;
		} else if (object instanceof ProcessModel) {
			return ((ProcessModel) object).getProcessModelInfo();
		} else if (object instanceof ProcessInstance) {
			return ((ProcessInstance) object).getProcessModelInfo();
		} else if (object instanceof Workitem) {
			return ((Workitem) object).getProcessInstance().getProcessModelInfo();
		} else if (object instanceof ProcessAuthority) {
			return ((ProcessAuthority) object).getProcessModelInfo();
		} else if (object instanceof ProcessInstanceReport) {
			return ((ProcessInstanceReport) object).getProcessModelInfo();
		}
		throw new IllegalArgumentException("unsupported target: " + target.getName());
	}
}
