package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import se.selvero.CustomerProfile;
import se.selvero.misc.OathHelper;

import unnamed.AuthResult;
import unnamed.Branding;
import unnamed.LocalizedStrings;
import unnamed.TokenEntry;
import unnamed.PledgeStorageImpl;

/**
 * By implementing the <code>InputPanel.Listener</code> interface, this class may be used by the
 * <code>InputPanel</code> class, to get the profile encryption password.
 */
public class ImportPanel extends JPanel implements InputPanel.Listener, MasterPasswordGetPanel.Listener {

  private Pledge pledge;
  private PledgeStorageImpl storage;
  private Vector<CustomerProfile> profiles = new Vector<CustomerProfile>();
  private CustomerListPanel list;
  private CustomerListPanel newList;
  private MasterPasswordGetPanel masterPwdGet;		// Panel for entering the master password
  private File profilesFile;											// Where we found the profiles file
  /**
   * GUID read from the profiles file by initLogic; pinVerify and saveProfile pass it with the PIN.
   * Stays empty until a file has been read.
   */
  private String guid = "";

  private CustomerProfile customerProfile;
  private Vector<CustomerProfile> selectedProfiles;

  private JLabel jLabel4;
  private PledgeButton pledgeButton1;
  private PledgeButton pledgeButton2;
  private PledgeLabel pledgeLabel1;

  public ImportPanel(Pledge p) {
    this.pledge = p;
    this.storage = pledge.getStorage();

    this.initComponents();

    this.pledgeLabel1.setVisible(false);
    list = new CustomerListPanel();

    // While no profiles are loaded, this list acts as a button: pressing darkens it and releasing
    // starts the file search. displayProfiles swaps this list out, and this listener goes with it.
    list.addMouseListener(new MouseAdapter() {
      @Override
      public final void mousePressed(MouseEvent e) {
        if (profiles.isEmpty()) {
          list.setBackground(new Color(41, 41, 41));
        }
      }

      @Override
      public final void mouseReleased(MouseEvent e) {
        if (profiles.isEmpty()) {
          list.setBackground(new Color(0, 0, 0));
        }

        searchForProfilesFile();
      }
    });

    // Same bounds as in displayProfiles, so the replacement list takes exactly this place.
    this.add(list, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 38, 320, 280));

