/*
 * Captures a camera snapshot and sends it by HTTP POST. The steps run as a chain of forms: camera
 * view, then naming, then network choice, and mode records which one is current. commandAction
 * handles the form commands by their labels. On "发送" it builds a byte payload from stored
 * settings, the name and the PNG, then starts run on a new thread. run posts the payload directly
 * or through a fixed gateway, depending on networkIndex. If the post fails, it shows the network
 * form again with a give-up option.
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

public final class PhotoUpload implements Runnable, CommandListener {

    /**
     * Replaced by each new screen; commandAction ignores commands from any other Displayable.
     */
    private Form form;
    private TextField inputField;
    private ChoiceGroup networkChoice;

    private Player player;
    private VideoControl videoControl;
    private byte[] photoData; // 拍得的 PNG 数据
    private String photoName;
    /**
     * Copied from the choice when sending, and read by run to choose between a direct or gateway
     * connection.
     */
    private int networkIndex;
    private byte mode; // 0 拍照 / 1 命名 / 2 选择网络
    private byte[] payload; // HTTP POST body

    static {
        CalraRel.classLoaded("cp");
    }

    public PhotoUpload() {
        super();
        this.videoControl = null;
    }

    // -------------------------
    // 启动摄像头
    // -------------------------
    public final void startCamera() {
        try {
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            // The camera form is built only if the player offers a VideoControl.
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");

            if (this.videoControl != null) {
                this.form = new Form("拍照");

                // Mode 0 is USE_GUI_PRIMITIVE, which returns an Item that can be added to a Form.
                Item item = (Item) this.videoControl.initDisplayMode(
                        0,
                        null);

                // Layout 3 is LAYOUT_CENTER.
                item.setLayout(3);
                this.form.append(item);

                // Type 4 is SCREEN and type 2 is BACK; commandAction tells them apart only by
                // label.
                this.form.addCommand(new Command("拍照", 4, 1));
                this.form.addCommand(new Command("返回", 2, 1));
                this.form.setCommandListener(this);

                GameCanvas.setScreen(this.form);
                // The player is prefetched and started after its form is shown.
                this.player.prefetch();
                this.player.start();
            }

            this.videoControl.setVisible(true);

        } catch (Exception e) {
            // On any failure the player is closed, the game canvas is restored and a message is
            // queued.
            if (this.player != null) {
                this.player.close();
            }
            GameCanvas.setScreen(GameCanvas.instance);
            GameCanvas.messages.addElement("<pmg>调用照像功能失败");
        }

        this.mode = (byte) 0;
    }

    // -------------------------
    // 命令处理
    // -------------------------
    public final void commandAction(Command cmd, Displayable disp) {

        // Any command that previewCommandAction handles is not processed here.
        if (CalraRel.previewCommandAction(this, cmd, disp))
            return;

        if (disp != this.form)
            return;

        if ("返回".equals(cmd.getLabel())) {
            // From the network form, "返回" goes back to naming with the earlier name. From the
            // camera or naming form, it closes the player and leaves.
            if (this.mode == 2) {
                showNameForm("请为照片命名(4~16字)", this.photoName);
                return;
            }
            this.player.close();
            GameCanvas.setScreen(GameCanvas.instance);
            return;
        }

        if ("拍照".equals(cmd.getLabel())) {
            try {
                // Requests a 160x120 PNG snapshot.
                this.photoData = this.videoControl
                        .getSnapshot("encoding=png&width=160&height=120");
                showNameForm("请为照片命名(4~16字)", this.photoName);
            } catch (MediaException e) {
                this.player.close();
                GameCanvas.setScreen(GameCanvas.instance);
                GameCanvas.messages.addElement("<pmg>对不起，拍照失败");
            }
            return;
        }

        if ("确定".equals(cmd.getLabel())) {
            this.photoName = this.inputField.getString();

            // The TextField allows at most 16 characters, so a name is 4 to 16 characters long.
            if (this.photoName.length() < 4) {
                showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
                return;
            }

            // 进入网络选择
            showNetworkForm("请选择网络连接", 0, false);
            return;
        }

        if ("发送".equals(cmd.getLabel())) {
            this.networkIndex = this.networkChoice.getSelectedIndex();
            // The camera is released before sending, so a failed upload goes back only to the
            // network form, which offers "放弃".
            this.player.close();

            // ------- build payload -------
            String id = GameCanvas.getSetting("usr");
            String password = GameCanvas.getSetting("pwd");

            // Without both stored settings no payload is built and only an error message is shown.
            if (id == null || password == null) {
                this.payload = null;
            } else {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try {
                    // Layout: id, byte 29, password, byte 26, name, byte 0, a two-byte length,
                    // then the PNG, all UTF-8 text.
                    buf.write(id.getBytes("UTF-8"));
                    buf.write(29);

                    buf.write(password.getBytes("UTF-8"));
                    buf.write(26);

                    buf.write(this.photoName.getBytes("UTF-8"));
                    buf.write(0);

                    // Only the low 16 bits of the length are written, low byte first: 5000 gives
                    // 0x88 then 0x13.
                    buf.write(this.photoData.length & 0xFF);
                    buf.write(this.photoData.length >> 8 & 0xFF);

                    buf.write(this.photoData);
                    this.payload = buf.toByteArray();
                    // xorChain is applied to the finished payload array in place, before any
                    // upload.
                    GameCanvas.xorChain(this.payload);
                } catch (Exception e) {
                    this.payload = null;
                }
            }
            // ------- build payload end -------

            if (this.payload != null) {
                // The game canvas returns at once while the upload runs on its own thread.
                GameCanvas.loadProgress = 1;
                (new Thread(this)).start();
            } else {
                GameCanvas.loadProgress = -1;
                GameCanvas.messages.addElement("<pmg>准备数据出现错误");
            }

            GameCanvas.setScreen(GameCanvas.instance);
            return;
        }

        if ("放弃".equals(cmd.getLabel())) {
            GameCanvas.loadProgress = -1;
            GameCanvas.setScreen(GameCanvas.instance);
            return;
        }
    }

    // -------------------------
    // 内部辅助：显示命名表单
    // -------------------------
    private void showNameForm(String title, String defaultValue) {
        this.form = new Form("");
        // Constraint 0 is ANY.
        this.inputField = new TextField(title, "", 16, 0);

        if (defaultValue != null)
            this.inputField.setString(defaultValue);

        this.form.append(this.inputField);
        this.form.addCommand(new Command("确定", 4, 1));
        this.form.addCommand(new Command("返回", 2, 1));
        this.form.setCommandListener(this);

        GameCanvas.setScreen(this.form);
        this.mode = (byte) 1;
    }

    // -------------------------
    // 内部辅助：显示网络选择表单
    // -------------------------
    private void showNetworkForm(String title, int selectedIndex, boolean allowGiveUp) {
        this.form = new Form("");

        String[] items = new String[] {
                "网络A",
                "网络B"
        };

        // Type 1 is EXCLUSIVE; the two calls below select only the entry at selectedIndex.
        this.networkChoice = new ChoiceGroup(title, 1, items, null);
        this.networkChoice.setSelectedIndex(0, selectedIndex == 0);
        this.networkChoice.setSelectedIndex(1, selectedIndex == 1);
        this.form.append(this.networkChoice);

        this.form.addCommand(new Command("发送", 4, 1));

        // A retry form offers "放弃" instead of "返回".
        if (allowGiveUp) {
            this.form.addCommand(new Command("放弃", 2, 1));
        } else {
            this.form.addCommand(new Command("返回", 2, 1));
        }

        this.form.setCommandListener(this);

        GameCanvas.setScreen(this.form);
        this.mode = (byte) 2;
    }

    // -------------------------
    // 上传线程
    // -------------------------
    public final void run() {
        String photoUrl;
        String host;
        int pathStart;

        if ((pathStart = (photoUrl = GameCanvas.getSetting("photo"))
                .indexOf("/", 8)) > 0) {
            host = photoUrl.substring(7, pathStart);
        } else {
            host = photoUrl.substring(7);
        }

        // 网络A 走 10.0.0.172 网关，通过 X-Online-Host 指定真实主机
        String proxyUrl = "http://10.0.0.172:80" +
                (pathStart > 0 ? photoUrl.substring(pathStart) : "/");

        HttpConnection conn = null;
        OutputStream out = null;
        GameCanvas.loadProgress = 1;

        try {
            if (this.networkIndex == 0) {
                // Mode 3 is READ_WRITE and the last argument asks for timeout exceptions. Network
                // 0 connects to the gateway, and X-Online-Host carries the host parsed above.
                conn = (HttpConnection) Connector.open(proxyUrl, 3, true);
                conn.setRequestProperty("X-Online-Host", host);
            } else {
                conn = (HttpConnection) Connector.open(photoUrl, 3, true);
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("accept", "text/plain");
            // The length is set explicitly because the whole body is known before writing.
            conn.setRequestProperty("Content-Length", "" + this.payload.length);

            out = conn.openOutputStream();
            out.write(this.payload);
            out.close();

            int code;
            // Only a 2xx status counts as success; any other status or exception shows the network
            // form again with the previous choice.
            if ((code = conn.getResponseCode()) >= 200 && code < 300) {
                GameCanvas.setScreen(GameCanvas.instance);
                GameCanvas.loadProgress = -1;
                GameCanvas.messages.addElement("<pmg>照片发送成功");
            } else {
                // 给玩家重新选择网络机会
                showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
        } finally {
            // out was already closed after writing, and any exception from closing it a second
            // time is ignored.
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cp");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
