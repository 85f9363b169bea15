package com.pelvirio.bpms.api.user;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * A lookup by email address. The messages name an ErrorCode constant, so violations map to code
 * 10005.
 */
public class EmailEntry {

    @NotEmpty(message = "InvalidEmail")
    @Email(message = "InvalidEmail")
    private String email;

    public EmailEntry() {
    }

    public EmailEntry(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
