/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.Message,
 * which no package registry serves. It carries only what the game calls. It stands for a phone
 * without SMS support: Connector.open("sms://...") fails in the emulator, so no message is sent.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
