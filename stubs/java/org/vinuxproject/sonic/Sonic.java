// Hand-off for the Sonic Android wrapper: passes 16-bit little-endian PCM bytes to Debian's
// libsonic-java (sonic.Sonic), which does the speed and pitch change.
package org.vinuxproject.sonic;

public class Sonic {

    private final sonic.Sonic mSonic;

    public Sonic(int sampleRate, int numChannels) {
        mSonic = new sonic.Sonic(sampleRate, numChannels);
    }

    public void setPitch(float pitch) {
        mSonic.setPitch(pitch);
    }

    public void setSpeed(float speed) {
        mSonic.setSpeed(speed);
    }

    public void setRate(float rate) {
        mSonic.setRate(rate);
    }

    public void putBytes(byte[] buffer, int lenBytes) {
        mSonic.writeBytesToStream(buffer, lenBytes);
    }

    public void flush() {
        mSonic.flushStream();
    }

    public int availableBytes() {
        return mSonic.samplesAvailable() * 2 * mSonic.getNumChannels();
    }

    public int receiveBytes(byte[] ret, int lenBytes) {
        return mSonic.readBytesFromStream(ret, lenBytes);
    }
}
