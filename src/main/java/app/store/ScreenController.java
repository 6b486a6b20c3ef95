/*
 * Runs the MIDlet's screens and moves the user from the splash screen, through first-time PIN and
 * password setup or password login, to the category menu, the record list, and the add, edit, view
 * and delete screens. Commands reach commandAction, which stores them and wakes a worker thread,
 * and run() then calls handleCommand away from the event thread. handleCommand picks a branch by
 * comparing the source screen with entries in the screens table. Fields such as category, adding,
 * deleteIndex, records and locked, along with storage.recordTypes, carry context from one command
 * to the next. Each handler relies on an earlier command having set them. The same thread returns
 * the user to the login screen after two minutes without input while the data is unlocked.
 */
package app.store;

import app.vault.seal.SealedRecord;
import app.vault.model.BankAccount;
import app.vault.model.Card;
import app.vault.model.Login;
import app.vault.model.Record;
import app.vault.model.SecureNote;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.MobileSafeMidlet;

public class ScreenController implements CommandListener,Runnable {
		
		  //Command and Displayable types.
		  public static final String BLOCKED = "Blocked";
		  public static final String TYPES = "Types";
		  /**
		   * These strings act both as command labels and as keys in the screens table;
		   * handleCommand compares command.getLabel() with ABOUT, HELP, ADD, DELETE and EDIT, so
		   * renaming a label changes which branch runs.
		   */
		  public static final String OK = "OK",
			    BACK = "Back",
				SAVE = "Save",
				ADD = "Add",
				EDIT = "Edit",
				DELETE = "Delete",
				EXIT = "Exit",
				MAIN = "Main",
			    PROGRESS = "Progress",
				CREDIT_CARD = "Credit Card",
				BANK_ACCOUNT = "Bank Account",
				LOGIN_DETAILS = "Login Details",
				GENERAL = "General",
				DETAILS = "Details",
				SELECTED = "Selected",
				LOGIN = "Login",
				INITIAL_LOGIN = "Initial Login ",
				GRAPHIC = "Graphic",
				ABOUT = "About",
				DELETE_ITEM = "Delete Item",
				PRIVATE_DETAILS = "Private Details",
				HELP ="Help",
				DISCARD = "Discard";
		  
		/**
		 * Holds the per-category record Vectors and store names indexed by category, plus the
		 * persisted bytes and digests read during login.
		 */
		public RecordStorage storage;
		private Display display;
		/**
		 * Maps screen names to Displayables. handleCommand matches screens by identity against
		 * these entries, so a screen removed from the table no longer matches any branch.
		 */
		private Hashtable screens;
		private boolean stopped = false;
		private MobileSafeMidlet midlet;
		/**
		 * Either "NONE" or "COMMAND". It is the handshake between commandAction and run() and is
		 * only read or changed while holding this object's monitor, apart from the loop's first
		 * unsynchronized checks.
		 */
		private String state;
		/**
		 * The single pending command slot. A second commandAction call made before the worker
		 * picks it up replaces the first one.
		 */
		private Command pendingCommand;
		private Displayable pendingDisplayable;
		/**
		 * returnScreen, editedScreen and cachedName are set when Back is pressed on an edit form.
		 * The DISCARD branch later uses them to leave the form or to go back to it.
		 */
		private Displayable returnScreen;
		private Displayable editedScreen;
		private String cachedName;
		
		private boolean demo = false;
		/**
		 * Set only when the stores open and the screens build without an exception; showScreen
		 * refuses to run otherwise.
		 */
		private boolean ready = false;
		
		/**
		 * Refers to the same Vector as storage.records[category] once showRecords runs, so
		 * removing an element here also changes the stored in-memory list.
		 */
		private Vector records;
		//168bit key.
		private byte[] key;
		/**
		 * Index chosen in the MAIN list (0 card, 1 bank account, 2 login, 3 general). It also
		 * indexes storage.records, storage.storeNames and storage.recordTypes and selects the
		 * switch cases.
		 */
		private int category;
		/**
		 * Remembered between the Delete command and its confirmation, which arrive as two separate
		 * commands.
		 */
		private int deleteIndex;
		/**
		 * True when the open form creates a new record and false when it edits the one held in
		 * storage.recordTypes.
		 */
		private boolean adding;
		
		private String helpText;
		
		/**
		 * Time of the last command in milliseconds, compared by run() against the two-minute
		 * timeout.
		 */
		private long lastActivity;
		/**
		 * While true, run() skips the inactivity redirect. It stays true until a login succeeds,
		 * and it is set true again whenever an add or edit form is open.
		 */
		private boolean locked = true;
		
