/*
 * Starts the app by giving the display to a ScreenController and showing its first screen, and
 * ends the app through the controller's dispose.
 */
package unnamed;

import app.store.ScreenController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class MobileSafeMidlet extends MIDlet implements CommandListener {
   /**
    * Made when the MIDlet is constructed, so startApp and destroyApp share one controller.
    */
   private ScreenController controller = new ScreenController(this, Display.getDisplay(this));

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      this.controller.dispose();
   }

   protected void startApp() {
      // If this fails, an error form is shown whose only command, Exit, comes back to this
      // listener.
      try {
         this.controller.showScreen("Graphic");
      } catch (Exception e) {
         Form errorForm = new Form("Unable to Start");
         errorForm.setCommandListener(this);
         errorForm.addCommand(new Command("Exit", Command.EXIT, 1));
         Display.getDisplay(this).setCurrent(errorForm);
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      // Every command but Exit goes to the controller.
      if (command.getCommandType() == Command.EXIT) {
         // destroyApp is called directly because notifyDestroyed does not call it.
         this.destroyApp(false);
         this.notifyDestroyed();
      } else {
         this.controller.commandAction(command, displayable);
      }

   }
}
