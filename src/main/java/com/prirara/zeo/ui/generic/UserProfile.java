/*
 * Keeps one shared profile of network and account details, such as IP addresses, mode, spoken
 * time, balance and feature flags, as plain fields with getters and setters. Callers reach it
 * through getDataObjectInstance, which creates it on first use. toString gives a multi-line
 * summary of some fields only when SettingsActivity.enableLogger is set.
 */
package com.prirara.zeo.ui.generic;

import app.logging.debug.util.DebugLog;

public class UserProfile {

    public boolean findHotspot, showAd;
    public String natIp ,dbv,mediaIp,outboundIp,asnInfo,transMode,spokentime,balance,reqFeedBack;

    /**
     * Public, so callers can also replace or clear the shared object directly.
     */
    public static UserProfile instance;

    /**
     * Creates the profile on the first call and returns that same object on later calls, so every
     * caller sees the same fields.
     */
    public static UserProfile getDataObjectInstance() {
        if (instance == null) {
            instance = new UserProfile();
        }
        return instance;
    }

    public boolean isFindHotspot() {
        return findHotspot;
    }

    public void setFindHotspot(boolean findHotspot) {
        this.findHotspot = findHotspot;
    }

    public boolean isShowAd() {
        return showAd;
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }

    public String getTransMode() {
        return transMode;
    }

    public void setTransMode(String transMode) {
        this.transMode = transMode;
    }


    public String getSpokentime() {
        return spokentime;
    }

    public void setSpokentime(String spokentime) {
        this.spokentime = spokentime;
    }

    public String getReqFeedBack() {
        return reqFeedBack;
    }

    public void setReqFeedBack(String reqFeedBack) {
        this.reqFeedBack = reqFeedBack;
    }

    public String getOutboundIp() {
        return outboundIp;
    }

    public void setOutboundIp(String outboundIp) {
        this.outboundIp = outboundIp;
    }

    public String getAsnInfo() {
        return asnInfo;
    }

    public void setAsnInfo(String asnInfo) {
        this.asnInfo = asnInfo;
    }

    public String getNatIp() {
        return natIp;
    }

    public void setNatIp(String natIp) {
        this.natIp = natIp;
    }

    public String getDbv() {
        return dbv;
    }

    public void setDbv(String dbv) {
        this.dbv = dbv;
    }

    public String getMediaIp() {
        return mediaIp;
    }

    public void setMediaIp(String mediaIp) {
        this.mediaIp = mediaIp;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        // With logging on, the result starts from DebugLog.startMessage and lists mediaIp,
        // outboundIp, natIp, showAd and reqFeedBack each on its own line; the other fields are
        // left out, and with logging off only a fixed text is returned.
        if (SettingsActivity.enableLogger) {
            return (DebugLog.startMessage("mediaIp ").append(mediaIp).append("\noutIp: ").append(outboundIp)
                    .append("\nnatIp : ").append(natIp).append("\nshowad : ").append(showAd).append("\nfeedback : ")
                    .append(reqFeedBack).toString());
        } else {
            return "Logger false";
        }
    }
}
