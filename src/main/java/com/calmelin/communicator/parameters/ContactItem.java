package com.calmelin.communicator.parameters;

/**
 * A row of the letter-indexed list: a name and the text shown under it.
 */
public class ContactItem {
    private String name;
    private String mobile;

    public ContactItem(String name, String mobile) {
        this.name = name;
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    /** The index letter of the indexed list is the name's first letter. */
    @Override
    public String toString() {
        return name;
    }
}
