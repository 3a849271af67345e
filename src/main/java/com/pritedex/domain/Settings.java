/*
 * Holds the id of the user's current own business card as a serializable value, which
 * SettingsService loads, creates with id 0 and stores.
 */
package com.pritedex.domain;

import java.io.Serializable;

public class Settings implements Serializable {

    private static final long serialVersionUID = -885095266623032376L;

    private int currentMyBCId;

    public Settings(int currentMyBCId){
        this.currentMyBCId = currentMyBCId;
    }

    public int getCurrentMyBCId() {
        return currentMyBCId;
    }

    public void setCurrentMyBCId(int currentMyBCId) {
        this.currentMyBCId = currentMyBCId;
    }

}
