// Stand-in for the Wireless Messaging API (JSR 120) interface javax.wireless.messaging.TextMessage,
// which no registry serves: only the member SendThread calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
