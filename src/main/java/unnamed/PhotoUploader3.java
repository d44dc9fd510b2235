/*
 * Takes the user through a camera snapshot, naming the photo and choosing one of two network
 * routes, then uploads it over HTTP on a background thread. startCamera shows a live viewfinder
 * form. commandAction, driven by command labels on the current form, moves through the snapshot,
 * the name form (uploadState 1) and the network form (uploadState 2). On "发送", the stored user and
 * password settings, the name and the snapshot bytes are packed into payload. run() then POSTs the
 * payload through the proxy setting or straight to the photo URL, and on failure it reopens the
 * network form.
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
 * 照片上传器 - 处理拍照和上传功能
 */
public final class PhotoUploader3 implements Runnable, CommandListener {

    // UI组件
    private Form form;
    private TextField nameField;
    private ChoiceGroup networkChoice;

    // 摄像头
    private Player camera;
    private VideoControl videoControl = null;

    // 照片数据
    private byte[] photoData;

    private String photoName;
    private int networkIndex;    // 0=网络A, 1=网络B
    private byte uploadState;         // 0=拍照, 1=命名, 2=选择网络
    private byte[] payload;

    static {
        CalraRel.classLoaded("dx");
    }

    // ================== 摄像头拍照 ==================
    /**
     * 启动摄像头准备拍照
     */
    public final void startCamera() {
        try {
            camera = Manager.createPlayer("capture://video");
            camera.realize();
            videoControl = (VideoControl) camera.getControl("VideoControl");
            if (videoControl != null) {
                form = new Form("拍照");
                Item videoItem;
                videoItem = (Item) videoControl.initDisplayMode(0, null);
                videoItem.setLayout(Item.LAYOUT_CENTER);
                form.append(videoItem);

                form.addCommand(new Command("拍照", Command.OK, 1));
                form.addCommand(new Command("返回", Command.BACK, 1));
                form.setCommandListener(this);
                MainScreen.setScreen(form);

                camera.prefetch();
                camera.start();
            }
            videoControl.setVisible(true);
        } catch (Exception e) {
            if (camera != null) camera.close();
            MainScreen.setScreen(MainScreen.instance);
            MainScreen.messageQueue.addElement("<pmg>调用照像功能失败");
        }
        // uploadState is reset to 0 whether or not the camera started.
        uploadState = 0;
    }