	/**
	 * Any exception while opening the stores or building screens is swallowed and leaves ready
	 * false. Screens registered before the failure stay in the table.
	 */
	public ScreenController(MobileSafeMidlet midlet,Display display) {
		this.midlet = midlet;
		this.display = display;
		
		helpText = new String("There are four areas for private data, these are CreditCards, BankAccounts, Computer Login details and General information. By selecting one of these from the main menu you can add new items, delete and edit existing items or simply view the details of the selected item. All information stored on the phone is encrypted using a 168bit key generated from the PIN and password you entered when you first started the application.\nThis key is regenerated from the password you have to enter on login, and is NOT stored on the phone.");
		
		screens = new Hashtable();
		storage = new RecordStorage();
		try {
					storage.initStores();
					buildScreens(midlet);
					ready = true;
			}
			catch (Exception e) {
				ready = false;
			}
		Thread thread = new Thread(this);
		// state must be non-null before the thread starts because run() immediately calls
		// state.equals.
		state = "NONE";
		thread.start();
		lastActivity = new Date().getTime();
	}
	
	/**
	 * Builds the screens that live for the whole session. The Command objects are shared between
	 * screens, and this controller is their listener. The add, edit, help, about and blocked forms
	 * are built later on demand.
	 */
	private void buildScreens(CommandListener controller) throws Exception{
		Command okCommand = new Command(OK,Command.OK,1);
		Command backCommand = new Command(BACK,Command.BACK,2);
		Command addCommand = new Command(ADD,Command.SCREEN,3);
		Command editCommand = new Command(EDIT,Command.SCREEN,4);
		Command deleteCommand = new Command(DELETE,Command.SCREEN,5);
		Command exitCommand = new Command(EXIT,Command.EXIT,6);
		
		List list = null;
		Form form = null;
		Displayable canvas = null;
		TextField textField = null;
		StringItem stringItem = null;
		
		// The splash screen offers only a MAIN command; handleCommand's GRAPHIC branch then
		// decides where to go from the activation byte.
		canvas = new SplashCanvas(display.isColor(),demo);
		canvas.addCommand(new Command(MAIN,Command.OK,1));
		canvas.setCommandListener(controller);
		register(GRAPHIC,canvas);
		
		// The order of these four entries defines the category index used everywhere else.
		// Inserting or reordering entries would pair menu items with the wrong stores and forms.
		list = new List(MAIN,Choice.IMPLICIT);
		list.append(CREDIT_CARD,null);
		list.append(BANK_ACCOUNT,null);
		list.append(LOGIN_DETAILS,null);
		list.append(GENERAL,null);
		list.addCommand(okCommand);
		list.addCommand(exitCommand);
		list.addCommand(new Command(ABOUT,Command.SCREEN,2));
		list.addCommand(new Command(HELP,Command.SCREEN,3));

		list.setCommandListener(controller);
		register(MAIN,list);
		
		list = new List(SELECTED,Choice.IMPLICIT);
		list.addCommand(okCommand);
		list.addCommand(backCommand);
		list.addCommand(addCommand);
		list.addCommand(editCommand);
		list.addCommand(deleteCommand);
		list.setCommandListener(controller);
		register(SELECTED,list);
		
		// Item 0 is the StringItem that showProgress and show(null) rewrite. The initial text is
		// always replaced before the form appears.
		form = new Form(PROGRESS);
		stringItem = new StringItem("Status: ","Remote Operation");
		form.append(stringItem);
		form.setCommandListener(controller);
		register(PROGRESS,form);
		
		// The INITIAL_LOGIN screen is registered only when the activation byte equals digits[2].
		// Otherwise getScreen(INITIAL_LOGIN) returns null, and show(null) displays the error
		// panel.
		byte activated = storage.readByteAt(1);
		if(activated == RecordStorage.digits[2]) {
			form = new Form(INITIAL_LOGIN);
			stringItem = new StringItem("Encryption: ","Please enter a PIN number and password you wish to lock your data with. Once complete you will only require your password to access data.");
			form.append(stringItem);
			// The field allows at most 4 digits and the handler rejects fewer than 4, so the PIN
			// is exactly 4 digits; the password must be 4 to 10 characters.
			textField = new TextField("PIN ","",4,TextField.NUMERIC);
			form.append(textField);
			textField = new TextField("Password ","",10,TextField.PASSWORD);
			form.append(textField);
			form.setCommandListener(controller);
			form.addCommand(okCommand);
			form.addCommand(exitCommand);
			register(INITIAL_LOGIN,form);
		}
		
		form = new Form(LOGIN_DETAILS);
		stringItem = new StringItem("MobileSafe: ","Please login.");
		form.append(stringItem);
		// The password field sits at index 1 behind the StringItem, and the LOGIN_DETAILS handler
		// reads it with form.get(1).
		textField = new TextField("Password ","",10,TextField.PASSWORD);
		form.append(textField);
		form.setCommandListener(controller);
		form.addCommand(okCommand);
		form.addCommand(exitCommand);
		register(LOGIN_DETAILS,form);
		
		// Item 0's text is rewritten with the record title each time Delete is chosen.
		form = new Form(DELETE_ITEM);
		stringItem = new StringItem("Delete ","Are you sure?");
		form.append(stringItem);
		form.setCommandListener(controller);
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		register(DELETE_ITEM,form);
		
		// The placeholder text and title are replaced with the chosen record's description before
		// each display.
		form = new Form(PRIVATE_DETAILS);
		stringItem = new StringItem("","Dynamic");
		form.append(stringItem);
		form.setCommandListener(controller);
		form.addCommand(backCommand);
		register(PRIVATE_DETAILS,form);
		
		form = new Form(DISCARD);
		form.append("Discard any changes made?");
		form.setCommandListener(controller);
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		register(DISCARD,form);
		
		form = null;
		textField = null;
		stringItem = null;		
	}
	
