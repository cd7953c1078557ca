/*
 * Shows a fixed-size tabbed window for viewing and editing user preferences, and writes the chosen
 * values back into the UserPreferences object. initComponents builds the widgets and fills them
 * from the stored properties. The look, language and texture-quality choices are held in String
 * fields, which the combo-box listeners update. OK and Apply both run applyAll. It copies widget
 * values into properties, detects proxy changes, normalises the server URL, calls apply to store
 * the look and switch hosts, and then saves the preferences file. A host switch or proxy change
 * asks the user to confirm, logs off, may log in again, and notifies the registered
 * HostChangedListeners.
 */
package no.zenriro.hvrc.create.core.preferences;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.utils.preferences.HostPlatform;
import no.zenriro.hvrc.utils.text.UnitConverter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Frame for viewing and editing the user preferences.
 */
public final class PreferencesFrame extends JFrame
{
	/** Reference to <code>UserPreferences</code> object */
	private UserPreferences prefs = null;
	/**
	 * Pending look-and-feel class name taken from "create.look". The look combo box listener
	 * changes it, and only applyLookAndFeel writes it back, so a choice that is never applied is
	 * discarded when updateFields reloads the field.
	 */
	private String look = null;
	/**
	 * Class name offered as the host operating system look: a FlatLaf light theme on Windows, the
	 * platform's system look elsewhere. updateLook also substitutes it for a stored "system"
	 * value.
	 */
	private String systemLookName = null;
	/**
	 * Pending language code. An empty string means the system default. applyAll copies it into
	 * "create.language".
	 */
	private String language = null;
    /**
     * Pending maximum texture dimension kept as text, one of "512", "1024", "2048" or "4096" when
     * chosen from the combo box. It is read from and written to "create.maxTexDim".
     */
    private String texQuality = null;
    
    /** An <code>int</code> of the constant value of the <code>Tool</code> 
     * launching the <code>PreferencesFrame</code>. The launching tool has
     * privileges when connecting with the server. */
    private int tool = 0;

	// Listeners
	private Vector<HostChangedListener> listeners = new Vector<>();
	
    /**
     * Set by applyAll when any proxy widget differs from the stored proxy properties. applyHost
     * then treats the apply like a host change (reachability check, confirmation, log off) and
     * clears the flag when it finishes. Code in the same package can also set it before an apply,
     * because it is package-private.
     */
    boolean hasProxySettingsChanged = false;
    
	/**
	 * Create PreferencesFrame with reference to UserPreferences object
	 */
	public PreferencesFrame(final UserPreferences prefs, final int tool)
	{
		this.prefs = prefs;
		this.tool = tool;
		
		// The three pending selections must be read before initComponents, because the combo-box
		// initialisers choose their starting entry from these fields.
		this.look = this.prefs.getProperty("create.look");
		this.language = this.prefs.getProperty("create.language");
        this.texQuality = this.prefs.getProperty("create.maxTexDim");
        
        // systemLookName must be set before initComponents: initLookComboBox offers it as an
        // entry, and updateLook maps a stored "system" value to it.
        if (HostPlatform.isWindows())
        	this.systemLookName = "com.formdev.flatlaf.FlatLightLaf";
        else
        	this.systemLookName = UIManager.getSystemLookAndFeelClassName();

		initComponents();
        
		// Registered only after initComponents, because the checkbox does not exist before then.
		// Toggling it re-runs the rule that decides which manual proxy controls are usable.
		respectSystemProxy.addActionListener(e -> {
			updateProxyFieldsEnabled();
		});

        // If not in debug mode then hide the Develop tab
        if (!CREATEVersion.DEBUG)
        {
            // Develop is the fifth and last tab added by initComponents (General, 3D View, Proxy,
            // Expert, Develop), so removing index count-1 hides it. Adding another tab after
            // Develop would make this remove the wrong tab.
            int c = preferencesPanel.getTabCount();
            preferencesPanel.removeTabAt(c-1);
        }
	}

	/** Add HostChangedListener */
	public void addHostChangedListener(final HostChangedListener listener) 
	{ listeners.add(listener); }
	/** Remove HostChangedListener */
	public void removeHostChangedListener(final HostChangedListener listener) 
	{ listeners.remove(listener); }

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{
		// The order below matters for the combo boxes: each one is filled and preselected before
		// its item listener is attached, so loading fires no listener and the pending fields keep
		// their stored values.
		preferencesPanel = new javax.swing.JTabbedPane();
		generalPrefsPanel = new javax.swing.JPanel();
		hostLabel = new javax.swing.JLabel();
		hostField = new javax.swing.JTextField();
		lookLabel = new javax.swing.JLabel();
		lookComboBox = new javax.swing.JComboBox<>();

		// Runs before the item listener is added further down, so the entries added and
		// preselected here do not overwrite the look field.
		initLookComboBox();

		cachingLabel = new javax.swing.JLabel();
		cachingCheckBox = new javax.swing.JCheckBox();
		emptyCacheButton = new javax.swing.JButton();
		languageLabel = new javax.swing.JLabel();
		languageComboBox = new javax.swing.JComboBox<>();

		// Same ordering as the look box: the language listener is attached later, so the initial
		// preselection leaves language untouched.
		initLanguageComboBox();

		languageChangeWarning = new javax.swing.JLabel();
		autologinCheckBox = new javax.swing.JCheckBox();
		units = new javax.swing.JCheckBox();
		dockedStyleCheckBox = new javax.swing.JCheckBox();
		renderingPrefsPanel = new javax.swing.JPanel();
		renderingOptionsPanel = new javax.swing.JPanel();
		j3dmipmap = new javax.swing.JCheckBox();
		j3daa = new javax.swing.JCheckBox();
		j3drenderlock = new javax.swing.JCheckBox();
		j3doptimizeforspace = new javax.swing.JCheckBox();
		j3dstereo = new javax.swing.JCheckBox();
		stereoEyeDistanceLabel = new javax.swing.JLabel();
		stereoEyeDistance = new javax.swing.JFormattedTextField();
		textureQualityLabel = new javax.swing.JLabel();
		texQualityComboBox = new javax.swing.JComboBox<>();

		// Called before the texture listener is registered, so preselecting from texQuality cannot
		// feed back into texQuality.
		initTextureQualityComboBox();

		j3dwarning = new javax.swing.JLabel();
		proxyPrefsPanel = new javax.swing.JPanel();
		proxyOptionsPanel = new javax.swing.JPanel();
		proxySet = new javax.swing.JCheckBox();
		proxyHostLabel = new javax.swing.JLabel();
		proxyHost = new javax.swing.JTextField();
		proxyPortLabel = new javax.swing.JLabel();
		proxyPort = new javax.swing.JTextField();
		proxyInfoLabel = new javax.swing.JLabel();
		proxyAuthReqSet = new javax.swing.JCheckBox();
		proxyUserLabel = new javax.swing.JLabel();
		proxyUser = new javax.swing.JTextField();
		proxyPasswordLabel = new javax.swing.JLabel();
		proxyPassword = new javax.swing.JTextField();
		respectSystemProxy = new javax.swing.JCheckBox();
		advancedPrefsPanel = new javax.swing.JPanel();
		advancedWarning = new javax.swing.JLabel();
		generalOptionsLabel = new javax.swing.JLabel();
		exGenOptsPanel = new javax.swing.JPanel();
		autoVersionCheck = new javax.swing.JCheckBox();
		restrictImageDimensions = new javax.swing.JCheckBox();
		largeGuidelineTextAreaFont = new javax.swing.JCheckBox();
		showLicenseeWatermark = new javax.swing.JCheckBox();
		useDetailedLog = new javax.swing.JCheckBox();
		enableExperimental3DLoaders = new javax.swing.JCheckBox();
		showAllMBModelsForStandaloneServer = new javax.swing.JCheckBox();
		disableSnapshotGeneration = new javax.swing.JCheckBox();
		j3dViewOptionsLabel = new javax.swing.JLabel();
		clipPlaneRatioLabel = new javax.swing.JLabel();
		clipPlaneRatio = new javax.swing.JFormattedTextField();
		debugPrefsPanel = new javax.swing.JPanel();
		debugWarning = new javax.swing.JLabel();
		selectOfflineDataDirButton = new javax.swing.JButton();
		offlineDataDirLabel = new javax.swing.JLabel();
		offlineDirectory = new javax.swing.JTextField();
		dbGenOptsPanel = new javax.swing.JPanel();
		debugVRML97 = new javax.swing.JCheckBox();
		offerinstallerLooks = new javax.swing.JCheckBox();
		offlineMode = new javax.swing.JCheckBox();
		useJavaEnhancedReportWindow = new javax.swing.JCheckBox();
		enableColladaPublishing = new javax.swing.JCheckBox();
		generalOptionsLabel1 = new javax.swing.JLabel();
		buttonPanel = new javax.swing.JPanel();
		okPrefsButton = new javax.swing.JButton();
		// Makes Enter trigger OK, which applies everything and hides the window.
		getRootPane().setDefaultButton(okPrefsButton);
		applyPrefsButton = new javax.swing.JButton();
		cancelPrefsButton = new javax.swing.JButton();

		// Nearly all visible text comes from this bundle; the few fixed English strings further
		// down are the exceptions.
		final ResourceBundle resourceBundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core");
		setTitle(resourceBundle.getString("Preferences"));
		// Make HVRC Create preferences frame non-resizable
		setResizable(false);
		// Each time the window regains focus, the host and auto-login widgets are refreshed,
		// because the login state can change elsewhere while the frame is hidden.
		addWindowListener(new WindowAdapter()
			{
				@Override
                public void windowActivated(final WindowEvent evt)
				{ PreferencesFrame.this.windowActivated(evt); } // windowActivated
			});


		// Fixed 510x350 tab pane. The content-pane layout at the end places the button row 347
		// pixels down, so changing this height also means changing that offset.
		preferencesPanel.setPreferredSize(new java.awt.Dimension(510, 350));
		generalPrefsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
		generalPrefsPanel.setOpaque(false);
		generalPrefsPanel.setLayout(new java.awt.GridBagLayout());

		hostLabel.setLabelFor(hostField);
		hostLabel.setText(resourceBundle.getString("CREATE_Server_URL:"));
		hostLabel.setToolTipText(resourceBundle.getString("The_location_of_the_CREATE_server"));
		// Grid rows on the General tab come from gridy, not from the order components are added: 0
		// host, 1 auto-login, 2 look, 3 docked style, 4 language, 5 units, 6 cache, 7 restart
		// warning.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.ipadx = 1;
		gridBagConstraints.ipady = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 11);
		generalPrefsPanel.add(hostLabel, gridBagConstraints);

		// Shows the current server and is editable only while auto-login is stored as off. To
		// change the URL, the user unticks auto-login and applies first.
		hostField.setText(Server.getHost());
		hostField.setEnabled(!prefs.getBooleanProperty("create.server.autologin"));
		hostField.setMinimumSize(new java.awt.Dimension(200, 28));
		hostField.setPreferredSize(new java.awt.Dimension(200, 28));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
		generalPrefsPanel.add(hostField, gridBagConstraints);

