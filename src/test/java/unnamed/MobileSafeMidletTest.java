/*
 * These tests drive the MIDlet through MicroEmulator's headless launcher, as a user would, and
 * keep its record stores as files under target/home. Each test empties the store directory first,
 * so the first start goes to first-time setup and later starts within a test are restarts on the
 * same data. start sets the shared midlet and worker fields, and the helpers use them to wait for
 * a screen by title, send a command by label or read and fill form items. press only sends a
 * command once the worker thread sits in a timed wait, so the worker is not interrupted mid-step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless mode, as a user would, with its record stores
 * kept as files under target/home so that a second start is a restart.
 */
public class MobileSafeMidletTest {
   /**
    * This is resolved against the working directory once, when the class loads.
    */
   private static final File HOME = new File("target/home").getAbsoluteFile();

   static {
      // This runs in the static initializer, before the first Headless.main call, so every
      // emulator start in these tests keeps its .microemulator store directory under HOME.
      System.setProperty("user.home", HOME.getPath());
   }

   /**
    * Both fields are replaced on each start, so after a restart they refer to the new instance and
    * its worker.
    */
   private MIDlet midlet;
   private Thread worker;

   @Before
   public void emptyStores() throws Exception {
      // listFiles returns null when the directory does not exist yet, as on the very first run,
      // hence the null check below. A failed delete fails the test rather than leaving a previous
      // test's data behind.
      File suite = new File(HOME, ".microemulator/suite-null");
      File[] files = suite.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
         assertTrue(files[i].delete());
      }
   }

   /**
    * A thread counts as a worker if any frame on its current stack belongs to
    * app.store.ScreenController.
    */
   private static Set<Thread> workers() {
      Set<Thread> workers = new HashSet<Thread>();
      for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
         for (StackTraceElement frame : thread.getValue()) {
            if (frame.getClassName().equals("app.store.ScreenController")) {
               workers.add(thread.getKey());
            }
         }
      }
      return workers;
   }

   /** Starts the MIDlet on the stores as they are (a restart after the first) and finds its worker. */
   private void start() throws Exception {
      // Workers that already exist are snapshotted first, so a worker left alive by an earlier
      // start is not taken for the new one.
      Set<Thread> old = workers();
      Headless.main(new String[] {"--rms", "file", "unnamed.MobileSafeMidlet"});
      midlet = MIDletBridge.getCurrentMIDlet();
      // This polls every 20 ms and gives up after 10 seconds.
      for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
         Set<Thread> started = workers();
         started.removeAll(old);
         if (!started.isEmpty()) {
            worker = started.iterator().next();
            break;
         }
         assertTrue("no worker thread", System.currentTimeMillis() < end);
      }
      // The first screen shown is a Canvas with no title.
      assertTrue(await(null) instanceof Canvas);
   }

   private Displayable current() {
      return Display.getDisplay(midlet).getCurrent();
   }

   /**
    * A null title waits for an untitled screen. The wait ends only when the title matches and no
    * Alert covers the screen, and it fails after 20 seconds, naming the title on show.
    */
   private Displayable await(String title) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!(current() != null && !(current() instanceof Alert)
            && (title == null ? current().getTitle() == null : title.equals(current().getTitle())))) {
         assertTrue("waited for " + title + ", on " + (current() == null ? null : current().getTitle()),
               System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      return current();
   }

   /**
    * This returns the message of the first Alert to appear, which lets a test check why an input
    * was refused.
    */
   private String alert() throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!(current() instanceof Alert)) {
         assertTrue("no alert", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      return ((Alert) current()).getString();
   }

   /** Sends the current screen's own command with that label, once the worker waits for one. */
   private void press(String label) throws Exception {
      // If the worker has ended, the loop fails instead of waiting forever.
      while (worker.getState() != Thread.State.TIMED_WAITING) {
         assertTrue("worker ended", worker.isAlive());
         Thread.sleep(10);
      }
      // getCommands is not public on Displayable, so reflection is used to reach it. The first
      // command whose label matches goes straight to the MIDlet's own commandAction, together with
      // the screen it came from.
      Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
      getCommands.setAccessible(true);
      Vector commands = (Vector) getCommands.invoke(current());
      for (int i = 0; i < commands.size(); i++) {
         Command command = (Command) commands.elementAt(i);
         if (command.getLabel().equals(label)) {
            ((CommandListener) midlet).commandAction(command, current());
            return;
         }
      }
      fail("no " + label + " on " + current().getTitle());
   }

   private void type(int item, String text) {
      ((TextField) ((Form) current()).get(item)).setString(text);
   }

   /**
    * A form item may be an editable TextField or a read-only StringItem, and either one is read as
    * text.
    */
   private String text(int item) {
      Form form = (Form) current();
      return form.get(item) instanceof TextField ? ((TextField) form.get(item)).getString()
            : ((StringItem) form.get(item)).getText();
   }

   private String[] entries() {
      List list = (List) current();
      String[] entries = new String[list.size()];
      for (int i = 0; i < entries.length; i++) {
         entries[i] = list.getString(i);
      }
      return entries;
   }

   /**
    * The category is an index into the Main list: in these tests 0 is Credit Card, 1 Bank Account,
    * 2 Login Details and 3 General.
    */
   private void open(int category, String title) throws Exception {
      ((List) await("Main")).setSelectedIndex(category, true);
      press("OK");
      await(title);
   }

   /**
    * The PIN goes into item 1 and the password into item 2.
    */
   private void firstSetUp() throws Exception {
      start();
      press("Main");
      await("Initial Login ");
      type(1, "1234");
      type(2, "secret");
      press("OK");
      await("Main");
   }

   /** Restarts on the same stores and enters the password on the login form. */
   private void login(String password) throws Exception {
      start();
      press("Main");
      await("Login Details");
      retry(password);
   }

   private void retry(String password) throws Exception {
      type(1, password);
      press("OK");
   }

   private void refused(String next) throws Exception {
      assertEquals("Password invalid", alert());
      await(next);
   }

   /** From the main menu: opens the category, fills a new item's form with these fields and presses OK. */
   private void add(int category, String list, String form, String... fields) throws Exception {
      // For category 0, item 2 is skipped. For example, "Visa", "4111", "Jo", "1234" fill items 0,
      // 1, 3 and 4, and item 2 keeps its default value. Fields that are not given stay empty.
      open(category, list);
      press("Add");
      await(form);
      for (int i = 0; i < fields.length; i++) {
         type(category == 0 && i >= 2 ? i + 1 : i, fields[i]);
      }
      press("OK");
   }

   /**
    * join waits at most 5 seconds, so a worker that does not stop fails the test rather than
    * hanging it.
    */
   private void exitStopsWorker() throws Exception {
      press("Exit");
      worker.join(5000);
      assertFalse(worker.isAlive());
   }

   @Test
   public void startOpensSplashThenFirstSetUpAndExitStopsWorker() throws Exception {
      start();
      press("Main");
      await("Initial Login ");
      exitStopsWorker();
   }

   @Test
   public void firstSetUpChecksPinAndPassword() throws Exception {
      start();
      press("Main");
      await("Initial Login ");
      type(1, "12");
      type(2, "secret");
      press("OK");
      assertEquals("PIN too short", alert());
      await("Initial Login ");
      type(1, "1234");
      type(2, "abc");
      press("OK");
      assertEquals("Password too short", alert());
      await("Initial Login ");
      type(2, "secret");
      press("OK");
      await("Main");
      exitStopsWorker();
   }

   /**
    * The first session's correct password comes after two failures; otherwise the next session's
    * first wrong try would already lock. Leaving after two failures shows that the count survives
    * a restart: the first wrong try after it leads to Blocked.
    */
   @Test
   public void loginRefusesWrongPasswordsAndLocksOnTheThird() throws Exception {
      firstSetUp();
      login("wrong");
      refused("Login Details");
      retry("wrong");
      refused("Login Details");
      retry("secret");
      await("Main");
      login("wrong");
      refused("Login Details");
      retry("wrong");
      refused("Login Details");
      exitStopsWorker();
      login("wrong");
      refused("Blocked");
      // The lock is stored, so a plain restart goes to Blocked without any password being asked.
      start();
      press("Main");
      await("Blocked");
      exitStopsWorker();
   }

   @Test
   public void browseListsTheCategorysTitles() throws Exception {
      firstSetUp();
      open(1, "Bank Account");
      assertEquals(0, entries().length);
      press("Back");
      add(1, "Bank Account", "New Bank Account", "Savings");
      await("BankAccounts");
      press("Back");
      open(1, "Bank Account");
      assertEquals("Savings", entries()[0]);
   }

   @Test
   public void addToEachCategoryRefusesEmptyAndUsedTitles() throws Exception {
      firstSetUp();
      add(0, "Credit Card", "New Credit Card", "Visa");
      await("CreditCards");
      assertEquals("Visa", entries()[0]);
      press("Back");
      add(1, "Bank Account", "New Bank Account", "Savings", "1234");
      await("BankAccounts");
      press("Back");
      add(2, "Login Details", "New Login", "Mail", "jo");
      await("LoginDetails");
      press("Back");
      // The title is empty here, so this entry is refused with an alert and the form stays open
      // with its fields.
      add(3, "General", "New General Desc", "", "text");
      assertEquals("Empty title not allowed", alert());
      await("New General Desc");
      type(0, "Safe");
      press("OK");
      await("General");
      assertEquals("Safe", entries()[0]);
      press("Add");
      await("New General Desc");
      // Reusing a title within the same category is refused.
      type(0, "Safe");
      press("OK");
      assertEquals("Title Safe in use", alert());
      await("New General Desc");
   }

   @Test
   public void detailsShowTheItem() throws Exception {
      firstSetUp();
      add(0, "Credit Card", "New Credit Card", "Visa", "4111", "Jo", "1234");
      await("CreditCards");
      press("OK");
      await("Visa");
      Calendar today = Calendar.getInstance();
      // Calendar months start at 0, hence the +1. The year is cut to two digits, so the expected
      // default expiry is the current month and year as MM/YY.
      String expires = String.format("%02d/%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR) % 100);
      assertEquals("CardNo: 4111\nExpires: " + expires + "\nName: Jo\nPIN: 1234\nNote: ", text(0));
      press("Back");
      await("CreditCards");
   }

   @Test
   public void editSavesBackToTheSameRecord() throws Exception {
      firstSetUp();
      add(1, "Bank Account", "New Bank Account", "Savings", "111", "22");
      await("BankAccounts");
      press("Edit");
      // The edit form's title is the item's title, and its fields come back filled from the
      // record.
      await("Edit Savings");
      assertEquals("111", text(1));
      type(2, "33");
      press("OK");
      await("BankAccounts");
      // After the restart exactly one entry remains, so the edit replaced the record rather than
      // adding a new one.
      login("secret");
      open(1, "Bank Account");
      assertEquals(1, entries().length);
      press("OK");
      await("Savings");
      assertTrue(text(0).startsWith("AccNo: 111\nSortCode: 33\n"));
   }

   @Test
   public void deleteAsksFirstAndBackKeepsTheItem() throws Exception {
      firstSetUp();
      add(3, "General", "New General Desc", "One");
      await("General");
      press("Delete");
      await("Delete Item");
      assertEquals("One are you sure?", text(0));
      press("Back");
      await("General");
      press("Delete");
      await("Delete Item");
      press("OK");
      await("General");
      assertEquals(0, entries().length);
      // The restart checks that the delete reached the store and not just the list on screen.
      login("secret");
      open(3, "General");
      assertEquals(0, entries().length);
   }

   @Test
   public void discardAsksBeforeLeavingAForm() throws Exception {
      firstSetUp();
      open(2, "Login Details");
      press("Add");
      await("New Login");
      type(0, "Kept");
      // Back on a form with typed text asks first. Back on the question returns to the form with
      // the text kept, while OK leaves the form without saving.
      press("Back");
      await("Discard");
      press("Back");
      await("New Login");
      assertEquals("Kept", text(0));
      press("Back");
      await("Discard");
      press("OK");
      await("Login Details");
      assertEquals(0, entries().length);
   }

   @Test
   public void aboutAndHelpGoBackToTheMenu() throws Exception {
      firstSetUp();
      press("About");
      await("About");
      assertTrue(text(0).startsWith("Version 1.5 "));
      press("Back");
      await("Main");
      press("Help");
      await("Help");
      assertTrue(text(0).indexOf("168bit key") > 0);
      press("Back");
      await("Main");
      exitStopsWorker();
   }

   @Test
   public void autoLockAfterTwoIdleMinutes() throws Exception {
      firstSetUp();
      // After 110 idle seconds the menu is still shown. The login screen must appear within the
      // following 15 seconds plus await's 20-second limit.
      Thread.sleep(110000);
      assertEquals("Main", current().getTitle());
      Thread.sleep(15000);
      await("Login Details");
   }

   @Test
   public void itemsPersistSealedAcrossARestart() throws Exception {
      firstSetUp();
      add(3, "General", "New General Desc", "Locker", "combination 4711");
      await("General");
      login("secret");
      open(3, "General");
      assertEquals("Locker", entries()[0]);
      press("OK");
      await("Locker");
      assertEquals("combination 4711", text(0));
      File[] stores = new File(HOME, ".microemulator/suite-null").listFiles();
      // The test expects exactly five store files. Each file is read as ISO-8859-1, so every byte
      // maps to one character, and neither the title nor the text may appear in the stored bytes.
      assertEquals(5, stores.length);
      for (int i = 0; i < stores.length; i++) {
         String bytes = new String(Files.readAllBytes(stores[i].toPath()), "ISO-8859-1");
         assertFalse(bytes.contains("Locker") || bytes.contains("4711"));
      }
   }
}