	/**
	 * Builds a new card form on each Add or Edit and registers it under CREDIT_CARD, replacing any
	 * earlier one. handleCommand reads items by index: 0 title, 1 number, 2 expiry date, 3 name, 4
	 * PIN, 5 note. Commands go to the midlet rather than to this controller.
	 */
	private Form creditCardForm() {
		Form form = new Form(CREDIT_CARD);
		TextField textField = new TextField("Title ","",15,TextField.ANY);
		form.append(textField);
		textField = new TextField("Number ","",20,TextField.ANY);
		form.append(textField);
		DateField dateField = new DateField("Expires ",DateField.DATE);
		form.append(dateField);
		textField = new TextField("Name ","",20,TextField.ANY);
		form.append(textField);
		textField = new TextField("PIN ","",6,TextField.NUMERIC);
		form.append(textField);
		textField = new TextField("Note ","",50,TextField.ANY);
		form.append(textField);
		form.setCommandListener(midlet);
		form.addCommand(new Command(OK,Command.OK,1));
		form.addCommand(new Command(BACK,Command.BACK,2));
		register(CREDIT_CARD,form);
		return form;
	}
	
	/**
	 * Rebuilt on each request and removed from the table when the user goes back, so it holds
	 * memory only while shown.
	 */
	private Form helpForm() {
		Form form = new Form(HELP);
		StringItem stringItem = new StringItem(HELP,helpText);
		form.append(stringItem);
		form.setCommandListener(midlet);
		form.addCommand(new Command(BACK,Command.BACK,2));
		register(HELP,form);
		return form;
	}
	
	/**
	 * Item indexes read by handleCommand: 0 title, 1 account number, 2 sort code, 3 PIN, 4 note.
	 */
	private Form bankAccountForm() {
		Form form = new Form(BANK_ACCOUNT);
		TextField textField = new TextField("Title ","",15,TextField.ANY);
		form.append(textField);
		textField = new TextField("Acc no ","",20,TextField.ANY);
		form.append(textField);
		textField = new TextField("Sort Code ","",12,TextField.NUMERIC);
		form.append(textField);
		textField = new TextField("PIN ","",6,TextField.NUMERIC);
		form.append(textField);
		textField = new TextField("Note ","",50,TextField.ANY);
		form.append(textField);
		form.setCommandListener(midlet);
		form.addCommand(new Command(OK,Command.OK,1));
		form.addCommand(new Command(BACK,Command.BACK,2));
		register(BANK_ACCOUNT,form);
		return form;
	}
	
	/**
	 * Registered under LOGIN, which is the stored-login record form, not LOGIN_DETAILS, the
	 * password screen. Items: 0 title, 1 name, 2 password, 3 URL, 4 note.
	 */
	private Form loginForm() {
		Form form = new Form(LOGIN);
		TextField textField = new TextField("Title ","",15,TextField.ANY);
		form.append(textField);
		textField = new TextField("Name ","",30,TextField.ANY);
		form.append(textField);
		textField = new TextField("Password ","",30,TextField.ANY);
		form.append(textField);
		textField = new TextField("URL ","",60,TextField.ANY);
		form.append(textField);
		textField = new TextField("Note ","",50,TextField.ANY);
		form.append(textField);
		form.setCommandListener(midlet);
		form.addCommand(new Command(OK,Command.OK,1));
		form.addCommand(new Command(BACK,Command.BACK,2));
		register(LOGIN,form);
		return form;
	}
	
	/**
	 * Items: 0 title, 1 note with room for 80 characters.
	 */
	private Form generalForm() {
		Form form = new Form(GENERAL);
		TextField textField = new TextField("Title ","",15,TextField.ANY);
		form.append(textField);
		textField = new TextField("Note ","",80,TextField.ANY);
		form.append(textField);
		form.setCommandListener(midlet);
		form.addCommand(new Command(OK,Command.OK,1));
		form.addCommand(new Command(BACK,Command.BACK,2));
		register(GENERAL,form);
		return form;
	}
	