		lookLabel.setLabelFor(lookComboBox);
		lookLabel.setText(resourceBundle.getString("Interface_Style"));
		lookLabel.setToolTipText(resourceBundle.getString("The_look_and_feel_of_the_CREATE_toolkit_user_interface"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 11);
		generalPrefsPanel.add(lookLabel, gridBagConstraints);

		lookComboBox.setFocusTraversalPolicyProvider(true);
		// Passing null for the minimum and preferred sizes makes Swing compute them from the
		// entries, so the box widens to fit the longest look name.
		lookComboBox.setMinimumSize(null);
		lookComboBox.setPreferredSize(null);
		// The listener only updates the pending look field; nothing else changes until apply runs.
		lookComboBox.addItemListener(new ItemListener()
			{
				@Override
                public void itemStateChanged(final ItemEvent evt)
				{ PreferencesFrame.this.itemStateChanged(evt); } // itemStateChanged
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
		generalPrefsPanel.add(lookComboBox, gridBagConstraints);

		cachingLabel.setLabelFor(cachingCheckBox);
		cachingLabel.setText(resourceBundle.getString("Cache:"));
		cachingLabel.setToolTipText(resourceBundle.getString("Enable_caching_of_models_on_the_local_disc"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 11);
		generalPrefsPanel.add(cachingLabel, gridBagConstraints);

		cachingCheckBox.setSelected(prefs.getBooleanProperty("create.caching"));
		cachingCheckBox.setText(resourceBundle.getString("Model_Bank"));
		cachingCheckBox.setToolTipText(resourceBundle.getString("Enable_caching_of_models_on_the_local_disc"));
		cachingCheckBox.setContentAreaFilled(false);
		cachingCheckBox.setMargin(new java.awt.Insets(2, 0, 2, 2));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 8);
		generalPrefsPanel.add(cachingCheckBox, gridBagConstraints);

		// Shrinks the button text to 10 points so the button fits beside the cache checkbox in
		// column 2.
		emptyCacheButton.setFont(emptyCacheButton.getFont().deriveFont(10.0F));
		emptyCacheButton.setText(resourceBundle.getString("Empty_Cache"));
		emptyCacheButton.setToolTipText(resourceBundle.getString("Empty_Model_Bank_cache_for_the_current_server"));
		emptyCacheButton.setMargin(new java.awt.Insets(1, 2, 1, 2));
		// The button clears the model cache for the current server, after a yes/no confirmation.
		emptyCacheButton.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(final ActionEvent evt)
				{ emptyCacheButtonActionPerformed(evt); } // actionPerformed
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
		generalPrefsPanel.add(emptyCacheButton, gridBagConstraints);

		languageLabel.setLabelFor(languageComboBox);
		languageLabel.setText(resourceBundle.getString("Language:"));
		languageLabel.setToolTipText(resourceBundle.getString("The_language_of_the_CREATE_toolkit_user_interface"));
		languageLabel.setName("Language");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 11);
		generalPrefsPanel.add(languageLabel, gridBagConstraints);
		languageLabel.getAccessibleContext().setAccessibleName("Language");
		languageLabel.getAccessibleContext().setAccessibleDescription("The language to use in the CREATE toolkit user interface");

		languageComboBox.setMinimumSize(null);
		languageComboBox.setPreferredSize(null);
		// Updates only the pending language field; the change is stored by applyAll and, as the
		// warning label says, needs a restart.
		languageComboBox.addItemListener(new ItemListener()
			{
				@Override
                public void itemStateChanged(final ItemEvent evt)
				{ languageComboBoxItemStateChanged(evt); } // itemStateChanged
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(11, 0, 0, 0);
		generalPrefsPanel.add(languageComboBox, gridBagConstraints);

		languageChangeWarning.setFont(languageChangeWarning.getFont().deriveFont(10.0F));
		languageChangeWarning.setLabelFor(renderingOptionsPanel);
		languageChangeWarning.setText(resourceBundle.getString("langauge_change_warning"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.insets = new java.awt.Insets(16, 0, 0, 0);
		generalPrefsPanel.add(languageChangeWarning, gridBagConstraints);

		autologinCheckBox.setSelected(prefs.getBooleanProperty("create.server.autologin"));
		autologinCheckBox.setText("Auto-login");
		autologinCheckBox.setToolTipText("Automatically log on to current server. Press Apply after deselecting this to make the URL editable.");
		autologinCheckBox.setContentAreaFilled(false);
		// The Auto-Login checkbox stays disabled unless
		// (a) the current host is logged on, or
		// (b) the "create.server.autologin" value is "true".
		autologinCheckBox.setEnabled(Server.isLoggedIn()||prefs.getBooleanProperty("create.server.autologin"));
		autologinCheckBox.setMargin(new java.awt.Insets(2, 0, 2, 2));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		generalPrefsPanel.add(autologinCheckBox, gridBagConstraints);

		// Ticked when the converter's current unit is METRIC. applyAll maps an unticked box to
		// IMPERIAL.
		units.setSelected(UnitConverter.getUnit() == UnitConverter.METRIC);
		units.setText(resourceBundle.getString("Metric_Distances"));
		units.setToolTipText(resourceBundle.getString("distance_unit_tooltip"));
		units.setContentAreaFilled(false);
		units.setMargin(new java.awt.Insets(2, 0, 2, 2));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
		generalPrefsPanel.add(units, gridBagConstraints);

		// Docked style is the inverse of "create.lt.undockedEditors": ticked when the property is
		// missing or equals "false" in any case. For example, "TRUE" leaves it unticked. applyAll
		// stores the negation back.
		dockedStyleCheckBox.setSelected((prefs.getProperty("create.lt.undockedEditors") == null
				|| prefs.getProperty("create.lt.undockedEditors").equalsIgnoreCase("false")));
		dockedStyleCheckBox.setText(resourceBundle.getString("Docked_Style"));
		dockedStyleCheckBox.setToolTipText(resourceBundle.getString("docked_style_tooltip"));
		dockedStyleCheckBox.setContentAreaFilled(false);
		dockedStyleCheckBox.setMargin(new java.awt.Insets(2, 0, 2, 2));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
		generalPrefsPanel.add(dockedStyleCheckBox, gridBagConstraints);

		// General is tab index 0.
		preferencesPanel.addTab(resourceBundle.getString("General"), generalPrefsPanel);

		renderingPrefsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
		renderingPrefsPanel.setMinimumSize(new java.awt.Dimension(324, 220));
		renderingPrefsPanel.setOpaque(false);
		renderingPrefsPanel.setLayout(new java.awt.GridBagLayout());

		renderingOptionsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 0, 4));
		renderingOptionsPanel.setMinimumSize(new java.awt.Dimension(270, 250));
		renderingOptionsPanel.setOpaque(false);
		renderingOptionsPanel.setPreferredSize(new java.awt.Dimension(270, 250));

		// Each rendering checkbox mirrors one boolean property. applyAll saves them and then calls
		// updateRenderingProperties; the warning label says a restart is needed for them to take
		// effect.
		j3dmipmap.setSelected(prefs.getBooleanProperty("create.mipmap"));
		j3dmipmap.setText(resourceBundle.getString("Enable_texture_mip-mapping"));
		j3dmipmap.setToolTipText(resourceBundle.getString("mipmap_tooltip"));
		j3dmipmap.setContentAreaFilled(false);

		j3daa.setSelected(prefs.getBooleanProperty("create.implicitAntialiasing"));
		j3daa.setText(resourceBundle.getString("Enable_implicit_anti-aliasing"));
		j3daa.setToolTipText(resourceBundle.getString("aa_tooltip"));
		j3daa.setContentAreaFilled(false);

		j3drenderlock.setSelected(prefs.getBooleanProperty("create.renderLock"));
		j3drenderlock.setText(resourceBundle.getString("Enable_render_lock"));
		j3drenderlock.setToolTipText(resourceBundle.getString("renderlock_tooltip"));
		j3drenderlock.setContentAreaFilled(false);

		j3doptimizeforspace.setSelected(prefs.getBooleanProperty("create.optimizeForSpace"));
		j3doptimizeforspace.setText(resourceBundle.getString("Optimize_for_space"));
		j3doptimizeforspace.setToolTipText(resourceBundle.getString("optmizeForSpace_tooltip"));
		j3doptimizeforspace.setContentAreaFilled(false);

		j3dstereo.setSelected(prefs.getBooleanProperty("create.stereo"));
		j3dstereo.setText(resourceBundle.getString("Enable_stereoscopic_rendering"));
		j3dstereo.setToolTipText(resourceBundle.getString("Enable_initialisation_of_3D_views_in_stereo_mode."));
		j3dstereo.setContentAreaFilled(false);
		// Toggling stereo enables or disables the eye-distance label and field, so a distance is
		// only editable while stereo is on.
		j3dstereo.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
                public void actionPerformed(final java.awt.event.ActionEvent evt)
				{ j3dstereoActionPerformed(evt); } // actionPerformed
			});

		stereoEyeDistanceLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		stereoEyeDistanceLabel.setLabelFor(stereoEyeDistance);
		stereoEyeDistanceLabel.setText("Eye distance:");
		stereoEyeDistanceLabel.setToolTipText(resourceBundle.getString("eye_dist_tooltip"));
		// The eye-distance controls start enabled only if stereo is stored as on, matching what
		// the stereo listener enforces afterwards.
		stereoEyeDistanceLabel.setEnabled(prefs.getBooleanProperty("create.stereo"));
		stereoEyeDistanceLabel.setRequestFocusEnabled(false);
		stereoEyeDistanceLabel.setVerifyInputWhenFocusTarget(false);

		// The number formatter uses the pattern #0.000: at least one integer digit and three
		// decimals, so a committed value of 1.5 displays as 1.500. applyAll reads the raw text,
		// not the parsed value.
		stereoEyeDistance.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(
				new javax.swing.text.NumberFormatter(new DecimalFormat("#0.000"))));
		stereoEyeDistance.setText(prefs.getProperty("create.stereo.eyeDistance"));
		stereoEyeDistance.setToolTipText(resourceBundle.getString("eye_dist_tooltip"));
		stereoEyeDistance.setEnabled(prefs.getBooleanProperty("create.stereo"));
		stereoEyeDistance.setPreferredSize(new java.awt.Dimension(100, 28));

		textureQualityLabel.setLabelFor(texQualityComboBox);
		textureQualityLabel.setText(resourceBundle.getString("Texture_Quality"));
		textureQualityLabel.setToolTipText(resourceBundle.getString("textureQuality_tooltip"));

		// Updates the pending texQuality field from the value of the selected entry (for example
		// "2048" for the third entry).
		texQualityComboBox.addItemListener(new ItemListener() {
			@Override
            public void itemStateChanged(final ItemEvent evt) {
				texQualityComboBoxItemStateChanged(evt);
			}
		});

		// The rendering options share one leading column. The eye-distance row is indented 29
		// pixels under the stereo checkbox, and the texture combo box stretches to the remaining
		// width.
		final GroupLayout renderingOptionsPanelLayout = new GroupLayout(renderingOptionsPanel);
		renderingOptionsPanel.setLayout(renderingOptionsPanelLayout);
		renderingOptionsPanelLayout.setHorizontalGroup(renderingOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(renderingOptionsPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(renderingOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
								.add(j3dmipmap, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(j3daa, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(j3drenderlock, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(j3dstereo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(j3doptimizeforspace, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(renderingOptionsPanelLayout.createSequentialGroup()
										.add(29, 29, 29)
										.add(stereoEyeDistanceLabel)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(stereoEyeDistance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(0, 33, Short.MAX_VALUE))
								.add(renderingOptionsPanelLayout.createSequentialGroup()
										.add(textureQualityLabel)
										.addPreferredGap(LayoutStyle.UNRELATED)
										.add(texQualityComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
						.addContainerGap())
				);
		// Vertical order: mip-mapping, anti-aliasing, render lock, stereo, the eye-distance row,
		// optimise for space, then an 18-pixel gap before the texture-quality row.
		renderingOptionsPanelLayout.setVerticalGroup(renderingOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(renderingOptionsPanelLayout.createSequentialGroup()
						.add(j3dmipmap)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(j3daa)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(j3drenderlock)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(j3dstereo)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(renderingOptionsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
								.add(stereoEyeDistanceLabel)
								.add(stereoEyeDistance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.RELATED)
						.add(j3doptimizeforspace)
						.add(18, 18, 18)
						.add(renderingOptionsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
								.add(textureQualityLabel)
								.add(texQualityComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addContainerGap())
				);

		// Default constraints centre the options panel in the tab; the restart warning sits below
		// it at gridy 2.
		renderingPrefsPanel.add(renderingOptionsPanel, new java.awt.GridBagConstraints());

		j3dwarning.setFont(j3dwarning.getFont().deriveFont(10.0F));
		j3dwarning.setLabelFor(renderingOptionsPanel);
		j3dwarning.setText(resourceBundle.getString("This_application_must_be_restarted_for_changes_to_take_effect"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
		renderingPrefsPanel.add(j3dwarning, gridBagConstraints);

		// 3D View is tab index 1.
		preferencesPanel.addTab(resourceBundle.getString("3D_View"), renderingPrefsPanel);

		proxyPrefsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
		proxyPrefsPanel.setOpaque(false);
		proxyPrefsPanel.setLayout(new java.awt.GridBagLayout());

		proxyOptionsPanel.setOpaque(false);

		// Host, port, their labels and the authentication checkbox start enabled only when a
		// manual proxy is stored as on.
		proxySet.setSelected(prefs.getBooleanProperty("create.proxySet"));
		proxySet.setText(resourceBundle.getString("Use_HTTP_Proxy_Server"));
		proxySet.setToolTipText(resourceBundle.getString("use_proxy_tooltip"));
		proxySet.setContentAreaFilled(false);
		// Toggling the manual proxy re-runs updateProxyFieldsEnabled, so dependent fields follow
		// immediately.
		proxySet.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(final ActionEvent evt)
				{ proxySetActionPerformed(evt); } // actionPerformed
			});

		proxyHostLabel.setLabelFor(proxyHost);
		proxyHostLabel.setText(resourceBundle.getString("Proxy_Host:"));
		proxyHostLabel.setToolTipText(resourceBundle.getString("proxy_host_tooltip"));
		proxyHostLabel.setEnabled(proxySet.isSelected());

		proxyHost.setText(prefs.getProperty("create.proxyHost"));
		proxyHost.setEnabled(proxySet.isSelected());

		proxyPortLabel.setLabelFor(proxyPort);
		proxyPortLabel.setText(resourceBundle.getString("Proxy_Port:"));
		proxyPortLabel.setToolTipText(resourceBundle.getString("proxy_port_tooltip"));
		proxyPortLabel.setEnabled(proxySet.isSelected());

		proxyPort.setText(prefs.getProperty("create.proxyPort"));
		proxyPort.setEnabled(proxySet.isSelected());

		proxyInfoLabel.setFont(proxyInfoLabel.getFont().deriveFont(10.0F));
		proxyInfoLabel.setLabelFor(proxyPrefsPanel);
		proxyInfoLabel.setText(resourceBundle.getString("Set_proxy_information_string"));

		proxyAuthReqSet.setSelected(prefs.getBooleanProperty("create.proxyAuthSet"));
		proxyAuthReqSet.setText(resourceBundle.getString("HTTP_Proxy_Server_requires_authentication"));
		proxyAuthReqSet.setToolTipText(resourceBundle.getString("proxy_settings_authentication_tooltip"));
		proxyAuthReqSet.setContentAreaFilled(false);
		proxyAuthReqSet.setEnabled(proxySet.isSelected());
		proxyAuthReqSet.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(final ActionEvent evt)
				{ proxyAuthReqSetActionPerformed(evt); } // actionPerformed
			});

		proxyUserLabel.setLabelFor(proxyHost);
		proxyUserLabel.setText(resourceBundle.getString("User_Name:"));
		proxyUserLabel.setToolTipText(resourceBundle.getString("username_tooltip"));
		proxyUserLabel.setEnabled(proxySet.isSelected());

		proxyUser.setText(prefs.getProperty("create.proxyUser"));
		// User name and password start editable only when authentication is ticked and its
		// checkbox is itself enabled, which in turn requires the manual proxy to be on.
		proxyUser.setEnabled(proxyAuthReqSet.isSelected() && proxyAuthReqSet.isEnabled());

		proxyPasswordLabel.setLabelFor(proxyPort);
		proxyPasswordLabel.setText(resourceBundle.getString("Password:"));
		proxyPasswordLabel.setToolTipText(resourceBundle.getString("proxy_password_tooltip"));
		proxyPasswordLabel.setEnabled(proxySet.isSelected());

		proxyPassword.setText(prefs.getProperty("create.proxyPassword"));
		proxyPassword.setEnabled(proxyAuthReqSet.isSelected() && proxyAuthReqSet.isEnabled());

		// When ticked, updateProxyFieldsEnabled disables every manual proxy control, including the
		// manual proxy checkbox.
		respectSystemProxy.setSelected(prefs.getBooleanProperty("create.proxy.respectSystemProxy"));
		respectSystemProxy.setText(resourceBundle.getString("Use_System_Proxy"));
		respectSystemProxy.setToolTipText(resourceBundle.getString("If_application_should_honor_system_proxy_settings"));
		respectSystemProxy.setContentAreaFilled(false);

		// Labels and text fields share one parallel group. Each label starts near the left edge,
		// and the fields are shifted 89 pixels right, so the fields sit beside their labels rather
		// than under them.
		final GroupLayout proxyOptionsPanelLayout = new GroupLayout(proxyOptionsPanel);
		proxyOptionsPanel.setLayout(proxyOptionsPanelLayout);
		proxyOptionsPanelLayout.setHorizontalGroup(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(proxyOptionsPanelLayout.createSequentialGroup()
						.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
								.add(proxySet, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(proxyOptionsPanelLayout.createSequentialGroup()
										.add(respectSystemProxy, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.add(30, 30, 30)))
						.add(150, 150, 150))
				.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
						.add(proxyOptionsPanelLayout.createSequentialGroup()
								.add(11, 11, 11)
								.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
										.add(proxyOptionsPanelLayout.createSequentialGroup()
												.add(4, 4, 4)
												.add(proxyHostLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.add(216, 216, 216))
										.add(proxyOptionsPanelLayout.createSequentialGroup()
												.add(6, 6, 6)
												.add(proxyPortLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.add(219, 219, 219))
										.add(proxyOptionsPanelLayout.createSequentialGroup()
												.add(5, 5, 5)
												.add(proxyUserLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.add(216, 216, 216))
										.add(proxyOptionsPanelLayout.createSequentialGroup()
												.add(11, 11, 11)
												.add(proxyPasswordLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.add(219, 219, 219))
										.add(proxyOptionsPanelLayout.createSequentialGroup()
												.add(89, 89, 89)
												.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.TRAILING)
														.add(proxyHost)
														.add(proxyUser)
														.add(proxyPort)
														.add(proxyPassword))))
								.add(11, 11, 11))
						.add(proxyOptionsPanelLayout.createSequentialGroup()
								.add(8, 8, 8)
								.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
										.add(proxyInfoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.add(proxyAuthReqSet))
								.add(8, 8, 8)))
				);
		// The two top checkboxes stack in one branch. The host-to-info block sits in a parallel
		// branch that starts at least 72 pixels down, so it appears beneath them.
		proxyOptionsPanelLayout.setVerticalGroup(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(proxyOptionsPanelLayout.createSequentialGroup()
						.add(6, 6, 6)
						.add(respectSystemProxy)
						.addPreferredGap(LayoutStyle.UNRELATED)
						.add(proxySet)
						.addContainerGap(196, Short.MAX_VALUE))
				.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
						.add(proxyOptionsPanelLayout.createSequentialGroup()
								.add(0, 72, Short.MAX_VALUE)
								.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
										.add(proxyOptionsPanelLayout.createSequentialGroup()
												.add(3, 3, 3)
												.add(proxyHostLabel))
										.add(proxyHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.add(6, 6, 6)
								.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
										.add(proxyOptionsPanelLayout.createSequentialGroup()
												.add(3, 3, 3)
												.add(proxyPortLabel))
										.add(proxyPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.add(17, 17, 17)
								.add(proxyAuthReqSet)
								.add(6, 6, 6)
								.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
										.add(proxyOptionsPanelLayout.createSequentialGroup()
												.add(3, 3, 3)
												.add(proxyUserLabel))
										.add(proxyUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.add(6, 6, 6)
								.add(proxyOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
										.add(proxyOptionsPanelLayout.createSequentialGroup()
												.add(3, 3, 3)
												.add(proxyPasswordLabel))
										.add(proxyPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.add(17, 17, 17)
								.add(proxyInfoLabel)
								.add(0, 0, Short.MAX_VALUE)))
				);

		proxyPrefsPanel.add(proxyOptionsPanel, new java.awt.GridBagConstraints());
		// Proxy is tab index 2.
		preferencesPanel.addTab(resourceBundle.getString("Proxy"), proxyPrefsPanel);

		advancedPrefsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
		advancedPrefsPanel.setOpaque(false);
		advancedPrefsPanel.setPreferredSize(new java.awt.Dimension(430, 320));

		advancedWarning.setFont(advancedWarning.getFont().deriveFont(10.0F));
		advancedWarning.setHorizontalAlignment(SwingConstants.CENTER);
		advancedWarning.setLabelFor(renderingOptionsPanel);
		advancedWarning.setText(resourceBundle.getString("This_application_must_be_restarted_for_changes_to_take_effect"));
		advancedWarning.setHorizontalTextPosition(SwingConstants.CENTER);
		advancedWarning.setRequestFocusEnabled(false);
		advancedWarning.setVerifyInputWhenFocusTarget(false);

		generalOptionsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		generalOptionsLabel.setText(resourceBundle.getString("General") + ":");
		generalOptionsLabel.setToolTipText("");
		generalOptionsLabel.setRequestFocusEnabled(false);
		generalOptionsLabel.setVerifyInputWhenFocusTarget(false);

		exGenOptsPanel.setOpaque(false);
		// Expert options are stacked top to bottom with a vertical BoxLayout, so their order is
		// the order they are added below.
		exGenOptsPanel.setLayout(new javax.swing.BoxLayout(exGenOptsPanel, BoxLayout.Y_AXIS));

		autoVersionCheck.setSelected(prefs.getBooleanProperty("create.version.autocheck"));
		autoVersionCheck.setText(resourceBundle.getString("Automatic_version_check"));
		autoVersionCheck.setToolTipText(resourceBundle.getString("Check_for_new_release_of_HVRC_CREATE_when_a_tool_starts_up"));
		autoVersionCheck.setContentAreaFilled(false);
		exGenOptsPanel.add(autoVersionCheck);

		restrictImageDimensions.setSelected(prefs.getBooleanProperty("create.vt.limitImageDimensions"));
		restrictImageDimensions.setText(resourceBundle.getString("Restrict_report_image_dimensions"));
		restrictImageDimensions.setToolTipText(resourceBundle.getString("Restrict_dimensions_of_images_added_to_review_report_so_that_they_fit_neatly_within_page_width"));
		restrictImageDimensions.setContentAreaFilled(false);
		exGenOptsPanel.add(restrictImageDimensions);

		largeGuidelineTextAreaFont.setSelected(prefs.getBooleanProperty("create.guideline.useLargeTextAreaFont"));
		largeGuidelineTextAreaFont.setText(resourceBundle.getString("Use_larger_font_for_review_comments"));
		largeGuidelineTextAreaFont.setToolTipText(resourceBundle.getString("Use_larger_font_for_guideline-related_text_input"));
		largeGuidelineTextAreaFont.setContentAreaFilled(false);
		exGenOptsPanel.add(largeGuidelineTextAreaFont);

		showLicenseeWatermark.setSelected(prefs.getBooleanProperty("create.viewer.showLicenseeWatermark"));
		showLicenseeWatermark.setText(resourceBundle.getString("Show_licensee_as_watermark_on_snapshots"));
		showLicenseeWatermark.setToolTipText(resourceBundle.getString("Show_licensee_as_watermark_on_snapshots_tooltip"));
		showLicenseeWatermark.setContentAreaFilled(false);
		exGenOptsPanel.add(showLicenseeWatermark);

		// Ticked when the stored level is anything other than INFO's integer value, 800. For
		// example, a stored "500" (FINE) ticks it.
		useDetailedLog.setSelected(!prefs.getProperty("create.loglevel").equalsIgnoreCase(Integer.toString(Level.INFO.intValue())));
		useDetailedLog.setText(resourceBundle.getString("Detailed_technical_log_in_About_box"));
		useDetailedLog.setToolTipText(resourceBundle.getString("Detailed_technical_log_in_About_box"));
		useDetailedLog.setContentAreaFilled(false);
		exGenOptsPanel.add(useDetailedLog);

		enableExperimental3DLoaders.setSelected(prefs.getBooleanProperty("create.enableExperimental3DLoaders"));
		enableExperimental3DLoaders.setText(resourceBundle.getString("Enable_experimental_3D_loaders"));
		enableExperimental3DLoaders.setToolTipText(resourceBundle.getString("Enable_experimental_3D loaders_for_3D_model_import"));
		enableExperimental3DLoaders.setContentAreaFilled(false);
		exGenOptsPanel.add(enableExperimental3DLoaders);

		showAllMBModelsForStandaloneServer.setSelected(prefs.getBooleanProperty("create.lt.mb.showAllWhenStandalone"));
		showAllMBModelsForStandaloneServer.setText(resourceBundle.getString("Ignore_project_model_filter_if_standalone_server"));
		showAllMBModelsForStandaloneServer.setToolTipText(resourceBundle.getString("Show_all_models_in_the_Model_Bank_ignoring_any_project_model_configuration"));
		showAllMBModelsForStandaloneServer.setContentAreaFilled(false);
		exGenOptsPanel.add(showAllMBModelsForStandaloneServer);
		
		// Disable PBuffer checkbox unless running on Windows
		disableSnapshotGeneration.setSelected(prefs.getBooleanProperty("create.noPbufferSupport"));
		disableSnapshotGeneration.setText(resourceBundle.getString("Disable_snapshot_generation"));
		disableSnapshotGeneration.setToolTipText(resourceBundle.getString("Disable_the_generation_of_snapshots_and_thumbnails_as_a_workaround_for_graphics_driver_issues"));
		disableSnapshotGeneration.setContentAreaFilled(false);
		// The selection is still written by applyAll while the box is disabled, so a stored value
		// survives on other platforms.
		disableSnapshotGeneration.setEnabled(HostPlatform.isWindows());
		exGenOptsPanel.add(disableSnapshotGeneration);

		j3dViewOptionsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		j3dViewOptionsLabel.setText(resourceBundle.getString("3D_View") + ":");
		j3dViewOptionsLabel.setRequestFocusEnabled(false);
		j3dViewOptionsLabel.setVerifyInputWhenFocusTarget(false);

		clipPlaneRatioLabel.setLabelFor(clipPlaneRatio);
		clipPlaneRatioLabel.setText(resourceBundle.getString("Clip_plane_ratio") + ":");
		clipPlaneRatioLabel.setRequestFocusEnabled(false);
		clipPlaneRatioLabel.setVerifyInputWhenFocusTarget(false);

		// The pattern #0 formats the clip plane ratio as a whole number with no decimals.
		clipPlaneRatio.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
		clipPlaneRatio.setHorizontalAlignment(SwingConstants.RIGHT);
		clipPlaneRatio.setText(prefs.getProperty("create.clipPlaneRatio"));
		clipPlaneRatio.setPreferredSize(new java.awt.Dimension(100, 28));

		final GroupLayout advancedPrefsPanelLayout = new GroupLayout(advancedPrefsPanel);
		advancedPrefsPanel.setLayout(advancedPrefsPanelLayout);
		// Horizontally, the two section labels share an 81-pixel right-aligned column, 26 pixels
		// before the options column that holds the checkbox panel and the clip ratio row. The
		// warning spans the full width.
		advancedPrefsPanelLayout.setHorizontalGroup(advancedPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(advancedPrefsPanelLayout.createSequentialGroup()
						.add(6, 6, 6)
						.add(advancedWarning, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.add(6, 6, 6))
				.add(advancedPrefsPanelLayout.createSequentialGroup()
						.add(12, 12, 12)
						.add(advancedPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
								.add(GroupLayout.TRAILING, generalOptionsLabel, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
								.add(GroupLayout.TRAILING, j3dViewOptionsLabel, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE))
						.add(26, 26, 26)
						.add(advancedPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
								.add(advancedPrefsPanelLayout.createSequentialGroup()
										.add(clipPlaneRatioLabel)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(clipPlaneRatio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.add(exGenOptsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		// Vertically: the general label and checkbox panel at the top, a stretchable gap, the 3D
		// view ratio row, then the restart warning 18 pixels above the bottom.
		advancedPrefsPanelLayout.setVerticalGroup(advancedPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, advancedPrefsPanelLayout.createSequentialGroup()
						.add(14, 14, 14)
						.add(advancedPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
								.add(generalOptionsLabel, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
								.add(exGenOptsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.add(advancedPrefsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
								.add(j3dViewOptionsLabel)
								.add(clipPlaneRatioLabel)
								.add(clipPlaneRatio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.add(18, 18, 18)
						.add(advancedWarning)
						.add(18, 18, 18))
				);

		// Expert is tab index 3; its title is a fixed English string rather than a bundle lookup.
		preferencesPanel.addTab("Expert", advancedPrefsPanel);

		debugPrefsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
		debugPrefsPanel.setOpaque(false);

		debugWarning.setFont(debugWarning.getFont().deriveFont(10.0F));
		debugWarning.setHorizontalAlignment(SwingConstants.CENTER);
		debugWarning.setLabelFor(renderingOptionsPanel);
		debugWarning.setText(resourceBundle.getString("This_application_must_be_restarted_for_changes_to_take_effect"));
		debugWarning.setHorizontalTextPosition(SwingConstants.CENTER);
		debugWarning.setRequestFocusEnabled(false);
		debugWarning.setVerifyInputWhenFocusTarget(false);

		// The "..." button is the only way to change the offline data directory, because the text
		// field below is read-only.
		selectOfflineDataDirButton.setText("...");
		selectOfflineDataDirButton.setToolTipText("Select local directory");
		selectOfflineDataDirButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
                public void actionPerformed(final java.awt.event.ActionEvent evt)
				{ selectOfflineDataDirButtonActionPerformed(evt); } // actionPerformed
			});

		offlineDataDirLabel.setLabelFor(offlineDirectory);
		offlineDataDirLabel.setText("Root:");
		offlineDataDirLabel.setToolTipText("Local directory containing the offline data managed by HVRC CREATE");
		offlineDataDirLabel.setRequestFocusEnabled(false);
		offlineDataDirLabel.setVerifyInputWhenFocusTarget(false);

		// Read-only and unfocusable. Right alignment keeps the end of a long path visible in the
		// 150-pixel field, and the tooltip shows the full path.
		offlineDirectory.setEditable(false);
		offlineDirectory.setBackground(UIManager.getDefaults().getColor("TabbedPane.background"));
		// Operator precedence gives (style & ~BOLD) | ITALIC, one point smaller. For example, a
		// bold 12-point font becomes an italic, non-bold 11-point font.
		offlineDirectory.setFont(offlineDirectory.getFont().deriveFont(offlineDirectory.getFont().getStyle() & ~Font.BOLD | Font.ITALIC, (float) (offlineDirectory.getFont().getSize()-1)));
		offlineDirectory.setHorizontalAlignment(JTextField.RIGHT);
		offlineDirectory.setText(prefs.getProperty("create.data.dir"));
		offlineDirectory.setToolTipText(prefs.getProperty("create.data.dir"));
		offlineDirectory.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
		offlineDirectory.setFocusable(false);
		offlineDirectory.setRequestFocusEnabled(false);
		offlineDirectory.setVerifyInputWhenFocusTarget(false);

		dbGenOptsPanel.setOpaque(false);
		// Develop options are stacked vertically in the order they are added.
		dbGenOptsPanel.setLayout(new javax.swing.BoxLayout(dbGenOptsPanel, javax.swing.BoxLayout.Y_AXIS));

		debugVRML97.setSelected(prefs.getBooleanProperty("create.debug.loader.vrml97"));
		debugVRML97.setText("Debug VRML97 geometry loader");
		debugVRML97.setContentAreaFilled(false);
		dbGenOptsPanel.add(debugVRML97);

		offerinstallerLooks.setSelected(prefs.getBooleanProperty("create.prefs.offerInstalledLooks"));
		offerinstallerLooks.setText("Offer all installed appearances");
		offerinstallerLooks.setContentAreaFilled(false);
		dbGenOptsPanel.add(offerinstallerLooks);

		offlineMode.setSelected(prefs.getBooleanProperty("create.offline"));
		offlineMode.setText("Offline mode development");
		offlineMode.setContentAreaFilled(false);
		dbGenOptsPanel.add(offlineMode);

		useJavaEnhancedReportWindow.setSelected(prefs.getBooleanProperty("create.debug.report.enhancedReportWindow"));
		useJavaEnhancedReportWindow.setText("Use Enhanced Report Window");
		useJavaEnhancedReportWindow.setToolTipText("");
		useJavaEnhancedReportWindow.setContentAreaFilled(false);
		dbGenOptsPanel.add(useJavaEnhancedReportWindow);

		enableColladaPublishing.setSelected(prefs.getBooleanProperty("create.enableColladaPublishing"));
		enableColladaPublishing.setText(resourceBundle.getString("Enable_collada_publishing"));
		enableColladaPublishing.setToolTipText(resourceBundle.getString("Enable_collada_file_to_be_generated_when_pressing_publish"));
		enableColladaPublishing.setContentAreaFilled(false);
		dbGenOptsPanel.add(enableColladaPublishing);

		generalOptionsLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		generalOptionsLabel1.setText(resourceBundle.getString("General") + ":");
		generalOptionsLabel1.setRequestFocusEnabled(false);
		generalOptionsLabel1.setVerifyInputWhenFocusTarget(false);

		final GroupLayout debugPrefsPanelLayout = new GroupLayout(debugPrefsPanel);
		debugPrefsPanel.setLayout(debugPrefsPanelLayout);
		// The develop checkbox panel is fixed at 293 pixels wide. The directory row sets its field
		// to 150 pixels and its button to 46 pixels.
		debugPrefsPanelLayout.setHorizontalGroup(debugPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(debugPrefsPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(debugPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
								.add(GroupLayout.TRAILING, debugWarning, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(debugPrefsPanelLayout.createSequentialGroup()
										.add(17, 17, 17)
										.add(generalOptionsLabel1, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
										.add(debugPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
												.add(debugPrefsPanelLayout.createSequentialGroup()
														.add(29, 29, 29)
														.add(offlineDataDirLabel)
														.addPreferredGap(LayoutStyle.RELATED)
														.add(offlineDirectory, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
														.add(1, 1, 1)
														.add(selectOfflineDataDirButton, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))
												.add(debugPrefsPanelLayout.createSequentialGroup()
														.add(18, 18, 18)
														.add(dbGenOptsPanel, GroupLayout.PREFERRED_SIZE, 293, GroupLayout.PREFERRED_SIZE)))
										.add(0, 74, Short.MAX_VALUE)))
						.addContainerGap())
				);
		debugPrefsPanelLayout.setVerticalGroup(debugPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, debugPrefsPanelLayout.createSequentialGroup()
						.add(32, 32, 32)
						.add(debugPrefsPanelLayout.createParallelGroup(GroupLayout.LEADING)
								.add(dbGenOptsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.add(generalOptionsLabel1, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.RELATED)
						.add(debugPrefsPanelLayout.createParallelGroup(GroupLayout.BASELINE)
								.add(offlineDirectory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.add(offlineDataDirLabel)
								.add(selectOfflineDataDirButton))
						.addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.add(debugWarning)
						.add(18, 18, 18))
				);

		// Develop must stay the last tab, because the constructor removes the last tab outside
		// debug mode.
		preferencesPanel.addTab("Develop", debugPrefsPanel);

		buttonPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 12, 4, 12));
		// Right-aligned flow, so the buttons read OK, Apply, Cancel from left to right at the
		// right edge.
		buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

		okPrefsButton.setText(resourceBundle.getString("OK"));
		okPrefsButton.setMinimumSize(new java.awt.Dimension(75, 20));
		okPrefsButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
                public void actionPerformed(final java.awt.event.ActionEvent evt)
				{ okPrefsButtonActionPerformed(evt); } // actionPerformed
			});

		buttonPanel.add(okPrefsButton);

		applyPrefsButton.setText(resourceBundle.getString("Apply"));
		applyPrefsButton.setMinimumSize(new java.awt.Dimension(75, 20));
		applyPrefsButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
                public void actionPerformed(final java.awt.event.ActionEvent evt)
				{ applyPrefsButtonActionPerformed(evt); } // actionPerformed
			});

		buttonPanel.add(applyPrefsButton);

		cancelPrefsButton.setText(resourceBundle.getString("Cancel"));
		cancelPrefsButton.setMinimumSize(new java.awt.Dimension(75, 20));
		cancelPrefsButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
                public void actionPerformed(final java.awt.event.ActionEvent evt)
				{ cancelPrefsButtonActionPerformed(evt); } // actionPerformed
			});

		buttonPanel.add(cancelPrefsButton);

		// The tab pane and the button panel share parallel groups. The button panel is pushed down
		// by a fixed 347-pixel gap so it sits at the bottom of the 350-high tab pane, and its
		// 510-pixel width matches the tab pane.
		final GroupLayout contentPaneLayout = new GroupLayout(getContentPane());
		getContentPane().setLayout(contentPaneLayout);
		contentPaneLayout.setHorizontalGroup(contentPaneLayout.createParallelGroup(GroupLayout.LEADING)
				.add(preferencesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(buttonPanel, GroupLayout.PREFERRED_SIZE, 510, GroupLayout.PREFERRED_SIZE));
		contentPaneLayout.setVerticalGroup(contentPaneLayout.createParallelGroup(GroupLayout.LEADING)
				.add(preferencesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(contentPaneLayout.createSequentialGroup()
						.add(347, 347, 347)
						.add(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

		// pack sizes the frame to the preferred sizes; because the frame is not resizable, this is
		// the final size.
		pack();
	} // initComponents

	private void windowActivated(final WindowEvent evt)
	{
		// Re-reads auto-login from the preferences, because login state and the stored flag can
		// change while the window is hidden.
		autologinCheckBox.setSelected(prefs.getBooleanProperty("create.server.autologin"));
		// The Auto-Login checkbox stays disabled unless
		// (a) the current host is logged on, or
		// (b) the "create.server.autologin" value is "true".
		autologinCheckBox.setEnabled(Server.isLoggedIn()||prefs.getBooleanProperty("create.server.autologin"));
		// Any host text the user typed but did not apply is replaced with the server's current
		// host whenever the window is activated.
		hostField.setText(Server.getHost());
		hostField.setEnabled(!prefs.getBooleanProperty("create.server.autologin"));
	}
	
	private void languageComboBoxItemStateChanged(ItemEvent evt) {
		// Item listeners receive a deselect and a select event for each change; both read the same
		// selected item, so the field ends with the new value.
		language = ((ComboBoxSelection)languageComboBox.getSelectedItem()).getValue();
	}

	private void emptyCacheButtonActionPerformed(ActionEvent evt) {
		// The cache is emptied only if the user answers Yes; No or closing the dialog does
		// nothing.
		if(JOptionPane.showConfirmDialog(this,
				ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Are_you_sure_you_want_to_empty_the_model_bank_cache?"),
				ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Empty_Cache?"),
				JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
			clearMBCache();
	}

	private void proxyAuthReqSetActionPerformed(ActionEvent evt) {
		updateProxyFieldsEnabled();
	}

	private void proxySetActionPerformed(ActionEvent evt) {
		updateProxyFieldsEnabled();
	}

	private void itemStateChanged(final ItemEvent evt) {
		// Stores the class name of the selected look; only applyLookAndFeel writes it to the
		// preferences.
		look = ((ComboBoxSelection)lookComboBox.getSelectedItem()).getValue();
	}

	private void cancelPrefsButtonActionPerformed(final ActionEvent evt)
	{
		// Cancel only hides the frame. Unapplied edits stay in the widgets and pending fields
		// until updateFields reloads them.
		this.setVisible(false);
	}

	private void applyPrefsButtonActionPerformed(final ActionEvent evt)
	{
		// Apply keeps the window open, so the user can see the effect of a host switch or the
		// widgets it reverts.
		applyAll();
	}

	private void okPrefsButtonActionPerformed(final ActionEvent evt)
	{
		// The frame hides after applyAll even when the user declined a host switch; in that case
		// the field has already been reset to the old host.
		applyAll();
		this.setVisible(false);
	}

	private void j3dstereoActionPerformed(final java.awt.event.ActionEvent evt)
	{
		// Both the field and its label follow the stereo checkbox, so the eye distance can only be
		// edited while stereo is ticked.
		stereoEyeDistance.setEnabled(j3dstereo.isSelected());
		stereoEyeDistanceLabel.setEnabled(j3dstereo.isSelected());
	}

	private void selectOfflineDataDirButtonActionPerformed(final java.awt.event.ActionEvent evt)
	{
		// The chooser opens at the directory currently shown and accepts only directories.
		JFileChooser fc = new JFileChooser(offlineDirectory.getText());
		fc.setDialogTitle("Select Folder");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int fcReturnVal;

		// On macOS with the cross-platform look, showDialog with "Select" as the approve text is
		// used; everywhere else the standard open dialog is used.
		if (HostPlatform.isMacOSX() && HostPlatform.isCrossPlatformLookAndFeel())
			fcReturnVal = fc.showDialog(this, "Select");
		else
			fcReturnVal = fc.showOpenDialog(this);
		// Cancel or an error in the chooser leaves the directory unchanged.
		if(fcReturnVal!=JFileChooser.APPROVE_OPTION)
			return;
		String path = null;
		try 
		{
			// The canonical path resolves relative segments and symbolic links. If it throws
			// IOException, path stays null and the field keeps its old value.
			path = fc.getSelectedFile().getCanonicalPath();
		} 
		catch (IOException e)
		{
			if (CREATEVersion.DEBUG) 
				e.printStackTrace();
		}
		if(path != null)
		{
			offlineDirectory.setText(path);
			offlineDirectory.setToolTipText(path);
		}
	}

	private void texQualityComboBoxItemStateChanged(ItemEvent evt) {
		// Receives a deselect and a select event per change, and both store the selected entry's
		// dimension string.
		texQuality = ((ComboBoxSelection)texQualityComboBox.getSelectedItem()).getValue();
	}

	/**
	 * JFrame's own constructor calls createRootPane before this class's fields are set, so the
	 * Escape action must not depend on instance state at that moment. It calls the cancel handler,
	 * which only hides the frame.
	 */
	@Override
	protected JRootPane createRootPane()
	{
		// Escape with no modifiers is registered as WHEN_IN_FOCUSED_WINDOW, so it works whichever
		// component has focus.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0); 
		JRootPane rootPane = new JRootPane();

		ActionListener actionListener = new ActionListener() 
		{
			@Override
            public void actionPerformed(final ActionEvent actionEvent) 
			{
				cancelPrefsButtonActionPerformed(actionEvent);
			}
		};

		/* Support closing the preferences frame using escape key */
		rootPane.registerKeyboardAction(actionListener, stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		return rootPane;
	} // createRootPane


	/** Apply the various individual preference settings */
	public void apply()
	{
		// The look step only stores a property. The host step may show dialogs, log off and notify
		// listeners, so it runs last.
		applyLookAndFeel();    // App, Model Bank look
		applyHost();    // Host (server)
	}

	/* Apply Host */
	private void applyHost()
	{
		// The new host is set before any checks, so isHostReachable and loginCheck test the new
		// address; if the user declines, oldHost is restored.
		String oldHost = Server.getHost();
		Server.setHost(hostField.getText());
		if(oldHost.equalsIgnoreCase(Server.getHost()) &&(!hasProxySettingsChanged))
		{
			// Being logged in makes the auto-login checkbox editable, even if it was disabled when
			// the window opened.
			if (Server.isLoggedIn())
				autologinCheckBox.setEnabled(true);
			
			// A disabled checkbox means there is no login and no stored auto-login, so the flag is
			// not written and the host field stays editable.
			if (autologinCheckBox.isEnabled()) {
				prefs.setBooleanProperty("create.server.autologin", autologinCheckBox.isSelected());
				if (Server.isLoggedIn()) {
					// If updateAutoLogin reports failure, the checkbox and the stored flag both
					// revert to their previous state, and the host field keeps its current enabled
					// state.
					boolean alRet = prefs.updateAutoLogin();
					if (alRet) {
						hostField.setEnabled(!autologinCheckBox.isSelected());
					} else {
						autologinCheckBox.setSelected(!autologinCheckBox.isSelected());
						prefs.setBooleanProperty("create.server.autologin", autologinCheckBox.isSelected());
					}
				} else {
					hostField.setEnabled(!autologinCheckBox.isSelected());
				}
			} else {
				hostField.setEnabled(true);
			}
		}
		else
		{
			// An unreachable host only produces warnings; the user is still asked whether to
			// switch.
			if(!Server.isHostReachable())
			{
				if (CREATEVersion.DEBUG) {
					System.out.println("No route to host " + Server.getHost());
				}
				// For an https address whose server is not trusted, a certificate warning is shown
				// before the general connection warning.
				if(Server.getHost().startsWith("https://") && !Server.isTrusted())
					JOptionPane.showMessageDialog(this,
							"Missing certificate for " + Server.getHost() +
							".\nYou must install a server certificate to access a secure host." +
							"\nPlease contact your server administrator or support@vendor.example for assistance.",
							"Server Connection Check Failed", JOptionPane.WARNING_MESSAGE);
				JOptionPane.showMessageDialog(this,
						ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Failed_to_establish_a_connection_to_the_chosen_host.")+"\n"+
						ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Please_check_that_you_have_entered_the_address_correctly.")+"\n"+
						ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("If_you_are_behind_a_proxy-based_firewall_then_may_need_to_configure_Proxy_preferences.")+"\n"+
						ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("If_the_address_and_proxy_settings_are_correct_then_the_server_may_be_down."),
						ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Server_Connection_Check_Failed"),
						JOptionPane.WARNING_MESSAGE);
			}

			// Only an explicit Yes performs the switch; No or closing the dialog restores the old
			// host.
			if(JOptionPane.showOptionDialog(this,
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Do_you_really_want_to_switch_to_a_different_host")+"\n\n"+
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("All_unsaved_work_will_be_lost")+ "\n\n",
					ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Confirmation_Request"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null, null, null) == JOptionPane.YES_OPTION)
			{
				// A switch clears auto-login in the widget, resets stored authentication and logs
				// off before any new login is attempted.
				autologinCheckBox.setEnabled(false);
				autologinCheckBox.setSelected(false);
				prefs.getAuthenticator().resetAuthenticator();
				Server.logoff();

				switch(tool)
				{
				/* Tools 5, 6 and 7 skip the login check on a host change */
				case 5:
				case 6:
				case 7:
					break;
				
				default:
					// A failed login check is printed only in debug mode; the listeners are
					// notified whatever the result.
					if(!Server.loginCheck(Server.getHost(), "CREATEscripts", tool)
							&& CREATEVersion.DEBUG)
						System.out.println("CREATE core: PreferencesFrame: Login failed.");
					break;
				} // switch

				// Listeners are notified only after the confirmed switch, once the logoff and
				// optional login have finished.
				hostChanged();
			}
			else
			{
				// Restores both the server host and the field, so the declined URL is discarded.
				Server.setHost(oldHost);
				hostField.setText(Server.getHost());
			}
		} // if
		// Cleared on every path, confirmed or declined, so the next apply with unchanged settings
		// takes the same-host branch.
		hasProxySettingsChanged=false;
	} // applyHost

	/* Notify registered listeners that the Host URL has changed. */
	private void hostChanged()
	{
		// Listeners are called by index in registration order on the calling thread.
		if(listeners.size() > 0)
			for(int l = 0 ; l < listeners.size() ; l++)
				listeners.elementAt(l).hostChanged();
	} // hostChanged


	/** Update all preference settings */
	public void updateFields()
	{
		// Reloads every shown widget from the stored properties, together with the pending look
		// and language fields.
		hostField.setText(Server.getHost());
		look = prefs.getProperty("create.look");
		language = prefs.getProperty("create.language");

		units.setSelected(UnitConverter.getUnit() == UnitConverter.METRIC);

		// updateLook may rewrite a stored "system" look into systemLookName before selecting it.
		updateLook();

		// Docked style is the negation of the stored boolean, the same relation applyAll uses when
		// saving.
		dockedStyleCheckBox.setSelected(!prefs.getBooleanProperty("create.lt.undockedEditors"));

		updateLanguage();

		cachingCheckBox.setSelected(prefs.getBooleanProperty("create.caching"));

		j3dmipmap.setSelected(prefs.getBooleanProperty("create.mipmap"));

		j3daa.setSelected(prefs.getBooleanProperty("create.implicitAntialiasing"));

		j3dstereo.setSelected(prefs.getBooleanProperty("create.stereo"));

		j3drenderlock.setSelected(prefs.getBooleanProperty("create.renderLock"));

      j3doptimizeforspace.setSelected(prefs.getBooleanProperty("create.optimizeForSpace"));

		updateTextureQuality();

		// Set Proxy tab values
		respectSystemProxy.setSelected(prefs.getBooleanProperty("create.proxy.respectSystemProxy"));
		proxySet.setSelected(prefs.getBooleanProperty("create.proxySet"));
		proxyHost.setText(prefs.getProperty("create.proxyHost"));
		proxyPort.setText(prefs.getProperty("create.proxyPort"));
		proxyAuthReqSet.setSelected(prefs.getBooleanProperty("create.proxyAuthSet"));
		proxyUser.setText(prefs.getProperty("create.proxyUser"));
		proxyPassword.setText(prefs.getProperty("create.proxyPassword"));
		// Recomputes enabled states after both proxy checkboxes are loaded, because the rule
		// depends on their combination.
		updateProxyFieldsEnabled();
		
		// Set 'Expert' tab values
		autoVersionCheck.setSelected(prefs.getBooleanProperty("create.version.autocheck"));
		
		// Set 'Develop' tab values
		offerinstallerLooks.setSelected(prefs.getBooleanProperty("create.prefs.offerInstalledLooks"));
		debugVRML97.setSelected(prefs.getBooleanProperty("create.debug.loader.vrml97"));
		offlineMode.setSelected(prefs.getBooleanProperty("create.offline"));
		useJavaEnhancedReportWindow.setSelected(prefs.getBooleanProperty("create.debug.report.enhancedReportWindow"));
		
		restrictImageDimensions.setSelected(prefs.getBooleanProperty("create.vt.limitImageDimensions"));
		largeGuidelineTextAreaFont.setSelected(prefs.getBooleanProperty("create.guideline.useLargeTextAreaFont"));

		/* Detailed logging is any log level other than INFO */
		useDetailedLog.setSelected(!prefs.getProperty("create.loglevel").equalsIgnoreCase(Integer.toString(Level.INFO.intValue())));
		disableSnapshotGeneration.setSelected(prefs.getBooleanProperty("create.noPbufferSupport"));
		enableColladaPublishing.setSelected(prefs.getBooleanProperty("create.enableColladaPublishing"));
		offlineDirectory.setText(prefs.getProperty("create.data.dir"));
			
		// Set text field values
		clipPlaneRatio.setText(prefs.getProperty("create.clipPlaneRatio"));
		
		// The eye-distance field and label are enabled from the stored stereo flag, matching the
		// stereo checkbox set above.
		stereoEyeDistance.setText(prefs.getProperty("create.stereo.eyeDistance"));
		stereoEyeDistance.setEnabled(prefs.getBooleanProperty("create.stereo"));
		stereoEyeDistanceLabel.setEnabled(prefs.getBooleanProperty("create.stereo"));
	} // updateFields

	private void applyLookAndFeel() 
	{
		// No look and feel is switched here; only the "create.look" property changes.
		prefs.setProperty("create.look", look);
	}

	private void updateProxyFieldsEnabled() 
	{
		// Rules: respecting the system proxy disables every manual control. Otherwise host, port
		// and the authentication checkbox follow the manual proxy checkbox, and user and password
		// need both the manual proxy and authentication ticked.
		proxySet.setEnabled(! respectSystemProxy.isSelected());
		if(respectSystemProxy.isSelected()) {
			proxyHost.setEnabled(false);
			proxyHostLabel.setEnabled(false);
			proxyPort.setEnabled(false);
			proxyPortLabel.setEnabled(false);
			proxyAuthReqSet.setEnabled(false);
			proxyUser.setEnabled(false);
			proxyUserLabel.setEnabled(false);
			proxyPassword.setEnabled(false);
			proxyPasswordLabel.setEnabled(false);
		}
		else {
			proxyHost.setEnabled(proxySet.isSelected());
			proxyHostLabel.setEnabled(proxySet.isSelected());
			proxyPort.setEnabled(proxySet.isSelected());
			proxyPortLabel.setEnabled(proxySet.isSelected());
			proxyAuthReqSet.setEnabled(proxySet.isSelected());
			proxyUser.setEnabled(proxySet.isSelected() && proxyAuthReqSet.isSelected());
			proxyUserLabel.setEnabled(proxySet.isSelected()&& proxyAuthReqSet.isSelected());
			proxyPassword.setEnabled(proxySet.isSelected() && proxyAuthReqSet.isSelected());
			proxyPasswordLabel.setEnabled(proxySet.isSelected() && proxyAuthReqSet.isSelected());
		}
	}

	/** Apply and commit all the preference settings.  Inform the listening
	 * Tools if the host has changed so that various windows may need to be
	 * updated (such as the Directory Browser). */
	private void applyAll()
	{
		// The unit takes effect at once in UnitConverter and is also stored as its integer
		// constant in text form.
		int unit=units.isSelected()?UnitConverter.METRIC:UnitConverter.IMPERIAL;
		UnitConverter.setUnit(unit);
		prefs.setProperty("create.units",Integer.toString(unit));
		prefs.setProperty("create.language",language);

		/* Docked editors preference is reversed from checkbox selection */
		prefs.setProperty("create.lt.undockedEditors", Boolean.toString(!dockedStyleCheckBox.isSelected()));
		prefs.setProperty("create.caching", Boolean.toString(cachingCheckBox.isSelected()));
		prefs.setProperty("create.mipmap", Boolean.toString(j3dmipmap.isSelected()));
		prefs.setProperty("create.implicitAntialiasing", Boolean.toString(j3daa.isSelected()));
		prefs.setProperty("create.stereo", Boolean.toString(j3dstereo.isSelected()));

		// An empty or null eye distance is stored as "0", and the field is updated to show that
		// value.
		String eye = stereoEyeDistance.getText();
		if( (eye == null) || (eye.compareTo("") == 0)){
			eye = "0";
			stereoEyeDistance.setText(eye);
		}

		prefs.setProperty("create.stereo.eyeDistance", eye);
		prefs.setProperty("create.renderLock", Boolean.toString(j3drenderlock.isSelected()));
      prefs.setProperty("create.optimizeForSpace", Boolean.toString(j3doptimizeforspace.isSelected()));
		// texQuality is stored as chosen. updateRenderingProperties runs only after every
		// rendering property above has been written.
		prefs.setProperty("create.maxTexDim", texQuality);
		prefs.updateRenderingProperties();

		// The comparisons must run before the proxy properties are overwritten below; afterwards
		// the widgets would always match. |= keeps a flag that is already true until applyHost
		// clears it.
		hasProxySettingsChanged |= (respectSystemProxy.isSelected() != prefs.getBooleanProperty("create.proxy.respectSystemProxy"));
		hasProxySettingsChanged |= (proxySet.isSelected() != prefs.getBooleanProperty("create.proxySet"));
		hasProxySettingsChanged |=	!proxyHost.getText().equals(prefs.getStringProperty("create.proxyHost"));
		hasProxySettingsChanged |=	!proxyPort.getText().equals(prefs.getStringProperty("create.proxyPort"));
		hasProxySettingsChanged |=	(proxyAuthReqSet.isSelected() != prefs.getBooleanProperty("create.proxyAuthSet"));
		hasProxySettingsChanged |=	!proxyUser.getText().equals(prefs.getStringProperty("create.proxyUser"));
		hasProxySettingsChanged |=	!proxyPassword.getText().equals(prefs.getStringProperty("create.proxyPassword"));

		prefs.setProperty("create.proxy.respectSystemProxy", Boolean.toString(respectSystemProxy.isSelected()));
		prefs.setProperty("create.proxySet", Boolean.toString(proxySet.isSelected()));
		prefs.setProperty("create.proxyHost", proxyHost.getText());
		prefs.setProperty("create.proxyPort", proxyPort.getText());
		prefs.setProperty("create.proxyAuthSet", Boolean.toString(proxyAuthReqSet.isSelected()));
		prefs.setProperty("create.proxyUser", proxyUser.getText());
		prefs.setProperty("create.proxyPassword", proxyPassword.getText());
		// Called once, after all seven proxy properties have been written.
		prefs.updateProxyProperties();
		
		// Must run before apply, because applyHost reads the normalised URL back from hostField.
		fixHostName();
		
		prefs.setProperty("create.version.autocheck", Boolean.toString(autoVersionCheck.isSelected()));
		prefs.setProperty("create.vt.limitImageDimensions", Boolean.toString(restrictImageDimensions.isSelected()));
		prefs.setProperty("create.guideline.useLargeTextAreaFont",	Boolean.toString(largeGuidelineTextAreaFont.isSelected()));
		prefs.setProperty("create.viewer.showLicenseeWatermark", Boolean.toString(showLicenseeWatermark.isSelected()));
		// Ticked stores FINE's integer value (500), unticked stores INFO's (800); this is the
		// value the checkbox initialisation compares against.
		prefs.setProperty("create.loglevel", (useDetailedLog.isSelected() ? Integer.toString(Level.FINE.intValue()) : Integer.toString(Level.INFO.intValue())));
		prefs.setProperty("create.enableExperimental3DLoaders",	Boolean.toString(enableExperimental3DLoaders.isSelected()));
		prefs.setProperty("create.lt.mb.showAllWhenStandalone", Boolean.toString(showAllMBModelsForStandaloneServer.isSelected()));
		prefs.setProperty("create.noPbufferSupport", Boolean.toString(disableSnapshotGeneration.isSelected()));
		prefs.setProperty("create.enableColladaPublishing", Boolean.toString(enableColladaPublishing.isSelected()));
		
		String ratio = clipPlaneRatio.getText();
		// An empty ratio is not saved; the field is refilled with the stored ratio instead.
		if( (ratio == null) || (ratio.compareTo("") == 0))
			clipPlaneRatio.setText(prefs.getProperty("create.clipPlaneRatio"));
		else
			prefs.setProperty("create.clipPlaneRatio", clipPlaneRatio.getText());

		
		prefs.setProperty("create.prefs.offerInstalledLooks", Boolean.toString(offerinstallerLooks.isSelected()));
		prefs.setProperty("create.debug.loader.vrml97", Boolean.toString(debugVRML97.isSelected()));
		prefs.setProperty("create.debug.report.enhancedReportWindow", Boolean.toString(useJavaEnhancedReportWindow.isSelected()));
		prefs.setProperty("create.offline", Boolean.toString(offlineMode.isSelected()));
		// Taken from the read-only field, whose text only the chooser button changes.
		prefs.setProperty("create.data.dir", offlineDirectory.getText());

		/* Apply all the options/preferences just set above */
		apply();
		/* Save all the options/preferences to file */
		prefs.savePreferencesFile();
	} // applyAll


	private void fixHostName() 
	{
		String host = hostField.getText().trim();
		int replace = 0;
		String path = "", prot="";
		
		if(host.startsWith("http://")) 
		{
			host = host.substring(7);
			replace = 1;
		}
		else if(host.startsWith("https://")) 
		{
			host = host.substring(8);
			replace = 2;
		}
		
		// The path is everything from the first slash, minus one trailing slash, and is kept only
		// if something follows that slash. "h/" therefore gives an empty path.
		int idx = host.indexOf("/");
		if(idx == -1) 
			idx = host.length();
		else if(host.length() > idx+1) 
		{
			path = host.substring(idx);
			if(path.endsWith("/")) 
				path = path.substring(0,path.length()-1);
		}
		
		host = host.substring(0, idx);
		// An empty host part, such as blank input, keeps the server's current host.
		if (host.isEmpty()) 
			host = Server.getHost();
		else 
		{
			if(replace == 2)
				prot = "https://";
			else
				prot = "http://";
			// The rebuilt URL always ends with exactly one slash after the host or path.
			host = prot+host+path+"/";
		}

		// URI.create throws IllegalArgumentException on bad syntax, and toURL throws
		// MalformedURLException or IllegalArgumentException. In any of these cases the field
		// reverts to the current server host.
		try 
		{ URI.create(host).toURL(); } 
		catch (MalformedURLException | IllegalArgumentException e) 
		{  host = Server.getHost(); } // catch

		// Only the field is rewritten here; applyHost passes it to the server.
		hostField.setText(host);
	} // fixHostName

	private void initLanguageComboBox()
	{
		// Each entry pairs a translated display name with a language code. The order fixes the
		// indices updateLanguage selects: 0 default, 1 en_gb, 2 en_us, 3 fr, 4 no.
		ComboBoxSelection systemDefault = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("System_Default"), "");
		ComboBoxSelection english = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("English"), "en_gb");
		ComboBoxSelection us = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("US_English"), "en_us");
		ComboBoxSelection french = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Francais"), "fr");
		ComboBoxSelection norwegian = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Norsk"), "no");
		ComboBoxSelection german = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Deutsch"), "de");
		ComboBoxSelection swedish = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Svenska"), "se");

		languageComboBox.addItem(systemDefault);
		languageComboBox.addItem(english);
		languageComboBox.addItem(us);
		languageComboBox.addItem(french);
		languageComboBox.addItem(norwegian);
		// German and Swedish exist only in debug builds, as indices 5 and 6; updateLanguage
		// selects them only in debug.
		if(CREATEVersion.DEBUG)
		{
			languageComboBox.addItem(german);
			languageComboBox.addItem(swedish);
		}
		
		updateLanguage();
	} // initLanguageComboBox

	private void initTextureQualityComboBox()
	{
		// Values are maximum texture dimensions as text, and the order gives the indices 0 to 3
		// used by updateTextureQuality.
		ComboBoxSelection low = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Low"), "512");
		ComboBoxSelection medium = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Medium"), "1024");
		ComboBoxSelection high = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("High"), "2048");
		ComboBoxSelection veryHigh = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Very_High"), "4096");

		texQualityComboBox.addItem(low);
		texQualityComboBox.addItem(medium);
		texQualityComboBox.addItem(high);
		texQualityComboBox.addItem(veryHigh);
		updateTextureQuality();
	} // initTextureQualityComboBox

	private void updateTextureQuality()
	{
		// A null texQuality throws, and the catch selects High (index 2). An unrecognised value
		// such as "3000" leaves the selection unchanged.
		try
		{
			if (texQuality.equalsIgnoreCase("512"))
				texQualityComboBox.setSelectedIndex(0);
			else if (texQuality.equalsIgnoreCase("1024"))
				texQualityComboBox.setSelectedIndex(1);
			else if (texQuality.equalsIgnoreCase("2048"))
				texQualityComboBox.setSelectedIndex(2);
			else if (texQuality.equalsIgnoreCase("4096"))
				texQualityComboBox.setSelectedIndex(3);
		}
		catch(Exception e)
		{
			texQualityComboBox.setSelectedIndex(2);
		}
	} // updateTextureQuality

	private void updateLanguage()
	{
		try
		{
			// "en" is treated like "en_gb". A null language falls into the catch and selects the
			// system default. "de" or "se" outside debug leave the selection unchanged.
			if (language.equalsIgnoreCase(""))
				languageComboBox.setSelectedIndex(0);
			else if (language.equalsIgnoreCase("en_gb") || language.equalsIgnoreCase("en"))
				languageComboBox.setSelectedIndex(1);
            else if (language.equalsIgnoreCase("en_us"))
                languageComboBox.setSelectedIndex(2);
            else if (language.equalsIgnoreCase("fr"))
                languageComboBox.setSelectedIndex(3);
            else if (language.equalsIgnoreCase("no"))
                languageComboBox.setSelectedIndex(4);
			else if(language.equalsIgnoreCase("de"))
			{
				if(CREATEVersion.DEBUG)
					languageComboBox.setSelectedIndex(5);
			}
			else if(language.equalsIgnoreCase("se"))
			{
				if(CREATEVersion.DEBUG)
					languageComboBox.setSelectedIndex(6);
			}
		}
		catch (Exception e)
		{
			languageComboBox.setSelectedIndex(0);
		}
	} // updateLanguage
	
	private void initLookComboBox()
	{
		// With the develop option on, every installed look is offered under its own name and
		// class; otherwise only cross-platform and host-system entries appear.
		if(prefs.getBooleanProperty("create.prefs.offerInstalledLooks"))
		{
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
				lookComboBox.addItem(new ComboBoxSelection(info.getName(), info.getClassName()));

			// Dark themes need both a debug build and the FlatDarcula class on the classpath; the
			// Mac dark variant is added only on macOS.
			if(CREATEVersion.DEBUG && darkModeAvailable())
			{
				lookComboBox.addItem(new ComboBoxSelection("Dark Mode", "com.formdev.flatlaf.FlatDarkLaf"));
				lookComboBox.addItem(new ComboBoxSelection("Darcula Mode", "com.formdev.flatlaf.FlatDarculaLaf"));
				if(HostPlatform.isMacOSX())
					lookComboBox.addItem(new ComboBoxSelection("Mac Dark Mode", "com.formdev.flatlaf.themes.FlatMacDarkLaf"));
			}
		}
		else
		{
			// Cross platform look and feel
			ComboBoxSelection crossPlatform = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Cross-Platform"), UIManager.getCrossPlatformLookAndFeelClassName());
			// System look and feel
			ComboBoxSelection myoslaf = new ComboBoxSelection(ResourceBundle.getBundle("no/zenriro/hvrc/create/core/core").getString("Host_Operating_System"), systemLookName);

			// Exactly two entries in this mode. Where the system look equals the cross-platform
			// one, both entries carry the same class name.
			lookComboBox.addItem(crossPlatform);		// Cross-platform look and feel	
			lookComboBox.addItem(myoslaf);				// My Operating system look and feel (if different)
		}
		// Selects the entry matching the stored look; the listener is not attached yet, so this
		// does not change look.
		updateLook();
	}
	
	/**
	 * Selects the combo box entry matching the "create.look" preference,
	 * mapping "system" to the system look and feel first.
	 */
	private void updateLook()
	{
		// This writes the replacement into the preferences immediately, even if the user never
		// applies.
		if(prefs.getProperty("create.look").equalsIgnoreCase("system"))
			prefs.setProperty("create.look", systemLookName);
		try
		{
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
				for (int i=0; i<lookComboBox.getItemCount(); i++)
				{
					// Values are compared case-insensitively with the stored class name, and the
					// first match is selected. If nothing matches, the current selection stays,
					// which after filling is the first entry.
					if(((ComboBoxSelection)lookComboBox.getItemAt(i)).getValue().equalsIgnoreCase(prefs.getProperty("create.look")))
					{
						lookComboBox.setSelectedIndex(i);
						break;
					}
				}
		} 
		catch (IllegalArgumentException e)
		{
			// On failure, selection falls back to the first entry with a message on standard
			// error.
			lookComboBox.setSelectedIndex(0);
			System.err.println("PreferencesFrame: updateLook() Failed to set look and feel");
			e.printStackTrace();
		} // try catch
	} // updateLook

	private boolean darkModeAvailable()
	{
		boolean ret;
		// Availability is probed by loading the Darcula class through this class's loader. Only
		// that class is checked, yet the result gates all three dark entries.
		try
    	{
    		@SuppressWarnings("unused")
    		Class<?> c = getClass().getClassLoader().loadClass("com.formdev.flatlaf.FlatDarculaLaf");
    		ret =  true;
    	} 
    	catch(ClassNotFoundException e)
    	{ ret = false; } //catch
		return ret;
	} // darkModeAvailable

	/* Delete the Model Bank cache directory of the current server */
	private void clearMBCache()
	{
		String host = Server.getHost().substring(7);
		if(host.lastIndexOf(":") > -1)
			host = host.substring(0, host.lastIndexOf(":")) + "/";
		// The directory sits under UserPreferences.getModelBankCachePath(), named after the host
		// part computed above.
		String cachePath = UserPreferences.getModelBankCachePath() + File.separator + host;
		File cacheDir = new File(cachePath);
		// A missing cache directory is not an error; nothing is deleted.
		if(cacheDir.exists())
			deleteDir(cacheDir);
	} // clearMBCache

	/* Recursively delete a file or directory, deleting on exit what cannot be deleted now */
	private void deleteDir(final File file)
	{
		try
		{
			// Deletion is depth-first: children are removed before their directory, so the
			// directory is normally empty when its own delete runs.
			if(file.isDirectory())
			{
				// list() returns null on an I/O error; the directory itself is then still
				// attempted.
				String[] children = file.list();
				if(children != null)
					for(String child : children)
						deleteDir(new File(file, child));
				try
				{
					// A failed delete, for example on a locked file, is deferred to JVM exit with
					// deleteOnExit instead of being reported.
					if(!file.delete())
						file.deleteOnExit();
				}
				catch(Exception e)
				{
					System.out.println("PreferencesFrame: file not deleted...");
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					if(!file.delete())
						file.deleteOnExit();
				}
				catch(Exception e)
				{
					System.err.println("PreferencesFrame: File not deleted...");
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			// Any other failure during the walk stops the remaining deletions under this call and
			// is only printed.
			System.err.println("PreferencesFrame: Error deleting directory");
			System.err.println(e.toString());
		}
	} // deleteDir

	/* Wraps the display name and value of each combo box item. */
	private static class ComboBoxSelection 
	{
		/**
		 * Text shown in the combo box.
		 */
		private String name;
		/**
		 * Value stored in the preferences: a class name, language code or texture dimension.
		 */
		private String value;

		public ComboBoxSelection(final String name,final String value) 
		{
			setName(name);
			setValue(value);
		} 

		@Override
        public String toString() 
		{
			// The combo box's default renderer displays toString, so the box shows the name while
			// the handlers read the value.
			return getName();
		} // toString

		/**
		 * @return Returns the value.
		 */
		public String getValue() 
		{
			return value;
		} // getValue

		/**
		 * @return Returns the name.
		 */
		public String getName() 
		{
			return name;
		} // getName

		/**
		 * @param name The name to set.
		 */
		public void setName(final String name) 
		{
			this.name = name;
		} // setName

		/**
		 * @param value The value to set.
		 */
		public void setValue(final String value) 
		{
			this.value = value;
		} // setValue
	} // class ComboBoxSelection


	private javax.swing.JPanel advancedPrefsPanel;
	private javax.swing.JLabel advancedWarning;
	private javax.swing.JButton applyPrefsButton;
	private javax.swing.JCheckBox autoVersionCheck;
	private javax.swing.JCheckBox autologinCheckBox;
	private javax.swing.JPanel buttonPanel;
	private javax.swing.JCheckBox cachingCheckBox;
	private javax.swing.JLabel cachingLabel;
	private javax.swing.JButton cancelPrefsButton;
	private javax.swing.JFormattedTextField clipPlaneRatio;
	private javax.swing.JLabel clipPlaneRatioLabel;
	private javax.swing.JPanel dbGenOptsPanel;
	private javax.swing.JPanel debugPrefsPanel;
	private javax.swing.JCheckBox debugVRML97;
	private javax.swing.JLabel debugWarning;
	private javax.swing.JCheckBox disableSnapshotGeneration;
	private javax.swing.JCheckBox dockedStyleCheckBox;
	private javax.swing.JButton emptyCacheButton;
	private javax.swing.JCheckBox enableColladaPublishing;
	private javax.swing.JCheckBox enableExperimental3DLoaders;
	private javax.swing.JPanel exGenOptsPanel;
	private javax.swing.JLabel generalOptionsLabel;
	private javax.swing.JLabel generalOptionsLabel1;
	private javax.swing.JPanel generalPrefsPanel;
	/**
	 * Protected, so code in the same package can also read or set the host text before an apply.
	 */
	protected javax.swing.JTextField hostField;
	private javax.swing.JLabel hostLabel;
	private javax.swing.JLabel j3dViewOptionsLabel;
	private javax.swing.JCheckBox j3daa;
	private javax.swing.JCheckBox j3dmipmap;
	private javax.swing.JCheckBox j3doptimizeforspace;
	private javax.swing.JCheckBox j3drenderlock;
	private javax.swing.JCheckBox j3dstereo;
	private javax.swing.JLabel j3dwarning;
	private javax.swing.JLabel languageChangeWarning;
	/**
	 * Raw combo box types. The handlers cast every selected item to ComboBoxSelection, so only
	 * such items may be added to the three boxes.
	 */
	private javax.swing.JComboBox languageComboBox;
	private javax.swing.JLabel languageLabel;
	private javax.swing.JCheckBox largeGuidelineTextAreaFont;
	private javax.swing.JComboBox lookComboBox;
	private javax.swing.JLabel lookLabel;
	private javax.swing.JCheckBox offerinstallerLooks;
	private javax.swing.JLabel offlineDataDirLabel;
	/**
	 * Changed only through the directory chooser and saved to "create.data.dir".
	 */
	private javax.swing.JTextField offlineDirectory;
	private javax.swing.JCheckBox offlineMode;
	private javax.swing.JButton okPrefsButton;
	private javax.swing.JTabbedPane preferencesPanel;
	private javax.swing.JCheckBox proxyAuthReqSet;
	private javax.swing.JTextField proxyHost;
	private javax.swing.JLabel proxyHostLabel;
	private javax.swing.JLabel proxyInfoLabel;
	private javax.swing.JPanel proxyOptionsPanel;
	private javax.swing.JTextField proxyPassword;
	private javax.swing.JLabel proxyPasswordLabel;
	private javax.swing.JTextField proxyPort;
	private javax.swing.JLabel proxyPortLabel;
	private javax.swing.JPanel proxyPrefsPanel;
	private javax.swing.JCheckBox proxySet;
	private javax.swing.JTextField proxyUser;
	private javax.swing.JLabel proxyUserLabel;
	private javax.swing.JPanel renderingOptionsPanel;
	private javax.swing.JPanel renderingPrefsPanel;
	private javax.swing.JCheckBox respectSystemProxy;
	private javax.swing.JCheckBox restrictImageDimensions;
	private javax.swing.JButton selectOfflineDataDirButton;
	private javax.swing.JCheckBox showAllMBModelsForStandaloneServer;
	private javax.swing.JCheckBox showLicenseeWatermark;
	private javax.swing.JFormattedTextField stereoEyeDistance;
	private javax.swing.JLabel stereoEyeDistanceLabel;
	private javax.swing.JComboBox texQualityComboBox;
	private javax.swing.JLabel textureQualityLabel;
	/**
	 * Ticked means metric distances and unticked means imperial, both when loading and when
	 * applying.
	 */
	private javax.swing.JCheckBox units;
	private javax.swing.JCheckBox useDetailedLog;
	private javax.swing.JCheckBox useJavaEnhancedReportWindow;
}
