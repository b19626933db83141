import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message (SMS) for the event screen (Effects.drawDialog2), which waits in its
 * "sending" state 1 until this thread sets Effects.dialogState to 2 (sent) or 3 (failed).
 **/
public class SendThread extends Thread {

	private String number;
	private String text;

	/**type is passed as 6 by the only caller; nothing shows its meaning and the send needs it not**/
	public SendThread(int type, String number, String text) {
		this.number = number;
		this.text = text;
	}

	public void run() {
		MessageConnection conn = null;

		try {
			conn = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			conn.send(message);
			Effects.dialogState = 2;
		} catch (Exception ex) {
			Effects.dialogState = 3;
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (Exception ex) {
				}
		}
	}
}