	/**
	 * The message depends on the demo flag. The only command offered is Exit.
	 */
	private Form blockedForm() {
		Form form = new Form(BLOCKED);
		StringItem item = null;
		if(demo)
			item = new StringItem("Locked: ","Demonstration complete, number of logins 10. Thank you for trying the application we hope you will purchase this product.");
		else
			item = new StringItem("Locked: ","Sorry the application is now locked as the acceptable number of login attempts has been exceeded.");
		
		form.append(item);
		form.setCommandListener(midlet);
		form.addCommand(new Command(EXIT,Command.EXIT,2));
		register(BLOCKED,form);
		return form;
	}
	
	/**
	 * Falls back to "1.5" when the MIDlet-Version property is missing or empty.
	 */
	private Form aboutForm() {
		String version = midlet.getAppProperty("MIDlet-Version");
		if(version == null || version.equals(""))
			version = "1.5";
		
		Form form = new Form(ABOUT);
		StringBuffer buff = new StringBuffer();
		buff.append("Version ").append(version);
		buff.append(" by Sample Software Co.\n");
		buff.append("This application can be used to record bank/credit card and computer login details in a secure manner.\n");
		buff.append("Please check our web site (www.sample-software.example) for full details and more applications.");
		StringItem item = new StringItem("MobileSafe ",buff.toString());
		form.append(item);
		form.setCommandListener(midlet);
		form.addCommand(new Command(BACK,Command.BACK,2));
		register(ABOUT,form);
		return form;
	}
	
