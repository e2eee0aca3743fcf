/*
 * Receives status codes and data from the SIP helpers for calls, balance, outbound, fetch and
 * registration.
 */
package com.prirara.zeo.sip;

public interface SipCallBack {

    void callStatusCallback(int callStatus, int statusValue, String statusText, int sipCode, String mediaIpAndCallId);

    void connectedTime(long connectedTime);

    /**
     * SipBalance passes 4000 with the formatted balance, or 4001 and 4002 with null.
     */
    void udpBalanceCallback(int balancestatus, String balance);

    void udpSmOutCallback(int smoutstatus, String outbound);

    void udpFethCallback(int udpfetchstat, String si, String hd, String ft, String ptime, String dbver, String btype);

    void registrationCallback(int status, String statusText, String balance, String clientAddress);
}
