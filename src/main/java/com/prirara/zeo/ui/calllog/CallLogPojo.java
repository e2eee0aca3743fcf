/*
 * Carries one call-log entry as strings: name, number, call count, contact type, spoken duration
 * and time. CallLogAdapter reads the name, number, count, duration and time, and
 * ChildCallLogAdapter reads the number, duration and time.
 */
package com.prirara.zeo.ui.calllog;

public class CallLogPojo {
    public String contactName;
    public String contactNo;
    /**
     * Holds the count as text; CallLogAdapter compares it with "1" to decide whether to show it in
     * parentheses.
     */
    public String noOfTimes;
    public String contactType;
    public String spokenTime;
    public String time;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public String getNoOfTimes() {
        return noOfTimes;
    }

    public void setNoOfTimes(String noOfTimes) {
        this.noOfTimes = noOfTimes;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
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
