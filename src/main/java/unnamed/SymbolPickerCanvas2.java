/*
 * Asks for text in a TextBox or in a Form with a TextField, and on confirm sends buffer plus the
 * filtered input to GameScreen.queueMessage. When emoticons are allowed, a second command switches
 * to this canvas, which shows a two-page 3x3 icon grid. Keys 1 to 9 append the matching firstList
 * entry in braces to the input. Set title, text, maxLength, constraints and useTextBox before
 * showInput, because the key and command handlers read the widget it builds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class SymbolPickerCanvas2 extends Canvas implements CommandListener, PublicKeys {
   public String title;
   public String text;
   public int maxLength = 32;
   public int constraints;
   public String buffer;
   public boolean emoticonsAllowed = false;
   public Form form;
   public TextField textField;
   private int page;
   /**
    * Chooses between a full-screen TextBox and a Form holding a TextField; every handler below
    * branches on it.
    */
   public boolean useTextBox;
   public TextBox textBox;
   static {
      CalraRel.classLoaded("v");
   }

   public SymbolPickerCanvas2() {
      this.buffer = "";
   }

   public final void showInput() {
      if (this.useTextBox) {
         this.textBox = new TextBox(this.title, this.text, this.maxLength, this.constraints);
         this.textBox.addCommand(new Command("确定", 4, 1));
         // Offered only when constraints is 0, TextField.ANY with no modifier flags, so restricted
         // inputs get no picker.
         if (this.constraints == 0 && this.emoticonsAllowed) {
            this.textBox.addCommand(new Command("表情", 2, 2));
         }

         this.textBox.setCommandListener(this);
         GameScreen.setScreen(this.textBox);
      } else {
         this.textField = new TextField(this.title, this.text, this.maxLength, this.constraints);
         this.form = new Form("");
         this.form.append(this.textField);
         this.form.addCommand(new Command("确定", 4, 1));
         if (this.constraints == 0 && this.emoticonsAllowed) {
            this.form.addCommand(new Command("表情", 2, 2));
         }

         this.form.setCommandListener(this);
         GameScreen.setScreen(this.form);
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      // If CalraRel.previewCommandAction returns true, the command counts as handled and nothing
      // below runs.
      if(calrarel.CalraRel.previewCommandAction(this, command, displayable)) {
         return;
      }

      if (displayable == this.form || displayable == this.textBox) {
         // Commands are told apart by label text, so these labels must match the ones given in
         // showInput.
         if ("确定".equals(command.getLabel())) {
            GameScreen.setScreen(GameScreen.instance);
            String input;
            if (this.useTextBox) {
               input = this.textBox.getString();
            } else {
               input = this.textField.getString();
            }

            // drop control characters from the entered text
            StringBuffer filtered = new StringBuffer();

            int i;
            for (i = 0; i < input.length(); ++i) {
               if (input.charAt(i) >= ' ') {
                  filtered.append(input.charAt(i));
               }
            }

            GameScreen.queueMessage(this.buffer + filtered.toString());
         } else if ("表情".equals(command.getLabel())) {
            GameScreen.setScreen(this);
            this.repaint();
         }
      }

   }

   public final void paint(Graphics graphics) {
      // The box is 100 px wide and at most 100 px tall. For example, height 100 and fontHeight 16
      // give rows of (100 - 16 - 8) / 3 = 25 px, and a 176 px wide screen puts left at 38.
      int boxHeight = 100 > this.getHeight()?this.getHeight():100;
      int rowHeight = (boxHeight - GameScreen.fontHeight - 8) / 3;
      int left = (this.getWidth() - 100) / 2;
      int top = (this.getHeight() - boxHeight) / 2;
      graphics.setColor(16777215);
      graphics.fillRect(left, top, 100, boxHeight);
      graphics.setColor(0);
      graphics.drawRect(left, top, 99, boxHeight - 1);
      graphics.fillRect(left + 2, top + 2, 96, GameScreen.fontHeight);
      graphics.setColor(16777215);
      // Anchor 17 is HCENTER | TOP, which centres the title in the black bar.
      graphics.drawString("按数字键选择", this.getWidth() / 2, top, 17);
      graphics.setColor(0);
      int y = top + 4 + GameScreen.fontHeight;

      // 3x3 grid of icons, selected with keys 1-9
      for (int row = 0; row < 3; ++row) {
         int x = left + 2;

         for (int col = 0; col < 3; ++col) {
            // Each cell is 33 px wide: the digit sits at x with anchor TOP | LEFT, and the icon
            // sits 10 px to its right. Three cells span 99 of the 100 px.
            graphics.setClip(x, y, 33, rowHeight);
            graphics.drawString(String.valueOf(row * 3 + col + 1), x, y, 20);
            x += 10;
            // The icon index is page * 9 plus the cell number, so page 0 shows 0 to 8 and page 1
            // shows 9 to 17.
            GameScreen.drawIcon(graphics, x, y, this.page * 9 + row * 3 + col);
            x += 23;
         }

         y += rowHeight;
      }

      GameScreen.drawSmallIcon(graphics, left + 2, top + boxHeight - 11, 0);
      GameScreen.drawSmallIcon(graphics, left + 87, top + boxHeight - 11, 1);
   }

   public void keyPressed(int keyCode) {
      // Passes the key to CalraRel.globalKeyPressed instead of handling it here.
      CalraRel.globalKeyPressed(this, keyCode);	}

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("v");
   }

   public void __keyPressed(int keyCode) {
      // Codes 49 to 57 are the characters '1' to '9'. For example, '3' on page 1 picks firstList[2
      // + 9] = firstList[11]. The widget must already exist from showInput.
      if (keyCode >= 49 && keyCode <= 57) {
         String current = this.useTextBox ? this.textBox.getString() : this.textField.getString();
         int maxSize = this.useTextBox ? this.textBox.getMaxSize() : this.textField.getMaxSize();
         String updated;
         // The brace code is appended only if the result fits the widget's maximum size. Either
         // way, the input screen is shown again.
         if ((updated = current + "{" + GameScreen.firstList[keyCode - 49 + this.page * 9] + "}").length() <= maxSize) {
            if (this.useTextBox) {
               this.textBox.setString(updated);
            } else {
               this.textField.setString(updated);
            }
         }

         if (this.useTextBox) {
        	 GameScreen.setScreen(this.textBox);
         } else {
        	 GameScreen.setScreen(this.form);
         }
      } else {
         // -6 and -7 return to the input screen without inserting anything.
         if (keyCode == -6 || keyCode == -7) {
            if (this.useTextBox) {
            	 GameScreen.setScreen(this.textBox);
            } else {
            	 GameScreen.setScreen(this.form);
            }

            return;
         }

         // Codes -2 to -5 flip page between 0 and 1 and redraw; any other key is ignored.
         if (keyCode != -3 && keyCode != '4' && keyCode != -4 && keyCode != '6' && keyCode != -2 && keyCode != -5) {
            return;
         }

         this.page = 1 - this.page;
         this.repaint();
      }

   }

   public void keyRepeated(int keyCode) {
      // Like presses, repeats and releases go to CalraRel; the __ handlers for them are empty.
      CalraRel.globalKeyRepeated(this, keyCode);	}

   public void __keyRepeated(int keyCode) {
   }

   public void keyReleased(int keyCode) {
      CalraRel.globalKeyReleased(this, keyCode);	}

   public void __keyReleased(int keyCode) {
   }

   public static void staticSuperCleaningRoutine() {
   }
}
