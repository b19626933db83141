// Stand-in for the Wireless Messaging API (JSR 120) interface javax.wireless.messaging.Message,
// which no registry serves: the type MessageConnection passes; SendThread calls none of its members.
package javax.wireless.messaging;

public interface Message {
}
