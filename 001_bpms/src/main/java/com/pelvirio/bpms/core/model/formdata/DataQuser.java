/*
 * Binds a form field to a Quser identified by the email address the user types. The email string
 * is the input and the Quser found through QuserDao is cached beside it; getValue reuses the cache
 * only while its email still equals the input and otherwise looks the user up again. Validation
 * reports an address with no matching user, and the view and XML forms show only the cached user.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.processdata.BasicDetail;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityNotFoundException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataQuser extends FormData<Quser> {
    private String email;
    /**
     * Cached result of the last lookup or setValue; it may go stale when setEmail changes the
     * address.
     */
    private Quser quser;

    static final String EMAIL_FIELD_PATTERN = "data[%d].email";

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getFieldName() {
        // Yields names such as "data[3].email" for definition number 3, so the request parameter
        // binds to the email property.
        return String.format(EMAIL_FIELD_PATTERN, this.getProcessDataDefinitionNumber());
    }

    @Override
    public void setValue(Quser value) {
        if (value != null) {
            this.quser = value;
            this.email = value.getEmail();
        } else {
            this.quser = null;
            this.email = null;
        }
    }

    @Override
    public Quser getValue() {
        // The cache is reused only when its email matches the current input; otherwise it is
        // dropped and a fresh lookup is made, leaving null when the address is null or unknown.
        if (quser != null && quser.getEmail().equals(email)) {
            return quser;
        }
        quser = null;
        try {
            if (email == null)
                return null;
            quser = findQuser();
            return quser;
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getValueForView() {
        // Reads the cache without a lookup, so it is null until getValue or setValue has filled
        // it.
        if (quser == null) {
            return null;
        }
        return quser.getName() + " <" + quser.getEmail() + ">";
    }

    @XmlElementWrapper(name = "value")
    @XmlElementRef(type = Quser.class)
    public List<Quser> getValueForJaxb() {
        List<Quser> list = new ArrayList<Quser>();
        if (quser != null) {
            list.add(quser);
        }
        return list;
    }

    @Override
    protected boolean isEmpty() {
        // Blank covers null, empty and whitespace-only input, which the inherited required check
        // treats as no entry.
        return StringUtils.isBlank(email);
    }

    @Override
    protected ValidationErrorEntry validateExceptRequired() {
        ValidationErrorEntry ret = null;
        try {
            // The lookup result is discarded and the cache is left untouched; only the absence of
            // a user matters here.
            findQuser();
        } catch (EntityNotFoundException e) {
            ret = new ValidationErrorEntry("validation.quser.nosuchuser", email);
        }
        return ret;
    }

    @Override
    public BasicDetail getDetail() {
        return (BasicDetail) super.getDetail();
    }

    /**
     * Fetches the DAO from the Spring context on each call and turns a null result into
     * EntityNotFoundException, which both callers catch.
     */
    private Quser findQuser() {
        ApplicationContext conf = QbpmConfiguration.getApplicationContext();
        QuserDao dao = conf.getBean(QuserDao.class);
        Quser aQuser = dao.queryByEmail(email);
        if (aQuser == null) {
            throw new EntityNotFoundException("quser not found");
        }
        return aQuser;
    }
}
