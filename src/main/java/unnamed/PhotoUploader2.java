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

public final class PhotoUploader2
implements Runnable, CommandListener {
    private TextField nameField;
    private Form form;
    private Player player;
    private VideoControl videoControl = null;
    private byte[] photoData;
    private String photoName;
    private ChoiceGroup networkChoice;
    private int selectedNetwork;
    private byte step;
    private byte[] payload;

    public final void startCamera() {
        try {
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.videoControl = (VideoControl)this.player.getControl("VideoControl");
            if (this.videoControl != null) {
                Item item;
                this.form = new Form("拍照");
                (item = (Item)this.videoControl.initDisplayMode(0, null)).setLayout(3);
                this.form.append(item);
                this.form.addCommand(new Command("拍照", 4, 1));
                this.form.addCommand(new Command("返回", 2, 1));
                this.form.setCommandListener(this);
                RpgCanvas.showDisplayable(this.form);
                this.player.prefetch();
                this.player.start();
            }
            this.videoControl.setVisible(true);
        }
        catch (Exception e) {
            if (this.player != null) {
                this.player.close();
            }
            RpgCanvas.showDisplayable(RpgCanvas.instance);
            RpgCanvas.messages.addElement("<pmg>调用照像功能失败");
        }
        this.step = 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (CalraRel.previewCommandAction(this, command, displayable)) return;
        if (displayable != this.form) return;
        if ("返回".equals(command.getLabel())) {
            if (this.step == 2) {
                this.showNameForm("请为照片命名(4~16字)", this.photoName);
                return;
            }
            this.player.close();
            RpgCanvas.showDisplayable(RpgCanvas.instance);
            return;
        }
        if ("拍照".equals(command.getLabel())) {
            try {
                this.photoData = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
                this.showNameForm("请为照片命名(4~16字)", this.photoName);
                return;
            }
            catch (MediaException e) {
                this.player.close();
                RpgCanvas.showDisplayable(RpgCanvas.instance);
                RpgCanvas.messages.addElement("<pmg>对不起，拍照失败");
                return;
            }
        }
        if ("确定".equals(command.getLabel())) {
            this.photoName = this.nameField.getString();
            if (this.photoName.length() < 4) {
                this.showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
                return;
            }
            this.showNetworkForm("请选择网络连接", 0, false);
            return;
        }
        if ("发送".equals(command.getLabel())) {
            this.selectedNetwork = this.networkChoice.getSelectedIndex();
            this.player.close();
            String user = RpgCanvas.getSetting("usr");
            String password = RpgCanvas.getSetting("pwd");
            if (user == null || password == null) {
                this.payload = null;
            } else {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    byteArrayOutputStream.write(user.getBytes("UTF-8"));
                    byteArrayOutputStream.write(29);
                    byteArrayOutputStream.write(password.getBytes("UTF-8"));
                    byteArrayOutputStream.write(26);
                    byteArrayOutputStream.write(this.photoName.getBytes("UTF-8"));
                    byteArrayOutputStream.write(0);
                    byteArrayOutputStream.write(this.photoData.length & 255);
                    byteArrayOutputStream.write(this.photoData.length >> 8 & 255);
                    byteArrayOutputStream.write(this.photoData);
                    this.payload = byteArrayOutputStream.toByteArray();
                    RpgCanvas.decrypt(this.payload);
                }
                catch (Exception e) {
                    this.payload = null;
                }
            }
            if (this.payload != null) {
                RpgCanvas.waitState = 1;
                new Thread(this).start();
            } else {
                RpgCanvas.waitState = -1;
                RpgCanvas.messages.addElement("<pmg>准备数据出现错误");
            }
            RpgCanvas.showDisplayable(RpgCanvas.instance);
            return;
        }
        if (!"放弃".equals(command.getLabel())) return;
        RpgCanvas.waitState = -1;
        RpgCanvas.showDisplayable(RpgCanvas.instance);
    }

    private void showNameForm(String label, String text) {
        this.form = new Form("");
        this.nameField = new TextField(label, "", 16, 0);
        if (text != null) {
            this.nameField.setString(text);
        }
        this.form.append(this.nameField);
        this.form.addCommand(new Command("确定", 4, 1));
        this.form.addCommand(new Command("返回", 2, 1));
        this.form.setCommandListener(this);
        RpgCanvas.showDisplayable(this.form);
        this.step = 1;
    }

    private void showNetworkForm(String label, int selected, boolean retry) {
        this.form = new Form("");
        String[] networks = new String[]{"网络A", "网络B"};
        this.networkChoice = new ChoiceGroup(label, 1, networks, null);
        this.networkChoice.setSelectedIndex(0, selected == 0);
        this.networkChoice.setSelectedIndex(1, selected == 1);
        this.form.append(this.networkChoice);
        this.form.addCommand(new Command("发送", 4, 1));
        if (retry) {
            this.form.addCommand(new Command("放弃", 2, 1));
        } else {
            this.form.addCommand(new Command("返回", 2, 1));
        }
        this.form.setCommandListener(this);
        RpgCanvas.showDisplayable(this.form);
        this.step = 2;
    }

    public final void run() {
        OutputStream outputStream = null;
        HttpConnection httpConnection = null;
        String photoUrl = RpgCanvas.getSetting("photo");
        String host = null;
        int slash = photoUrl.indexOf("/", 8);
        if (slash > 0) {
            host = photoUrl.substring(7, slash);
        } else {
            host = photoUrl.substring(7);
        }
        // network A goes through the gateway proxy with the real host in X-Online-Host
        String proxyUrl = "http://10.0.0.172:80" + (slash > 0 ? photoUrl.substring(slash) : "/");
        RpgCanvas.waitState = 1;
        try {
            if (this.selectedNetwork == 0) {
                httpConnection = (HttpConnection)Connector.open(proxyUrl, 3, true);
                httpConnection.setRequestProperty("X-Online-Host", host);
            } else {
                httpConnection = (HttpConnection)Connector.open(photoUrl, 3, true);
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Connection", "close");
            httpConnection.setRequestProperty("Pragma", "no-cache");
            httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
            httpConnection.setRequestProperty("accept", "text/plain");
            httpConnection.setRequestProperty("Content-Length", "" + this.payload.length);
            (outputStream = httpConnection.openOutputStream()).write(this.payload);
            outputStream.close();
            int responseCode = httpConnection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                RpgCanvas.showDisplayable(RpgCanvas.instance);
                RpgCanvas.waitState = -1;
                RpgCanvas.messages.addElement("<pmg>照片发送成功");
            } else {
                this.showNetworkForm("发送失败，请重新选择网络", this.selectedNetwork, true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            this.showNetworkForm("发送失败，请重新选择网络", this.selectedNetwork, true);
        }
        finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
            }
            catch (Exception e) {}
        }
    }

    static {
        CalraRel.classLoaded("bh");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bh");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