	/**
	 * Runs on the worker thread while it holds this object's monitor. It finds the branch for the
	 * source screen and then acts on the command's label or type. Any exception from a branch is
	 * caught at the bottom and shown as an alert over MAIN.
	 */
	private void handleCommand(Command command,Displayable disp) {
		List list;
		String selected;
		int position;
		TextField field;
		Card card = null;
		BankAccount account = null;
		
		//Force garbage collection.
		Runtime.getRuntime().gc();
		String text = command.getLabel();
		try {
		if(disp == getScreen(MAIN)) {
			list = (List)disp;
			// selected is the menu text, for example "Bank Account" at position 1, which becomes
			// the record list's title.
			position = list.getSelectedIndex();
			selected = list.getString(position);	
			if(text.equals(ABOUT)) {
				showProgress("Loading About Data");
				show(aboutForm());
			}else if(text.equals(HELP)) {
				showProgress("Loading Help");
				show(helpForm());
			}else {
				showProgress("Loading Data");
				// Setting category before showRecords ties every later Add, Edit, Delete and save
				// to this store.
				category = position;
				showRecords(selected,storage.records[position]);
			}	
		}else if(disp == getScreen(ABOUT) ) {
			// Removing ABOUT means the next request builds the form again; the same applies to
			// HELP below.
			screens.remove(ABOUT);
			list = (List)getScreen(MAIN);
			show(list);
		}else if(disp == getScreen(HELP) ) {
			screens.remove(HELP);
			list = (List)getScreen(MAIN);
			show(list);
		}else if(disp == getScreen(GRAPHIC)) {
			// Three cases on the activation byte: digits[0] goes to the password login, digits[1]
			// to the blocked screen, and any other value to first-time setup.
			byte activated = storage.readByteAt(1);
			if(activated == RecordStorage.digits[0]) {
				Form form = (Form)getScreen(LOGIN_DETAILS);
				show(form);
			}else {
				if(activated == RecordStorage.digits[1]) {
					show(blockedForm());
				}else{
					locked = true;
					show(getScreen(INITIAL_LOGIN));
				}
			}
		}else if(disp == getScreen(SELECTED)) {
			list = (List)disp;
			position = list.getSelectedIndex();
			if(command.getCommandType() == Command.BACK) {
				list = (List)getScreen(MAIN);
				show(list);
			}else {
				if(text.equals(ADD)) {
					Form form = null;
					// Tells the matching form handler to build a new record object instead of
					// using storage.recordTypes.
					adding = true;
					switch(category) {
						case 0 :{
							form = creditCardForm();
							form.setTitle("New Credit Card");
							// Index 2 is the expiry DateField, preset to today so a date is
							// present when the form is saved.
							DateField dateField = (DateField)form.get(2);
							dateField.setDate(new Date());
						}break;
						
						case 1 :{
							form = bankAccountForm();
							form.setTitle("New Bank Account");
						}break;
						
						case 2 :{
							form = loginForm();
							form.setTitle("New Login");
						}break;
						
						case 3 :{
							form = generalForm();
							form.setTitle("New General Desc");
						}break;
					}
					// Suspends the inactivity redirect while the form is open.
					locked = true;
					show(form);
				}else {
					//Edit delete or details?
					if(position > -1) {
						if(text.equals(DELETE)) {
							deleteIndex = position;
							Form form = (Form)getScreen(DELETE_ITEM);
							StringItem item = (StringItem)form.get(0);
							Record record = (Record)records.elementAt(deleteIndex);
							// Stores the record being deleted in the category's recordTypes slot.
							storage.recordTypes[category] = record;
							item.setText(record.getKey() + " are you sure?");
							show(form);
						}else if(text.equals(EDIT)) {
							// Each case copies the chosen record into its form and stores the same
							// object in storage.recordTypes, so saving later writes the form
							// values into that object in place.
							adding = false;
							Form form = null;
							switch(category) {
								case 0 :{
									form = creditCardForm();
									card = (Card)records.elementAt(position);
									form.setTitle("Edit " + card.key);
									storage.recordTypes[0] = card;
									field = (TextField)form.get(0);
									field.setString(card.key);
									field = (TextField)form.get(1);
									field.setString(card.cardNumber);
									DateField dateField = (DateField)form.get(2);
									// expiry is held as milliseconds and converted back to a Date
									// for the field.
									dateField.setDate(new Date(card.expiry));
									field = (TextField)form.get(3);
									field.setString(card.name);
									field = (TextField)form.get(4);
									field.setString(card.pin);
									field = (TextField)form.get(5);
									field.setString(card.note);
									
								}break;
						
								case 1 :{
									form = bankAccountForm();
									account = (BankAccount)records.elementAt(position);
									form.setTitle("Edit " + account.key);
									storage.recordTypes[1] = account;
									field = (TextField)form.get(0);
									field.setString(account.key);
									field = (TextField)form.get(1);
									field.setString(account.accountNumber);
									field = (TextField)form.get(2);
									field.setString(account.sortCode);
									field = (TextField)form.get(3);
									field.setString(account.pin);
									field = (TextField)form.get(4);
									field.setString(account.note);
								}break;
						
								case 2 :{
									form = loginForm();
									Login login = (Login)records.elementAt(position);
									form.setTitle("Edit " + login.key);
									storage.recordTypes[2] = login;
									field = (TextField)form.get(0);
									field.setString(login.key);
									field = (TextField)form.get(1);
									field.setString(login.userName);
									field = (TextField)form.get(2);
									field.setString(login.password);
									field = (TextField)form.get(3);
									field.setString(login.url);
									field = (TextField)form.get(4);
									field.setString(login.note);
						
								}break;
								
								case 3 :{
									form = generalForm();
									SecureNote note = (SecureNote)records.elementAt(position);
									form.setTitle("Edit " + note.key);
									storage.recordTypes[3] = note;
									field = (TextField)form.get(0);
									field.setString(note.key);
									field = (TextField)form.get(1);
									field.setString(note.note);
						
								}break;
							}
							locked = true;
							show(form);
						}else {
							// Any other label, such as OK or the list's implicit select, shows the
							// record's describe() text on the details screen.
							Record record = (Record)records.elementAt(position);
							Form form = (Form)getScreen(PRIVATE_DETAILS);
							form.setTitle(record.getKey());
							StringItem item = null;
							String message = record.describe();							
							item = (StringItem)form.get(0);
							item.setText(message);
							item = null;
							message = null;
							show(form);
						}
					}else {
						showMessage("None Selected","No items available",disp);
					}
				}
			}
		}else if(disp == getScreen(DISCARD)) {
			// OK leaves the edit and removes the cached form so the next Add or Edit builds a new
			// one; Back returns to editedScreen with the typed values still in place.
			if(command.getCommandType() == Command.OK) {
				show(returnScreen);
				//Remove discarded form from the screen cache.
				if(cachedName != null) {
					screens.remove(cachedName);
				}
				locked = false;
			}else {
				show(editedScreen);
			}
		}else if(disp == getScreen(DELETE_ITEM)) {
			if(command.getCommandType() == Command.BACK) {
				list = (List)getScreen(SELECTED);
				show(list);
			}else {
				// The storage delete runs before the in-memory removal, so if it throws, the
				// record stays listed and the catch shows the error.
				Record record = (Record)records.elementAt(deleteIndex);
				showProgress("Deleting " + record.getKey());
				storage.deleteObject(key,storage.storeNames[category],record);
				records.removeElementAt(deleteIndex);
				showRecords(storage.storeNames[category],storage.records[category]);
			}
		}else if(disp == getScreen(LOGIN_DETAILS)) {
			showProgress("Checking password");
			Form form = (Form)disp;
			field = (TextField)form.get(1);
			// The key is rebuilt from the stored PIN digest and the typed password's digest, and
			// the field is cleared so the typed password does not stay on the form.
			byte[] passwordDigest = SealedRecord.computeDigest(field.getString().getBytes());
			byte[] pinDigest = storage.readPinDigest();
			key = SealedRecord.interleave(pinDigest,passwordDigest);
			field.setString("");
			if(storage.isActivated(key)) {
				storage.resetCounterTwo();
				if(demo)
					storage.bumpCounterThree();
				showProgress("Loading private data");
				storage.loadAll(key);
				locked = false;
				list = (List)getScreen(MAIN);
				show(list);
			}else {
				// After counterTwo is bumped the activation byte is read again; once it equals
				// digits[1], the alert is followed by the blocked screen instead of the login
				// form.
				storage.bumpCounterTwo();				
				byte activated = storage.readByteAt(1);
				if(activated == RecordStorage.digits[1]) {
					showMessage("Error","Password invalid",blockedForm());
				}else {
					showMessage("Error","Password invalid",getScreen(LOGIN_DETAILS));
				}
			}
		}else if(disp == getScreen(INITIAL_LOGIN)) {
			// Reads the PIN from item 1 and the password from item 2. A three-digit PIN such as
			// "123" shows "PIN too short" and returns to this form.
			showProgress("Checking PIN and password");
			Form form = (Form)disp;
			String pin = ((TextField)form.get(1)).getString();
			String password = ((TextField)form.get(2)).getString();
			if(pin.length() < 4) {
				showMessage("Error","PIN too short",getScreen(INITIAL_LOGIN));
			}else if(password.length() < 4) {
				showMessage("Error","Password too short",getScreen(INITIAL_LOGIN));
			}else {
				showProgress("Creating key");
				byte[] passwordDigest = SealedRecord.computeDigest(password.getBytes());
				byte[] pinDigest = SealedRecord.computeDigest(pin.getBytes());
				key = SealedRecord.interleave(pinDigest,passwordDigest);
				// Only the PIN digest is saved. The password digest exists just long enough to
				// build the key, which markActivated then records against the store.
				storage.savePinDigest(pinDigest);
				storage.writeByteAt(1,RecordStorage.digits[0]); //1 - Application activated.
				storage.markActivated(key);
				locked = false;
				list = (List)getScreen(MAIN);
				show(list);
			}
		}else if(disp == getScreen(CREDIT_CARD)) {
			// Back does not leave right away: it records where to return and which form to drop,
			// then asks for confirmation on DISCARD. The other three record forms repeat this
			// pattern.
			if(command.getCommandType() == Command.BACK) {
				returnScreen = getScreen(SELECTED);
				editedScreen = disp;
				cachedName= CREDIT_CARD;
				show(getScreen(DISCARD));
			}else {
				Card builder = null;
				if(adding) {
					builder = new Card();
				}else {
					builder = (Card)storage.recordTypes[0];
				}
				// Item 0 holds the title, which must be non-empty before any field is copied.
				field = (TextField)((Form)disp).get(0);
				String title = field.getString();
				if(title == null || title.equals("")) {
					showMessage("Title invalid","Empty title not allowed",disp);
				}else {
					//Populate object and store or update.
					builder.cardNumber = ((TextField)((Form)disp).get(1)).getString();
					builder.expiry = ((DateField)((Form)disp).get(2)).getDate().getTime();
					builder.name = ((TextField)((Form)disp).get(3)).getString();
					builder.pin = ((TextField)((Form)disp).get(4)).getString();
					builder.note = ((TextField)((Form)disp).get(5)).getString();
					if(adding) {
						builder.key = title;
						// Duplicate titles are detected by Vector.contains, which compares with
						// the records' equals method.
						if(storage.records[category].contains(builder) ) {
							showMessage("Title in use","Title " + builder.key + " in use",disp);
						}else {
							showProgress("Adding Card");
							
							storage.addObject(key,"CreditCards",builder);
							// After the store write succeeds, the card is appended to the
							// in-memory Vector, and showRecords redraws the list from it. The form
							// is then removed so the next Add starts with empty fields.
							storage.records[category].addElement(builder);
							showRecords(storage.storeNames[category],storage.records[category]);
							locked = false;
							screens.remove(CREDIT_CARD);
						}
					}else {
						// Updates write the mutated recordTypes object back. The object is already
						// in the Vector, so the list only needs to be redrawn.
						showProgress("Updating Card");
						storage.updateObject(key,storage.storeNames[category],builder);
						showRecords(storage.storeNames[category],storage.records[category]);
						locked = false;
						screens.remove(CREDIT_CARD);
					}
				}
			}
		}else if(disp == getScreen(BANK_ACCOUNT)) {
			if(command.getCommandType() == Command.BACK) {
				returnScreen = getScreen(SELECTED);
				editedScreen = disp;
				cachedName = BANK_ACCOUNT;
				show(getScreen(DISCARD));
			}else {
				// Same flow as the card form, with the bank account fields at indexes 1 to 4.
				BankAccount builder = null;
				if(adding) {
					builder = new BankAccount();
				}else {
					builder = (BankAccount)storage.recordTypes[1];
				}
				field = (TextField)((Form)disp).get(0);
				String title = field.getString();
				if(title == null || title.equals("")) {
					showMessage("Title invalid","Empty title not allowed",disp);
				}else {
					//Populate object and store or update.
					builder.accountNumber = ((TextField)((Form)disp).get(1)).getString();
					builder.sortCode = ((TextField)((Form)disp).get(2)).getString();
					builder.pin = ((TextField)((Form)disp).get(3)).getString();
					builder.note = ((TextField)((Form)disp).get(4)).getString();
					if(adding) {
						builder.key = title;
						if(storage.records[category].contains(builder) ) {
							showMessage("Title in use","Title " + builder.key + " in use",disp);
						}else {
							showProgress("Adding Account");
							
							storage.addObject(key,storage.storeNames[category],builder);
							storage.records[category].addElement(builder);
							showRecords(storage.storeNames[category],storage.records[category]);
							locked = false;
							screens.remove(BANK_ACCOUNT);
						}
					}else {
						showProgress("Updating Account");
						storage.updateObject(key,storage.storeNames[category],builder);
						showRecords(storage.storeNames[category],storage.records[category]);
						locked = false;
						screens.remove(BANK_ACCOUNT);
					}
				}
			}
		}else if(disp == getScreen(LOGIN)) {
			if(command.getCommandType() == Command.BACK) {
				returnScreen = getScreen(SELECTED);
				editedScreen = disp;
				cachedName = LOGIN;
				show(getScreen(DISCARD));
			}else {
				// Same flow, with user name, password, URL and note read from indexes 1 to 4.
				Login builder = null;
				if(adding) {
					builder = new Login();
				}else {
					builder = (Login)storage.recordTypes[2];
				}
				field = (TextField)((Form)disp).get(0);
				String title = field.getString();
				if(title == null || title.equals("")) {
					showMessage("Title invalid","Empty title not allowed",disp);
				}else {
					//Populate object and store or update.
					builder.userName = ((TextField)((Form)disp).get(1)).getString();
					builder.password = ((TextField)((Form)disp).get(2)).getString();
					builder.url = ((TextField)((Form)disp).get(3)).getString();
					builder.note = ((TextField)((Form)disp).get(4)).getString();
					if(adding) {
						builder.key = title;
						if(storage.records[category].contains(builder) ) {
							showMessage("Title in use","Title " + builder.key + " in use",disp);
						}else {
							showProgress("Adding Login");
							
							storage.addObject(key,storage.storeNames[category],builder);
							storage.records[category].addElement(builder);
							showRecords(storage.storeNames[category],storage.records[category]);
							locked = false;
							screens.remove(LOGIN);
						}
					}else {
						showProgress("Updating Login");
						storage.updateObject(key,storage.storeNames[category],builder);
						showRecords(storage.storeNames[category],storage.records[category]);
						locked = false;
						screens.remove(LOGIN);
					}
				}
			}
		}else if(disp == getScreen(GENERAL)) {
			if(command.getCommandType() == Command.BACK) {
				returnScreen = getScreen(SELECTED);
				editedScreen = disp;
				cachedName = GENERAL;
				show(getScreen(DISCARD));
			}else {
				// Same flow, with only the note read from index 1.
				SecureNote builder = null;
				if(adding) {
					builder = new SecureNote();
				}else {
					builder = (SecureNote)storage.recordTypes[3];
				}
				field = (TextField)((Form)disp).get(0);
				String title = field.getString();
				if(title == null || title.equals("")) {
					showMessage("Title invalid","Empty title not allowed",disp);
				}else {
					//Populate object and store or update.
					builder.note = ((TextField)((Form)disp).get(1)).getString();
					if(adding) {
						builder.key = title;
						if(storage.records[category].contains(builder) ) {
							showMessage("Title in use","Title " + builder.key + " in use",disp);
						}else {
							showProgress("Adding Details");
							
							storage.addObject(key,storage.storeNames[category],builder);
							storage.records[category].addElement(builder);
							showRecords(storage.storeNames[category],storage.records[category]);
							locked = false;
							screens.remove(GENERAL);
						}
					}else {
						showProgress("Updating Details");
						storage.updateObject(key,storage.storeNames[category],builder);
						showRecords(storage.storeNames[category],storage.records[category]);
						locked = false;
						screens.remove(GENERAL);
					}
				}
			}
		}else if(disp == getScreen(PRIVATE_DETAILS)) {
			// The details screen has only Back, which returns to the record list.
			list = (List)getScreen(SELECTED);
			show(list);
		}
		}catch(Exception e) {
			e.printStackTrace();
			showMessage("Error","Operation Failed " + e.getMessage(),getScreen(MAIN));
		}
		field = null;
		card = null;
		account = null;
	}

