/*
 * Holds the number, time and spoken duration of one call as strings; CallLogDetailsAdapter reads
 * these three values to fill one detail row.
 */
package com.prirara.zeo.ui.calllog;

public class CallLogDetailPojo {
    public String contactNo;
    public String time;
    public String spokenTime;

    public void setContactName(String contactName) {
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public String getSpokenTime() {
        return spokenTime;
    }

    public void setSpokenTime(String spokenTime) {
        this.spokenTime = spokenTime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
