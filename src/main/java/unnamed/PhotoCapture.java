/*
 * Lets the user take a photo with the camera and upload it: startCapture shows the viewfinder,
 * commandAction steps through snapshot, naming and network choice, and run posts the packed
 * payload on its own thread. state records the current screen (0 viewfinder, 1 name form, 2
 * network form) and decides where Back goes; each new form replaces form, and commands from any
 * other Displayable are ignored.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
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

/**
 * 照片采集和发送
 * 
 */
public final class PhotoCapture implements Runnable, CommandListener {
	private Form form;
	private TextField input;
	private ChoiceGroup networkChoice;
	private Player player;
	private VideoControl videoControl = null;
	private byte[] photoData;
	private String photoName;
	private int networkIndex;
	private byte state;
	private byte[] payload;
	
	static {
		CalraRel.classLoaded("ff");
	}
	
	public final void startCapture() {
        // Any failure closes the player and returns to the main canvas with an error message;
        // state is reset to 0 either way.
        try {
			// 开始拍照
			player = Manager.createPlayer("capture://video");
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");

			if (videoControl != null) {
				form = new Form("拍照");
				Item item = (Item) videoControl
						.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
				// 照片居中在容器中
				item.setLayout(Item.LAYOUT_CENTER);
				form.append(item);

				form.addCommand(new Command("拍照", Command.OK, 1));
				form.addCommand(new Command("返回", Command.BACK, 1));
				form.setCommandListener(this);
				MainCanvas.setScreen(form);
				player.prefetch();
				player.start();
			}
            videoControl.setVisible(true);
		} catch (Exception exception) {
			if (player != null) {
				player.close();
			}
			MainCanvas.setScreen(MainCanvas.instance);
			MainCanvas.messages.addElement("<pmg>调用照像功能失败");
		}
		state = 0;
	}

	public final void commandAction(Command command, Displayable disp) {
        if(CalraRel.previewCommandAction(this, command, disp)) return;
        if (disp == form) {
            if ("返回".equals(command.getLabel())) {
				// Back from the network form (state 2) returns to naming with the name kept; from
				// the viewfinder or name form it closes the camera.
				if (state == 2) {
					showNameForm("请为照片命名(4~16字)",
							photoName);
				} else {
					player.close();
					MainCanvas.setScreen(MainCanvas.instance);
				}
				return;
			}
			if ("拍照".equals(command.getLabel())) {
				try {
					String createString = "encoding=png&width=160&height=120";
					photoData = videoControl.getSnapshot(createString);
					showNameForm("请为照片命名(4~16字)",
							photoName);
					return;
				} catch (MediaException m) {
					player.close();
					MainCanvas.setScreen(MainCanvas.instance);
					MainCanvas.messages.addElement("<pmg>对不起，拍照失败");
					return;
				}
			} else if ("确定".equals(command.getLabel())) {
				photoName = input.getString();
				// Names under 4 characters re-show the form with a warning; the TextField itself
				// caps them at 16.
				if (photoName.length() < 4) {
					showNameForm("您输入的名字太短了(4~16字)！！！",
							photoName);
					return;
				}
				showNetworkForm("请选择网络连接", 0, false);
				return;
			} else if ("发送".equals(command.getLabel())) {
				networkIndex = networkChoice.getSelectedIndex();
				// The camera is closed before packing, so a failed send retries from the network
				// form without reopening it.
				player.close();
				// 开始创建要发送的数据
				String usrID = MainCanvas.getSetting("usr");
				String usrPwd = MainCanvas.getSetting("pwd");
				if ((usrID != null) && (usrPwd != null)) {
					// Payload: user and password in UTF-8 split by 0x1D, then 0x1A, the name, a 0
					// byte, the photo length low byte then high byte, then the PNG; 5000 bytes
					// gives 0x88, 0x13. Missing credentials or an encoding error leave payload
					// null.
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					try {
						data.write(usrID.getBytes("UTF-8"));
						data.write('\u001d');
						data.write(usrPwd.getBytes("UTF-8"));
						data.write(26);
						data.write(photoName.getBytes("UTF-8"));
						data.write(0);
						data.write(photoData.length & 0xFF);
						data.write((photoData.length >> 8) & 0xFF);
						data.write(photoData);
						payload = data.toByteArray();
						MainCanvas.decodeBytes(payload);
					} catch (Exception e) {
						payload = null;
					}
				} else {
					payload = null;
				}
				if (payload != null) {
					MainCanvas.progressState = 1;
					(new Thread(this)).start();
				} else {
					MainCanvas.progressState = -1;
					MainCanvas.messages
							.addElement("<pmg>准备数据出现错误");
				}
				MainCanvas.setScreen(MainCanvas.instance);
				return;
			} else if ("放弃".equals(command.getLabel())) {
				MainCanvas.progressState = -1;
				MainCanvas.setScreen(MainCanvas.instance);
			}
        }
    }