	/**
	 * Refills the SELECTED list in Vector order, so list position equals Vector index; the Delete
	 * and Edit branches depend on this when they call elementAt(position).
	 */
	private void showRecords(String title,Vector data) throws Exception {
		records = data;
		List list = (List)getScreen(SELECTED);
		clearList(list);
		list.setTitle(title);
		Record record;
		Enumeration values;
		for(values = records.elements(); values.hasMoreElements();) {
			record = (Record)values.nextElement();
			list.append(record.getKey(),null);
		}
		show(list);
		list = null;
		record = null;
		values = null;
	}
	
	/**
	 * Sets stopped and notifies, so a worker blocked in wait() wakes, sees the flag and leaves its
	 * loop.
	 */
	public void dispose() {
		stopped = true;
		synchronized(this) {
			try {
				notify();
			}catch(Exception e){
				//Ignore.
			}
		}
		display = null;
		screens = null;
		midlet = null;
	}
	
	public void register(String name,Displayable disp) {
		screens.put(name,disp);
	}
	
	public Displayable getScreen(String name){
		return (Displayable)screens.get(name);
	}
	
	/**
	 * Throws when the constructor failed. Returns false, leaving the display unchanged, when no
	 * screen is registered under name.
	 */
	public boolean showScreen(String name) throws Exception {
		if(!ready)
			throw new Exception("Stores or screens not created");
		Displayable next = (Displayable)screens.get(name);
		if(next != null) {
			show(next);
			return true;
		}
		return false;
	}
	
