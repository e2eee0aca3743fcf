package com.prirara.zeo.service;

// The binder interface of SipService; the screens bind it and call these.
interface ISipServiceInterface {
    void hangUp();
    void register(String userName, String password, String opcode, String sipConfig, String outbound,
            String sipHost, String registerParam, String transportMode, String track_id);
    void unRegister();
    void shutdown();
    void makeCall(String phoneNumber);
    void toggleBluetooth(boolean isOn);
    void speakerPhone(boolean isOn);
    boolean isActiveCall();
    int getActiveTime();
    void fetchOpcode(String fetchInput, String opcode);
    void fetchSmOut(String smOutAddress, String dohQuery);
    void fetchBalance(String balanceUrl);
    void mute(boolean isOn);
    void checkActiveCall();
    void loadSettings(String mparam, String udpPtimeRange, int udpNewPortCount, int udpSpNewPortCount,
            int ssLPtime, int sslsockIncr, int sslNewPortCount, int tcpPtime, int tcpSockIncre,
            int tcpNewportCount, boolean isstun, String simOpCode, String dbver, boolean vad,
            boolean altDp, int numSpNewPortCount, String opt);
    void init();
    void clearnotify();
}
