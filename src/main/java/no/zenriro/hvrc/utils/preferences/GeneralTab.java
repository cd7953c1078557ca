/*
 * Builds the General preferences tab with a look-and-feel combo box, a language combo box, a
 * metric-distance check box and a restart warning, and writes the choices back to UserPreferences.
 * The combo box listeners only record each pick in the look and language fields. Nothing reaches
 * the preferences, UnitConverter or UIManager until apply() runs. updateFields() reloads those
 * fields from the preferences and reselects the matching entries. Each combo entry is a
 * ComboBoxSelection that pairs a shown name with the stored value, which is either a look-and-feel
 * class name or a language code.
 */
package no.zenriro.hvrc.utils.preferences;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.text.UnitConverter;

/**
 * Handle general preferences like system look and feel and language.
 *
 */
public class GeneralTab implements PreferenceTab
{

  /**
   * Display name of the entry whose language code is the empty string; setLanguages puts it in the
   * combo box whenever the caller leaves it out.
   */
  public static final String SYSTEM_LANGUAGE = PreferencesI18N.get( "System_Default" );
  
  public static final String ENGLISH = PreferencesI18N.get( "English" );
  public static final String US_ENGLISH = PreferencesI18N.get( "US_English" );
  public static final String FRENCH = PreferencesI18N.get( "Francais" );
  public static final String NORWEGIAN = PreferencesI18N.get( "Norsk" );
  public static final String RUSSIAN = PreferencesI18N.get( "Russian" );

  public static final String[] DEFAULT_LANGUAGES = {ENGLISH, US_ENGLISH, FRENCH, NORWEGIAN, RUSSIAN};

  // Maps the combo box text to the selection holding the language code
  private final Map<String, ComboBoxSelection> languageMap = new HashMap<String, ComboBoxSelection>();

  private final UserPreferences prefs;

  /**
   * Pending look class name chosen in the combo box; only applyLookAndFeel copies it into
   * "hvrc.look".
   */
  private String look                                 = null;
  /**
   * Class name used wherever the look is "system": the JGoodies Windows look on Windows XP,
   * otherwise the platform look reported by UIManager.
   */
  private String systemLookName                       = null;
  /**
   * Pending language code, for example "fr", or "" for the system default; apply writes it to
   * "hvrc.language".
   */
  private String language                             = null;
  private final JComboBox languageComboBox      = new JComboBox();
  private final JComboBox lookComboBox      = new JComboBox();
  private final JCheckBox units               = new JCheckBox(PreferencesI18N.get( "Metric_Distances" ) );
  private final JPanel generalPrefsPanel;

  public GeneralTab(UserPreferences prefs)
  {
    this( prefs, DEFAULT_LANGUAGES );
  }

  public GeneralTab(UserPreferences prefs, String... languages)
  {
    this( prefs, true, languages );
  }
  
  public GeneralTab(UserPreferences prefs, boolean showUnitsPref, String... languages)
  {
    this.prefs = prefs;
    look = prefs.getProperty("hvrc.look");
    language = prefs.getProperty("hvrc.language");

    if (HostPlatform.isWindowsXP())
    {
      systemLookName="com.jgoodies.looks.windows.WindowsLookAndFeel";
    }
    else
    {
      systemLookName = UIManager.getSystemLookAndFeelClassName();
    }

    // languageMap must be filled before setLanguages runs, because only names found here reach the
    // combo box.
    languageMap.put(SYSTEM_LANGUAGE, new ComboBoxSelection(SYSTEM_LANGUAGE, ""));
    languageMap.put(ENGLISH, new ComboBoxSelection(ENGLISH, "en_gb"));
    languageMap.put(US_ENGLISH, new ComboBoxSelection(US_ENGLISH, "en_us"));
    languageMap.put(FRENCH, new ComboBoxSelection(FRENCH, "fr"));
    languageMap.put(NORWEGIAN, new ComboBoxSelection(NORWEGIAN, "no"));
    languageMap.put(RUSSIAN, new ComboBoxSelection(RUSSIAN, "ru_RU"));

    units.setVisible( showUnitsPref );

    // The panel is built first, so both combo boxes already carry their listeners when
    // setLanguages fills the language list and selects an entry.
    generalPrefsPanel = initGeneralPrefsPanel();
    setLanguages(languages);

  }
  
  /**
   * Pins the distance unit and disables the check box so the user can't change it. A unit of 1
   * stores "1" and clears the box; any other value stores "0" with UnitConverter.METRIC and ticks
   * the box.
   */
  public void forceUnit(int unit)
  {
	  if (unit==1)
	  {
		  prefs.setProperty( "hvrc.units", Integer.toString(1) );
		  UnitConverter.setUnit( 1 );
		  units.setSelected(false);
	  }
	  else
	  {
		  prefs.setProperty( "hvrc.units", Integer.toString(0) );
		  UnitConverter.setUnit(UnitConverter.METRIC);
		  units.setSelected(true);
	  }
	  // apply still reads the disabled box, so it writes the forced unit again.
	  units.setEnabled( false );
  }

