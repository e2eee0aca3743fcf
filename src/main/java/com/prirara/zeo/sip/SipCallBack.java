package com.prirara.zeo.sip;

/**
 * Status codes: fetch 3000/3001/3002 and balance 4000/4001/4002 mean success, failure and timeout.
 */
public interface SipCallBack {

    void callStatusCallback(int callstatus, int line, String number, int duration, String callid);

    void connectedTime(long connectedTime);

    void udpBalanceCallback(int balancestatus, String balance);

    void udpSmOutCallback(int smoutstatus, String callid);

    void udpFethCallback(int udpfetchstat, String si, String hd, String ft, String ptime, String dbver, String btype);

    void registrationCallback(int status, String provider, String exipres_in, String username);
}
