/*
 * Shows an undecorated 320x556 Swing window that first unlocks a PledgeStorageImpl store, then
 * shows one content panel at a time in the 320x480 area between a top and a bottom toolbar made of
 * icon labels. If the constructor's default unlock fails, a master-password panel is shown, and
 * passwordValidate later runs the same initComponents-then-addComponents sequence. The `panels`
 * list keeps the shown panel at index 0. showPanel, pushPanel, replacePanel and removePanel each
 * swap the frame component and then call checkButtons, so toolbar visibility and selected icons
 * follow the type of the shown panel. Mouse handlers use pressed and selected flags per button to
 * pick among normal, hover, pressed and selected icons.
 */
package se.selvero.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import se.selvero.misc.AppConfig.Scope;
import unnamed.IhaJniLoader;
import unnamed.LocalizedStrings;
import unnamed.LogSession;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.UriHandler;
import unnamed.PledgeApiLauncher;
import unnamed.PledgeException;
import unnamed.PledgeStorageImpl;
import unnamed.CodecUtils;

/**
 * Passes itself as the clipboard owner in setClipboardContents and as the callback that
 * MasterPasswordGetPanel calls with a typed master password.
 */
public class Pledge extends javax.swing.JFrame implements ClipboardOwner,
		MasterPasswordGetPanel.Listener {

	/**
	 * Works as a stack of content panels: index 0 is the one in the frame. pushPanel inserts above
	 * the previous top and leaves it in the list, showPanel replaces index 0, and removePanel pops
	 * a panel and re-adds the new index 0.
	 */
	private java.util.ArrayList<JPanel> panels = new java.util.ArrayList<JPanel>();
	/**
	 * Pointer position inside the top strip at the moment of the press. imagePanel1MousePressed
	 * records it and each drag event measures against it.
	 */
	private int mouseX;
	private int mouseY;
	/**
	 * Frame position on screen, captured at press time; every drag event moves it by the pointer
	 * offset.
	 */
	private Point onScreen;
	/**
	 * Profile list panel, created once in addComponents and reused by the overview button. Most
	 * handlers read its selected profile to decide which password panel to open.
	 */
	private ProfileListPanel source;
	/**
	 * Overlay created in addComponents and handed out through getBusyBar; this class never shows
	 * it itself.
	 */
	private LoadingOverlay busyBar = null;
	private CountdownSpinner countDown;
	/**
	 * Glass pane that starts its fade as soon as addComponents has built the main view.
	 */
	private FadeOutOverlay introPanel = null;
	/**
	 * Read by the profile list click handler, which ignores clicks while this is a PinCodePanel or
	 * an InputPanel; addComponents removes it from the frame if it is set.
	 */
	private JPanel currentPanel;
	/**
	 * Only created when the default unlock fails; passwordValidate removes it from the frame after
	 * a successful unlock.
	 */
	private MasterPasswordGetPanel masterPwdGet;
	private PledgeStorageImpl storage;
	/**
	 * Milliseconds to wait before reporting a wrong master password. nextDelay grows it and
	 * resetDelay sets it back to 0 after a success.
	 */
	private int delay = 0;

	/**
	 * Window icon, applied in the constructor through setIconImage.
	 */
	private ImageIcon frameIcon = new ImageIcon(getClass().getResource(
			"/se/selvero/images/mcafee32x32.gif"));
	/**
	 * Each toolbar button has a family of classpath icons: plain, Hover, Pressed, Selected,
	 * SelectedHover and SelectedPressed. The handlers pick one based on the button's Pressed and
	 * Selected flags.
	 */
	private ImageIcon add = new ImageIcon(getClass().getResource(
			"/se/selvero/images/add.png"));
	private ImageIcon addHover = new ImageIcon(getClass().getResource(
			"/se/selvero/images/addHover.png"));

	private ImageIcon addSelected = new ImageIcon(getClass().getResource(
			"/se/selvero/images/addSelected.png"));

	private ImageIcon addSelectedHover = new ImageIcon(getClass().getResource(
			"/se/selvero/images/addSelectedHover.png"));

	private ImageIcon addSelectedPressed = new ImageIcon(getClass()
			.getResource("/se/selvero/images/addSelectedPressed.png"));

	private ImageIcon addPressed = new ImageIcon(getClass().getResource(
			"/se/selvero/images/addPressed.png"));
	private ImageIcon copy = new ImageIcon(getClass().getResource(
			"/se/selvero/images/copy.png"));

	private ImageIcon copyHover = new ImageIcon(getClass().getResource(
			"/se/selvero/images/copyHover.png"));

	private ImageIcon copySelected = new ImageIcon(getClass().getResource(
			"/se/selvero/images/copySelected.png"));

	private ImageIcon copySelectedHover = new ImageIcon(getClass()
			.getResource("/se/selvero/images/copySelectedHover.png"));

	private ImageIcon copySelectedPressed = new ImageIcon(getClass()
			.getResource("/se/selvero/images/copySelectedPressed.png"));

	private ImageIcon copyPressed = new ImageIcon(getClass().getResource(
			"/se/selvero/images/copyPressed.png"));
	private ImageIcon help = new ImageIcon(getClass().getResource(
			"/se/selvero/images/help.png"));

	private ImageIcon helpHover = new ImageIcon(getClass().getResource(
			"/se/selvero/images/helpHover.png"));

	private ImageIcon helpSelected = new ImageIcon(getClass().getResource(
			"/se/selvero/images/helpSelected.png"));

	private ImageIcon helpSelectedHover = new ImageIcon(getClass()
			.getResource("/se/selvero/images/helpSelectedHover.png"));

	private ImageIcon helpSelectedPressed = new ImageIcon(getClass()
			.getResource("/se/selvero/images/helpSelectedPressed.png"));

	private ImageIcon helpPressed = new ImageIcon(getClass().getResource(
			"/se/selvero/images/helpPressed.png"));
	private ImageIcon remove = new ImageIcon(getClass().getResource(
			"/se/selvero/images/remove.png"));

	private ImageIcon removeHover = new ImageIcon(getClass().getResource(
			"/se/selvero/images/removeHover.png"));

	private ImageIcon removeSelected = new ImageIcon(getClass().getResource(
			"/se/selvero/images/removeSelected.png"));

	private ImageIcon removeSelectedHover = new ImageIcon(getClass()
			.getResource("/se/selvero/images/removeSelectedHover.png"));

	private ImageIcon removeSelectedPressed = new ImageIcon(getClass()
			.getResource("/se/selvero/images/removeSelectedPressed.png"));

	private ImageIcon removePressed = new ImageIcon(getClass().getResource(
			"/se/selvero/images/removePressed.png"));
	/**
	 * The quit button has no selected-hover or selected-pressed variant; its handlers only use
	 * plain, hover, pressed and selected.
	 */
	private ImageIcon off = new ImageIcon(getClass().getResource(
			"/se/selvero/images/off.png"));

	private ImageIcon offHover = new ImageIcon(getClass().getResource(
			"/se/selvero/images/offHover.png"));

	private ImageIcon offSelected = new ImageIcon(getClass().getResource(
			"/se/selvero/images/offSelected.png"));

	private ImageIcon offPressed = new ImageIcon(getClass().getResource(
			"/se/selvero/images/offPressed.png"));
	private ImageIcon detailed = new ImageIcon(getClass().getResource(
			"/se/selvero/images/detailed.png"));

	private ImageIcon detailedHover = new ImageIcon(getClass().getResource(
			"/se/selvero/images/detailedHover.png"));

	private ImageIcon detailedSelected = new ImageIcon(getClass().getResource(
			"/se/selvero/images/detailedSelected.png"));

	private ImageIcon detailedSelectedPressed = new ImageIcon(getClass()
			.getResource("/se/selvero/images/detailedSelectedPressed.png"));

	private ImageIcon detailedSelectedHover = new ImageIcon(getClass()
			.getResource("/se/selvero/images/detailedSelectedHover.png"));

	private ImageIcon detailedPressed = new ImageIcon(getClass().getResource(
			"/se/selvero/images/detailedPressed.png"));
	/**
	 * The signing button swaps between only these two icons: the selected one while pressed, the
	 * plain one on release.
	 */
	private ImageIcon signing = new ImageIcon(getClass().getResource(
			"/se/selvero/images/signing.png"));

	private ImageIcon signingSelected = new ImageIcon(getClass().getResource(
			"/se/selvero/images/signingSelected.png"));

	private ImageIcon spanner = new ImageIcon(getClass().getResource(
			"/se/selvero/images/spanner.png"));

	private ImageIcon spannerHover = new ImageIcon(getClass().getResource(
			"/se/selvero/images/spannerHover.png"));

	private ImageIcon spannerSelected = new ImageIcon(getClass().getResource(
			"/se/selvero/images/spannerSelected.png"));

	private ImageIcon spannerSelectedHover = new ImageIcon(getClass()
			.getResource("/se/selvero/images/spannerSelectedHover.png"));

	private ImageIcon spannerSelectedPressed = new ImageIcon(getClass()
			.getResource("/se/selvero/images/spannerSelectedPressed.png"));

	private ImageIcon spannerPressed = new ImageIcon(getClass().getResource(
			"/se/selvero/images/spannerPressed.png"));
	private ImageIcon overview = new ImageIcon(getClass().getResource(
			"/se/selvero/images/overview.png"));

	private ImageIcon overviewHover = new ImageIcon(getClass().getResource(
			"/se/selvero/images/overviewHover.png"));

	private ImageIcon overviewSelected = new ImageIcon(getClass().getResource(
			"/se/selvero/images/overviewSelected.png"));

	private ImageIcon overviewSelectedHover = new ImageIcon(getClass()
			.getResource("/se/selvero/images/overviewSelectedHover.png"));

	private ImageIcon overviewSelectedPressed = new ImageIcon(getClass()
			.getResource("/se/selvero/images/overviewSelectedPressed.png"));

	private ImageIcon overviewPressed = new ImageIcon(getClass().getResource(
			"/se/selvero/images/overviewPressed.png"));

	/**
	 * In each pair, Pressed is true between that label's mousePressed and mouseReleased, so the
	 * enter and exit handlers leave the pressed icon alone. Selected is recomputed by
	 * checkButtonIcons from the shown panel's type; the copy button's flag is set by its own
	 * handlers instead.
	 */
	private boolean detailedButtonPressed;
	private boolean detailedButtonSelected = false;
	private boolean addButtonPressed;
	private boolean addButtonSelected = false;
	private boolean removeButtonPressed;
	private boolean removeButtonSelected = false;
	private boolean overviewButtonPressed;
	private boolean overviewButtonSelected = false;
	private boolean helpButtonPressed;
	private boolean helpButtonSelected = false;
	private boolean spannerButtonPressed;
	private boolean spannerButtonSelected = false;
	private boolean offButtonPressed;
	private boolean offButtonSelected = false;
	private boolean copyButtonPressed;
	private boolean copyButtonSelected = false;

	public static final String VERSION = "2.2";
	/**
	 * getBuildNr strips "$$Rev:" and "$$" markers from this value if present and appends BETA_TAG.
	 */
	public static final String BUILD = "29275";
	/**
	 * Appended to the build number by getBuildNr; trailing whitespace is trimmed there.
	 */
	public static final String BETA_TAG = "";
	public static final String UPDATEURL = "http://download.vendor.example/download/pledge/desktop/webupdate/pledge2.xml";

	private Logger log;

	static {
		// Runs when the class is initialised, before main, so the factory is already installed
		// when the constructor asks for its logger.
		LoggerFactory.setFactory(new LogSession());
	}

	/**
	 * Logs the runtime environment, sets up the bare frame, then tries the store's default unlock.
	 * The language bundle is loaded before initComponents because every tooltip there calls
	 * LocalizedStrings.translate.
	 */
	private Pledge() {
		log = LoggerFactory.getLogger("Pledge"); //$NON-NLS-1$
		log.info("Starting pledge! Version: 2.2, Build: " + getBuildNr()); //$NON-NLS-1$
		log.info("OS:" + System.getProperty("os.name") //$NON-NLS-1$ //$NON-NLS-2$
				+ ", Version: " + System.getProperty("os.version") //$NON-NLS-1$ //$NON-NLS-2$
				+ ", architecture: " + System.getProperty("os.arch")); //$NON-NLS-1$ //$NON-NLS-2$
		log.info("Running Java version: " + System.getProperty("java.version") //$NON-NLS-1$ //$NON-NLS-2$
				+ ", Path: " + System.getProperty("java.home")); //$NON-NLS-1$ //$NON-NLS-2$
		log.info("user.dir: " + System.getProperty("user.dir"));
		log.info("APPDATA: " + System.getenv("APPDATA"));

		setTitle("Pledge");
		if (frameIcon != null) {
			setIconImage(frameIcon.getImage());
		}
		LocalizedStrings
				.loadBundle("se.selvero.lang.LanguageResources"); //$NON-NLS-1$
		LocalizedStrings.reloadForLocale(null);

		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setBackground(new java.awt.Color(0, 0, 0));
		// Only allowed before the frame becomes displayable. Without a title bar, the window is
		// moved by dragging the top strip (see imagePanel1MouseDragged).
		setUndecorated(true);
		getContentPane().setLayout(new AbsoluteLayout());

		storage = new PledgeStorageImpl();
		// initComponents and addComponents run only after a successful unlock, because
		// addComponents reads profile names and config from the store.
		try {
			storage.unlockWithDefault();
			initComponents();
			addComponents();
		} catch (PledgeException ex) {
			log.info("Wrong master password");
			masterPwdGet = new MasterPasswordGetPanel(this, this);

			this.add(masterPwdGet, new AbsoluteConstraints(0, 0, 620, 556));
			getContentPane().setBackground(Color.BLACK);
			setBackground(Color.BLACK);

			this.setSize(320, 556);
			this.setLocationRelativeTo(null);
			this.setVisible(true);

			// The toolbars are not built on this path; passwordValidate builds them once a
			// password unlocks the store.
			return;
		}
	}

	@Override
	public void passwordValidate(String masterPassword) {
		boolean locked = true;
		try {
			storage.unlock(masterPassword);
			locked = false;
		} catch (PledgeException ex) {
			locked = true;
		}

		try {
			if (locked) {
				int delay = nextDelay();
				try {
					Thread.sleep(delay);
				} catch (InterruptedException ie) {
				}

				masterPwdGet.showInvalidPassword();
				return;
			}
		} catch (Exception ex) {
			log.error("", ex); //$NON-NLS-1$
		}

		// Resetting here means a later wrong password starts again at a 1000 ms wait.
		resetDelay();
		getContentPane().setLayout(new AbsoluteLayout());

		this.remove(masterPwdGet);

		// Order matters: addComponents uses the labels and strips that initComponents creates.
		initComponents();
		addComponents();
		// Components were added after the frame became visible, so validate is needed for the
		// layout to place them.
		this.validate();
		this.repaint();
	}

	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		imagePanel1 = new ImagePanel();
		jLabel1 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jLabel10 = new javax.swing.JLabel();
		jLabel11 = new javax.swing.JLabel();
		jLabel12 = new javax.swing.JLabel();
		imagePanel2 = new ImagePanel();
		jLabel5 = new javax.swing.JLabel();
		jLabel6 = new javax.swing.JLabel();
		jLabel9 = new javax.swing.JLabel();
		jLabel8 = new javax.swing.JLabel();
		jLabel13 = new javax.swing.JLabel();
		jLabel14 = new javax.swing.JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setBackground(new java.awt.Color(0, 0, 0));
		getContentPane().setLayout(new AbsoluteLayout());

		// The top strip is the drag handle: a press records the start point and each drag moves
		// the frame by the offset from it.
		imagePanel1.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
			@Override
			public void mouseDragged(java.awt.event.MouseEvent evt) {
				imagePanel1MouseDragged(evt);
			}
		});
		imagePanel1.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				imagePanel1MousePressed(evt);
			}
		});
		imagePanel1.setLayout(new AbsoluteLayout());

		jLabel1.setIcon(new ImageIcon(getClass().getResource(
				"/se/selvero/images/off.png"))); // NOI18N
		// Tooltips are HTML built from a bold translated title, " - ", and a translated
		// description.
		jLabel1.setToolTipText(CodecUtils
				.toHtmlBlock(CodecUtils.toBold(LocalizedStrings.translate("button_quit_tool_tip_title")) //$NON-NLS-1$
						+ " - " //$NON-NLS-1$
						+ LocalizedStrings.translate("button_quit_tool_tip"))); //$NON-NLS-1$
		jLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jLabel1MousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jLabel1MouseReleased(evt);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				jLabel1MouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jLabel1MouseEntered(evt);
			}
		});
		imagePanel1.add(jLabel1, new AbsoluteConstraints(10, 7, 24, 24));

		jLabel3.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD,
				14.0f));
		jLabel3.setForeground(new java.awt.Color(255, 255, 255));
		jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel3.setText("Pledge");
		imagePanel1.add(jLabel3, new AbsoluteConstraints(120, 4, 80, 30));

		jLabel4.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
		jLabel4.setForeground(new java.awt.Color(255, 255, 255));
		jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel4.setIcon(new ImageIcon(getClass().getResource(
				"/se/selvero/images/help.png"))); // NOI18N
		jLabel4.setToolTipText(CodecUtils
				.toHtmlBlock(CodecUtils.toBold(LocalizedStrings.translate("button_help_tool_tip_title")) //$NON-NLS-1$
						+ " - " //$NON-NLS-1$
						+ LocalizedStrings.translate("button_help_tool_tip"))); //$NON-NLS-1$
		jLabel4.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jLabel4MousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jLabel4MouseReleased(evt);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				jLabel4MouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jLabel4MouseEntered(evt);
			}
		});
		imagePanel1.add(jLabel4, new AbsoluteConstraints(290, 7, 24, 24));

		jLabel10.setHorizontalAlignment(SwingConstants.CENTER);
		imagePanel1.add(jLabel10, new AbsoluteConstraints(70, 10, 20, 20));

		jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel11.setIcon(new ImageIcon(getClass().getResource(
				"/se/selvero/images/spanner.png"))); // NOI18N
		jLabel11.setToolTipText(CodecUtils
				.toHtmlBlock(CodecUtils.toBold(LocalizedStrings.translate("button_settings_tool_tip_title")) //$NON-NLS-1$
						+ " - " //$NON-NLS-1$
						+ LocalizedStrings.translate("button_settings_tool_tip"))); //$NON-NLS-1$
		jLabel11.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jLabel11MousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jLabel11MouseReleased(evt);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				jLabel11MouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jLabel11MouseEntered(evt);
			}
		});
		imagePanel1.add(jLabel11, new AbsoluteConstraints(260, 7, 24, 24));

		jLabel12.setForeground(new java.awt.Color(255, 255, 255));
		jLabel12.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel12.setIcon(new ImageIcon(getClass().getResource(
				"/se/selvero/images/overview.png"))); // NOI18N
		jLabel12.setToolTipText(CodecUtils
				.toHtmlBlock(CodecUtils.toBold(LocalizedStrings.translate("button_overview_tool_tip_title")) //$NON-NLS-1$
						+ " - " + LocalizedStrings.translate("button_overview_tool_tip"))); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		jLabel12.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jLabel12MousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jLabel12MouseReleased(evt);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				jLabel12MouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jLabel12MouseEntered(evt);
			}
		});
		imagePanel1.add(jLabel12, new AbsoluteConstraints(230, 7, 24, 24));

		// The top strip fills y 0 to 38; content panels are placed at y 38 with height 480, ending
		// where the bottom strip starts.
		getContentPane().add(imagePanel1, new AbsoluteConstraints(0, 0, 320, 38));

		imagePanel2.setLayout(new AbsoluteLayout());

		jLabel5.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
		jLabel5.setForeground(new java.awt.Color(255, 255, 255));
		jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel5.setIcon(new ImageIcon(getClass().getResource(
				"/se/selvero/images/add.png"))); // NOI18N
		jLabel5.setToolTipText(CodecUtils
				.toHtmlBlock(CodecUtils.toBold(LocalizedStrings.translate("button_add_tool_tip_title")) //$NON-NLS-1$
						+ " - " //$NON-NLS-1$
						+ LocalizedStrings.translate("button_add_tool_tip"))); //$NON-NLS-1$
		jLabel5.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jLabel5MousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jLabel5MouseReleased(evt);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				jLabel5MouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jLabel5MouseEntered(evt);
			}
		});
		imagePanel2.add(jLabel5, new AbsoluteConstraints(10, 7, 24, 24));

		jLabel6.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
		jLabel6.setForeground(new java.awt.Color(255, 255, 255));
		jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel6.setIcon(new ImageIcon(getClass().getResource(
				"/se/selvero/images/remove.png"))); // NOI18N
		jLabel6.setToolTipText(CodecUtils
				.toHtmlBlock(CodecUtils.toBold(LocalizedStrings.translate("button_remove_tool_tip_title")) //$NON-NLS-1$
						+ " - " //$NON-NLS-1$
						+ LocalizedStrings.translate("button_remove_tool_tip"))); //$NON-NLS-1$
		jLabel6.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jLabel6MousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jLabel6MouseReleased(evt);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				jLabel6MouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jLabel6MouseEntered(evt);
			}
		});
		imagePanel2.add(jLabel6, new AbsoluteConstraints(44, 7, 24, 24));

		jLabel9.setIcon(new ImageIcon(getClass().getResource(
				"/se/selvero/images/detailed.png"))); // NOI18N
		jLabel9.setToolTipText(CodecUtils
				.toHtmlBlock(CodecUtils.toBold(LocalizedStrings.translate("button_detailed_tool_tip_title")) //$NON-NLS-1$
						+ " - " //$NON-NLS-1$
						+ LocalizedStrings.translate("button_detailed_tool_tip"))); //$NON-NLS-1$
		jLabel9.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jLabel9MousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jLabel9MouseReleased(evt);
			}

			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jLabel9MouseClicked(evt);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				jLabel9MouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jLabel9MouseEntered(evt);
			}
		});
		imagePanel2.add(jLabel9, new AbsoluteConstraints(286, 5, 24, 24));

		jLabel8.setForeground(new java.awt.Color(255, 255, 255));
		jLabel8.setIcon(new ImageIcon(getClass().getResource(
				"/se/selvero/images/signing.png"))); // NOI18N
		// Unlike the other buttons, this tooltip is a single translated string with no bold title.
		jLabel8.setToolTipText(LocalizedStrings.translate("button_signing_tool_tip")); // NOI18N //$NON-NLS-1$
		jLabel8.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jLabel8MousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jLabel8MouseReleased(evt);
			}
		});
		imagePanel2.add(jLabel8, new AbsoluteConstraints(218, 7, 24, 24));

		jLabel13.setFont(new java.awt.Font("Verdana", 0, 10)); // NOI18N
		jLabel13
				.setForeground(new java.awt.Color(155, 155, 155));
		jLabel13.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel13.setText("Example Corp");
		imagePanel2.add(jLabel13, new AbsoluteConstraints(120, 4, 80, 30));

		jLabel14.setForeground(new java.awt.Color(255, 255, 255));
		jLabel14.setIcon(new ImageIcon(getClass().getResource(
				"/se/selvero/images/copy.png"))); // NOI18N
		jLabel14.setToolTipText(CodecUtils
				.toHtmlBlock(CodecUtils.toBold(LocalizedStrings.translate("button_copy_tool_tip_title")) //$NON-NLS-1$
						+ " - " //$NON-NLS-1$
						+ LocalizedStrings.translate("button_copy_tool_tip"))); //$NON-NLS-1$
		jLabel14.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jLabel14MousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jLabel14MouseReleased(evt);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				jLabel14MouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jLabel14MouseEntered(evt);
			}
		});
		imagePanel2.add(jLabel14, new AbsoluteConstraints(252, 5, 24, 24));

		// At y 518 with height 38 the bottom strip ends at 556, the frame height set in
		// addComponents.
		getContentPane().add(imagePanel2,
				new AbsoluteConstraints(0, 518, 320, 38));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Event coordinates are relative to the strip, which moves with the frame, so the offset from
	 * the press point is the distance to move. The paired if/else branches add evt.getX() - mouseX
	 * to the x position, and the same for y. Example: press at x 100, drag event at x 110 moves
	 * the frame 10 pixels right. The pointer is then back at strip x 100, so mouseX never needs
	 * updating.
	 */
	private void imagePanel1MouseDragged(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_imagePanel1MouseDragged

		if (evt.getX() < mouseX) {
			onScreen.x -= mouseX - evt.getX();
		} else if (evt.getX() > mouseX) {
			onScreen.x += evt.getX() - mouseX;
		}

		if (evt.getY() < mouseY) {
			onScreen.y -= mouseY - evt.getY();
		} else if (evt.getY() > mouseY) {
			onScreen.y += evt.getY() - mouseY;
		}
		setLocation(onScreen.x, onScreen.y);
	}// GEN-LAST:event_imagePanel1MouseDragged

	/**
	 * getLocationOnScreen requires the frame to be showing, which holds because presses only
	 * arrive on a visible window.
	 */
	private void imagePanel1MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_imagePanel1MousePressed

		onScreen = this.getLocationOnScreen();
		mouseX = evt.getX();
		mouseY = evt.getY();
	}// GEN-LAST:event_imagePanel1MousePressed

	/**
	 * Shows the pressed icon (selected-pressed if the add panel is already showing) and sets the
	 * flag that stops the enter and exit handlers from replacing it.
	 */
	private void jLabel5MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel5MousePressed
		if (addButtonSelected) {
			jLabel5.setIcon(this.addSelectedPressed);
		} else {
			jLabel5.setIcon(this.addPressed);
		}

		addButtonPressed = true;
	}// GEN-LAST:event_jLabel5MousePressed

	/**
	 * Clears the pressed flag, then acts on the shown panel. It does nothing while a delete, PIN
	 * or input panel is on top. A second click while the add panel is shown, with a profile
	 * selected, replaces it with that profile's password panel. Otherwise it pushes a new
	 * AddProfilePanel, so the previous panel stays in the stack beneath it. checkButtonIcons then
	 * sets the final icon.
	 */
	private void jLabel5MouseReleased(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel5MouseReleased

		addButtonPressed = false;
		if (addSelected != null
				&& !addButtonSelected) {
			jLabel5.setIcon(addSelected);
		} else if (addSelected != null && addButtonSelected) {
			jLabel5.setIcon(add);
		}

		if (!panels.isEmpty()
				&& panels.get(0) instanceof DeleteProfilePanel) {
			return;
		}

		if (!panels.isEmpty()
				&& panels.get(0) instanceof PinCodePanel) {
			return;
		}

		if (!panels.isEmpty()
				&& panels.get(0) instanceof InputPanel) {
			return;
		}

		String profileId = source
				.getSelectedProfile();
		if (profileId != null) {
			if (panels.get(0) instanceof AddProfilePanel) {
				showPanel(new PasswordProfilePanel(this,
						profileId));

				validate();
				repaint();
				return;
			}
		}

		// No add panel is opened when the store holds exactly 22 profile names.
		if (storage.listNames().size() == 22) {
			return;
		}
		AddProfilePanel addPanel = new AddProfilePanel(this);
		pushPanel(addPanel);
		validate();
		repaint();
	}// GEN-LAST:event_jLabel5MouseReleased

	private void jLabel4MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel4MousePressed
		if (this.helpButtonSelected) {
			jLabel4.setIcon(helpSelectedPressed);
		} else {
			jLabel4.setIcon(helpPressed);
		}

		helpButtonPressed = true;
	}// GEN-LAST:event_jLabel4MousePressed

	/**
	 * Works like the add button but with showPanel, so the help panel replaces the top panel
	 * instead of stacking on it. A second click with a profile selected returns to that profile's
	 * password panel. It is ignored while a PIN panel is shown.
	 */
	private void jLabel4MouseReleased(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel4MouseReleased
		helpButtonPressed = false;
		if (helpSelected != null
				&& !helpButtonSelected) {
			jLabel4.setIcon(helpSelected);
		} else if (helpSelected != null
				&& helpButtonSelected) {
			jLabel4.setIcon(help);
		}

		if (!panels.isEmpty()
				&& panels.get(0) instanceof PinCodePanel) {
			return;
		}

		String profileId = source
				.getSelectedProfile();
		if (profileId != null) {
			if (panels.get(0) instanceof HelpPanel) {
				showPanel(new PasswordProfilePanel(this,
						profileId));
				this.validate();
				this.repaint();
				return;
			}
		}

		// The help panel receives the store's config directly.
		HelpPanel helpPanel = new HelpPanel(storage.getConfig());
		showPanel(helpPanel);

		this.validate();
		this.repaint();

	}// GEN-LAST:event_jLabel4MouseReleased

	private void jLabel6MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel6MousePressed
		if (this.removeButtonSelected) {
			jLabel6.setIcon(removeSelectedPressed);
		} else {
			jLabel6.setIcon(removePressed);
		}

		removeButtonPressed = true;

	}// GEN-LAST:event_jLabel6MousePressed

	/**
	 * Only acts when a profile is selected and the top panel is a password, details, delete or
	 * list panel; the empty branches let those four through and anything else returns. Clicking
	 * while the delete panel is already shown returns to the password panel. Otherwise a
	 * DeleteProfilePanel is pushed, so removing it brings back the panel beneath.
	 */
	private void jLabel6MouseReleased(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel6MouseReleased

		removeButtonPressed = false;
		if (removeSelected != null
				&& !removeButtonSelected) {
			jLabel6.setIcon(removeSelected);
		} else if (removeSelected != null
				&& removeButtonSelected) {
			jLabel6.setIcon(remove);
		}

		if (source.getSelectedProfile() != null) {
			if (!panels.isEmpty()
					&& panels.get(0) instanceof PasswordProfilePanel) {

			} else if (!panels.isEmpty()
					&& panels.get(0) instanceof ProfileDetailsPanel) {

			} else if (!panels.isEmpty()
					&& panels.get(0) instanceof DeleteProfilePanel) {

			} else if (!panels.isEmpty()
					&& panels.get(0) instanceof ProfileListPanel) {

			} else {
				return;
			}

			String profileId = source
					.getSelectedProfile();
			if (profileId != null) {
				if (panels.get(0) instanceof DeleteProfilePanel) {
					showPanel(new PasswordProfilePanel(this,
							profileId));
					this.validate();
					this.repaint();
					return;
				}
			}

			DeleteProfilePanel removePanel = new DeleteProfilePanel(this);
			pushPanel(removePanel);
			this.validate();
			this.repaint();
		}
	}// GEN-LAST:event_jLabel6MouseReleased

	/**
	 * The quit button shows its pressed icon without setting offButtonPressed, so hover handlers
	 * can still replace it.
	 */
	private void jLabel1MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel1MousePressed
		jLabel1.setIcon(offPressed);

	}// GEN-LAST:event_jLabel1MousePressed

	/**
	 * Quits on release wherever the pointer is. Native resources are released through
	 * IhaJniLoader.deInit before System.exit ends the process.
	 */
	private void jLabel1MouseReleased(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel1MouseReleased

		if (off != null) {
			jLabel1.setIcon(off);
		}

		IhaJniLoader.deInit();
		System.exit(0);
	}// GEN-LAST:event_jLabel1MouseReleased

	private void jLabel9MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel9MousePressed
		if (this.detailedButtonSelected) {
			jLabel9.setIcon(detailedSelectedPressed);
		} else {
			jLabel9.setIcon(detailedPressed);
		}

		detailedButtonPressed = true;
	}// GEN-LAST:event_jLabel9MousePressed

	/**
	 * Needs a selected profile. It toggles between the details panel and the password panel, and
	 * opens details only from a password or list panel. From any other panel it just revalidates.
	 */
	private void jLabel9MouseReleased(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel9MouseReleased
		detailedButtonPressed = false;

		if (detailedSelected != null
				&& !detailedButtonSelected) {
			jLabel9.setIcon(detailedSelected);
		} else if (detailedSelected != null
				&& detailedButtonSelected) {
			jLabel9.setIcon(detailed);
		}

		String profileId = source
				.getSelectedProfile();
		if (profileId == null) {
			return;
		}

		if (panels.get(0) instanceof ProfileDetailsPanel) {
			showPanel(new PasswordProfilePanel(this,
					profileId));
		} else if (panels.get(0) instanceof PasswordProfilePanel
				|| panels.get(0) instanceof ProfileListPanel) {
			ProfileDetailsPanel profilePanel = new ProfileDetailsPanel(this,
					profileId);
			showPanel(profilePanel);
		}
		this.validate();
		this.repaint();
	}// GEN-LAST:event_jLabel9MouseReleased

	/**
	 * Restores the plain icon and revalidates when a profile is selected; it opens no panel.
	 * addComponents hides this label.
	 */
	private void jLabel8MouseReleased(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel8MouseReleased

		if (signing != null) {
			jLabel8.setIcon(signing);
		}

		String profileId = source
				.getSelectedProfile();
		if (profileId == null) {
			return;
		}

		this.validate();
		this.repaint();
	}// GEN-LAST:event_jLabel8MouseReleased

	private void jLabel8MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel8MousePressed

		if (signingSelected != null) {
			jLabel8.setIcon(signingSelected);
		}
	}// GEN-LAST:event_jLabel8MousePressed

	/**
	 * Shows the settings pressed icon (selected-pressed if a settings-family panel is shown) and
	 * marks the press in progress.
	 */
	private void jLabel11MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel11MousePressed
		if (this.spannerButtonSelected) {
			jLabel11.setIcon(spannerSelectedPressed);
		} else {
			jLabel11.setIcon(spannerPressed);
		}

		spannerButtonPressed = true;
	}// GEN-LAST:event_jLabel11MousePressed

	/**
	 * Like help: opens a SettingsPanel with showPanel, or returns to the selected profile's
	 * password panel if settings is already shown. It is ignored while a PIN panel is on top.
	 */
	private void jLabel11MouseReleased(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel11MouseReleased
		spannerButtonPressed = false;
		if (spannerSelected != null
				&& !spannerButtonSelected) {
			jLabel11.setIcon(spannerSelected);
		} else if (spannerSelected != null
				&& spannerButtonSelected) {
			jLabel11.setIcon(spanner);
		}

		if (!panels.isEmpty()
				&& panels.get(0) instanceof PinCodePanel) {
			return;
		}

		String profileId = source
				.getSelectedProfile();
		if (profileId != null) {
			if (panels.get(0) instanceof SettingsPanel) {
				showPanel(new PasswordProfilePanel(this,
						profileId));
				this.validate();
				this.repaint();
				return;
			}
		}

		SettingsPanel settingsPanel = new SettingsPanel(this);
		showPanel(settingsPanel);
		this.validate();
		this.repaint();
	}// GEN-LAST:event_jLabel11MouseReleased

	/**
	 * With a selected profile, toggles between the reused list panel and that profile's password
	 * panel. With no selection it always shows the list. Unlike the other buttons it has no guard
	 * for PIN or input panels.
	 */
	private void jLabel12MouseReleased(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel12MouseReleased

		overviewButtonPressed = false;
		if (overviewSelected != null
				&& !overviewButtonSelected) {
			jLabel12.setIcon(overviewSelected);
		} else if (overviewSelected != null
				&& overviewButtonSelected) {
			jLabel12.setIcon(overview);
		}

		String profileId = source
				.getSelectedProfile();
		if (profileId != null) {
			if (panels.get(0) instanceof ProfileListPanel) {
				showPanel(new PasswordProfilePanel(this,
						profileId));
			} else {
				showPanel(source);
			}
		} else {
			showPanel(source);
		}
		this.validate();
		this.repaint();
	}// GEN-LAST:event_jLabel12MouseReleased

	/**
	 * Shows the overview pressed icon (selected-pressed when the list panel is shown) and marks
	 * the press in progress.
	 */
	private void jLabel12MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel12MousePressed
		if (this.overviewButtonSelected) {
			jLabel12.setIcon(overviewSelectedPressed);
		} else {
			jLabel12.setIcon(overviewPressed);
		}

		overviewButtonPressed = true;
	}// GEN-LAST:event_jLabel12MousePressed

	/**
	 * The exit handlers restore the selected or plain icon, but not while a press is in progress.
	 * Dragging out of a pressed button therefore keeps the pressed look until release.
	 */
	private void jLabel9MouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel9MouseExited
		if (detailed != null
				&& !detailedButtonPressed) {
			if (detailedButtonSelected) {
				jLabel9.setIcon(detailedSelected);
			} else {
				jLabel9.setIcon(detailed);
			}
		}
	}// GEN-LAST:event_jLabel9MouseExited

	/**
	 * The enter handlers show hover or selected-hover only when no press is in progress.
	 */
	private void jLabel9MouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel9MouseEntered
		if (detailedHover != null
				&& !detailedButtonPressed && !detailedButtonSelected) {
			jLabel9.setIcon(detailedHover);
		} else if (detailedHover != null
				&& !detailedButtonPressed
				&& detailedButtonSelected) {
			jLabel9.setIcon(detailedSelectedHover);
		}
	}// GEN-LAST:event_jLabel9MouseEntered

	/**
	 * The quit button has only one hover icon, shown while neither of its flags is set.
	 */
	private void jLabel1MouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel1MouseEntered
		if (offHover != null
				&& (!offButtonPressed && !offButtonSelected)) {
			jLabel1.setIcon(offHover);
		}
	}// GEN-LAST:event_jLabel1MouseEntered

	private void jLabel5MouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel5MouseEntered
		if (addHover != null
				&& !addButtonPressed && !addButtonSelected) {
			jLabel5.setIcon(addHover);
		} else if (addHover != null
				&& !addButtonPressed && addButtonSelected) {
			jLabel5.setIcon(addSelectedHover);
		}
	}// GEN-LAST:event_jLabel5MouseEntered

	private void jLabel5MouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel5MouseExited
		if (add != null
				&& !addButtonPressed) {
			if (addButtonSelected) {
				jLabel5.setIcon(addSelected);
			} else {
				jLabel5.setIcon(add);
			}
		}
	}// GEN-LAST:event_jLabel5MouseExited

	private void jLabel6MouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel6MouseEntered
		if (removeHover != null
				&& !removeButtonPressed && !removeButtonSelected) {
			jLabel6.setIcon(removeHover);
		} else if (removeHover != null
				&& !removeButtonPressed
				&& removeButtonSelected) {
			jLabel6.setIcon(removeSelectedHover);
		}
	}// GEN-LAST:event_jLabel6MouseEntered

	private void jLabel6MouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel6MouseExited
		if (remove != null
				&& !removeButtonPressed) {
			if (removeButtonSelected) {
				jLabel6.setIcon(removeSelected);
			} else {
				jLabel6.setIcon(remove);
			}
		}
	}// GEN-LAST:event_jLabel6MouseExited

	private void jLabel4MouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel4MouseEntered
		if (helpHover != null
				&& !helpButtonPressed && !helpButtonSelected) {
			jLabel4.setIcon(helpHover);
		} else if (helpHover != null
				&& !helpButtonPressed && helpButtonSelected) {
			jLabel4.setIcon(helpSelectedHover);
		}
	}// GEN-LAST:event_jLabel4MouseEntered

	private void jLabel4MouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel4MouseExited
		if (help != null
				&& !helpButtonPressed) {
			if (helpButtonSelected) {
				jLabel4.setIcon(helpSelected);
			} else {
				jLabel4.setIcon(help);
			}
		}
	}// GEN-LAST:event_jLabel4MouseExited

	private void jLabel11MouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel11MouseEntered
		if (spannerHover != null
				&& !spannerButtonPressed && !spannerButtonSelected) {
			jLabel11.setIcon(spannerHover);
		} else if (spannerHover != null
				&& !spannerButtonPressed
				&& spannerButtonSelected) {
			jLabel11.setIcon(spannerSelectedHover);
		}
	}// GEN-LAST:event_jLabel11MouseEntered

	private void jLabel11MouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel11MouseExited

		if (spanner != null
				&& !spannerButtonPressed) {
			if (spannerButtonSelected) {
				jLabel11.setIcon(spannerSelected);
			} else {
				jLabel11.setIcon(spanner);
			}
		}
	}// GEN-LAST:event_jLabel11MouseExited

	private void jLabel12MouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel12MouseEntered
		if (overviewHover != null
				&& !overviewButtonPressed && !overviewButtonSelected) {
			jLabel12.setIcon(overviewHover);
		} else if (overviewHover != null
				&& !overviewButtonPressed
				&& overviewButtonSelected) {
			jLabel12.setIcon(overviewSelectedHover);
		}
	}// GEN-LAST:event_jLabel12MouseEntered

	private void jLabel12MouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel12MouseExited
		if (overview != null
				&& !overviewButtonPressed) {
			if (overviewButtonSelected) {
				jLabel12.setIcon(overviewSelected);
			} else {
				jLabel12.setIcon(overview);
			}
		}
	}// GEN-LAST:event_jLabel12MouseExited

	private void jLabel1MouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel1MouseExited

		if (off != null
				&& !offButtonPressed) {
			if (offButtonSelected) {
				jLabel1.setIcon(offSelected);
			} else {
				jLabel1.setIcon(off);
			}
		}
	}// GEN-LAST:event_jLabel1MouseExited

	/**
	 * Copying happens on press, not release: the shown password panel's displayed text goes to the
	 * system clipboard. Nothing is copied if another panel type is on top.
	 */
	private void jLabel14MousePressed(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel14MousePressed
		if (this.copyButtonSelected) {
			jLabel14.setIcon(copySelected);
		} else {
			jLabel14.setIcon(copyPressed);
		}

		copyButtonPressed = true;
		if (!panels.isEmpty()
				&& panels.get(0) instanceof PasswordProfilePanel) {
			setClipboardContents(((PasswordProfilePanel) panels.get(0)).getDisplayedText());
		}

	}// GEN-LAST:event_jLabel14MousePressed

	/**
	 * Leaves the button selected so the enter handler no longer shows hover. setCopyButtonVisible
	 * clears this state on the next panel change.
	 */
	private void jLabel14MouseReleased(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel14MouseReleased
		copyButtonPressed = false;
		if (copySelected != null
				&& !copyButtonSelected) {
			jLabel14.setIcon(copySelected);
		} else if (copySelected != null
				&& copyButtonSelected) {
			jLabel14.setIcon(copySelected);
		}

		copyButtonSelected = true;
	}// GEN-LAST:event_jLabel14MouseReleased

	/**
	 * There is no selected-hover icon for copy, so a selected copy button keeps its icon on hover.
	 */
	private void jLabel14MouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel14MouseEntered
		if (copyHover != null
				&& !copyButtonPressed && !copyButtonSelected) {
			jLabel14.setIcon(copyHover);
		}
	}// GEN-LAST:event_jLabel14MouseEntered

	private void jLabel14MouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel14MouseExited
		if (copy != null
				&& !copyButtonPressed) {
			if (copyButtonSelected) {
				jLabel14.setIcon(copySelected);
			} else {
				jLabel14.setIcon(copy);
			}
		}
	}// GEN-LAST:event_jLabel14MouseExited

	private void jLabel9MouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_jLabel9MouseClicked
	}// GEN-LAST:event_jLabel9MouseClicked

	/**
	 * Package-level accessors used by the content panels to reach the store, the list panel and
	 * the live panel stack.
	 */
	final PledgeStorageImpl getStorage() {
		return storage;
	}

	final ProfileListPanel getSource() {
		return source;
	}

	/**
	 * Returns the live list, not a copy; changing it changes which panel the navigation methods
	 * treat as shown.
	 */
	final ArrayList<JPanel> getPanels() {
		return panels;
	}

	/**
	 * Builds the main view after unlock. It creates the list panel and its click handling, shows
	 * the list, starts the intro fade, then picks the start panel. The start panel is the last
	 * used profile if it still exists, else the first name, or an AboutPanel when the store is
	 * empty. It then installs frame-level handlers that step between profiles from the left and
	 * right edges, sets the final size, and hides the signing and copy buttons.
	 */
	private void addComponents() {
		source = new ProfileListPanel(this.storage);

		ImageIcon background = new ImageIcon(getClass().getResource(
				"/se/selvero/images/topBlack.png"));

		imagePanel1.setBackgroundImage(background);

		background = new ImageIcon(getClass().getResource(
				"/se/selvero/images/topBlack.png"));

		imagePanel2.setBackgroundImage(background);

		// Row clicks on the list select by y position and save the selection as LastProfile. A
		// double click or more opens that profile's password panel. Clicks are ignored while a PIN
		// or input panel is current.
		source.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				
				if (currentPanel instanceof PinCodePanel) {
					return;
				} else if (currentPanel instanceof InputPanel) {
					return;
				}

				source.selectIfPresent(e.getY());

				String profileId = source
						.getSelectedProfile();
				if (profileId != null) {
					storage.getConfig().setProperty("LastProfile",
							profileId, Scope.USER);
				}

				if (e.getClickCount() >= 2) {
					int clickCount = e.getClickCount();
					if (profileId != null) {
						showPanel(new PasswordProfilePanel(Pledge.this,
								profileId));
						validate();
						repaint();
					}

					if (clickCount > 2) {

					}
				}

			}
		});

		// The list is shown first, so the start-panel code below always has a panel at index 0 to
		// replace.
		showPanel(source);

		busyBar = new LoadingOverlay(this);
		busyBar.setSize(getWidth(), getHeight());

		ImageIcon img = new ImageIcon(getClass().getResource(
				"/se/selvero/images/mcafee_logo.png")); // NOI18N

		introPanel = new FadeOutOverlay(this, img);
		// As glass pane the fade overlay is drawn above every content panel and both toolbars.
		setGlassPane(introPanel);
		introPanel.setVisible(true);
		introPanel.startFade();

		// Example: with names [a, b] and LastProfile "b", b is selected and shown. If LastProfile
		// is empty, or names a profile that no longer exists, the first name is used instead.
		if (!storage.listNames().isEmpty()) {

			String name;
			if (storage.getConfig().getProperty("LastProfile") != null
					&& !storage.getConfig().getProperty("LastProfile")
							.equals("")) {
				name = this.storage.getConfig()
						.getProperty("LastProfile");
			} else {
				name = this.storage.listNames()
						.firstElement();
			}

			if (this.storage.listNames().contains(name)) {
				source.select(name);
			} else {
				name = this.storage.listNames()
						.firstElement();
			}

			if (name != null) {
				if (currentPanel != null) {
					this.remove(currentPanel);
				}

				showPanel(new PasswordProfilePanel(this, name));
				this.validate();
				this.repaint();
			}
		} else if (storage.listNames().isEmpty()) {
			AboutPanel welcome = new AboutPanel();

			showPanel(welcome);
			this.validate();
			this.repaint();
		}

		// Only with two or more profiles and a password panel on top. Pointer x 3 to 39 sets a
		// left arrow, x 281 to 317 a right arrow, and anything else none, all within frame y 39 to
		// 515, which lies between the toolbars.
		addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
			@Override
			public void mouseMoved(java.awt.event.MouseEvent evt) {
				if (storage.listNames().size() < 2) {
					return;
				}

				if (getPanels().isEmpty()
						|| !(getPanels().get(0) instanceof PasswordProfilePanel)) {
					return;
				}

				PasswordProfilePanel panel = (PasswordProfilePanel) getPanels()
						.get(0);
				if (evt.getX() > 2 && evt.getX() < 40 && evt.getY() > 38
						&& evt.getY() < 516) {

					panel.setArrowSide(Side.LEFT);

				} else if (evt.getX() > 280 && evt.getX() < 318
						&& evt.getY() > 38 && evt.getY() < 516) {
					panel.setArrowSide(Side.RIGHT);
				} else {
					panel.setArrowSide(Side.NONE);
				}

				validate();
				repaint();
			}
		});

		// A click while an arrow shows steps the list selection with wrap-around. With 3 profiles,
		// left from index 0 goes to 2 and right from index 2 goes to 0. The new password panel
		// gets the same arrow side, so the arrow stays visible under an unmoved pointer.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (getPanels().isEmpty()
						|| !(getPanels().get(0) instanceof PasswordProfilePanel)) {
					return;
				}

				if (((PasswordProfilePanel) getPanels().get(0))
						.getArrowSide() == Side.NONE) {
					return;
				}

				PasswordProfilePanel panel = (PasswordProfilePanel) getPanels()
						.get(0);
				panel.reset();

				int selected = getSource().getSelectedIndex();

				if (panel.getArrowSide() == Side.LEFT) {
					if (selected > 0) {
						selected--;
					} else {
						selected = storage.listNames().size() - 1;
					}

					getSource().setSelectedIndex(selected);

				} else if (panel.getArrowSide() == Side.RIGHT) {
					if (selected < (storage.listNames().size() - 1)) {
						selected++;
					} else {
						selected = 0;
					}

					getSource().setSelectedIndex(selected);
				} else {
					return;
				}

				String profileId = getSource().getSelectedProfile();

				PasswordProfilePanel pp = new PasswordProfilePanel(Pledge.this,
						profileId);

				switch (panel.getArrowSide()) {
				case LEFT:
					pp.setArrowSide(Side.LEFT);
					break;
				case RIGHT:
					pp.setArrowSide(Side.RIGHT);
					break;
				case NONE:
					break;
				default:
					break;
				}

				showPanel(pp);
				validate();
				repaint();
				// showPanel already hid the copy button through checkButtons; this repeats it
				// after the switch.
				setCopyButtonVisible(false);
			}
		});

		getContentPane().setBackground(Color.BLACK);
		setBackground(Color.BLACK);

		// Overrides the size from pack() so the frame matches the fixed strip and content
		// positions.
		this.setSize(320, 556);
		this.setLocationRelativeTo(null);
		this.setVisible(true);

		// Both labels start hidden; checkButtons never shows them again, but setCopyButtonVisible
		// can show the copy label.
		jLabel8.setVisible(false);

		jLabel14.setVisible(false);
	}

	final void resetDelay() {
		this.delay = 0;
	}

	/**
	 * Returns the wait before the next wrong-password message: 1000 ms the first time, then double
	 * the previous value on each call (2000, 4000, 8000 ...).
	 */
	final int nextDelay() {
		if (this.delay == 0) {
			this.delay = 1000;
		} else {
			this.delay <<= 1;
		}

		return this.delay;
	}

	/**
	 * Returns null until addComponents has run.
	 */
	final LoadingOverlay getBusyBar() {
		return busyBar;
	}

	/**
	 * Pops the given panel from the stack and the frame, then re-adds the new top and updates the
	 * toolbar for it. If the stack becomes empty, an AboutPanel is shown but not pushed. Callers
	 * must validate and repaint afterwards.
	 */
	final void removePanel(JPanel panel) {
		remove(panel);
		panels.remove(panel);

		if (!panels.isEmpty()) {
			add(panels.get(0), new AbsoluteConstraints(0, 38, 320, 480));

			this.checkButtons(panels.get(0));
		} else {
			add(new AboutPanel(), new AbsoluteConstraints(0, 38, 320, 480));
		}

	}

	/**
	 * Replaces the top panel rather than stacking on it. A removed password panel is reset first.
	 * Password panels are recorded as LastProfile in user scope, and for a ProfilePanel the
	 * matching row in the list is selected. Callers must validate and repaint.
	 */
	final void showPanel(JPanel replacementPanel) {

		if (replacementPanel instanceof PasswordProfilePanel) {
			String item = ((PasswordProfilePanel) replacementPanel)
					.getProfileId();
			storage.getConfig().setProperty("LastProfile", item,
					Scope.USER);
		}

		if (!panels.isEmpty()) {
			JPanel toRemove = panels.remove(0);
			if (toRemove instanceof PasswordProfilePanel) {
				((PasswordProfilePanel) toRemove).reset();
			}

			remove(toRemove);
		}

		panels.add(0, replacementPanel);

		add(replacementPanel, new AbsoluteConstraints(0, 38, 320, 480));

		if (replacementPanel instanceof ProfilePanel) {
			String profileId = ((ProfilePanel) replacementPanel)
					.getCustomerId();
			source.select(profileId);
		}

		this.checkButtons(replacementPanel);
	}

	/**
	 * Stacks the panel above the current top, which stays in the list so removePanel can bring it
	 * back.
	 */
	final void pushPanel(JPanel nextPanel) {
		replacePanel(nextPanel, null);
	}

	/**
	 * Without an old panel, only the current top's component is detached; it stays in the list
	 * below the new panel. With an old panel, that panel leaves both the list and the frame. A
	 * detached password panel is reset either way. Callers must validate and repaint.
	 */
	final void replacePanel(JPanel nextPanel, JPanel oldPanel) {

		if (nextPanel instanceof PasswordProfilePanel) {
			String item = ((PasswordProfilePanel) nextPanel).getProfileId();
			storage.getConfig().setProperty("LastProfile", item,
					Scope.USER);
		}

		if (oldPanel != null) {
			if (oldPanel instanceof PasswordProfilePanel) {
				((PasswordProfilePanel) oldPanel).reset();
			}
			panels.remove(oldPanel);
			remove(oldPanel);
		} else if (!panels.isEmpty()) {
			if (panels.get(0) instanceof PasswordProfilePanel) {
				((PasswordProfilePanel) panels.get(0)).reset();
			}

			remove(panels.get(0));
		}

		panels.add(0, nextPanel);

		add(nextPanel, new AbsoluteConstraints(0, 38, 320, 480));
		checkButtons(nextPanel);
	}

	/**
	 * Derives each button's selected flag from the panel type and sets the matching plain or
	 * selected icon. The add button counts as selected for add and PIN panels; settings counts for
	 * five settings-related panel types. The quit and copy icons are not touched here.
	 */
	private void checkButtonIcons(JPanel panel) {
		detailedButtonSelected = (panel instanceof ProfileDetailsPanel);
		helpButtonSelected = (panel instanceof HelpPanel);
		removeButtonSelected = (panel instanceof DeleteProfilePanel);
		overviewButtonSelected = (panel instanceof ProfileListPanel);

		addButtonSelected = (panel instanceof AddProfilePanel || panel instanceof PinCodePanel);

		spannerButtonSelected = (panel instanceof SettingsPanel
				|| panel instanceof AboutPanel
				|| panel instanceof ProxySettingsPanel
				|| panel instanceof MasterPasswordSetPanel || panel instanceof ImportPanel);

		jLabel4.setIcon(helpButtonSelected ? helpSelected : help);
		jLabel5.setIcon(addButtonSelected ? addSelected : add);
		jLabel6.setIcon(removeButtonSelected ? removeSelected : remove);
		jLabel9.setIcon(detailedButtonSelected ? detailedSelected : detailed);
		jLabel11.setIcon(spannerButtonSelected ? spannerSelected : spanner);
		jLabel12.setIcon(overviewButtonSelected ? overviewSelected : overview);
	}

	/**
	 * Sets toolbar visibility for the panel type. Detailed is shown only for password, details and
	 * list panels. Add is hidden for delete, PIN and input panels. Remove is hidden for nine panel
	 * types. The copy button is always hidden, so a panel that needs it must call
	 * setCopyButtonVisible(true) after this.
	 */
	private void checkButtons(JPanel panel) {
		if (panel instanceof PasswordProfilePanel
				|| panel instanceof ProfileDetailsPanel
				|| panel instanceof ProfileListPanel) {
			jLabel9.setVisible(true);
		} else {
			jLabel9.setVisible(false);
		}

		if (panel instanceof DeleteProfilePanel
				|| panel instanceof PinCodePanel
				|| panel instanceof InputPanel) {
			jLabel5.setVisible(false);
		} else {
			jLabel5.setVisible(true);
		}

		if (panel instanceof AddProfilePanel
						|| panel instanceof PinCodePanel
						|| panel instanceof HelpPanel
						|| panel instanceof SettingsPanel
						|| panel instanceof AboutPanel
						|| panel instanceof ProxySettingsPanel
						|| panel instanceof MasterPasswordSetPanel
						|| panel instanceof ImportPanel
						|| panel instanceof InputPanel) {
			jLabel6.setVisible(false);
		} else {
			jLabel6.setVisible(true);
		}

		checkButtonIcons(panel);
		setCopyButtonVisible(false);

	}

	/**
	 * Empties the whole stack, then shows the selected profile's password panel. If nothing is
	 * selected it shows the first profile and selects it in the list, and with no profiles an
	 * AboutPanel.
	 */
	final void resetToStartPanel() {
		// Runs later on the event thread, which owns the panel list and the components.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				for (JPanel panel : getPanels()) {
					remove(panel);
				}

				getPanels().clear();
				JPanel panel;
				if (!storage.listNames().isEmpty()
						&& source.getSelectedProfile() != null) {
					String profileId = source
							.getSelectedProfile();
					PasswordProfilePanel pp = new PasswordProfilePanel(
							Pledge.this, profileId);
					panel = pp;
				} else if (!storage.listNames().isEmpty()) {
					String profileId = storage.listNames()
							.firstElement();
					PasswordProfilePanel pp = new PasswordProfilePanel(
							Pledge.this, profileId);
					panel = pp;
					source.select(profileId);

				} else {
					panel = new AboutPanel();
				}

				pushPanel(panel);
				checkButtons(panel);
				validate();
				repaint();
			}
		});
	}

	/**
	 * Pops the top panel and shows the one beneath. If the stack is now empty it builds a password
	 * panel for the selected profile, or an AboutPanel when none is selected; neither is pushed. A
	 * revealed password panel is reset and, like a details panel, has its profile selected in the
	 * list.
	 */
	final void reloadPanels() {
		// Runs later on the event thread, which owns the panel list and the components.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (!getPanels().isEmpty()) {
					JPanel panel = getPanels().remove(0);
					remove(panel);
				}

				JPanel showPanel;
				if (!getPanels().isEmpty()) {
					showPanel = getPanels().get(0);
				} else if (getPanels().isEmpty()
						&& source.getSelectedProfile() != null) {
					String profileId = source
							.getSelectedProfile();
					PasswordProfilePanel pp = new PasswordProfilePanel(
							Pledge.this, profileId);
					showPanel = pp;
				} else {
					showPanel = new AboutPanel();
				}
				add(showPanel, new AbsoluteConstraints(0, 38, 320, 480));

				checkButtons(showPanel);

				if (showPanel instanceof PasswordProfilePanel) {
					String profileId = ((PasswordProfilePanel) showPanel)
							.getProfileId();
					source.select(profileId);
					((PasswordProfilePanel) showPanel).reset();
				} else if (showPanel instanceof ProfileDetailsPanel) {
					source.select(((ProfileDetailsPanel) showPanel).getProfileId());
				}

				try {
					validate();
					repaint();
				} catch (Exception ex) {
					System.err.println("nullpointershit");
				}
			}
		});
	}

	/**
	 * Marks copy as selected with the selected icon, so the hover handler stops changing it until
	 * setCopyButtonVisible clears the flag.
	 */
	final void selectCopyButton(boolean value) {
		copyButtonSelected = true;
		jLabel14.setIcon(copySelected);
	}

	/**
	 * Clears both copy flags and restores the plain icon before changing visibility, so a re-shown
	 * copy button starts unpressed and unselected. checkButtons calls this with false on every
	 * panel change.
	 */
	final void setCopyButtonVisible(boolean value) {
		copyButtonSelected = false;
		copyButtonPressed = false;

		jLabel14.setIcon(copy);
		jLabel14.setVisible(value);
	}

	/**
	 * Required by ClipboardOwner because setClipboardContents registers this frame as owner;
	 * nothing happens when another program takes the clipboard.
	 */
	@Override
	public void lostOwnership(Clipboard cb, Transferable tr) {

	}

	/**
	 * Places the string on the system clipboard as plain text; this frame becomes its owner.
	 */
	public void setClipboardContents(String str) {
		StringSelection stringSelection = new StringSelection(str);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, this);

	}

	/**
	 * Returns the clipboard's text, or an empty string when the clipboard is empty, holds no
	 * string flavor, or reading fails; failures are logged.
	 */
	public String getClipboardContents() {
		String result = ""; //$NON-NLS-1$
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable contents = clipboard.getContents(null);
		boolean hasTransferableText = (contents != null)
				&& contents.isDataFlavorSupported(DataFlavor.stringFlavor);
		if (hasTransferableText) {
			try {
				result = (String) contents
						.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException ex) {
				log.error("", ex); //$NON-NLS-1$
			} catch (IOException ex) {
				log.error("", ex); //$NON-NLS-1$
			}
		}
		return result;
	}

	/**
	 * Example: "29275" has no "$$" and stays as it is. A value like "$$Rev: 123 $$" loses "$$Rev:"
	 * and then "$$", leaving " 123 ". BETA_TAG is appended and the result is trimmed to "123".
	 */
	public static String getBuildNr() {
		String result = BUILD;

		if (result.contains("$$")) { //$NON-NLS-1$
			result = result.replace("$$Rev:", "");
			result = result.replace("$$", "");
		}

		result = result + BETA_TAG;

		return result.trim();
	}

	/**
	 * Only the first argument is considered, and only if UriHandler accepts it as a URI.
	 * Otherwise this returns null.
	 */
	private static String getUriStringFromArguments(String[] args) {
		String uriString;
		if ((args.length > 0) && UriHandler.isSupportedUri(uriString = args[0])) {
			return args[0];
		}

		return null;
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {

		// A supported URI as first argument runs PledgeApiLauncher instead of the window and
		// returns without building any UI. Otherwise the frame is built on the event dispatch
		// thread, as Swing requires.
		String uriString = null;
		if ((uriString = getUriStringFromArguments(args)) != null) {
			new PledgeApiLauncher(uriString);
			return;
		}

		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				(new Pledge()).setVisible(true);
			}
		});
	}

	/**
	 * Trims the text and parses it two characters at a time as base-16 bytes. Example: "0aFF"
	 * gives {0x0A, 0xFF}, stored as the signed byte -1. Returns null for null input, for text that
	 * is empty after trimming, and when a pair is not valid hex.
	 */
	public static byte[] convertHexStringtoByteArray(String hextext) {
		if (hextext == null) {
			return null;
		} else {
			try {
				String hexdigits = hextext.trim();

				int count = 0;
				int digit = 0;
				Vector<Byte> binarydata = new Vector<Byte>();

				while (count < hexdigits.length()) {
					String digits = hexdigits.substring(count, count + 2);
					count += 2;

					digit = Integer.parseInt(digits, 16);
					binarydata.add(new Byte((byte) digit));
				}

				if (binarydata.size() <= 0)
					return null; // No data to decode

				byte[] result = new byte[binarydata.size()];

				for (int i = 0; i < binarydata.size(); i++) {
					result[i] = binarydata.elementAt(i);
				}

				return result;
			} catch (NumberFormatException e) {
				return null; // Not a valid hex string
			}
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private ImagePanel imagePanel1;
	private ImagePanel imagePanel2;
	/**
	 * jLabel1 is quit, jLabel3 the title, jLabel4 help, jLabel11 settings and jLabel12 overview in
	 * the top strip. jLabel5 is add, jLabel6 remove, jLabel8 signing, jLabel9 detailed, jLabel13
	 * the text label and jLabel14 copy in the bottom strip. jLabel10 has no icon or text.
	 */
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel10;
	private javax.swing.JLabel jLabel11;
	private javax.swing.JLabel jLabel12;
	private javax.swing.JLabel jLabel13;
	private javax.swing.JLabel jLabel14;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JLabel jLabel9;
	// End of variables declaration//GEN-END:variables

}