  private JPanel initGeneralPrefsPanel()
  {

    final JLabel styleLabel = new JLabel(PreferencesI18N.get( "Interface_Style" ));
    styleLabel.setLabelFor(lookComboBox);
    styleLabel.setToolTipText(PreferencesI18N.get( "The_look_and_feel_of_the_application_user_interface" ));

    initLookComboBox();
    lookComboBox.setMinimumSize(null);
    lookComboBox.setPreferredSize(null);
    // The pick stays pending in look; applyLookAndFeel later decides whether UIManager has to
    // change.
    lookComboBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e)
      {
        look = ((ComboBoxSelection) lookComboBox.getSelectedItem()).value;
      }
    });

    final JLabel languageLabel = new JLabel(PreferencesI18N.get( "Language:" ));
    languageLabel.setLabelFor(languageComboBox);
    languageLabel.setToolTipText(PreferencesI18N.get( "The_language_of_the_application_user_interface" ));
    languageLabel.setName("Language");
    languageLabel.getAccessibleContext().setAccessibleName("Language");
    languageLabel.getAccessibleContext().setAccessibleDescription("The language to use in the CREATE toolkit user interface");


    languageComboBox.setMinimumSize(null);
    languageComboBox.setPreferredSize(null);
    languageComboBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e)
      {
        if (languageComboBox.getSelectedItem() != null)
          language =  ((ComboBoxSelection) languageComboBox.getSelectedItem()).value;
      }
    });

    // Starts from the unit UnitConverter currently uses, not from the stored "hvrc.units" text.
    units.setSelected( UnitConverter.getUnit() == UnitConverter.METRIC );
    units.setToolTipText( PreferencesI18N.get( "distance_unit_tooltip" ) );
    units.setContentAreaFilled( false );
    units.setMargin( new Insets(2,0,2,2) );

    // text
    final JLabel warning = new JLabel(PreferencesI18N.get( "langauge_change_warning" ));
    warning.setFont(warning.getFont().deriveFont(warning.getFont().getSize()-1f));


    // hidemode 2 gives the unit check box zero size and zero gaps when the constructor hides it;
    // the last row gap puts 16 pixels above the warning.
    JPanel container = new JPanel(new MigLayout("hidemode 2","[]11[]","[]11[]11[]16[]"));
    container.setOpaque(false);
    container.add(styleLabel, "right");
    container.add(lookComboBox, "growx, wrap");
    container.add(languageLabel, "right");
    container.add(languageComboBox, "growx, wrap");
    container.add(units, "skip 1, wrap");
    container.add(warning, "span 2");

    JPanel p = new JPanel(new MigLayout("fill"));
    p.setOpaque(false);
    p.add(container,"center");
    
    return p;
  }

  /**
   * Puts the system default entry at index 0 when the caller leaves it out. For example, the five
   * DEFAULT_LANGUAGES become six entries with the system default first. If the caller already
   * lists it, its position is kept.
   */
  private void setLanguages(String... languages)
  {
    List<String> list = new ArrayList<String>(Arrays.asList(languages));
    
    if (!list.contains(SYSTEM_LANGUAGE))
      list.add(0, SYSTEM_LANGUAGE);
    
    initLanguageComboBox(list);
  }
  
  
  private void initLanguageComboBox(List<String> langs)
  {
    if (languageComboBox.getItemCount() > 0)
    {
      languageComboBox.removeAllItems();
    }

    Vector<ComboBoxSelection> values = new Vector<ComboBoxSelection>();
    for (String lang: langs)
    {
      // Names with no languageMap entry are dropped, so an unknown name adds no row.
      if (languageMap.containsKey(lang))
        values.add(languageMap.get(lang));
    }

    // The new model replaces any earlier list; updateLanguage then selects the entry whose code
    // matches the pending language.
    languageComboBox.setModel( new DefaultComboBoxModel(values) );
    updateLanguage();
  }


  public String getTitle()
  {
    return PreferencesI18N.get( "General" );
  }

  public JComponent getComponent()
  {
    return generalPrefsPanel;
  }

  public void apply()
  {
    // A ticked box is stored as 0 and an empty one as 1, the same coding forceUnit uses.
    int unit = units.isSelected() ? 0 : 1;
    
    UnitConverter.setUnit(unit);
    prefs.setProperty( "hvrc.units", Integer.toString(unit) );
    prefs.setProperty( "hvrc.language", language );
    applyLookAndFeel();
  }


  public void updateFields()
  {
    look = prefs.getProperty("hvrc.look");
    // Discards any unapplied combo picks by reloading both pending values from the preferences.
    language =prefs.getProperty("hvrc.language");
    units.setSelected( UnitConverter.getUnit() == UnitConverter.METRIC );

    updateLook();
    updateLanguage();
  }


  private void initLookComboBox()
  {
    // Only a value that starts with "true" offers every installed look; otherwise the box holds
    // two entries, cross-platform and host system.
    if (prefs.getProperty("hvrc.prefs.offerInstalledLooks")!= null
        && prefs.getProperty("hvrc.prefs.offerInstalledLooks").startsWith("true"))
    {
      for (UIManager.LookAndFeelInfo laf:UIManager.getInstalledLookAndFeels())
      {
        lookComboBox.addItem(new ComboBoxSelection(laf.getName(),laf.getClassName()));
      }
      
      if (HostPlatform.isWindowsXP())
      {
        lookComboBox.addItem(new ComboBoxSelection("Windows JGoodies","com.jgoodies.looks.windows.WindowsLookAndFeel"));
      }
    }
    else
    {
      ComboBoxSelection crossPlatform = new ComboBoxSelection(PreferencesI18N.get( "Cross-Platform" ),UIManager.getCrossPlatformLookAndFeelClassName());
      ComboBoxSelection systemLook = new ComboBoxSelection(PreferencesI18N.get( "Host_Operating_System" ),systemLookName);
      lookComboBox.addItem(crossPlatform);
      lookComboBox.addItem(systemLook);
    }

    updateLook();
  }

  private void updateLanguage()
  {
    try
    {
      // Matches by language code, not by display name. If no code equals language, for example
      // when it is null, the current selection stays.
      for (ComboBoxSelection lang:languageMap.values())
      {
        if (lang.value.equals(language))
        {
          languageComboBox.setSelectedItem(lang);
          break;
        }
      }
    }
    catch (Exception e)
    {
      languageComboBox.setSelectedIndex(0);
    }

  }

  private void updateLook()
  {
    // Rewrites a stored "system" as the concrete class name so that the entry search below can
    // match it.
    if (prefs.getProperty("hvrc.look").equalsIgnoreCase("system"))
    {
      prefs.setProperty( "hvrc.look", systemLookName );
    }

    try
    {
      for (UIManager.LookAndFeelInfo laf:UIManager.getInstalledLookAndFeels())
      {
        for (int i=0;i<lookComboBox.getItemCount();i++)
        {
          if (((ComboBoxSelection) lookComboBox.getItemAt(i)).value.equalsIgnoreCase(prefs.getProperty("hvrc.look")))
          {
            lookComboBox.setSelectedIndex(i);
            break;
          }
        }
      }
    }
    catch (IllegalArgumentException e)
    {
      lookComboBox.setSelectedIndex(0);
      System.err.println("PreferencesFrame: updateLook() Failed to set look and feel");
      e.printStackTrace();
    }

  }

  private void applyLookAndFeel()
  {
    // The old value is copied before it is overwritten so that a change can be detected. When the
    // look is unchanged, UIManager and the frames are left alone.
    String oldLook = new String(prefs.getProperty("hvrc.look"));
    prefs.setProperty("hvrc.look", look);
    if ( ! oldLook.equalsIgnoreCase( prefs.getProperty("hvrc.look"))
        )
    {
      try
      {
        // The pending look can still be "system", since the constructor reads it before updateLook
        // rewrites the preference; it maps to systemLookName.
        if ( prefs.getProperty("hvrc.look").equalsIgnoreCase("system") )
        {
          UIManager.setLookAndFeel( systemLookName );
        }
        else
        {
          UIManager.setLookAndFeel( prefs.getProperty("hvrc.look"));
        }
      }
      catch( Exception e )   // Can be 4 different exceptions
      {
        System.err.println( e ); e.printStackTrace();

        try
        {
          // If the chosen look can't be loaded, the cross-platform look is installed instead; a
          // failure here too is only printed.
          UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

        }
        catch (Exception ex)
        {
          System.err.println( ex.toString() ); ex.printStackTrace();
        }
      }

      // update the visible frames
      Frame[] frames = Frame.getFrames();
      if (frames!=null && frames.length >0)
      {
        for (int i=0;i<frames.length;i++)
        {
          // Moves each frame's component tree to the new UI delegates, then validates the frame so
          // layouts are recomputed.
          SwingUtilities.updateComponentTreeUI(frames[i]);
          frames[i].validate();
        }
      }
    }
  }

  private static class ComboBoxSelection
  {
    final String name;
    final String value;

    public ComboBoxSelection(String name,String value)
    {
      this.name = name;
      this.value = value;
    }

    @Override
    public String toString()
    {
      return name;
    }
  }
}
