/*
 * Holds the access operation AccessView is running; Stop means idle.
 */
package reader.api.blue.demo.type;

public enum AccessActionType {
    Stop,
    Lock,
    PermaLock,
    Unlock,
    Kill
}
