/*
 * Holds one set of settings as public fields with plain getters and setters, plus one shared
 * instance kept in a static field. getDataObject returns the shared instance as it is, which is
 * null until getDataObjectInstance or setDataObject has run. getDataObjectInstance creates an
 * empty instance on first use. setDataObject can replace the instance or clear it with null. No
 * method here checks or converts a value; each setter only stores its argument.
 */
package com.prirara.zeo.service;

import java.io.Serializable;

/**
 * The class is Serializable, but the static sharedInstance is not part of an object's serialized
 * form, so restoring an instance does not make it the shared one until setDataObject is called
 * with it.
 */
public class DataObject implements Serializable {

 /**
  * All fields are public, so code can change them directly and skip the setters; the setters add
  * no logic.
  */
 public String sipHost;
 public int outboundPort;
 public String outbound;
 public String simOpCode;
 public String dbver;
 public int liteagentPort;
 public String liteagent;
 public String scoreePort;
 public String opcode;
 public int spmpTime;
 public String opt;
 public String userName;
 public String password;
 /**
  * These values are kept as Strings even where a number might be expected, so no parsing or range
  * check happens here.
  */
 public String udpPtime;
 public String udpPtimeRange;
 public String mparam;
 public int tcpPtime;
 public boolean altDp;
 public int ssLPtime;
 public int sslNewPortCount;
 public int tcpNewportCount;
 public int udpNewPortCount;
 public int udpSpNewPortCount;
 public int tcpSockIncre;
 public int sslsockIncr;
 public String jitterBuffer;
 public String transportMode;
 public boolean vad;
 public boolean isstun;
 public int stunCount;
 /**
  * Starts as null; only the three static methods below read or assign it inside this class.
  */
 public static DataObject sharedInstance = null;

 /**
  * Returns the current instance without creating one, so callers must handle null if nothing has
  * been created or set yet.
  */
 public static DataObject getDataObject() {
 return sharedInstance;
 }

 /**
  * Creates an instance only when the field is null, so repeated calls return the same object until
  * setDataObject replaces it. New int fields start at 0, booleans at false and Strings at null.
  */
 public static DataObject getDataObjectInstance() {
  if (sharedInstance == null) {
    sharedInstance = new DataObject();
  }
  return sharedInstance;
 }

 /**
  * Passing null clears the shared instance, and the next getDataObjectInstance call then builds a
  * new empty one.
  */
 public static void setDataObject(DataObject dataObject) {
  sharedInstance = dataObject;
 }

 public String getDbver() {
  return dbver;
 }

 public String getJitterBuffer() {
   return jitterBuffer;
 }

 public String getLiteagent() {
  return liteagent;
 }

 public int getLiteagentPort() {
  return liteagentPort;
 }

public String getMparam() {
  return mparam;
 }

 public String getOpcode() {
  return opcode;
 }

 public String getOpt() {
  return opt;
 }

 public String getOutbound() {
  return outbound;
 }

 public int getOutboundPort() {
  return outboundPort;
 }

 public String getPassword() {
  return password;
 }

 /**
  * The method name is spelled differently from the field scoreePort, but it reads that field;
  * setScoreeport writes the same field.
  */
 public String getScoreeport() {
   return scoreePort;
 }

 public String getSimOpCode() {
   return simOpCode;
 }

 public String getSipHost() {
   return sipHost ;
 }

 /**
  * Reads the spmpTime field even though the method name uses a lower-case t.
  */
 public int getSpmptime() {
   return spmpTime ;
 }

 public int getSsLPtime() {
   return ssLPtime ;
 }

 public int getSslNewPortCount() {
   return sslNewPortCount ;
 }

 public int getSslsockIncr() {
   return sslsockIncr ;
 }

 public int getStunCount() {
   return stunCount ;
 }

 public int getTcpNewportCount() {
   return tcpNewportCount ;
 }

 public int getTcpPtime() {
   return tcpPtime ;
 }

 public int getTcpSockIncre() {
   return tcpSockIncre ;
 }

 public String getTransportMode() {
   return transportMode ;
 }

 public int getUdpNewPortCount() {
   return udpNewPortCount ;
 }

 public String getUdpPtime() {
   return udpPtime ;
 }

 public String getUdpPtimeRange() {
   return udpPtimeRange ;
 }

 public int getUdpSpNewPortCount() {
   return udpSpNewPortCount ;
 }

 public String getUserName() {
   return userName ;
 }

 public boolean isAltDp() {
   return altDp ;
 }

 public boolean isIsstun() {
   return isstun ;
 }

 public boolean isVad() {
   return vad ;
 }

 public void setAltDp(boolean altDp) {
   this.altDp = altDp;
 }

 public void setDbver(String dbver) {
   this.dbver = dbver;
 }

 public void setIsstun(boolean isstun) {
   this.isstun = isstun;
 }

 public void setJitterBuffer(String jitterBuffer) {
   this.jitterBuffer = jitterBuffer;
 }

 public void setLiteagent(String liteagent) {
   this.liteagent = liteagent;
 }

 public void setLiteagentPort(int liteagentPort) {
   this.liteagentPort = liteagentPort;
 }

public void setMparam(String mparam) {
   this.mparam = mparam;
 }

 public void setOpcode(String opcode) {
   this.opcode = opcode;
 }

 public void setOpt(String opt) {
   this.opt = opt;
 }

 public void setOutbound(String outbound) {
   this.outbound = outbound;
 }

 public void setOutboundPort(int outboundPort) {
   this.outboundPort = outboundPort;
 }

 public void setPassword(String password) {
   this.password = password;
 }

 public void setScoreeport(String scoreeport) {
   this.scoreePort = scoreeport;
 }

 public void setSimOpCode(String simOpCode) {
   this.simOpCode = simOpCode;
 }

 public void setSipHost(String sipHost) {
   this.sipHost = sipHost;
 }

 public void setSpmptime(int spmpTime) {
   this.spmpTime = spmpTime;
 }

 public void setSsLPtime(int ssLPtime) {
   this.ssLPtime = ssLPtime;
 }

 public void setSslNewPortCount(int sslNewPortCount) {
   this.sslNewPortCount = sslNewPortCount;
 }

 public void setSslsockIncr(int sslsockIncr) {
   this.sslsockIncr = sslsockIncr;
 }

 public void setStunCount(int stunCount) {
   this.stunCount = stunCount;
 }

 public void setTcpNewportCount(int tcpNewportCount) {
   this.tcpNewportCount = tcpNewportCount;
 }

 public void setTcpPtime(int tcpPtime) {
   this.tcpPtime = tcpPtime;
 }

 public void setTcpSockIncre(int tcpSockIncre) {
   this.tcpSockIncre = tcpSockIncre;
 }

 public void setTransportMode(String transportMode) {
   this.transportMode = transportMode;
 }

 public void setUdpNewPortCount(int udpNewPortCount) {
   this.udpNewPortCount = udpNewPortCount;
 }

 public void setUdpPtime(String udpPtime) {
   this.udpPtime = udpPtime;
 }

 public void setUdpPtimeRange(String udpPtimeRange) {
   this.udpPtimeRange = udpPtimeRange;
 }

 public void setUdpSpNewPortCount(int udpSpNewPortCount) {
   this.udpSpNewPortCount = udpSpNewPortCount;
 }

 public void setUserName(String userName) {
   this.userName = userName;
 }

 public void setVad(boolean vad) {
   this.vad = vad;
 }
}