	private void showNameForm(String tip, String value) {
		final String caption = "";
		form = new Form(caption);
		final String label = tip;
		input = new TextField(label, "", 16, TextField.ANY);
		if (value != null)
			input.setString(value);
		form.append(input);
		form.addCommand(new Command("确定", Command.OK, 1));
		form.addCommand(new Command("返回", Command.BACK, 1));
		form.setCommandListener(this);
		MainCanvas.setScreen(form);
		state = 1;
	}

	/**
	 * flag true marks the retry after a failed send: the back command becomes give up, and
	 * selectedItem restores the last network.
	 */
	private void showNetworkForm(String tip, int selectedItem, boolean flag) {
		form = new Form("");
		String[] arry = new String[2];
		arry[0] = "网络A";
		arry[1] = "网络B";
		networkChoice = new ChoiceGroup(tip,
				Choice.EXCLUSIVE, arry, null);
		networkChoice.setSelectedIndex(0, selectedItem == 0);
		networkChoice.setSelectedIndex(1, selectedItem == 1);
		form.append(networkChoice);

		form.addCommand(new Command("发送", Command.OK, 1));

		if (flag) {
			form.addCommand(new Command("放弃", Command.BACK, 1));
		} else {
			form.addCommand(new Command("返回", Command.BACK, 1));
		}
		form.setCommandListener(this);
		MainCanvas.setScreen(form);
		state = 2;
	}

	public final void run() {
		OutputStream os = null;
		HttpConnection httpConn = null;
		String photoNetworkStr = MainCanvas.getSetting("photo");
		int sidx = photoNetworkStr.indexOf("/", 8);
		String host;
		if (sidx > 0) {
			host = photoNetworkStr.substring(7, sidx);
		} else {
			host = photoNetworkStr.substring(7);
		}
		String url = "http://10.0.0.172" + ":80"
				+ (sidx > 0 ? photoNetworkStr.substring(sidx) : "/");
		try {
			MainCanvas.progressState = 1;
			// Network 0 connects to a fixed address on port 80 with the path and names the real
			// host in X-Online-Host; network 1 opens the setting's URL directly.
			if (networkIndex == 0) {
				httpConn = (HttpConnection) Connector.open(url,
						Connector.READ_WRITE, true);
				httpConn.setRequestProperty("X-Online-Host", host);
			} else {
				httpConn = (HttpConnection) Connector.open(
						photoNetworkStr, Connector.READ_WRITE, true);
			}
			httpConn.setRequestMethod(HttpConnection.POST);
			httpConn.setRequestProperty("Connection", "close");
			httpConn.setRequestProperty("Pragma", "no-cache");
			httpConn.setRequestProperty("Content-Type",
					"application/octet-stream");
			httpConn.setRequestProperty("accept", "text/plain");
			httpConn.setRequestProperty("Content-Length", "" + payload.length);
			// 打开输出流发送数据
			os = httpConn.openOutputStream();
			os.write(payload);
			os.close();
			// 接收服务器端发回的响应
			int rc = httpConn.getResponseCode();
			// Only 2xx responses count as success; any other code or exception reshows the network
			// form for a retry, keeping the chosen network.
			if (rc >= 200 && rc < 300) {
				MainCanvas.setScreen(MainCanvas.instance);
				MainCanvas.progressState = -1;
				MainCanvas.messages.addElement("<pmg>照片发送成功");
			} else {
				showNetworkForm("发送失败，请重新选择网络",
						networkIndex, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showNetworkForm("发送失败，请重新选择网络", networkIndex,
					true);
		} finally {
			// Both closes are attempted separately with errors ignored, so one failing does not
			// skip the other.
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
			}
			try {
				if (httpConn != null)
					httpConn.close();
			} catch (Exception e) {
			}
		}
	}
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ff");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
