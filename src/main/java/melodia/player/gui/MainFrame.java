/*
 * Builds the player's undecorated Swing window and acts as the listener that a PlayerManager and a
 * PlaylistManager call back. Button, slider and toggle handlers call into the managers, and the
 * managers' callbacks (player started or stopped, song or playlist added or removed) update the
 * widgets. Two Swing timers refresh progress every 100 ms during playback and cycle the song
 * details every 5 s. Server actions hand list, download, upload or download-and-play requests to a
 * RequestHandler, together with this frame and the server table's model. The constructor must
 * build the components before the managers, and the managers before saved GUI settings are
 * applied.
 */
package melodia.player.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

import melodia.network.DownloadAndPlayRequest;
import melodia.network.DownloadRequest;
import melodia.network.ListRequest;
import melodia.network.ListResponse;
import melodia.network.RequestHandler;
import melodia.network.UploadRequest;
import melodia.player.PlayerListener;
import melodia.player.PlayerManager;
import melodia.player.Playlist;
import melodia.player.PlaylistListener;
import melodia.player.PlaylistManager;
import melodia.player.Song;
import melodia.player.SongMetadata;
import melodia.util.Config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This frame contains all Swing components.
 * Also handles song saving/loading.
 * 
 */
@SuppressWarnings("serial")
public class MainFrame extends javax.swing.JFrame implements PlayerListener, PlaylistListener {

	/**
	 * Shared by the add-song handler (open dialog, several files at once) and the download handler
	 * (save dialog), so the .mp3 filter and multi-selection set in createFileChooser apply to
	 * both.
	 */
	private JFileChooser fileChooser;
	/** Updates the progress bar and current time. */
	private Timer progressTimer;
	/** Updates the status (artist, album, track number, etc). */
	private Timer statusTimer;
	/**
	 * With this set, when we reposition the slider, the playing position of
	 * player is not changed
	 */
	private boolean suppressUpdate;
	/**
	 * Created in the constructor with this frame as its listener. It must exist before
	 * loadGUIConfig runs, because restoring the volume moves sldVolume and that slider's listener
	 * calls player.setVolume.
	 */
	private PlayerManager player;
	/**
	 * Also built with this frame as its listener. The playlistAdded parameter has the same name,
	 * so the anonymous listeners there reach this field as MainFrame.this.playlist.
	 */
	private PlaylistManager playlist;
	/** Which piece of song information is displayed. */
	private int statusType = 0;
	/** The loop mode. 0: no loop; 1: loop present playlist; 2: loop single song */
	private int loopMode = 0;
	/** Offset of current list page on server (1-based) */
	private int serverListOffset = 0;
	/** Total count of songs on server */
	private int serverListTotal = 0;
	/** Whether playlists are randomized when played. */
	private boolean randomized = false;
	/** Whether connected to a server. */
	private boolean connected = false;
	/** Lyrics scrolling handler. */
	private LyricsScroller lyricsScroller;

