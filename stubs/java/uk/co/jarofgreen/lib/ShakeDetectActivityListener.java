// Stand-in for the ShakeDetect library's listener.
package uk.co.jarofgreen.lib;

public interface ShakeDetectActivityListener {
    void shakeDetected();
}