    // init DnD for the created list
    DropListener dl = new DropListener();
    // The DropTarget attaches itself to the list, so the local is never read. It stays with this
    // first list only, so drops work only until profiles are shown.
    @SuppressWarnings("unused")
    DropTarget dt = new DropTarget(list, dl);
  }

  private void initComponents() {
    this.pledgeButton1 = new PledgeButton();
    this.pledgeButton2 = new PledgeButton();
    this.jLabel4 = new javax.swing.JLabel();
    this.pledgeLabel1 = new PledgeLabel();

    this.setBackground(new java.awt.Color(51, 51, 51));
    this.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

    this.pledgeButton1.setText(LocalizedStrings.translate("cancel").toUpperCase());
    this.pledgeButton1.addMouseListener(new MouseAdapter() {
      @Override
      public final void mouseReleased(MouseEvent e) {
        pledgeButton1MouseReleased(e);
      }
    });

    this.add(this.pledgeButton1, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 425, 100, 30));

    this.pledgeButton2.setText(LocalizedStrings.translate("import").toUpperCase());
    this.pledgeButton2.addMouseListener(new MouseAdapter() {
      @Override
      public final void mouseReleased(MouseEvent e) {
        pledgeButton2MouseReleased(e);
      }
    });
    this.add(this.pledgeButton2, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 425, 100, 30));

    this.jLabel4.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 14F));
    this.jLabel4.setForeground(new java.awt.Color(255, 255, 255));
    this.jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    this.jLabel4.setText(LocalizedStrings.translate("import_profiles"));

    this.add(this.jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, 280, -1));

    this.pledgeLabel1.setEditable(false);
    this.pledgeLabel1.setText("<User Code>");
    this.add(this.pledgeLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 345, 280, 70));
  }

  private void pledgeButton1MouseReleased(MouseEvent e) {
    pledge.resetToStartPanel();
  }

  private void pledgeButton2MouseReleased(MouseEvent e) {
    // fetch the selected profiles
    this.selectedProfiles = list.getSelectedProfiles();

    // verify that something have been found
    if (this.selectedProfiles != null && !this.selectedProfiles.isEmpty()) {
      this.parseProfile();
    }
  }

  private void searchForProfilesFile() {
    String envPath = "";
    String os = System.getProperty("os.name").toLowerCase();

    // on Mac this is /Applications/McAfee/Pledge/contents/profiles.nep
    if (os.contains("mac") || os.contains("nux") || os.contains("nix") || os.contains("aix")) {
      envPath = "";

      // macOS and Unix-like systems are both searched under /Applications at the file-system root.
      // On any other system envPath stays empty and the path starts at the root.
      envPath += File.separator + "Applications";
    } // on Windows this is %LOCALAPPDATA%/McAfee/Pledge/contents/profiles.nep
    else if (os.contains("win")) {
      envPath = "";
      envPath += System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local";
    }

    String profilesPath = envPath + File.separator + "McAfee" + File.separator + "Pledge" + File.separator + "contents" + File.separator + "profiles.nep";

    // otherwise try the alternate SelveRo path
    if (!new File(profilesPath).exists()) {
      // The second directory name is used only when its file exists; otherwise the first path is
      // kept for the existence check below.
      if (new File(profilesPath.replace("McAfee", "SelveRo")).exists()) {
        profilesPath = profilesPath.replace("McAfee", "SelveRo");
      }
    }

    File file = new File(profilesPath);
    if (file.exists()) {
      // Must be set before getProfiles, because initLogic reads this field rather than the
      // parameter.
      this.profilesFile = file;
      this.getProfiles(file);
    } else {
      this.pledgeLabel1.setForeground(Color.RED);
      String error = LocalizedStrings.translate("import_search_msg");
      this.pledgeLabel1.setText(error);
      this.pledgeLabel1.setVisible(true);
    }
  }

  /**
   * Store the selected profiles one by one, asking for the PIN of encrypted ones.
   */
  private void parseProfile() {
    // Each profile is removed before it is handled. When an encrypted one suspends the loop to ask
    // for its PIN, inputSuccess saves it and the next call resumes with the rest.
    while (!this.selectedProfiles.isEmpty()) {
      this.customerProfile = this.selectedProfiles.remove(0);

      // encrypted profiles need the PIN before they can be stored
      if (this.customerProfile.isEncrypted()) {
        ImageIcon backgroundImage = this.customerProfile.getBackgroundImage();
        ImageIcon logoTypeImage = this.customerProfile.getLogoTypeImage();

        // The method returns after pushing the PIN panel and is re-entered from inputSuccess once
        // the PIN is accepted. Cancelling there resets to the start panel, and the remaining
        // selections are not stored by this flow.
        this.pledge.pushPanel(new InputPanel(this.pledge, this, "", backgroundImage, logoTypeImage));
        this.pledge.validate();
        this.pledge.repaint();

        return;
      }

      this.saveProfile();
    }

    this.pledge.getSource().reload();

    if (this.customerProfile == null) {
      this.pledge.replacePanel(new AboutPanel(), this);
      return;
    }

    // Opens and selects the last profile taken from the selection.
    this.pledge.replacePanel(new PasswordProfilePanel(this.pledge, this.customerProfile.getCustomerID()), this);
    this.pledge.getSource().select(this.customerProfile.getCustomerID());
  }

  private void saveProfile() {
    this.saveProfile(null);
  }

  private void saveProfile(String password) {
    TokenEntry selectedProfile = customerProfile.getProfile();
    Branding theme = customerProfile.getTheme();
    AuthResult result;

    // A null password stores the profile data without a password. Otherwise the data is read with
    // the PIN and the GUID and stored under that PIN.
    if (password == null) {
      result = customerProfile.getProfileData();
      storage.putData(customerProfile.getCustomerID(), null, result);
    } else {
      result = customerProfile.getProfileData(password, guid);
      storage.putData(customerProfile.getCustomerID(), password, result);
    }

    // write the profile
    storage.putEntry(customerProfile.getCustomerID(), selectedProfile);

    // set/update the theme
    storage.setAttributes(customerProfile.getCustomerID(), theme);
  }

  /**
   * Verify that the entered PIN code protects the target files.
   *
   * @param pin the PIN code ({@link String}) that should be verified
   * @return <code>true</code> if PIN code could be verified, otherwise <code>false</code>
   */
  @Override
  public boolean pinVerify(String pin) {
    // A PIN is accepted when reading the profile data with it and the file's GUID returns
    // non-null.
    if (customerProfile.getProfileData(pin, guid) != null) {
      return(true);
    } else {
      return(false);
    }
  }

  /**
   * Store the current profile with the accepted PIN and continue with the remaining selected profiles.
   *
   * @param password the password entered by the user
   */
  @Override
  public void inputSuccess(String password) {
    saveProfile(password);
    parseProfile();
  }

  private boolean initLogic() {
    return(this.initLogic(null));
  }

  private boolean initLogic(String password) {
    OathHelper oath = new OathHelper();

    // may be the user have entered a new manual master password
    if (password != null) {
      // setKey is static, so this master password stays in effect for every later OathHelper call.
      OathHelper.setKey(password);
    }

    this.guid = oath.readGuid(this.profilesFile);

    // oh, we are using a wrong password...yet another attempt?
    if (guid != null && guid.equals("wrongpassword")) {
      // readGuid reports a wrong master password with this string. Returning false makes
      // getProfiles ask for the master password.
      return(false);
    }

    // make first attempt to get the profiles
    profiles = oath.readProfiles(this.profilesFile);

    // if unsuccessful, try decryption with the GUID
    if (profiles == null) {
      // Second attempt: load with the GUID read above.
      profiles = OathHelper.loadProfiles(guid, this.profilesFile);
    }

    // A file that yields no list at all counts as one without profiles.
    if (profiles == null) {
      profiles = new Vector<CustomerProfile>();
    }

    // reset master password
    if (password != null && password.equals("")) {
      OathHelper.setKey("<DEFAULT_MASTER_KEY>");
    }

    return(true);
  }

  /**
   * Asserts that the master password fulfills the requirements.
   *
   * @param password the password entered by the user
   */
  @Override
  public void passwordValidate(String password) {
    // Rejected when shorter than 8 characters or when the file cannot be read with it. The length
    // check runs first, so a short password never becomes the OathHelper key.
    if (password == null || password.length() < 8 || !this.initLogic(password)) {
      int interval = this.pledge.nextDelay();

      try {
        // Sleeps on the calling thread for the delay from nextDelay before the field is cleared;
        // resetDelay on success restarts the sequence.
        Thread.sleep(interval);
      } catch (InterruptedException e) {
      }

      masterPwdGet.showInvalidPassword();
    } else {
      this.pledge.resetDelay();
      this.pledge.removePanel(masterPwdGet);
      this.pledge.validate();
      this.pledge.repaint();

      this.displayProfiles();
    }
  }

  /**
   * Handle the profiles found in the vector.
   *
   * @param profilesFile location where profile file was found.
   */
  public void getProfiles(File profilesFile) {
    // assert that we can get it parsed
    if (!this.initLogic()) {
      // we need to add a view to enter password
      masterPwdGet = new MasterPasswordGetPanel(pledge, this);
      this.pledge.pushPanel(masterPwdGet);
      this.pledge.validate();
      this.pledge.repaint();

      return; // we won't need to continue
    }

    int size = profiles.size();

    // did we fail to populate the vector?
    if (size == 0) {
      this.pledgeLabel1.setForeground(Color.RED);
      String error = LocalizedStrings.translate("import_error_msg");
      // Replaces %1 in the translated message with the absolute path of the file that yielded no
      // profiles.
      error = error.replace("%1", profilesFile.getAbsolutePath());
      this.pledgeLabel1.setText(error);
      this.pledgeLabel1.setVisible(true);
    }

    // if we have retrieved at least one profile, continue...
    if (profiles != null && !profiles.isEmpty()) {
      this.displayProfiles();
    }
  }

  private void displayProfiles() {
    // if we have retrieved at least one profile, continue...
    if (profiles != null && !profiles.isEmpty()) {
      newList = new CustomerListPanel(profiles);

      newList.addMouseListener(new MouseAdapter() {
        @Override
        public final void mouseClicked(MouseEvent e) {
          // A click toggles the row under the pointer; the import button reads the resulting
          // selection later.
          newList.toggleItemAt(e.getY());

          CustomerProfile cp = newList.getSelectedProfile();

          if (e.getClickCount() < 2) {
            return;
          }

          if (e.getClickCount() == 2 && cp != null) {
          }
        }
      });

      // replace the old panel with the new one
      this.remove(list);

      // From here on the import button reads the selection from the new list.
      list = newList;

      this.add(list, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 38, 320, 280));

      this.pledgeLabel1.setForeground(Color.WHITE);
      this.pledgeLabel1.setText(LocalizedStrings.translate("import_button"));
      this.pledgeLabel1.setVisible(true);

      this.pledge.validate();
      this.pledge.repaint();
    }
  }

  final class DropListener implements DropTargetListener {

    private ImportPanel importPanel;

    DropListener() {
      this.importPanel = ImportPanel.this;
    }

    @Override
    public final void dragEnter(DropTargetDragEvent dtde) {
      if (importPanel.profiles.isEmpty()) {
        importPanel.list.setBackground(new Color(41, 41, 41));
      }
    }

    @Override
    public final void dragExit(DropTargetEvent dte) {
      if (importPanel.profiles.isEmpty()) {
        importPanel.list.setBackground(new Color(0, 0, 0));
      }
    }

    @Override
    public final void dragOver(DropTargetDragEvent dtde) {
    }

    @Override
    public final void dropActionChanged(DropTargetDragEvent dtde) {
    }

    @Override
    /*
     * Upon drop event,
     * import any dropped profiles.nep file.
     * @param dtde the drop event
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    public final void drop(DropTargetDropEvent dtde) {
      // Drops are ignored once profiles are loaded.
      if (importPanel.profiles.isEmpty() == false) {
        return;
      }

      // The drop must be accepted before its data is fetched.
      dtde.acceptDrop(DnDConstants.ACTION_COPY);

      Transferable t = dtde.getTransferable();
      DataFlavor[] xferFlavors = t.getTransferDataFlavors();

      boolean success = true;
      // look for a DataFlavor that is a file list
      for (DataFlavor xferFlavor : xferFlavors) {
        @SuppressWarnings("unchecked")
        List<File> myList;

        try {
          if (xferFlavor.isFlavorJavaFileListType()) {
            myList = (List<File>) t.getTransferData(xferFlavor);

            // Every dropped file whose path ends in profiles.nep is loaded in turn, including
            // names like myprofiles.nep.
            for (int ix = 0; ix < myList.size(); ix++) {
              File f = myList.get(ix);

              // is this file the profiles file?
              if (f.getAbsolutePath().endsWith("profiles.nep")) {
                importPanel.profilesFile = f;

                importPanel.getProfiles(f);
              }
            }
          }
        } catch (Exception e) {
          // A failing flavour is printed and the next one is tried; the drop is then reported as
          // failed.
          e.printStackTrace();
          success = false;
        }
      }

      dtde.dropComplete(success);
    }
  }
}
