package com.prirara.zeo.media;

/**
 * An RTP packet (RFC 3550) over a byte buffer: a 12-byte header followed by the payload.
 */
public class RtpPacket {

    public byte[] packet;
    public int packetLength;

    public RtpPacket(byte[] buffer, int length) {
        packet = buffer;
        packetLength = length;
    }

    public byte[] getPacket() {
        return packet;
    }

    public int getLength() {
        return packetLength;
    }

    // 12 bytes plus 4 for each CSRC entry.
    public int getHeaderLength() {
        return 12 + 4 * (packet[0] & 0x0F);
    }

    public int getPayloadLength() {
        return packetLength - getHeaderLength();
    }

    public byte[] getPayload() {
        byte[] payload = new byte[getPayloadLength()];
        System.arraycopy(packet, getHeaderLength(), payload, 0, payload.length);
        return payload;
    }

    public void setPayloadType(int payloadType) {
        packet[1] = (byte) ((packet[1] & 0x80) | (payloadType & 0x7F));
    }

    public void setSequenceNumber(int sequenceNumber) {
        packet[2] = (byte) (sequenceNumber >> 8);
        packet[3] = (byte) sequenceNumber;
    }

    public void setTimestamp(long timestamp) {
        for (int i = 7; i >= 4; i--) {
            packet[i] = (byte) timestamp;
            timestamp >>= 8;
        }
    }

    /**
     * Writes the payload after a plain 12-byte header (version 2, no padding, extension or CSRC).
     */
    public void setPayload(byte[] payload, int length) {
        packet[0] = (byte) 0x80;
        System.arraycopy(payload, 0, packet, 12, length);
        packetLength = 12 + length;
    }
}
