/*
 * Stand-in for the JSR-120 interface javax.wireless.messaging.MessageConnection (see
 * Message.java): only the members the game calls. No implementation exists here, so
 * Connector.open("sms://...") fails and the game sees an unsent message.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