    /**
     * 命令动作处理
     */
    public final void commandAction(Command cmd, Displayable disp) {
        // 先交给 CalraRel 预处理
        if (CalraRel.previewCommandAction(this, cmd, disp)) {
            return;
        }

        // Only commands from the current form are handled. Each step builds a new form, so
        // commands from an older form are ignored.
        if (disp == form) {
            if ("返回".equals(cmd.getLabel())) {
                // Back from the network form returns to naming with the last name. From the
                // viewfinder or the name form, Back closes the camera and leaves.
                if (uploadState == 2) {
                    showNameForm("请为照片命名(4~16字)", photoName);
                    return;
                }
                camera.close();
                MainScreen.setScreen(MainScreen.instance);
            } else if ("拍照".equals(cmd.getLabel())) {
                try {
                    photoData = videoControl.getSnapshot("encoding=png" + "&width=" + 160
                            +
                            "&height=" + 120
                    );
                    showNameForm("请为照片命名(4~16字)", photoName);
                } catch (MediaException e) {
                    camera.close();
                    MainScreen.setScreen(MainScreen.instance);
                    MainScreen.messageQueue.addElement("<pmg>对不起，拍照失败");
                }
            } else if ("确定".equals(cmd.getLabel())) {
                photoName = nameField.getString();
                // Only the minimum of 4 is checked here, since the text field itself caps input at
                // 16 characters.
                if (photoName.length() < 4) {
                    showNameForm("您输入的名字太短了(4~16字)！！！", photoName);
                    return;
                }
                showNetworkForm("请选择网络连接", 0, false);
            } else if ("发送".equals(cmd.getLabel())) {
                networkIndex = networkChoice.getSelectedIndex();
                camera.close();
                PhotoUploader3 self = this;
                String user = MainScreen.getSetting("usr");
                String password = MainScreen.getSetting("pwd");
                if (user == null || password == null) {
                    self.payload = null;
                } else {
                    // Layout: user in UTF-8, byte 29, password in UTF-8, byte 26, name in UTF-8,
                    // byte 0, the photo length as two little-endian bytes, then the photo bytes. A
                    // 3000-byte photo writes 0xB8 then 0x0B (3000 = 11*256+184). Lengths of 65536
                    // or more lose their high bits.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        buffer.write(user.getBytes("UTF-8"));
                        buffer.write(29);
                        buffer.write(password.getBytes("UTF-8"));
                        buffer.write(26);
                        buffer.write(self.photoName.getBytes("UTF-8"));
                        buffer.write(0);
                        buffer.write(self.photoData.length & 255);
                        buffer.write(self.photoData.length >> 8 & 255);
                        buffer.write(self.photoData);
                        self.payload = buffer.toByteArray();
                        // The finished buffer is passed to MainScreen.decodeChain before the
                        // upload starts.
                        MainScreen.decodeChain(self.payload);
                    } catch (Exception e) {
                        self.payload = null;
                    }
                }

                // A null payload, from missing credentials or a build error, skips the upload
                // thread and shows an error instead.
                if (payload != null) {
                    MainScreen.loadState = 1;
                    new Thread(this).start();
                } else {
                    MainScreen.loadState = -1;
                    MainScreen.messageQueue.addElement("<pmg>准备数据出现错误");
                }
                MainScreen.setScreen(MainScreen.instance);
            } else if ("放弃".equals(cmd.getLabel())) {
                MainScreen.loadState = -1;
                MainScreen.setScreen(MainScreen.instance);
            }
        }
    }

    // ================== 表单显示 ==================
    /**
     * 显示照片命名表单
     */
    private void showNameForm(String title, String defaultName) {
        form = new Form("");
        nameField = new TextField(title, "", 16, TextField.ANY);
        if (defaultName != null) {
            nameField.setString(defaultName);
        }
        form.append(nameField);
        form.addCommand(new Command("确定", Command.OK, 1));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        MainScreen.setScreen(form);
        uploadState = 1;
    }

    /**
     * 显示网络选择表单
     */
    private void showNetworkForm(String title, int defaultIndex, boolean showDiscard) {
        // defaultIndex picks the preselected route. showDiscard replaces Back with "放弃", which is
        // used after a failed send so that leaving ends the flow with loadState -1 instead of
        // returning to naming.
        form = new Form("");
        String[] networks = {"网络A", "网络B"};
        networkChoice = new ChoiceGroup(title, Choice.EXCLUSIVE, networks, null);
        networkChoice.setSelectedIndex(0, defaultIndex == 0);
        networkChoice.setSelectedIndex(1, defaultIndex == 1);
        form.append(networkChoice);
        form.addCommand(new Command("发送", Command.OK, 1));
        if (showDiscard) {
            form.addCommand(new Command("放弃", Command.BACK, 1));
        } else {
            form.addCommand(new Command("返回", Command.BACK, 1));
        }
        form.setCommandListener(this);
        MainScreen.setScreen(form);
        uploadState = 2;
    }

    // ================== 网络上传线程 ==================
    /**
     * 线程入口 - 执行上传
     */
    public final void run() {
        int index = 0;
        HttpConnection conn = null;
        OutputStream out = null;
        String photoUrl = MainScreen.getSetting("photo");
        String hostHeader;
        if ((index = photoUrl.indexOf("/", 8)) > 0) {
            hostHeader = photoUrl.substring(7, index);
        } else {
            hostHeader = photoUrl.substring(7);
        }
        index = photoUrl.indexOf("/", 8);
        String testUrl = MainScreen.getSetting("proxy") + (index > 0 ? photoUrl.substring(index) : "");

        MainScreen.loadState = 1;
        try {
            // 打开连接
            if (networkIndex == 0) {  // 网络A
                // Network A connects to the proxy and names the real host in X-Online-Host.
                // Network B opens the photo URL directly.
                conn = (HttpConnection) Connector.open(testUrl, Connector.READ_WRITE, true);
                conn.setRequestProperty("X-Online-Host", hostHeader);
            } else {  // 网络B
                conn = (HttpConnection) Connector.open(photoUrl, Connector.READ_WRITE, true);
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("accept", "text/plain");
            conn.setRequestProperty("Content-Length", "" + payload.length);

            // 发送数据
            out = conn.openOutputStream();
            out.write(payload);
            out.close();

            // 检查响应
            int responseCode = conn.getResponseCode();
            // Any 2xx code counts as success. Other codes and any exception reopen the network
            // form with the route just used preselected and "放弃" offered.
            if (responseCode >= 200 && responseCode < 300) {
                MainScreen.setScreen(MainScreen.instance);
                MainScreen.loadState = -1;
                MainScreen.messageQueue.addElement("<pmg>照片发送成功");
            } else {
                showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
        } finally {
            // out was already closed after writing, so errors from closing again are ignored. conn
            // is closed on every path.
            try {
                if (out != null) out.close();
            } catch (Exception ex) {
            }
            try {
                if (conn != null) conn.close();
            } catch (Exception ex) {
            }
        }
    }

    // ================== 静态初始化 ==================
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dx");
    }

    // ================== 静态清理 ==================
    public static void staticSuperCleaningRoutine() {
    }
}
