/*
 * Runs a photo capture, naming and upload flow on MIDP screens. startCamera shows live video from
 * a capture player, and commandAction, keyed on command labels, takes a 160x120 PNG snapshot and
 * asks for a name of 4 to 16 characters. It then asks for a network, and on send it packs stored
 * credentials, the name and the image into payload and starts run on a new thread. run POSTs the
 * payload either through a proxy with the real host in a header or directly to the "photo"
 * setting. A 2xx response returns to the main screen; anything else reopens the network choice
 * with a discard command.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import calrarel.CalraRel;

public final class PhotoUploader implements Runnable, CommandListener {
	private Form form;
	private TextField nameField;
	private ChoiceGroup networkChoice;
	private Player player;
	private VideoControl videoControl = null;
	private byte[] photoData;
	private String photoName;
	private int networkIndex;
	/**
	 * Current step: 0 camera, 1 naming, 2 network choice; the back command in step 2 returns to
	 * naming.
	 */
	private byte state;
	/**
	 * Built on the UI thread in commandAction and read by run on the upload thread.
	 */
	private byte[] payload;

	static {
		CalraRel.classLoaded("af");
	}

	public final void startCamera() {
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
			if ((videoControl = (VideoControl) player.getControl("VideoControl")) != null) {
				form = new Form("\u62cd\u7167");
				Item item;
				(item = (Item) videoControl.initDisplayMode(0, null)).setLayout(3);
				form.append(item);
				form.addCommand(new Command("\u62cd\u7167", 4, 1));
				form.addCommand(new Command("\u8fd4\u56de", 2, 1));
				form.setCommandListener(this);
				ChatApp.setScreen(form);
				player.prefetch();
				player.start();
			}
			// When no VideoControl is available this call throws, so the catch closes the player,
			// returns to the main screen and adds a message.
			videoControl.setVisible(true);
		} catch (Exception e) {
			if (player != null)
				player.close();
			ChatApp.setScreen(ChatApp.instance);
			ChatApp.messages.addElement("<pmg>\u8c03\u7528\u7167\u50cf\u529f\u80fd\u5931\u8d25");
		}
		state = 0;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// The event is handled here only if CalraRel.previewCommandAction returns false and it
		// comes from the current form; the labels compared below must match those created for each
		// form exactly.
		if (!CalraRel.previewCommandAction(this, command, displayable) && displayable == form) {
			if ("\u8fd4\u56de".equals(command.getLabel())) {
				if (state == 2)
					showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", photoName);
				else {
					player.close();
					ChatApp.setScreen(ChatApp.instance);
				}
			} else if ("\u62cd\u7167".equals(command.getLabel())) {
				try {
					photoData = videoControl.getSnapshot("encoding=png&width=160&height=120");
					showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", photoName);
				} catch (MediaException e) {
					player.close();
					ChatApp.setScreen(ChatApp.instance);
					ChatApp.messages.addElement("<pmg>\u5bf9\u4e0d\u8d77\uff0c\u62cd\u7167\u5931\u8d25");
				}
			} else if ("\u786e\u5b9a".equals(command.getLabel())) {
				photoName = nameField.getString();
				// Only the lower bound is checked here, because the TextField itself caps names at
				// 16 characters.
				if (photoName.length() < 4)
					showNameForm("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uff01\uff01\uff01", photoName);
				else
					showNetworkChoice("\u8bf7\u9009\u62e9\u7f51\u7edc\u8fde\u63a5", 0, false);
			} else if ("\u53d1\u9001".equals(command.getLabel())) {
				networkIndex = networkChoice.getSelectedIndex();
				player.close();
				PhotoUploader uploader = this;
				String user = ChatApp.getSetting("usr");
				String pass = ChatApp.getSetting("pwd");
				// Payload layout: user UTF-8, byte 29, password UTF-8, byte 26, name UTF-8, byte
				// 0, image length low byte then high byte, then the image; for example 5000 =
				// 0x1388 gives 0x88, 0x13, and only the low 16 bits of the length are written.
				if (user != null && pass != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					try {
						stream.write(user.getBytes("UTF-8"));
						stream.write(29);
						stream.write(pass.getBytes("UTF-8"));
						stream.write(26);
						stream.write(uploader.photoName.getBytes("UTF-8"));
						stream.write(0);
						stream.write(uploader.photoData.length & 0xFF);
						stream.write(uploader.photoData.length >> 8 & 0xFF);
						stream.write(uploader.photoData);
						uploader.payload = stream.toByteArray();
						// The whole packed buffer is transformed in place by ChatApp.decrypt
						// before sending.
						ChatApp.decrypt(uploader.payload);
					} catch (Exception e) {
						uploader.payload = null;
					}
				} else
					uploader.payload = null;
				// loadProgress 1 marks the upload in progress; -1 is set when the flow ends here
				// without starting one.
				if (payload != null) {
					ChatApp.loadProgress = 1;
					new Thread(this).start();
				} else {
					ChatApp.loadProgress = -1;
					ChatApp.messages.addElement("<pmg>\u51c6\u5907\u6570\u636e\u51fa\u73b0\u9519\u8bef");
				}
				ChatApp.setScreen(ChatApp.instance);
			} else if ("\u653e\u5f03".equals(command.getLabel())) {
				ChatApp.loadProgress = -1;
				ChatApp.setScreen(ChatApp.instance);
			}
		}
	}

	private void showNameForm(String title, String text) {
		form = new Form("");
		// Maximum size 16 with constraints 0, which is ANY; the previous name is restored so a
		// re-prompt keeps the user's text.
		nameField = new TextField(title, "", 16, 0);
		if (text != null)
			nameField.setString(text);
		form.append(nameField);
		form.addCommand(new Command("\u786e\u5b9a", 4, 1));
		form.addCommand(new Command("\u8fd4\u56de", 2, 1));
		form.setCommandListener(this);
		ChatApp.setScreen(form);
		state = 1;
	}

	private void showNetworkChoice(String title, int selected, boolean allowDiscard) {
		form = new Form("");
		String[] choices = { "\u7f51\u7edcA", "\u7f51\u7edcB" };
		// Type 1 is EXCLUSIVE, and the two setSelectedIndex calls preselect the given network.
		networkChoice = new ChoiceGroup(title, 1, choices, null);
		networkChoice.setSelectedIndex(0, selected == 0);
		networkChoice.setSelectedIndex(1, selected == 1);
		form.append(networkChoice);
		form.addCommand(new Command("\u53d1\u9001", 4, 1));
		// On a retry after a failed send the camera is already closed, so a discard command that
		// ends the flow is offered.
		if (allowDiscard)
			form.addCommand(new Command("\u653e\u5f03", 2, 1));
		else
			form.addCommand(new Command("\u8fd4\u56de", 2, 1));
		form.setCommandListener(this);
		ChatApp.setScreen(form);
		state = 2;
	}

	public final void run() {
		String path;
		int slash;
		String host;
		// The "photo" setting is read as a seven-character scheme prefix followed by host and
		// path; host is the text from index 7 up to the first '/' at or after index 8, and the
		// path is the rest or "/" when there is none.
		if ((slash = (path = ChatApp.getSetting("photo")).indexOf("/", 8)) > 0)
			host = path.substring(7, slash);
		else
			host = path.substring(7);
		String url = new StringBuffer().append("http://10.0.0.172:80").append(slash > 0 ? path.substring(slash) : "/").toString();
		HttpConnection connection = null;
		OutputStream stream = null;
		ChatApp.loadProgress = 1;
		try {
			try {
				if (networkIndex == 0) {
					// Route through the gateway proxy, passing the real host in a header
					connection = (HttpConnection) Connector.open(url, 3, true);
					connection.setRequestProperty("X-Online-Host", host);
				} else
					connection = (HttpConnection) Connector.open(path, 3, true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("Pragma", "no-cache");
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setRequestProperty("accept", "text/plain");
				connection.setRequestProperty("Content-Length", new StringBuffer().append("").append(payload.length).toString());
				(stream = connection.openOutputStream()).write(payload);
				stream.close();
				int responseCode;
				// Only 2xx counts as success; other codes and any exception reopen the network
				// choice with the last selection, and the payload stays in place for another send.
				if ((responseCode = connection.getResponseCode()) >= 200 && responseCode < 300) {
					ChatApp.setScreen(ChatApp.instance);
					ChatApp.loadProgress = -1;
					ChatApp.messages.addElement("<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f");
				} else
					showNetworkChoice("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", networkIndex, true);
			} catch (Exception e) {
				e.printStackTrace();
				showNetworkChoice("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", networkIndex, true);
			}
		} finally {
			// Stream and connection are closed here whatever happened, and errors are ignored,
			// including a second close of a stream already closed after writing.
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {
			}
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("af");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