	/**
	 * Rewrites the progress form's status line and makes it current, so long operations in
	 * handleCommand show what is running.
	 */
	public void showProgress(String message) throws Exception{
		Form form = (Form)getScreen(PROGRESS);
		StringItem item = (StringItem)form.get(0);
		item.setText(message);
		display.setCurrent(form);
	}
	
	private Display getDisplay() {
		return display;
	}
	
	/**
	 * A null screen, such as an unregistered name, is replaced by the progress form showing
	 * "Application Error".
	 */
	public void show(Displayable disp) {
			if(disp == null) {
				//Set up Unknown error panel and message.
				Form form = (Form)getScreen(PROGRESS);
				StringItem item = (StringItem)form.get(0);
				item.setText("Application Error");
				disp = form;
				form = null;
				item = null;
			}
			display.setCurrent(disp);
	}
	
	public void showAlert(Alert alert,Displayable disp){
		display.setCurrent(alert,disp);
	}
	
	/**
	 * The alert closes after 3000 ms, and disp is shown once it is dismissed.
	 */
	public void showMessage(String title,String message,final Displayable disp){
		final Alert alert = new Alert(title,message,null,null);
		alert.setType(AlertType.INFO);
		alert.setTimeout(3000);
		//Queued behind a screen change still pending, such as the progress form.
		display.callSerially(new Runnable() {
			public void run() {
				showAlert(alert,disp);
			}
		});
	}
	
