// Stand-in for the Wireless Messaging API (JSR 120) interface javax.wireless.messaging.MessageConnection,
// which no registry serves: only the members SendThread calls. No class here implements it, so on this
// host Connector.open("sms://...") finds no SMS service and the send fails.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
