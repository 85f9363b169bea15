package com.pelvirio.bpms.api.user;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A lookup by name. The message names an ErrorCode constant, so a violation maps to code 10004.
 */
public class NameEntry {

    @NotEmpty(message = "InvalidName")
    private String name;

    public NameEntry() {
    }

    public NameEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
