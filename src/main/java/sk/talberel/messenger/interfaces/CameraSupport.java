/*
 * Contract for camera implementations that can be opened and closed.
 */
package sk.talberel.messenger.interfaces;

public interface CameraSupport {
    void openCamera();
    void close();
}
