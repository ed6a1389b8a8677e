/*
 * Stand-in for the JSR-120 interface javax.wireless.messaging.TextMessage (see Message.java):
 * only the member the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