	/**
	 * Creates new form MainFrame
	 */
	public MainFrame() {
		// create GUI components
		initComponents();
		// move the playlist buttons into the split pane divider
		replaceDivider();
		// create hover buttons
		makeHoverButtons();
		// decorate the window
		decorateWindow();
		// The add-song and download handlers both open the chooser built here, so it is made
		// during construction rather than on first use.
		createFileChooser();
		// Starting disconnected enables the host, port and username fields and disables the server
		// list controls. No songs exist yet, so the upload-button loop inside has nothing to hide.
		setConnected(false);
		// set timers
		progressTimer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				progressTimerTick(ae);
			}
		});
		// statusType advances before each redraw, cycling album (0), artist (1), year (2), track
		// (3) and genre (4). Starting from 0, the first tick at 5 s shows the artist, and the
		// fifth tick at 25 s wraps back to the album.
		statusTimer = new Timer(5000, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				statusType = (statusType + 1) % 5;
				statusTimerTick();
			}
		});
		// setup managers
		player = new PlayerManager(this);
		// The managers are built only after every component exists, since their callbacks
		// (songAdded, playlistAdded and others) write straight into the panels.
		playlist = new PlaylistManager(this);
		// Starts false so the user's first slider move seeks. Only progressTimerTick raises the
		// flag, around its own programmatic slider update.
		suppressUpdate = false;
		// load config
		loadGUIConfig();
		// Runs after loadGUIConfig and after both managers exist, so any playlistAdded callback it
		// triggers can add buttons to pnlPlaylists.
		playlist.loadSavedPlaylists();
		// trigger reset status display
		statusTimerTick();
		// The direct tick just above clears the labels at once, since there is no current song
		// yet, instead of leaving the designer placeholders visible for the first 5 s. The timer
		// then takes over.
		statusTimer.start();
	}

	/**
	 * Returns the manager built in the constructor, the same object every handler in this frame
	 * uses.
	 */
	public PlayerManager getPlayerManager() {
		return player;
	}

	public PlaylistManager getPlaylistManager() {
		return playlist;
	}

	/**
	 * Creates and lays out all GUI components.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is instantiated before any is configured, so the listeners and layout
        // code below may refer to any field regardless of order.
        popupMenu = new javax.swing.JPopupMenu();
        menuAlwaysOnTop = new javax.swing.JCheckBoxMenuItem();
        menuMiniMode = new javax.swing.JMenuItem();
        menuExpanded = new javax.swing.JMenuItem();
        menuAbout = new javax.swing.JMenuItem();
        pnlMain = new javax.swing.JPanel();
        pnlTitleBarContainer = new javax.swing.JPanel();
        pnlTitleBar = new javax.swing.JPanel();
        pnlWindowControls = new javax.swing.JPanel();
        lblResize = new javax.swing.JLabel();
        btnClose = new javax.swing.JButton();
        btnMinimize = new javax.swing.JButton();
        btnMenu = new javax.swing.JButton();
        filler11 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        lblAppTitle = new javax.swing.JLabel();
        filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        pnlView = new javax.swing.JPanel();
        tlgPlaylist = new javax.swing.JToggleButton();
        tlgLyrics = new javax.swing.JToggleButton();
        tlgServer = new javax.swing.JToggleButton();
        lblTitleBackground = new javax.swing.JLabel();
        pnlTop = new javax.swing.JSplitPane();
        pnlPlaylistScroll = new javax.swing.JScrollPane();
        pnlPlaylist = new javax.swing.JPanel();
        btnAddSong = new javax.swing.JButton();
        btnClearPlaylist = new javax.swing.JButton();
        pnlPlaylistsScroll = new javax.swing.JScrollPane();
        pnlPlaylists = new javax.swing.JPanel();
        btnSavePlaylist = new javax.swing.JButton();
        pnlProgress = new javax.swing.JPanel();
        sldProgress = new javax.swing.JSlider();
        lblDuration = new javax.swing.JLabel();
        lblTime = new javax.swing.JLabel();
        pnlControls = new javax.swing.JPanel();
        pnlInfo = new javax.swing.JPanel();
        lblStatus = new javax.swing.JLabel();
        lblTitle = new javax.swing.JLabel();
        lblExtraInfo = new javax.swing.JLabel();
        pnlPlayControls = new javax.swing.JPanel();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        btnPreviousRewind = new javax.swing.JButton();
        btnPlayPause = new javax.swing.JButton();
        btnNext = new javax.swing.JButton();
        filler4 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        pnlMiscControls = new javax.swing.JPanel();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        btnLoopMode = new javax.swing.JButton();
        btnOrder = new javax.swing.JButton();
        btnVolume = new javax.swing.JButton();
        sldVolume = new javax.swing.JSlider();
        pnlBottom = new javax.swing.JSplitPane();
        pnlLyricsScroll = new javax.swing.JScrollPane();
        pnlLyrics = new javax.swing.JPanel();
        pnlServer = new javax.swing.JPanel();
        pnlServerControls = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        txtHost = new javax.swing.JTextField();
        filler5 = new javax.swing.Box.Filler(new java.awt.Dimension(8, 0), new java.awt.Dimension(8, 0), new java.awt.Dimension(8, 0));
        jLabel2 = new javax.swing.JLabel();
        txtPort = new javax.swing.JFormattedTextField();
        filler8 = new javax.swing.Box.Filler(new java.awt.Dimension(8, 0), new java.awt.Dimension(8, 0), new java.awt.Dimension(8, 0));
        jLabel3 = new javax.swing.JLabel();
        txtUsername = new javax.swing.JTextField();
        btnConnect = new javax.swing.JButton();
        pnlServerScroll = new javax.swing.JScrollPane();
        tblServer = new javax.swing.JTable();
        pnlServerListControls = new javax.swing.JPanel();
        filler6 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
        btnServerListPrevious = new javax.swing.JButton();
        btnServerListRefresh = new javax.swing.JButton();
        btnServerListNext = new javax.swing.JButton();
        filler9 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 8), new java.awt.Dimension(0, 8), new java.awt.Dimension(0, 8));
        btnServerListDownload = new javax.swing.JButton();
        btnServerListPlay = new javax.swing.JButton();
        filler7 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
        pnlServerStatus = new javax.swing.JPanel();
        lblServerStatus = new javax.swing.JLabel();
        filler10 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        jLabel4 = new javax.swing.JLabel();
        txtServerListSearch = new javax.swing.JTextField();

        // Making btnMenu the invoker ties the popup to that button; btnMenuActionPerformed shows
        // the popup just below it.
        popupMenu.setInvoker(btnMenu);

        // Ctrl+T toggles this check item. Its ItemListener fires on both selection and
        // deselection, and menuAlwaysOnTopItemStateChanged turns the new state into
        // setAlwaysOnTop.
        menuAlwaysOnTop.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_T, java.awt.event.InputEvent.CTRL_MASK));
        menuAlwaysOnTop.setMnemonic('T');
        menuAlwaysOnTop.setText("Always on top");
        menuAlwaysOnTop.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                menuAlwaysOnTopItemStateChanged(evt);
            }
        });
        popupMenu.add(menuAlwaysOnTop);

        // Ctrl+M here and Ctrl+X below hide or show all three panes at once by flipping the view
        // toggles, whose own listeners do the work.
        menuMiniMode.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_M, java.awt.event.InputEvent.CTRL_MASK));
        menuMiniMode.setMnemonic('M');
        menuMiniMode.setText("Mini Mode");
        menuMiniMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuMiniModeActionPerformed(evt);
            }
        });
        popupMenu.add(menuMiniMode);

        menuExpanded.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_MASK));
        menuExpanded.setMnemonic('X');
        menuExpanded.setText("Expanded Mode");
        menuExpanded.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuExpandedActionPerformed(evt);
            }
        });
        popupMenu.add(menuExpanded);

        menuAbout.setMnemonic('A');
        menuAbout.setText("About");
        menuAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuAboutActionPerformed(evt);
            }
        });
        popupMenu.add(menuAbout);

        // A system close request fires windowClosing, which saves the settings, and then the
        // program exits. The custom close button calls dispose instead; that fires windowClosed,
        // where formWindowClosed runs the same saving steps before exiting.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Melodia");
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/unknown-album.png")).getImage());
        setMinimumSize(new java.awt.Dimension(300, 50));
        // Drops the native title bar so that pnlTitleBar can replace it; decorateWindow adds the
        // drag and resize handling. Swing allows this only before the frame becomes displayable,
        // which the pack at the end of this method makes it.
        setUndecorated(true);
        // Both window events are forwarded: windowClosing comes from a system close, and
        // windowClosed comes from dispose via btnClose.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        pnlMain.setMinimumSize(new java.awt.Dimension(0, 0));
        pnlMain.setLayout(new javax.swing.BoxLayout(pnlMain, javax.swing.BoxLayout.PAGE_AXIS));

        pnlTitleBarContainer.setAlignmentX(0.0F);
        pnlTitleBarContainer.setMinimumSize(new java.awt.Dimension(672, 29));
        pnlTitleBarContainer.setPreferredSize(new java.awt.Dimension(672, 30));
        // GridBagLayout lets pnlTitleBar and lblTitleBackground share cell (0,0), so the controls
        // sit over the background image.
        pnlTitleBarContainer.setLayout(new java.awt.GridBagLayout());

        pnlTitleBar.setAlignmentX(0.0F);
        // Transparent so the background label behind it shows through; pnlWindowControls and
        // pnlView are transparent for the same reason.
        pnlTitleBar.setOpaque(false);
        pnlTitleBar.setPreferredSize(new java.awt.Dimension(672, 30));
        pnlTitleBar.setLayout(new javax.swing.BoxLayout(pnlTitleBar, javax.swing.BoxLayout.LINE_AXIS));

        pnlWindowControls.setOpaque(false);
        pnlWindowControls.setLayout(new javax.swing.BoxLayout(pnlWindowControls, javax.swing.BoxLayout.LINE_AXIS));

        // This label is the resize handle. Its north-west cursor matches decorateWindow, which
        // drags the top-left corner while the bottom-right corner stays fixed.
        lblResize.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/border-up.png")));
        lblResize.setAlignmentY(1.0F);
        lblResize.setCursor(new java.awt.Cursor(java.awt.Cursor.NW_RESIZE_CURSOR));
        pnlWindowControls.add(lblResize);

        btnClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/cross-circle.png")));
        // No border and no filled content area, so only the icon shows, as on a native title bar.
        btnClose.setBorder(null);
        btnClose.setContentAreaFilled(false);
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        pnlWindowControls.add(btnClose);

        btnMinimize.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/navigation-270.png")));
        btnMinimize.setBorder(null);
        btnMinimize.setContentAreaFilled(false);
        btnMinimize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMinimizeActionPerformed(evt);
            }
        });
        pnlWindowControls.add(btnMinimize);

        btnMenu.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/plus-circle.png")));
        btnMenu.setBorder(null);
        btnMenu.setContentAreaFilled(false);
        btnMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMenuActionPerformed(evt);
            }
        });
        pnlWindowControls.add(btnMenu);

        pnlTitleBar.add(pnlWindowControls);
        pnlTitleBar.add(filler11);

        lblAppTitle.setFont(new java.awt.Font("Georgia", 1, 18)); // NOI18N
        lblAppTitle.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblAppTitle.setText("Melodia");
        pnlTitleBar.add(lblAppTitle);
        pnlTitleBar.add(filler3);

        pnlView.setOpaque(false);
        pnlView.setLayout(new javax.swing.BoxLayout(pnlView, javax.swing.BoxLayout.LINE_AXIS));

        tlgPlaylist.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/notebook.png")));
        // All three view toggles start selected, so every pane is visible until loadGUIConfig or
        // the mini-mode item deselects them. Deselecting fires the item listeners that hide the
        // panes.
        tlgPlaylist.setSelected(true);
        tlgPlaylist.setToolTipText("Playlist panel");
        tlgPlaylist.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                tlgPlaylistItemStateChanged(evt);
            }
        });
        pnlView.add(tlgPlaylist);

        tlgLyrics.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/balloon-quotation.png")));
        tlgLyrics.setSelected(true);
        tlgLyrics.setToolTipText("Lyrics panel");
        tlgLyrics.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                tlgLyricsItemStateChanged(evt);
            }
        });
        pnlView.add(tlgLyrics);

        tlgServer.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/network-cloud.png")));
        tlgServer.setSelected(true);
        tlgServer.setToolTipText("Server panel");
        tlgServer.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                tlgServerItemStateChanged(evt);
            }
        });
        pnlView.add(tlgServer);

        // pnlView holds the three pane toggles at the right end of the title bar. The fillers on
        // both sides of lblAppTitle keep the title centred between the window controls and the
        // toggles.
        pnlTitleBar.add(pnlView);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // Added first to cell (0,0), the title bar has the lower component index, so it is painted
        // on top of the background label added next to the same cell. weightx 1 lets it take the
        // full width.
        pnlTitleBarContainer.add(pnlTitleBar, gridBagConstraints);

        lblTitleBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/title-background.png")));
        lblTitleBackground.setMinimumSize(new java.awt.Dimension(700, 25));
        lblTitleBackground.setPreferredSize(new java.awt.Dimension(700, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The background image shares the title bar's cell; its 700x25 minimum size keeps the
        // strip from collapsing.
        pnlTitleBarContainer.add(lblTitleBackground, gridBagConstraints);

        pnlMain.add(pnlTitleBarContainer);

        // A 25-pixel divider is wide enough for the add, clear and save buttons that
        // replaceDivider moves into it. Resize weight 0.8 gives the song list 80% of any extra
        // width.
        pnlTop.setDividerLocation(450);
        pnlTop.setDividerSize(25);
        pnlTop.setResizeWeight(0.8);
        pnlTop.setPreferredSize(new java.awt.Dimension(11, 160));

        // Song buttons form a single horizontal row, so the vertical bar is suppressed and only
        // horizontal scrolling remains.
        pnlPlaylistScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        pnlPlaylistScroll.setMinimumSize(new java.awt.Dimension(100, 23));

        pnlPlaylist.setMinimumSize(new java.awt.Dimension(0, 0));
        // After replaceDivider this panel holds only song buttons; songAdded counts its components
        // to detect the first song.
        pnlPlaylist.setLayout(new javax.swing.BoxLayout(pnlPlaylist, javax.swing.BoxLayout.LINE_AXIS));

        btnAddSong.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/music--plus.png")));
        btnAddSong.setToolTipText("Add song to current playlist");
        btnAddSong.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        btnAddSong.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddSongActionPerformed(evt);
            }
        });
        // Added here by the layout, but replaceDivider later moves this button and the next two
        // into the split pane divider.
        pnlPlaylist.add(btnAddSong);

        btnClearPlaylist.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/bin-full.png")));
        btnClearPlaylist.setToolTipText("Clear current playlist");
        btnClearPlaylist.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        btnClearPlaylist.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClearPlaylistActionPerformed(evt);
            }
        });
        pnlPlaylist.add(btnClearPlaylist);

        pnlPlaylistScroll.setViewportView(pnlPlaylist);

        pnlTop.setLeftComponent(pnlPlaylistScroll);

        pnlPlaylistsScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        pnlPlaylistsScroll.setMinimumSize(new java.awt.Dimension(50, 23));

        pnlPlaylists.setMinimumSize(new java.awt.Dimension(0, 0));
        pnlPlaylists.setLayout(new javax.swing.BoxLayout(pnlPlaylists, javax.swing.BoxLayout.LINE_AXIS));

        btnSavePlaylist.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/notebook--arrow.png")));
        btnSavePlaylist.setToolTipText("Save current playlist");
        btnSavePlaylist.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        btnSavePlaylist.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSavePlaylistActionPerformed(evt);
            }
        });
        pnlPlaylists.add(btnSavePlaylist);

        pnlPlaylistsScroll.setViewportView(pnlPlaylists);

        pnlTop.setRightComponent(pnlPlaylistsScroll);

        pnlMain.add(pnlTop);

        pnlProgress.setAlignmentX(0.0F);
        pnlProgress.setLayout(new java.awt.GridBagLayout());

        sldProgress.setMajorTickSpacing(100);
        // getSliderPercentage and setSliderPercentage scale against this 0..500 range: value 125
        // means 0.25 of the song, and one step is 1/500 of its length.
        sldProgress.setMaximum(500);
        sldProgress.setMinorTickSpacing(50);
        sldProgress.setValue(0);
        // Every value change, whether from the user or from progressTimerTick, reaches
        // sldProgressStateChanged; suppressUpdate tells the two apart.
        sldProgress.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                sldProgressStateChanged(evt);
            }
        });
        // Columns: elapsed time at x 0, the slider stretched at x 1, and the duration at x 2.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        pnlProgress.add(sldProgress, gridBagConstraints);

        lblDuration.setText("00:00");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        pnlProgress.add(lblDuration, gridBagConstraints);

        lblTime.setText("00:00");
        lblTime.setToolTipText("");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        pnlProgress.add(lblTime, gridBagConstraints);

        pnlMain.add(pnlProgress);

        pnlControls.setAlignmentX(0.0F);
        // Three equal columns: song info, play controls, and the loop, order and volume controls.
        pnlControls.setLayout(new java.awt.GridLayout(1, 3));

        pnlInfo.setLayout(new javax.swing.BoxLayout(pnlInfo, javax.swing.BoxLayout.PAGE_AXIS));

        lblStatus.setFont(new java.awt.Font("微软雅黑", 0, 10));
        lblStatus.setText("ARTIST");
        pnlInfo.add(lblStatus);

        lblTitle.setFont(new java.awt.Font("微软雅黑", 1, 14));
        lblTitle.setText("TITLE!!!");
        pnlInfo.add(lblTitle);

        lblExtraInfo.setFont(new java.awt.Font("微软雅黑", 0, 10));
        lblExtraInfo.setForeground(new java.awt.Color(128, 128, 128));
        // Placeholder text; statusTimerTick overwrites all three info labels at the end of
        // construction.
        lblExtraInfo.setText("jLabel1");
        pnlInfo.add(lblExtraInfo);

        pnlControls.add(pnlInfo);

        pnlPlayControls.setLayout(new javax.swing.BoxLayout(pnlPlayControls, javax.swing.BoxLayout.LINE_AXIS));
        // Horizontal glue on both sides centres the three play buttons within their column.
        pnlPlayControls.add(filler1);

        btnPreviousRewind.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/control-stop-180.png")));
        btnPreviousRewind.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPreviousRewindActionPerformed(evt);
            }
        });
        pnlPlayControls.add(btnPreviousRewind);

        btnPlayPause.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/controls-play.png")));
        btnPlayPause.setToolTipText("Play");
        btnPlayPause.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPlayPauseActionPerformed(evt);
            }
        });
        pnlPlayControls.add(btnPlayPause);

        btnNext.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/control-stop.png")));
        btnNext.setToolTipText("Next song");
        btnNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });
        pnlPlayControls.add(btnNext);
        pnlPlayControls.add(filler4);

        pnlControls.add(pnlPlayControls);

        pnlMiscControls.setLayout(new javax.swing.BoxLayout(pnlMiscControls, javax.swing.BoxLayout.LINE_AXIS));
        pnlMiscControls.add(filler2);

        btnLoopMode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/arrow-turn.png")));
        // This tooltip and icon match loopMode 0; btnLoopModeActionPerformed swaps both on each
        // click.
        btnLoopMode.setToolTipText("Play once");
        btnLoopMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoopModeActionPerformed(evt);
            }
        });
        pnlMiscControls.add(btnLoopMode);

        btnOrder.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/arrow-skip.png")));
        btnOrder.setToolTipText("Straight playthrough");
        btnOrder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOrderActionPerformed(evt);
            }
        });
        pnlMiscControls.add(btnOrder);

        btnVolume.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/speaker-volume.png")));
        btnVolume.setToolTipText("Volume");
        btnVolume.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnVolumeActionPerformed(evt);
            }
        });
        pnlMiscControls.add(btnVolume);

        // No range is set, so the slider keeps the JSlider default of 0..100 and starts at 50;
        // getSliderPercentage turns value 30 into 0.3.
        sldVolume.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        sldVolume.setPreferredSize(new java.awt.Dimension(50, 23));
        sldVolume.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                sldVolumeStateChanged(evt);
            }
        });
        pnlMiscControls.add(sldVolume);

        pnlControls.add(pnlMiscControls);

        pnlMain.add(pnlControls);

        getContentPane().add(pnlMain, java.awt.BorderLayout.PAGE_START);

        // Lyrics are on the left and the server pane on the right, with extra width split evenly.
        // The tlgLyrics and tlgServer handlers reset the divider to preferred sizes when a side
        // reappears.
        pnlBottom.setDividerLocation(325);
        pnlBottom.setResizeWeight(0.5);

        // Both scroll bars are suppressed. The LyricsScroller built for each song in
        // beforeNewPlayerCreated receives this scroll pane and is updated with the current time on
        // each progress tick.
        pnlLyricsScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        pnlLyricsScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        pnlLyricsScroll.setMinimumSize(new java.awt.Dimension(100, 6));
        pnlLyricsScroll.setPreferredSize(new java.awt.Dimension(300, 100));

        pnlLyrics.setLayout(new javax.swing.BoxLayout(pnlLyrics, javax.swing.BoxLayout.PAGE_AXIS));
        pnlLyricsScroll.setViewportView(pnlLyrics);

        pnlBottom.setLeftComponent(pnlLyricsScroll);

        pnlServer.setMinimumSize(new java.awt.Dimension(150, 100));
        pnlServer.setPreferredSize(new java.awt.Dimension(501, 200));
        pnlServer.setLayout(new java.awt.BorderLayout());

        pnlServerControls.setLayout(new javax.swing.BoxLayout(pnlServerControls, javax.swing.BoxLayout.LINE_AXIS));

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/server-network.png")));
        jLabel1.setLabelFor(txtHost);
        jLabel1.setToolTipText("Host");
        pnlServerControls.add(jLabel1);

        txtHost.setText("127.0.0.1");
        pnlServerControls.add(txtHost);
        pnlServerControls.add(filler5);

        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/network-hub.png")));
        jLabel2.setLabelFor(txtUsername);
        jLabel2.setToolTipText("Port");
        pnlServerControls.add(jLabel2);

        // The #0 pattern formats plain digits with no grouping separators, so the text that
        // Integer.parseInt reads in the server handlers is a bare number such as 3000.
        txtPort.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        txtPort.setText("3000");
        pnlServerControls.add(txtPort);
        pnlServerControls.add(filler8);

        jLabel3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/user-white.png")));
        jLabel3.setLabelFor(txtUsername);
        jLabel3.setToolTipText("Username");
        pnlServerControls.add(jLabel3);

        txtUsername.setText("username");
        pnlServerControls.add(txtUsername);

        btnConnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/plug-disconnect.png")));
        btnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConnectActionPerformed(evt);
            }
        });
        pnlServerControls.add(btnConnect);

        pnlServer.add(pnlServerControls, java.awt.BorderLayout.PAGE_START);

        // The download, play and upload paths rely on the column order Title, Artist, Album; the
        // download and play handlers read columns 0, 1 and 2 of the selected row.
        tblServer.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Title", "Artist", "Album"
            }
        ) {
            // One flag per column. All are false, so isCellEditable makes the whole table
            // read-only.
            boolean[] canEdit = new boolean [] {
                false, false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // Single selection keeps getSelectedRow meaningful for download and play, which act on one
        // song.
        tblServer.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // No row sorter is installed, so the view row from getSelectedRow is also the model row
        // passed to getValueAt.
        pnlServerScroll.setViewportView(tblServer);

        pnlServer.add(pnlServerScroll, java.awt.BorderLayout.CENTER);

        pnlServerListControls.setLayout(new javax.swing.BoxLayout(pnlServerListControls, javax.swing.BoxLayout.PAGE_AXIS));
        pnlServerListControls.add(filler6);

        btnServerListPrevious.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/control-stop-090.png")));
        btnServerListPrevious.setToolTipText("Previous page");
        btnServerListPrevious.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnServerListPreviousActionPerformed(evt);
            }
        });
        pnlServerListControls.add(btnServerListPrevious);

        btnServerListRefresh.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/arrow-circle-double-135.png")));
        btnServerListRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnServerListRefreshActionPerformed(evt);
            }
        });
        pnlServerListControls.add(btnServerListRefresh);

        btnServerListNext.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/control-stop-270.png")));
        btnServerListNext.setToolTipText("Next page");
        btnServerListNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnServerListNextActionPerformed(evt);
            }
        });
        pnlServerListControls.add(btnServerListNext);
        pnlServerListControls.add(filler9);

        btnServerListDownload.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/download-cloud.png")));
        btnServerListDownload.setToolTipText("Download");
        btnServerListDownload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnServerListDownloadActionPerformed(evt);
            }
        });
        pnlServerListControls.add(btnServerListDownload);

        btnServerListPlay.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/control.png")));
        btnServerListPlay.setToolTipText("Play");
        btnServerListPlay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnServerListPlayActionPerformed(evt);
            }
        });
        pnlServerListControls.add(btnServerListPlay);
        pnlServerListControls.add(filler7);

        pnlServer.add(pnlServerListControls, java.awt.BorderLayout.LINE_START);

        pnlServerStatus.setLayout(new javax.swing.BoxLayout(pnlServerStatus, javax.swing.BoxLayout.LINE_AXIS));

        lblServerStatus.setText("Ready");
        lblServerStatus.setPreferredSize(new java.awt.Dimension(200, 15));
        pnlServerStatus.add(lblServerStatus);
        pnlServerStatus.add(filler10);

        jLabel4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/magnifier-left.png")));
        pnlServerStatus.add(jLabel4);

        txtServerListSearch.setColumns(10);
        // Each insertion, removal or attribute change in the search field calls serverSearch, so
        // every keystroke sends a fresh list request. The field is disabled while disconnected.
        txtServerListSearch.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent de) {
                serverSearch();
            }
            public void removeUpdate(javax.swing.event.DocumentEvent de) {
                serverSearch();
            }
            public void changedUpdate(javax.swing.event.DocumentEvent de) {
                serverSearch();
            }
        });
        pnlServerStatus.add(txtServerListSearch);

        pnlServer.add(pnlServerStatus, java.awt.BorderLayout.PAGE_END);

        pnlBottom.setRightComponent(pnlServer);

        getContentPane().add(pnlBottom, java.awt.BorderLayout.CENTER);

        // Sizes the frame to its children's preferred sizes. The toggle handlers call pack again
        // to shrink or grow the window as panes hide or show.
        pack();
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Cancelling the dialog adds nothing. With multi-selection enabled, getSelectedFiles returns
	 * every chosen file, and each one becomes its own Song.
	 */
	private void btnAddSongActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddSongActionPerformed
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			for (File file : fileChooser.getSelectedFiles()) {
				playlist.addSong(new Song(file));
			}
		}
	}//GEN-LAST:event_btnAddSongActionPerformed

	/**
	 * Works as pause and resume. Stopping leaves the slider where it is, and starting first seeks
	 * to the slider position, so a slider at 250 of 500 resumes at half the song.
	 */
	private void btnPlayPauseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPlayPauseActionPerformed
		if (player.isPlaying()) {
			player.stop();
		}
		else {
			player.setProgress(getSliderPercentage(sldProgress));
			player.start();
		}
	}//GEN-LAST:event_btnPlayPauseActionPerformed

	/**
	 * Maps the fraction onto four icons: value 0 (below 0.00001) shows mute, 20 of 100 (0.2) the
	 * empty speaker, 50 (0.5) the low one and 70 (0.7) the full one. The player volume is set on
	 * every change, including changes made by btnVolume or loadGUIConfig.
	 */
	private void sldVolumeStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_sldVolumeStateChanged
		double perc = getSliderPercentage(sldVolume);
		player.setVolume(perc);
		if (perc < 0.00001) {
			btnVolume.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/speaker-volume-control-mute.png")));
		}
		else if (perc < 0.33) {
			btnVolume.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/speaker-volume-none.png")));
		}
		else if (perc < 0.66) {
			btnVolume.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/speaker-volume-low.png")));
		}
		else {
			btnVolume.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/speaker-volume.png")));
		}
	}//GEN-LAST:event_sldVolumeStateChanged

	/**
	 * A change flagged by progressTimerTick is swallowed and the flag is cleared. A user change
	 * seeks only once getValueIsAdjusting is false, when the thumb is released, so dragging does
	 * not seek repeatedly; during the drag, progressTimerTick shows the time under the thumb
	 * instead.
	 */
	private void sldProgressStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_sldProgressStateChanged
		if (suppressUpdate) {
			suppressUpdate = false;
			return;
		}
		if (!sldProgress.getValueIsAdjusting()) {
			player.setProgress(getSliderPercentage(sldProgress));
		}
	}//GEN-LAST:event_sldProgressStateChanged

	/**
	 * Within the first 10 s of a song the button steps back to the previous song; after that it
	 * restarts the current one, so 12.5 s played rewinds to 0. progressTimerTick switches the icon
	 * and tooltip at the same 10 s mark.
	 */
	private void btnPreviousRewindActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPreviousRewindActionPerformed
		if (player.getCurrentTime() <= 10) {
			// treat as previous song
			player.switchSong(playlist.getPreviousSong(player.getCurrentSong(), loopMode, randomized));
		}
		else {
			// treat as rewind
			player.setProgress(0);
		}
	}//GEN-LAST:event_btnPreviousRewindActionPerformed

	/**
	 * The playlist manager picks the next song from the current one, the loop mode (0, 1 or 2) and
	 * the shuffle flag. endOfMediaReached and the remove button reuse this handler with a null
	 * event.
	 */
	private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNextActionPerformed
		// switch to next playlist item
		player.switchSong(playlist.getNextSong(player.getCurrentSong(), loopMode, randomized));
	}//GEN-LAST:event_btnNextActionPerformed

	/**
	 * The order matters. The player is released first, then the playlist and GUI settings are put
	 * into the shared Config object, and only then is the config file written, so the file holds
	 * both.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		// dispose the player and free resources
		player.dispose();
		// store current playlist
		playlist.storeConfig();
		// store GUI config
		saveGUIConfig();
		// save config
		Config.getInstance().writeConfigFile();
	}//GEN-LAST:event_formWindowClosing

	private void btnSavePlaylistActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSavePlaylistActionPerformed
		playlist.savePlaylist();
	}//GEN-LAST:event_btnSavePlaylistActionPerformed

	/**
	 * Cycles 0 → 1 → 2 → 0, swapping the icon and tooltip with the mode. loadGUIConfig restores a
	 * saved mode by clicking this button, which relies on the mode being 0 at construction.
	 */
	private void btnLoopModeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLoopModeActionPerformed
		switch (loopMode) {
			case 0:
				btnLoopMode.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/arrow-repeat.png")));
				btnLoopMode.setToolTipText("Loop playlist");
				loopMode = 1;
				break;
			case 1:
				btnLoopMode.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/arrow-repeat-once.png")));
				btnLoopMode.setToolTipText("Loop single song");
				loopMode = 2;
				break;
			case 2:
				btnLoopMode.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/arrow-turn.png")));
				btnLoopMode.setToolTipText("Play once");
				loopMode = 0;
				break;
		}
	}//GEN-LAST:event_btnLoopModeActionPerformed

	/**
	 * Flips the shuffle flag. The icon name is built from the flag: arrow-switch.png when
	 * shuffling and arrow-skip.png otherwise.
	 */
	private void btnOrderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOrderActionPerformed
		randomized = !randomized;
		btnOrder.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/arrow-" + (randomized ? "switch" : "skip") + ".png")));
		btnOrder.setToolTipText(randomized ? "Shuffle playlist" : "Straight playthrough");
	}//GEN-LAST:event_btnOrderActionPerformed

	/**
	 * Hides or shows the playlist split pane; pack then resizes the frame, so hiding the pane
	 * makes the window shorter instead of leaving blank space.
	 */
	private void tlgPlaylistItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_tlgPlaylistItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			pnlTop.setVisible(true);
		}
		else {
			pnlTop.setVisible(false);
		}
		pack();
	}//GEN-LAST:event_tlgPlaylistItemStateChanged

	private void btnClearPlaylistActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearPlaylistActionPerformed
		playlist.clearPlaylist();
	}//GEN-LAST:event_btnClearPlaylistActionPerformed

	/**
	 * Places the popup at the menu button's left edge, directly below it.
	 */
	private void btnMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnMenuActionPerformed
		popupMenu.show(btnMenu, 0, btnMenu.getHeight());
	}//GEN-LAST:event_btnMenuActionPerformed

	/**
	 * dispose fires windowClosed, where formWindowClosed saves the settings and exits.
	 */
	private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
		dispose();
	}//GEN-LAST:event_btnCloseActionPerformed

	private void btnMinimizeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnMinimizeActionPerformed
		setState(JFrame.ICONIFIED);
	}//GEN-LAST:event_btnMinimizeActionPerformed

	/**
	 * The bottom split pane is hidden only once both the lyrics and server panes are hidden, and
	 * is shown again as soon as either returns. resetToPreferredSizes repositions the divider for
	 * the restored side.
	 */
	private void tlgLyricsItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_tlgLyricsItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			pnlLyricsScroll.setVisible(true);
			pnlBottom.resetToPreferredSizes();
			pnlBottom.setVisible(true);
		}
		else {
			pnlLyricsScroll.setVisible(false);
			if (!pnlServer.isVisible()) {
				pnlBottom.setVisible(false);
			}
		}
		pack();
	}//GEN-LAST:event_tlgLyricsItemStateChanged

	/**
	 * Mirror of the lyrics handler with the sides swapped. The upload button also selects
	 * tlgServer, so the upload status becomes visible.
	 */
	private void tlgServerItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_tlgServerItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			pnlServer.setVisible(true);
			pnlBottom.resetToPreferredSizes();
			pnlBottom.setVisible(true);
		}
		else {
			pnlServer.setVisible(false);
			if (!pnlLyricsScroll.isVisible()) {
				pnlBottom.setVisible(false);
			}
		}
		pack();
	}//GEN-LAST:event_tlgServerItemStateChanged

	/**
	 * Reached through dispose, which does not fire windowClosing, so the closing steps run here
	 * before System.exit ends the program.
	 */
	private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
		formWindowClosing(evt);
		// close the application
		System.exit(0);
	}//GEN-LAST:event_formWindowClosed

	private void menuAboutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuAboutActionPerformed
		JOptionPane.showMessageDialog(this,
									  "<html><p><b>Melodia Player</b></p><p>by Example Author</p>"
				+ "<p>Fugue icons by Example Designer</p><p><a href=\"http://icons.example/\">http://icons.example/</a></p></html>",
									  "About Melodia",
									  JOptionPane.INFORMATION_MESSAGE);
	}//GEN-LAST:event_menuAboutActionPerformed

	/**
	 * Toggles mute. Any level above zero drops to 0, and a muted slider jumps to 0.3 (value 30 of
	 * 100) rather than back to its earlier level. sldVolumeStateChanged then updates the player
	 * and the icon.
	 */
	private void btnVolumeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnVolumeActionPerformed
		if (getSliderPercentage(sldVolume) < 0.00001) {
			setSliderPercentage(sldVolume, 0.3);
		}
		else {
			setSliderPercentage(sldVolume, 0);
		}
	}//GEN-LAST:event_btnVolumeActionPerformed

	/**
	 * Disconnecting only updates local state. Connecting sends an unfiltered list request, and
	 * setConnected(true) is reached only if creating and executing the handler throws no
	 * IOException, so a failed attempt leaves the controls disconnected. UnknownHostException is a
	 * subclass of IOException, so its catch has to come first.
	 */
	private void btnConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConnectActionPerformed
		if (connected) {
			setConnected(false);
		}
		else {
			try {
				serverLoading("Connecting to server...");
				new RequestHandler<ListResponse>(this, tblServer.getModel(), new ListRequest(),
												txtHost.getText(), Integer.parseInt(txtPort.getText())).execute();
				setConnected(true);
			}
			catch (UnknownHostException ex) {
				serverError("Cannot find host.");
			}
			catch (IOException ex) {
				serverError("Cannot connect to server.");
			}
		}
	}//GEN-LAST:event_btnConnectActionPerformed

	/**
	 * Requests the page at the current offset again, with the current search text and the default
	 * page size.
	 */
	private void btnServerListRefreshActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnServerListRefreshActionPerformed
		try {
			serverLoading("Refreshing list...");
			new RequestHandler<ListResponse>(this, tblServer.getModel(), new ListRequest(txtServerListSearch.getText(), serverListOffset, ListRequest.DEFAULT_PAGE_SIZE),
											txtHost.getText(), Integer.parseInt(txtPort.getText())).execute();
		}
		catch (UnknownHostException ex) {
			serverError("Cannot find host.");
		}
		catch (IOException ex) {
			serverError("Cannot connect to server.");
		}
	}//GEN-LAST:event_btnServerListRefreshActionPerformed

	/**
	 * Steps back one page, clamped to offset 1 because offsets are 1-based. If the page size were
	 * 20, offset 15 would give max(-5, 1) = 1 and offset 41 would give 21.
	 */
	private void btnServerListPreviousActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnServerListPreviousActionPerformed
		try {
			serverLoading("Refreshing list...");
			new RequestHandler<ListResponse>(this, tblServer.getModel(), new ListRequest(txtServerListSearch.getText(),
																						Math.max(serverListOffset - ListRequest.DEFAULT_PAGE_SIZE, 1), ListRequest.DEFAULT_PAGE_SIZE),
											txtHost.getText(), Integer.parseInt(txtPort.getText())).execute();
		}
		catch (UnknownHostException ex) {
			serverError("Cannot find host.");
		}
		catch (IOException ex) {
			serverError("Cannot connect to server.");
		}
	}//GEN-LAST:event_btnServerListPreviousActionPerformed

	/**
	 * Steps forward one page without clamping; updateListPageButtons disables this button when the
	 * next offset would pass the server total.
	 */
	private void btnServerListNextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnServerListNextActionPerformed
		try {
			serverLoading("Refreshing list...");
			new RequestHandler<ListResponse>(this, tblServer.getModel(), new ListRequest(txtServerListSearch.getText(),
																						serverListOffset + ListRequest.DEFAULT_PAGE_SIZE, ListRequest.DEFAULT_PAGE_SIZE),
											txtHost.getText(), Integer.parseInt(txtPort.getText())).execute();
		}
		catch (UnknownHostException ex) {
			serverError("Cannot find host.");
		}
		catch (IOException ex) {
			serverError("Cannot connect to server.");
		}
	}//GEN-LAST:event_btnServerListNextActionPerformed

	/**
	 * Requires a selected row, then asks where to save; cancelling the dialog returns before any
	 * request is made. The title, artist and album in that row identify the song in the
	 * DownloadRequest.
	 */
	private void btnServerListDownloadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnServerListDownloadActionPerformed
		if (tblServer.getSelectedRow() < 0) {
			serverError("No song selected.");
		}
		else {
			if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			int row = tblServer.getSelectedRow();
			TableModel tm = tblServer.getModel();
			try {
				serverLoading("Downloading file...");
				new RequestHandler<Void>(this, tblServer.getModel(), new DownloadRequest(fileChooser.getSelectedFile(),
																									tm.getValueAt(row, 0).toString(), tm.getValueAt(row, 1).toString(), tm.getValueAt(row, 2).toString()),
													txtHost.getText(), Integer.parseInt(txtPort.getText())).execute();
			}
			catch (UnknownHostException ex) {
				serverError("Cannot find host.");
			}
			catch (IOException ex) {
				serverError("Cannot connect to server.");
			}
		}
	}//GEN-LAST:event_btnServerListDownloadActionPerformed

	/**
	 * Like the download handler, but the target is a new temporary file with the melodia prefix
	 * and the .mp3 suffix, so no save dialog is shown. The row is wrapped in a
	 * DownloadAndPlayRequest.
	 */
	private void btnServerListPlayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnServerListPlayActionPerformed
		if (tblServer.getSelectedRow() < 0) {
			serverError("No song selected.");
		}
		else {

			int row = tblServer.getSelectedRow();
			TableModel tm = tblServer.getModel();
			try {
				serverLoading("Downloading file...");
				new RequestHandler<Void>(this, tblServer.getModel(), new DownloadAndPlayRequest(File.createTempFile("melodia", ".mp3"),
																												  tm.getValueAt(row, 0).toString(), tm.getValueAt(row, 1).toString(), tm.getValueAt(row, 2).toString()),
														   txtHost.getText(), Integer.parseInt(txtPort.getText())).execute();
			}
			catch (UnknownHostException ex) {
				serverError("Cannot find host.");
			}
			catch (IOException ex) {
				serverError("Cannot connect to server.");
			}
		}
	}//GEN-LAST:event_btnServerListPlayActionPerformed

	/**
	 * Deselecting each toggle fires its item listener. Whichever of lyrics and server goes last
	 * finds the other already hidden and hides the bottom pane, and each pack shrinks the window.
	 */
	private void menuMiniModeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuMiniModeActionPerformed
		tlgServer.setSelected(false);
		tlgPlaylist.setSelected(false);
		tlgLyrics.setSelected(false);
	}//GEN-LAST:event_menuMiniModeActionPerformed

	/**
	 * Selecting all three shows every pane. setSelected fires listeners only for toggles whose
	 * state actually changes.
	 */
	private void menuExpandedActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuExpandedActionPerformed
		tlgServer.setSelected(true);
		tlgPlaylist.setSelected(true);
		tlgLyrics.setSelected(true);
	}//GEN-LAST:event_menuExpandedActionPerformed

	/**
	 * The check item's new state maps directly to the frame's always-on-top flag.
	 */
	private void menuAlwaysOnTopItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_menuAlwaysOnTopItemStateChanged
		setAlwaysOnTop(evt.getStateChange() == ItemEvent.SELECTED);
	}//GEN-LAST:event_menuAlwaysOnTopItemStateChanged

	/**
	 * Moves the playlist buttons into the divider of the top split pane.
	 */
	private void replaceDivider() {
		// A JSplitPane's children are its two scroll panes and its divider. The first child that
		// is not a JScrollPane is taken as the divider, which is a Container and can hold buttons.
		Container divider = null;
		for (int i = 0; i < pnlTop.getComponentCount(); i++) {
			if (!(pnlTop.getComponent(i) instanceof JScrollPane)) {
				divider = (Container) pnlTop.getComponent(i);
				break;
			}
		}
		// The divider becomes a vertical stack: add and clear at the top, then glue, then save at
		// the bottom. Adding a component to a new parent removes it from its old one, so
		// pnlPlaylist and pnlPlaylists are left without these buttons.
		divider.setLayout(new BoxLayout(divider, BoxLayout.PAGE_AXIS));
		divider.add(btnAddSong);
		divider.add(btnClearPlaylist);
		divider.add(Box.createVerticalGlue());
		divider.add(btnSavePlaylist);
	}

	/**
	 * Make all regular JButtons into Hover Buttons that disappear or appear as
	 * mouse moves over.
	 */
	private void makeHoverButtons() {
		// The nine buttons here get unfilled content areas so only their icons show, and each gets
		// the listener returned by HoverButtonMouseListener.getInstance.
		JButton[] buttons = { btnPlayPause, btnPreviousRewind, btnNext,
							  btnLoopMode, btnOrder, btnAddSong, btnClearPlaylist, btnSavePlaylist, btnVolume };
		for (JButton btn : buttons) {
			btn.setContentAreaFilled(false);
			btn.addMouseListener(HoverButtonMouseListener.getInstance());
		}
	}

	/**
	 * Add a border, and add drag events
	 */
	private void decorateWindow() {
		// set frame border
		getRootPane().setBorder(BorderFactory.createRaisedBevelBorder());

		// allow dragging window
		MouseInputAdapter windowDragger = new MouseInputAdapter() {
			// The offset from the mouse to the window's top-left corner, captured on press and
			// held for the whole drag.
			int diffX;
			int diffY;

			@Override
			public void mouseDragged(MouseEvent me) {
				// The window position is the mouse position plus that offset. With the window at
				// (100,100) and a press at (150,110), the offset is (-50,-10); dragging the mouse
				// to (300,200) moves the window to (250,190).
				Point loc = me.getLocationOnScreen();
				loc.translate(diffX, diffY);
				setLocation(loc);
			}

			@Override
			public void mousePressed(MouseEvent me) {
				Point mouseLocation = me.getLocationOnScreen();
				Point windowLocation = getLocation();
				diffX = windowLocation.x - mouseLocation.x;
				diffY = windowLocation.y - mouseLocation.y;
			}
		};
		// Only the title bar reacts, standing in for the native bar removed by setUndecorated.
		// Both listener kinds are needed, since the press arrives through MouseListener and the
		// drag through MouseMotionListener.
		pnlTitleBar.addMouseMotionListener(windowDragger);
		pnlTitleBar.addMouseListener(windowDragger);

		// allow resizing window
		MouseInputAdapter resizeDragger = new MouseInputAdapter() {
			int diffX;
			int diffY;
			// seX and seY record the bottom-right corner at press time. That corner stays fixed
			// while the top-left corner follows the mouse.
			int seX;
			int seY;

			@Override
			public void mouseDragged(MouseEvent me) {
				Point loc = me.getLocationOnScreen();
				// Width and height span from the mouse (plus offset) to the fixed corner. A window
				// at (100,100) of size 400x300 has its corner at (500,400); a press at (105,102)
				// gives offset (-5,-2), and dragging to (55,52) gives bounds (50,50) of size
				// 450x350. While the bottom pane is hidden, the height stays unchanged.
				setBounds(loc.x + diffX, loc.y + diffY, seX - loc.x - diffX, pnlBottom.isVisible() ? (seY - loc.y - diffY) : getHeight());
			}

			@Override
			public void mousePressed(MouseEvent me) {
				Point mouseLocation = me.getLocationOnScreen();
				Point windowLocation = getLocationOnScreen();
				Dimension windowSize = getSize();
				diffX = windowLocation.x - mouseLocation.x;
				diffY = windowLocation.y - mouseLocation.y;
				seX = windowLocation.x + windowSize.width;
				seY = windowLocation.y + windowSize.height;
			}
		};
		lblResize.addMouseMotionListener(resizeDragger);
		lblResize.addMouseListener(resizeDragger);
	}

	/**
	 * Creates the file selection dialog.
	 */
	private void createFileChooser() {
		fileChooser = new JFileChooser();
		// allow selecting files only
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// allow selecting multiple files
		fileChooser.setMultiSelectionEnabled(true);
		// set filter
		FileFilter musicFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				// The name match is case-sensitive, so song.mp3 is listed but SONG.MP3 is not.
				// Directories pass so the user can move through folders.
				return file.getName().endsWith(".mp3") || file.isDirectory();
			}

			@Override
			public String getDescription() {
				return "Music files";
			}
		};
		fileChooser.setFileFilter(musicFilter);
	}

	/**
	 * The flag is stored first because updateListPageButtons, called at the end, reads it. Upload
	 * buttons on songs already listed follow the connection, and songAdded hides new ones while
	 * disconnected. When connected, the connect icon name becomes plug-disconnect-slash.png.
	 */
	private void setConnected(boolean con) {
		connected = con;
		// set "upload" button visibility for works in playlist
		for (Component comp : pnlPlaylist.getComponents()) {
			if (comp instanceof SongButton) {
				SongButton songButton = (SongButton) comp;
				songButton.getUploadButton().setVisible(con);
			}
		}
		// set text boxes enabled/disabled
		btnConnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melodia/player/gui/resources/plug-disconnect" + (con ? "-slash.png" : ".png"))));
		txtHost.setEnabled(!con);
		txtPort.setEnabled(!con);
		txtUsername.setEnabled(!con);
		btnServerListRefresh.setEnabled(con);
		btnServerListPrevious.setEnabled(con);
		btnServerListNext.setEnabled(con);
		btnServerListDownload.setEnabled(con);
		btnServerListPlay.setEnabled(con);
		txtServerListSearch.setEnabled(con);
		// This runs after the blanket setEnabled calls above, so the paging buttons end up set
		// from the connection, offset and total.
		updateListPageButtons();
	}

	/**
	 * Loads the GUI config from the main config object.
	 */
	private void loadGUIConfig() {
		JSONObject jo = null;
		try {
			jo = Config.getInstance().getConfigObject().getJSONObject("gui");
		}
		catch (JSONException ex) {
			// Suppress this error.
			// It simply means the gui config is not specified and will be
			// considered as defaults.
			return;
		}
		// Keys are applied in order, so a missing or mistyped key stops the loading there: keys
		// read before it stay applied and later ones keep their defaults. Each setSelected fires
		// the pane listeners, and setSliderPercentage fires the volume listener.
		try {
			tlgLyrics.setSelected(jo.getBoolean("lyricsPane"));
			tlgServer.setSelected(jo.getBoolean("serverPane"));
			tlgPlaylist.setSelected(jo.getBoolean("playlistPane"));
			setSliderPercentage(sldVolume, jo.getDouble("volume"));
			int loop = jo.getInt("loopMode");
			// Restores the mode by clicking from 0, capped at two clicks. A saved 1 gives one
			// click (loop playlist), 2 or more gives two (loop single song), and 0 or less gives
			// none.
			for (int i = 0; i < loop && i < 2; i++) {
				btnLoopMode.doClick();
			}
			// btnOrder toggles from its initial false, so one click restores shuffle.
			if (jo.getBoolean("random")) {
				btnOrder.doClick();
			}
		}
		// the GUI config is corrupt
		catch (JSONException ex) {
			System.err.println("Error reading GUI config");
		}
	}

	/**
	 * Saves the GUI config to the main config object.
	 */
	private void saveGUIConfig() {
		// Writes the same keys that loadGUIConfig reads, with the volume stored as a fraction such
		// as 0.5 rather than a slider value. The object replaces any earlier gui entry in the
		// shared config, which formWindowClosing then writes to disk.
		JSONObject jo = new JSONObject();
		try {
			jo.put("lyricsPane", tlgLyrics.isSelected());
			jo.put("serverPane", tlgServer.isSelected());
			jo.put("playlistPane", tlgPlaylist.isSelected());
			jo.put("volume", getSliderPercentage(sldVolume));
			jo.put("loopMode", loopMode);
			jo.put("random", randomized);
			Config.getInstance().getConfigObject().put("gui", jo);
		}
		catch (JSONException ex) {
			System.err.println("Error writing GUI config");
		}
	}

	// progressTimerTick: regularly invoked to update current song
	// progress. Also updates lyrics.
	private void progressTimerTick(ActionEvent ae) {
		// The current time is read once for the label and the icon; the lyrics update below reads
		// it again from the player.
		double curTime = player.getCurrentTime();
		if (!sldProgress.getValueIsAdjusting()) {
			// The flag makes sldProgressStateChanged ignore the change event that this
			// programmatic move fires. Without it, the timer's own update would seek the player to
			// the position it is already at. An unchanged value fires no event, so the flag is
			// cleared afterwards and the user's next move still seeks.
			suppressUpdate = true;
			setSliderPercentage(sldProgress, player.getProgress());
			suppressUpdate = false;
			lblTime.setText(PlayerManager.formatTime(curTime));
		}
		else {
			// While the user drags, the label previews the time under the thumb: 250 of 500 on a
			// 200 s song shows 100 s.
			lblTime.setText(PlayerManager.formatTime(getSliderPercentage(sldProgress) * player.getDuration()));
		}
		// update lyrics
		lyricsScroller.update(player.getCurrentTime());
		// switches the appearance of the previous button when 'play time' is more than 10 seconds long.
		if (curTime > 10.0) {
			// Past 10 s the button shows rewind, matching the threshold in
			// btnPreviousRewindActionPerformed. The icon is reloaded on every 100 ms tick either
			// way.
			btnPreviousRewind.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/control-double-180.png")));
			btnPreviousRewind.setToolTipText("Rewind");
		}
		else {
			btnPreviousRewind.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/control-stop-180.png")));
			btnPreviousRewind.setToolTipText("Previous song");
		}
	}

	/**
	 * Called by the status timer every 5 s, and directly whenever playback starts or stops or a
	 * player is disposed, so the labels follow the player state without waiting for the timer.
	 */
	private void statusTimerTick() {
		// resets status display if no song is playing.
		if (player.getCurrentSong() == null) {
			lblStatus.setText("");
			lblTitle.setText("");
			lblExtraInfo.setText("");
			return;
		}
		SongMetadata metadata = player.getCurrentSong().getMetadata();
		lblStatus.setText(player.isPlaying() ? "Now playing" : "Current song");
		lblTitle.setText(metadata.getTitle());
		// statusType, kept in 0..4 by the timer's modulo, selects the extra detail; the title line
		// shows the song title in every case.
		switch (statusType) {
			case 0:
				lblExtraInfo.setText("From: " + metadata.getAlbum());
				break;
			case 1:
				lblExtraInfo.setText("By: " + metadata.getArtist());
				break;
			case 2:
				lblExtraInfo.setText("Year: " + metadata.getYear());
				break;
			case 3:
				lblExtraInfo.setText("Track: " + metadata.getTrackNumber());
				break;
			case 4:
				lblExtraInfo.setText("Genre: " + metadata.getGenre());
		}
	}

	/**
	 * Gets the JSlider's value as a percentage (0.0 to 1.0)
	 *
	 * @param sld The JSlider object to get the percentage from
	 * @return A decimal representing the percentage of the JSlider object
	 */
	public static double getSliderPercentage(JSlider sld) {
		// Divides the value by the range: sldProgress at 125 of 0..500 gives 0.25, and sldVolume
		// at 30 of 0..100 gives 0.3. Both sliders in this frame have minimum 0.
		return (double) sld.getValue() / (sld.getMaximum() - sld.getMinimum());
	}

	/**
	 * Sets the JSlider's value as a percentage (0.0 to 1.0)
	 *
	 * @param sld The JSlider object to set the percentage for
	 * @param perc percentage (0.0 to 1.0)
	 */
	public static void setSliderPercentage(JSlider sld, double perc) {
		// Inverse of getSliderPercentage, truncating toward zero: 0.999 on the 0..500 progress
		// slider gives 499. setValue fires the slider's change listener whenever the value
		// changes.
		sld.setValue(sld.getMinimum() + (int) (perc * (sld.getMaximum() - sld.getMinimum())));
	}

	/**
	 * Shows an info message in the server status label
	 *
	 * @param message The message to be shown
	 */
	public void serverInfo(String message) {
		// The three server status methods share one label. Each replaces both icon and text, so
		// the latest call is what the user sees.
		lblServerStatus.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/information.png")));
		lblServerStatus.setText(message);
	}

	/**
	 * Shows an loading message in the server status label
	 *
	 * @param message The message to be shown
	 */
	public void serverLoading(String message) {
		// Every server action calls this just before creating its RequestHandler, so the hourglass
		// stays up until another status call replaces it.
		lblServerStatus.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/hourglass.png")));
		lblServerStatus.setText(message);
	}

	/**
	 * Shows an error message in the server status label
	 *
	 * @param message The message to be shown
	 */
	public void serverError(String message) {
		// Used for local checks, such as a missing selection, as well as for host and connection
		// failures.
		lblServerStatus.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/cross-circle-small.png")));
		lblServerStatus.setText(message);
	}

	/**
	 * Public, so the page position can be set from outside this class. Both values are stored
	 * before recomputing, so the Previous and Next states match them.
	 */
	public void setListPages(int offset, int total) {
		serverListOffset = offset;
		serverListTotal = total;
		updateListPageButtons();
	}

	public void updateListPageButtons() {
		btnServerListPrevious.setEnabled(connected && serverListOffset > 1);
		// Next is enabled while another page starts within the total. For example, with page size
		// 20 and offset 1, a total of 20 gives 21 > 20 and disables it, while a total of 21
		// enables it. Previous needs an offset past the first item. Both need a connection.
		btnServerListNext.setEnabled(connected && (serverListOffset + ListRequest.DEFAULT_PAGE_SIZE) <= serverListTotal);
	}

	// Requests the server list filtered by the search text.
	public void serverSearch() {
		// Sends the search text through ListRequest's single-argument constructor, so
		// serverListOffset is not passed, unlike in refresh and paging.
		try {
			serverLoading("Searching...");
			new RequestHandler<ListResponse>(this, tblServer.getModel(), new ListRequest(txtServerListSearch.getText()),
											txtHost.getText(), Integer.parseInt(txtPort.getText())).execute();
		}
		catch (UnknownHostException ex) {
			serverError("Cannot find host.");
		}
		catch (IOException ex) {
			serverError("Cannot connect to server.");
		}
	}

	/**
	 * Goes through the refresh button's doClick, which fires the action only while the button is
	 * enabled, so nothing is requested while disconnected.
	 */
	public void serverRefresh() {
		btnServerListRefresh.doClick();
	}

	@Override
	public void beforeNewPlayerCreated(Song song) {
		// The slider is reset even when song is null; with no song, the lyrics and highlighting
		// are left untouched.
		setSliderPercentage(sldProgress, 0);
		if (song == null) {
			return;
		}
		pnlLyrics.removeAll();
		// A new LyricsScroller replaces the previous one for each song, after the lyrics panel has
		// been emptied; progressTimerTick feeds it the current time.
		lyricsScroller = new LyricsScroller(pnlLyricsScroll, pnlLyrics, song.getLyrics());
		song.getButton().setHighlight(true);
		// Validating first lays out the new highlight, so the button's bounds are current before
		// scrollRectToVisible brings it into view.
		pnlPlaylist.validate();

		pnlPlaylist.scrollRectToVisible(song.getButton().getBounds());

	}

	@Override
	public void playerStopped() {
		// Stopping the progress timer freezes the slider where playback stopped, which is the
		// position btnPlayPause resumes from.
		progressTimer.stop();
		btnPlayPause.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/controls-play.png")));
		btnPlayPause.setToolTipText("Play");
		statusTimerTick();
	}

	@Override
	public void playerStarted() {
		// The volume is applied on every start, so a player created by switchSong picks up the
		// current slider level; the status labels are refreshed at once to show "Now playing".
		progressTimer.start();
		btnPlayPause.setIcon(new ImageIcon(getClass().getResource("/melodia/player/gui/resources/controls-pause.png")));
		btnPlayPause.setToolTipText("Pause");
		// Sets the volume
		player.setVolume(getSliderPercentage(sldVolume));
		statusTimerTick();
	}

	@Override
	public void durationUpdated() {
		// Updates the duration label when the player reports the length; progressTimerTick uses
		// the same duration to preview times while dragging.
		lblDuration.setText(PlayerManager.formatTime(player.getDuration()));
	}

	@Override
	public void endOfMediaReached(Song song) {
		// The end of a song advances like the next button, so the loop mode and shuffle decide
		// what plays next.
		btnNextActionPerformed(null);
	}

	@Override
	public void oldPlayerDisposed(Song song) {
		// Undoes what beforeNewPlayerCreated set up for the old song, and zeroes both time labels,
		// the slider and the lyrics.
		song.getButton().setHighlight(false);
		lblDuration.setText(PlayerManager.formatTime(0));
		lblTime.setText(PlayerManager.formatTime(0));
		setSliderPercentage(sldProgress, 0);
		pnlLyrics.removeAll();
		statusTimerTick();
	}

	@Override
	public void songAdded(final Song song) {
		// this is only activated when it is the first song added to the playlist
		if (pnlPlaylist.getComponentCount() == 0) {
			// pnlPlaylist holds only song buttons after replaceDivider, so a count of 0 means no
			// song button is shown yet, and this song is made current.
			player.switchSong(song);
		}
		pnlPlaylist.add(song.getButton());
		// Mirrors setConnected for buttons created after it ran.
		if (!connected) {
			song.getButton().getUploadButton().setVisible(false);
		}
		// Each song button switches the player to its own song; the cast of the source relies on
		// this listener being attached only to a SongButton.
		song.getButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// switch player to a new song
				player.switchSong(((SongButton) ae.getSource()).getSong());
			}
		});
		// When the current song is removed, the player first moves on, or is disposed if this is
		// the only song, and only then is the song removed. The next song is therefore looked up
		// while the removed one is still in the playlist.
		song.getButton().getRemoveButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				SubButton sub = (SubButton) ae.getSource();
				SongButton sb = (SongButton) sub.getParentButton();
				// if that song is the current song, switch player to next song
				if (player.getCurrentSong() == sb.getSong()) {
					// the current song is the last song, simply dispose
					if (playlist.getNumberOfSongs() == 1) {
						player.dispose();
					}
					else {
						btnNextActionPerformed(null);
					}
				}
				playlist.removeSong(sb.getSong());
			}
		});
		// The connected check guards the upload regardless of the button's visibility; the server
		// pane is then shown so the status label is in view.
		song.getButton().getUploadButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (!connected) {
					return;
				}
				// switch to server tab to see what happens
				tlgServer.setSelected(true);
				// get song data
				SubButton sub = (SubButton) ae.getSource();
				SongButton sb = (SongButton) sub.getParentButton();
				final Song song = sb.getSong();
				SongMetadata data = song.getMetadata();
				try {
					serverLoading("Uploading...");
					// MainFrame.this is needed because a plain this would be the anonymous
					// listener. The title, artist and album from the song's metadata accompany its
					// file in the UploadRequest.
					new RequestHandler<Boolean>(MainFrame.this, tblServer.getModel(),
													  new UploadRequest(song.getFile(), data.getTitle(), data.getArtist(), data.getAlbum()),
													  txtHost.getText(), Integer.parseInt(txtPort.getText())).execute();
				}
				catch (UnknownHostException ex) {
					serverError("Cannot find host.");
				}
				catch (IOException ex) {
					serverError("Cannot connect to server.");
				}
			}
		});
	}

	@Override
	public void songRemoved(Song song) {
		// Removing a child does not lay the panel out again by itself, so the scroll pane is
		// validated and repainted to close the gap.
		pnlPlaylist.remove(song.getButton());
		pnlPlaylistScroll.validate();
		pnlPlaylistScroll.repaint();
	}

	@Override
	public void playlistCleared() {
		// The player is disposed before the buttons go, so it is not left on a song whose button
		// has been removed.
		player.dispose();
		pnlPlaylist.removeAll();
		pnlPlaylistScroll.validate();
		pnlPlaylistScroll.repaint();
	}

	@Override
	public void playlistAdded(Playlist playlist) {
		// Each of the four sub-buttons finds its PlaylistButton through getParentButton and passes
		// that playlist to the manager. The parameter shadows the field, hence
		// MainFrame.this.playlist.
		pnlPlaylists.add(playlist.getButton());
		playlist.getButton().getRemoveButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				SubButton sb = (SubButton) ae.getSource();
				PlaylistButton pb = (PlaylistButton) sb.getParentButton();
				MainFrame.this.playlist.removeSavedPlaylist(pb.getPlaylist());
			}
		});
		playlist.getButton().getAddButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				SubButton sb = (SubButton) ae.getSource();
				PlaylistButton pb = (PlaylistButton) sb.getParentButton();
				MainFrame.this.playlist.appendSavedPlaylist(pb.getPlaylist());
			}
		});
		playlist.getButton().getPlayButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				SubButton sb = (SubButton) ae.getSource();
				PlaylistButton pb = (PlaylistButton) sb.getParentButton();
				MainFrame.this.playlist.playSavedPlaylist(pb.getPlaylist());
			}
		});
		playlist.getButton().getRenameButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				SubButton sb = (SubButton) ae.getSource();
				PlaylistButton pb = (PlaylistButton) sb.getParentButton();
				MainFrame.this.playlist.renameSavedPlaylist(pb.getPlaylist());
			}
		});
	}

	@Override
	public void playlistRemoved(Playlist playlist) {
		// Same relayout as songRemoved, applied to the saved-playlist strip.
		pnlPlaylists.remove(playlist.getButton());
		pnlPlaylistsScroll.validate();
		pnlPlaylistsScroll.repaint();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// The frame is built and shown on the event dispatch thread, as Swing components require.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new MainFrame().setVisible(true);
			}
		});
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton btnAddSong;
	private javax.swing.JButton btnClearPlaylist;
	private javax.swing.JButton btnClose;
	private javax.swing.JButton btnConnect;
	private javax.swing.JButton btnLoopMode;
	private javax.swing.JButton btnMenu;
	private javax.swing.JButton btnMinimize;
	private javax.swing.JButton btnNext;
	private javax.swing.JButton btnOrder;
	private javax.swing.JButton btnPlayPause;
	private javax.swing.JButton btnPreviousRewind;
	private javax.swing.JButton btnSavePlaylist;
	private javax.swing.JButton btnServerListDownload;
	private javax.swing.JButton btnServerListNext;
	private javax.swing.JButton btnServerListPlay;
	private javax.swing.JButton btnServerListPrevious;
	private javax.swing.JButton btnServerListRefresh;
	private javax.swing.JButton btnVolume;
	private javax.swing.Box.Filler filler1;
	private javax.swing.Box.Filler filler10;
	private javax.swing.Box.Filler filler11;
	private javax.swing.Box.Filler filler2;
	private javax.swing.Box.Filler filler3;
	private javax.swing.Box.Filler filler4;
	private javax.swing.Box.Filler filler5;
	private javax.swing.Box.Filler filler6;
	private javax.swing.Box.Filler filler7;
	private javax.swing.Box.Filler filler8;
	private javax.swing.Box.Filler filler9;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel lblAppTitle;
	private javax.swing.JLabel lblDuration;
	private javax.swing.JLabel lblExtraInfo;
	private javax.swing.JLabel lblResize;
	private javax.swing.JLabel lblServerStatus;
	private javax.swing.JLabel lblStatus;
	private javax.swing.JLabel lblTime;
	private javax.swing.JLabel lblTitle;
	private javax.swing.JLabel lblTitleBackground;
	private javax.swing.JMenuItem menuAbout;
	private javax.swing.JCheckBoxMenuItem menuAlwaysOnTop;
	private javax.swing.JMenuItem menuExpanded;
	private javax.swing.JMenuItem menuMiniMode;
	/**
	 * Split pane of the lyrics and server panes, hidden whenever both are hidden. The resize
	 * handler keeps the height fixed while it is hidden.
	 */
	private javax.swing.JSplitPane pnlBottom;
	private javax.swing.JPanel pnlControls;
	private javax.swing.JPanel pnlInfo;
	private javax.swing.JPanel pnlLyrics;
	private javax.swing.JScrollPane pnlLyricsScroll;
	private javax.swing.JPanel pnlMain;
	private javax.swing.JPanel pnlMiscControls;
	private javax.swing.JPanel pnlPlayControls;
	/**
	 * Row of song buttons; after replaceDivider it holds nothing else.
	 */
	private javax.swing.JPanel pnlPlaylist;
	private javax.swing.JScrollPane pnlPlaylistScroll;
	private javax.swing.JPanel pnlPlaylists;
	private javax.swing.JScrollPane pnlPlaylistsScroll;
	private javax.swing.JPanel pnlProgress;
	private javax.swing.JPanel pnlServer;
	private javax.swing.JPanel pnlServerControls;
	private javax.swing.JPanel pnlServerListControls;
	private javax.swing.JScrollPane pnlServerScroll;
	private javax.swing.JPanel pnlServerStatus;
	private javax.swing.JPanel pnlTitleBar;
	private javax.swing.JPanel pnlTitleBarContainer;
	/**
	 * Split pane of the song list and the saved playlists; its divider holds the add, clear and
	 * save buttons.
	 */
	private javax.swing.JSplitPane pnlTop;
	private javax.swing.JPanel pnlView;
	private javax.swing.JPanel pnlWindowControls;
	private javax.swing.JPopupMenu popupMenu;
	/**
	 * The 0..500 position slider, moved both by the user and by progressTimerTick.
	 */
	private javax.swing.JSlider sldProgress;
	private javax.swing.JSlider sldVolume;
	private javax.swing.JTable tblServer;
	private javax.swing.JToggleButton tlgLyrics;
	private javax.swing.JToggleButton tlgPlaylist;
	private javax.swing.JToggleButton tlgServer;
	private javax.swing.JTextField txtHost;
	private javax.swing.JFormattedTextField txtPort;
	private javax.swing.JTextField txtServerListSearch;
	private javax.swing.JTextField txtUsername;
	// End of variables declaration//GEN-END:variables
}