	/**
	 * Runs on the event thread and takes the same monitor as the worker, so it waits until any
	 * command being handled has finished.
	 */
	public void commandAction(Command c,Displayable d) {
		//Hand the command over to the worker thread.
			synchronized(this){
				lastActivity = new Date().getTime();
				pendingCommand = c;
				pendingDisplayable = d;
				state = "COMMAND";
				try{
					notify();
				}catch(Exception e){
					//Ignore.
				}
			}
	}
	
	public void resume() {
	}
	
	/**
	 * Always deletes index 0, because each delete shifts the remaining items down; with three
	 * items, index 0 is deleted three times.
	 */
	private void clearList(List list) {
		int size = list.size();
		for(int index=0; index<size; index++) {
			list.delete(0);
		}
		list = null;
	}
	
	/**
	 * Loops until dispose sets stopped. In the NONE state it waits up to two minutes for a notify,
	 * and in the COMMAND state it handles the pending command.
	 */
	public void run() {
		int autoLoginTime = 120000;
		while(!stopped) {
			if(state.equals("NONE")){
				synchronized(this){
					try{
						// state is checked again under the monitor so a notify sent between the
						// outer check and wait() is not lost.
						if(state.equals("NONE"))
							wait(autoLoginTime);
						if(state.equals("NONE")){
							//Return to the login screen after inactivity.
							if((new Date().getTime())-lastActivity > autoLoginTime && !locked) {
								Displayable login = getScreen(ScreenController.LOGIN_DETAILS);
								if(display.getCurrent() != login){
									show(login);
								}
							}
						}
					}catch(Exception e){
						//Ignore.
					}
				}
			}
			
			if(state.equals("COMMAND")) {
				try{
					synchronized(this){
						// state is reset before handling, so a command delivered during
						// handleCommand sets "COMMAND" again and is picked up on the next pass.
						state = "NONE";
						handleCommand(pendingCommand,pendingDisplayable);
						pendingCommand = null;
						pendingDisplayable = null;
					}
				}catch(Throwable e) {
						//Ignore.
				}
			}
		}
	}
}
