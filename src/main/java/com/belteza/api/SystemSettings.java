package com.belteza.api;

import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.data.BasicTool;
import com.belteza.api.license.BeltezaLicenseChecker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.EGM96;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p><b>SystemSettings.java</b> - aim here is to provide global persistent access to system settings, <br>
 * as once implemented they should be consistent for all windows.<br>
 * The system settings include things like:</p>
 * 
 * <ul>
 * <li>elevation</li>
 * <li>measurement units</li>
 * <li>global font sizes & colours</li>
 * </ul>
 */
@SuppressWarnings(
{ "unchecked", "rawtypes"} )
public final class SystemSettings extends BasicTool {

	private static Color fontColour = Color.BLACK;
	private static Color backGroundColour = Color.WHITE;
	private static int fontSize = 10;
	private static double eyeHeight=1.6;
	private static Color clearColour=Color.BLACK;
	private static Color clearColourBottom=Color.GRAY;
	private final static JPanel displayPanel= new JPanel(new BorderLayout());
	private static final JList settingsList = new JList();
	private static final JButton editButton = new JButton("Edit");
	private static final JPanel buttonPanel = new JPanel(new BorderLayout());
	private static final PropertyChangeSupport systempcs= new PropertyChangeSupport(SystemSettings.class);
	private static EGM96 egm96=null;
	private final static TreeMap<String, ActionListener> actionMap = new TreeMap<String, ActionListener>();
	private static final Vec4[] defaultPositions=new Vec4[]{new Vec4(0, 100, 0), new Vec4(0, 0, 0), new Vec4(0,0,1)};
	private static boolean metric=true; 
	private static final ArrayList<String> listModel = new ArrayList<String>();
	public static final int MSL=0, AGL=1, EGM96=2;
	private static int currentElevationMode=MSL;
	private static final Properties prop = new Properties();
	private static File propertiesFile = new File(Api.ARENA_HOME_FOLDER+"arena4d.properties");
	private static ActionListener editActionListener;
	private static boolean loadLayout=true;
	private static final ImageIcon settingsIcon = new ImageIcon(SystemSettings.class.getResource("/icons/sysset.png"));
	
	static {
		// The point server keeps its settings in a separate file, so this must run before anything
		// reads or writes propertiesFile.
		if(Api.isPointServer())
			propertiesFile = new File(Api.ARENA_HOME_FOLDER+"server.properties");
			
		//load the current settings
		if(propertiesFile.exists() && !Api.isStandAlone()){
			FileInputStream fis = null;
			try {
				fis=new FileInputStream(propertiesFile);
				// Each key below is read only when present, so a missing key keeps the field's
				// default. A malformed number throws NumberFormatException, which is not caught
				// here and fails class initialisation.
				prop.load(fis);
				if(getAttribute(SystemSettings.class, "loadLayout")!=null)
					loadLayout=new Boolean(getAttribute(SystemSettings.class, "loadLayout"));
				if(getAttribute(SystemSettings.class, "fontSize")!=null)
					fontSize=new Integer(getAttribute(SystemSettings.class, "fontSize"));
				if(getAttribute(SystemSettings.class, "eyeHeight")!=null)
					eyeHeight=new Double(getAttribute(SystemSettings.class, "eyeHeight"));
				if(getAttribute(SystemSettings.class, "fontColour")!=null)
					fontColour=new Color(new Integer(getAttribute(SystemSettings.class, "fontColour")));
				if(getAttribute(SystemSettings.class, "backgroundColour")!=null)
					backGroundColour=new Color(new Integer(getAttribute(SystemSettings.class, "backgroundColour")));
				
				if(getAttribute(SystemSettings.class, "clearColour")!=null)
					clearColour=new Color(new Integer(getAttribute(SystemSettings.class, "clearColour")));
				if(getAttribute(SystemSettings.class, "clearColourBottom")!=null)
					clearColourBottom=new Color(new Integer(getAttribute(SystemSettings.class, "clearColourBottom")));
				if(getAttribute(SystemSettings.class, "elevationMode")!=null)
					currentElevationMode=new Integer(getAttribute(SystemSettings.class, "elevationMode"));
				// The processing folder is stored under the Api class prefix, not SystemSettings,
				// so the key is "com.belteza.api.Api.processingFolder" style rather than this
				// class's.
				if(getAttribute(Api.class, "processingFolder")!=null)
					Api.ARENA_PROCESSING_FOLDER = getAttribute(Api.class, "processingFolder");
			} catch (IOException e) {
				LogHelper.logError(SystemSettings.class, e.getStackTrace()); 
			} finally{
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
						LogHelper.logError(SystemSettings.class, e.getStackTrace());
					}
				}
			}
		}
		//Create the elevation object from the resource file
		try {						
			// Without EGM96.dat in the working folder, the geoid file that comes with WorldWind is read.
			egm96=new EGM96(new File("EGM96.dat").exists()?"EGM96.dat":"config/EGM96.dat");
			// Created after the saved processing folder has been applied, so the folder actually
			// in use exists.
			new File(Api.ARENA_PROCESSING_FOLDER).mkdirs();
		}catch(IOException e){
			LogHelper.logError(SystemSettings.class, e.getStackTrace());
		}
		
		// Builds the editor UI and registers the editable settings; it runs last so the dialogs
		// start from the loaded values.
		setup();
	}

	/**Default constructor*/
	public SystemSettings() {
		super(Language.getTranslatedText("Api", "system_settings_name"), new ImageIcon(SystemSettings.class.getClassLoader().getResource("icons/sysset.png")), true, false);
	}

	public static boolean isProfessional(){
		return Api.isStandAlone() || Boolean.parseBoolean(getAttribute(SystemSettings.class, "professional"));
	}
	
	public static void setProfessional(boolean value){
		setAttribute(SystemSettings.class, "professional",""+value);
	}
	
	/**
	 * @return the standard eye height for a given user
	 */
	public static double getEyeHeight(){ return eyeHeight;}

	/**
	 * Set the standard eye height to be used for the user
	 * @param eye
	 */
	public static void setEyeHeight(double eye){ eyeHeight=eye; }

	private static void setup(){
		editButton.setText(Language.getTranslatedText("Api", "edit"));
		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(settingsList, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(editButton, BorderLayout.CENTER);
		displayPanel.add(panel, BorderLayout.NORTH);

		settingsList.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e){
				// A left double click acts like pressing Edit for the selected entry.
				if(e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && editActionListener!=null){
					editActionListener.actionPerformed(new ActionEvent(settingsList, 0, ""));
				}
			}
		});
		settingsList.addListSelectionListener(new ListSelectionListener(){
			@Override
			//sets up the link between the action listener and the button press
			public void valueChanged(ListSelectionEvent e){
				// Only one listener is attached to the Edit button at a time; the previous one is
				// removed before the new selection's listener is added.
				if(editActionListener!=null)
					editButton.removeActionListener(editActionListener);
				if(settingsList.getSelectedIndex()>-1){
					// Lookup is by the displayed text, which is the translated name the action was
					// registered under.
					editActionListener=actionMap.get(settingsList.getSelectedValue().toString());
					editButton.addActionListener(editActionListener);
				}		
			}
		});

		addAttributeActionListener(Language.getTranslatedText("Api", "data_processing_folder"), new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				final BeltezaFileChooser fileChooser=new BeltezaFileChooser(new File(Api.ARENA_PROCESSING_FOLDER),"",getClass());
				fileChooser.setMultiSelectionEnabled(false);
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setName(Language.getTranslatedText("Api", "choose_processing_folder"));
				if(fileChooser.showOpenDialog(LayoutHelper.getMainFrame())==JFileChooser.APPROVE_OPTION){
					setAttribute(Api.class,"processingFolder",fileChooser.getSelectedFile().getAbsolutePath());
					Api.ARENA_PROCESSING_FOLDER = fileChooser.getSelectedFile().getAbsolutePath(); 
				}
			}
		});
		addAttributeActionListener(Language.getTranslatedText("Api", "startup_view_position"), new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// Stores the current camera eye, centre and up vectors as nine separate keys;
				// getStartupPositions uses them only when all nine exist.
				setAttribute(SystemSettings.class, "startupEyeX", RenderSettings.getEyeCamera().eye.x+"");
				setAttribute(SystemSettings.class, "startupEyeY", RenderSettings.getEyeCamera().eye.y+"");
				setAttribute(SystemSettings.class, "startupEyeZ", RenderSettings.getEyeCamera().eye.z+"");
				setAttribute(SystemSettings.class, "startupCenterX", RenderSettings.getEyeCamera().center.x+"");
				setAttribute(SystemSettings.class, "startupCenterY", RenderSettings.getEyeCamera().center.y+"");
				setAttribute(SystemSettings.class, "startupCenterZ", RenderSettings.getEyeCamera().center.z+"");
				setAttribute(SystemSettings.class, "startupUpX", RenderSettings.getEyeCamera().up.x+"");
				setAttribute(SystemSettings.class, "startupUpY", RenderSettings.getEyeCamera().up.y+"");
				setAttribute(SystemSettings.class, "startupUpZ", RenderSettings.getEyeCamera().up.z+"");
				JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "settings_saved"), 
						Language.getTranslatedText("Api", "startup_view_position"), JOptionPane.INFORMATION_MESSAGE, Api.resizeIcon(settingsIcon, 32));
			}
		});

		addAttributeActionListener(Language.getTranslatedText("Api", "font_foreground_colour"), new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				final Color colour = JColorChooser.showDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "choose_colour"),fontColour);
				if(colour!=null){
					fontColour=colour;
					systempcs.firePropertyChange("Colour", null, fontColour); 
					setAttribute(SystemSettings.class, "fontColour", fontColour.getRGB()+""); 
				}
			}
		});
		addAttributeActionListener(Language.getTranslatedText("Api", "font_background_colour"), new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				final Color colour = JColorChooser.showDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "choose_colour"),backGroundColour);
				if(colour!=null){
					backGroundColour=colour;
					systempcs.firePropertyChange("Colour", null, backGroundColour); 
					setAttribute(SystemSettings.class, "backgroundColour", backGroundColour.getRGB()+"");
				}
			}
		});

		addAttributeActionListener(Language.getTranslatedText("Api", "font_size"), new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				final Integer result = (Integer)(JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "select_size")+":", 
						Language.getTranslatedText("Api", "font_size"), JOptionPane.INFORMATION_MESSAGE,Api.resizeIcon(settingsIcon, 32),
						new Integer[]{10, 12, 14, 16, 18, 20, 30, 40, 50,60}, fontSize));
				if(result!=null){
					fontSize=(result).intValue();
					systempcs.firePropertyChange("Font", null, fontSize); 
					setAttribute(SystemSettings.class, "fontSize", fontSize+"");
				}
			}
		});
		addAttributeActionListener(Language.getTranslatedText("Api", "background_top_colour"), new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				final Color colour = JColorChooser.showDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "choose_colour"),clearColour);
				if(colour!=null){
					clearColour=colour;
					// PropertyChangeSupport skips firing when old and new are equal and non-null, so
					// passing null as the old value makes sure listeners are always told.
					systempcs.firePropertyChange("Colour", null, clearColour); 
					setAttribute(SystemSettings.class, "clearColour", clearColour.getRGB()+"");
				}
			}
		});
		addAttributeActionListener(Language.getTranslatedText("Api", "background_bottom_colour"), new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				final Color colour = JColorChooser.showDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "choose_colour"),clearColourBottom);
				if(colour!=null){
					clearColourBottom=colour;
					systempcs.firePropertyChange("Colour", null, clearColourBottom); 
					setAttribute(SystemSettings.class, "clearColourBottom", clearColourBottom.getRGB()+"");
				} 
			}
		});

		addAttributeActionListener(Language.getTranslatedText("Api", "elevation_model"), new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){

				final String choices[] = 
					{Language.getTranslatedText("Api", "mean_sea_level"), Language.getTranslatedText("Api", "above_ground_level"),"EGM96"};
				// Turns the stored mode into an index into choices; this relies on MSL, AGL and
				// EGM96 being 0, 1 and 2 in the same order as the choices array.
				int elevModel=MSL;
				if(currentElevationMode==AGL)
					elevModel=AGL;
				if(currentElevationMode==SystemSettings.EGM96)
					elevModel=EGM96;
				Object result=JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "select_elevation_model"), 
						Language.getTranslatedText("Api", "elevation_model"), JOptionPane.INFORMATION_MESSAGE, Api.resizeIcon(settingsIcon, 32), choices, choices[elevModel]);
				if(result!=null){
					if(result.equals(choices[0]))
						currentElevationMode=MSL;
					else if(result.equals(choices[1]))
						currentElevationMode= AGL;
					else
						currentElevationMode= EGM96;
					// 999 is never a valid mode, so the event always fires, even when the same
					// mode is picked again.
					systempcs.firePropertyChange("Elevation", 999, currentElevationMode); 
					setAttribute(SystemSettings.class, "elevationMode", currentElevationMode+"");
				}
			}
		});
		// The language entry is left out when the Japanese language mode is 2.
		if(BeltezaLicenseChecker.getJapaneseLanguageMode()!=2){
			addAttributeActionListener(Language.getTranslatedText("Api", "language"), new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					chooseLanguage();
				}
			});
		}

	}
	public static void firePropertyUpdate(){
		systempcs.firePropertyChange("Property Update", null, Integer.valueOf(fontSize));
	}
	/**
	 * @param isMetric - if true units will be metric, if false imperial
	 * setting for now is global.
	 */
	public static void setMeasurementMode(boolean isMetric){
		metric=isMetric;
	}
	/**
	 * @param value - the value to be converted. The base unit is assumed to be metres
	 * @param toSystemUnit - if true the value is assumed to be in metric and needs to be converted to the system unit
	 * if false the value is assumed to be in the system unit and needs to be converted to metric.
	 */
	public static double convertMeasurement(double value, boolean toSystemUnit){
		if(metric)
			return value;
		else if(toSystemUnit){
			// Metres to feet: 100 m / 0.3048 = 328.08 ft. In metric mode the value is returned
			// unchanged in either direction.
			return value/0.3048;
		}
		else return value*0.3048;		//A foot is 0.3048 meters
	}
	/**@return true if measurements should be metric*/ 
	public static boolean isMetric(){return metric;}
	
	public static void chooseLanguage(){
		// select language
		final String[] languages = new String[Language.getSupportedLanguages().length];
		int i = 0;
		for (final Locale locale : Language.getSupportedLanguages()) {
			languages[i] = locale.getDisplayLanguage();
			// Locale constants are compared by identity, so only the exact constant instances
			// returned by getSupportedLanguages get the suffix.
			if(locale==Locale.TRADITIONAL_CHINESE)
				languages[i]+=" (Traditional)";
			else if(locale==Locale.SIMPLIFIED_CHINESE)
				languages[i]+=" (Simplified)";
			i++;
		}

		// run on event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final String result = (String)JOptionPane.showInputDialog(
						LayoutHelper.getMainFrame(),
						Language.getTranslatedText("Api", "select_language") + ":",
						Language.getTranslatedText("Api", "language"),
						JOptionPane.INFORMATION_MESSAGE,
						Api.resizeIcon(new ImageIcon(SystemSettings.class.getClassLoader().getResource("icons/language.png")), 32),
						languages,
						Language.getLanguage().getDisplayLanguage());
				if (result!=null) {
					// Fired before the language is switched, even if the choice matches no entry.
					systempcs.firePropertyChange("language", null, result);
					for (int i = 0; i < languages.length; i++) {
						if (result.compareTo(languages[i]) == 0) {
							Language.setLanguage(Language.getSupportedLanguages()[i]);
							// Tells the next start not to restore the saved layout after a
							// language change.
							SystemSettings.setAttribute(SystemSettings.class, "loadLayout", "false");
						}
					}
				}				
			}
		});

	}

	// Returns true when the saved build matches the running one or none was recorded. It always
	// overwrites the stored build, so a second call returns true.
	public static boolean propertiesFromCurrentBuild(){
		final String result= getAttribute(Api.class, "Build");
		setAttribute(Api.class, "Build", Api.getBuildInformation());
		return Api.getBuildInformation().equals(result) || result==null || result.isEmpty();
	}

	public static boolean getLoadLayout(){
		// Records the running language as a side effect. If the language differs from the saved
		// one, or none was saved, the layout is not restored.
		final String language=getAttribute(Api.class, "Language");		
		setAttribute(Api.class, "Language", Language.getLanguage().toString());
		if(language==null || !language.equals(Language.getLanguage().toString())){
			return false;
		}
		else{
			// Resets the flag for the next start; the value returned is still the one read at
			// class load.
			setAttribute(SystemSettings.class,"loadLayout","true");
			return loadLayout;
		}
	}

	// Names are kept sorted by TreeMap. Registering the same name again replaces its action, and
	// the list is rebuilt from every key each time.
	public static void addAttributeActionListener(String name, ActionListener action){
		actionMap.put(name, action);
		listModel.clear();
		for(final String str:actionMap.keySet())
			listModel.add(str);
		settingsList.setListData(listModel.toArray(new String[]{}));
		settingsList.revalidate();
	}

	// Every call rewrites the whole properties file. Keys are the class's full name, a dot, then
	// the attribute name.
	public static void setAttribute(Class clazz, String attributeName, String attributeValue){
		if(!Api.isStandAlone()){
			prop.setProperty(clazz.getName()+"."+attributeName, attributeValue);
			FileOutputStream fos = null;
			try {
				fos=new FileOutputStream(propertiesFile);
				prop.store(fos, "");
			} catch (IOException e) {
				LogHelper.logError(SystemSettings.class, e.getStackTrace());
			} finally{
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						LogHelper.logError(SystemSettings.class, e.getStackTrace());
					}
				}
			}
		}
	}

	public static String getAttribute(Class clazz, String attributeName){
		return Api.isStandAlone()?null:(prop.getProperty(clazz.getName()+"."+attributeName));
	}

	// Colour Accessors 

	/** @return the font colour*/
	public static Color getFontColour(){ return fontColour; }
	/** @return the font size */
	public static int getFontSize(){ return (int)RenderSettings.getFontSize(fontSize); }
	/** @return the background colour */
	public static Color getBackColor(){ return backGroundColour; }
	/** @return the clear colour - top of background*/
	public static Color getClearColor(){ return clearColour; }
	/** @return the clear colour - bottom of background*/
	public static Color getClearColorBottom(){ return clearColourBottom; }
	/**
	 * Converts an elevation value to MSL as it is displayed in the 3D view
	 * This is for a position and elevation (this assumes that we do not need to update 
	 * just because the ground elevation changes a bit) 
	 * @param position - the ground position belonging to the elevation
	 * @param elevation - the elevation (MSL or AGL depending on the support flag)
	 * @return the MSL elevation measurement
	 */
	public static double getElevationAsMSL(Position position, double elevation){
		// ECEF mode returns the value untouched; the datum conversions below only apply to
		// geographic coordinates.
		if(SystemCoordinates.isECEF()) return elevation;
		if(currentElevationMode==AGL){
			// AGL input becomes MSL by adding the best known ground height at the position; 0L is
			// passed as the second argument.
			return elevation+LocationHelper.getBestElevation(position, 0L);
		}
		else if(currentElevationMode==EGM96)
		{
			// Subtracting the EGM96 geoid offset is the inverse of the addition in getElevation,
			// so a value shown and then entered again maps back to the same height. egm96 is loaded
			// at class load, from EGM96.dat or else from WorldWind's own copy.
			return elevation-egm96.getOffset(position.latitude, position.longitude);
		}
		return elevation;
	}
	/**
	 * @return the MSL elevation measurement or height depending on the current elevation support flag.
	 */
	public static double getElevation(Vec4 position){
		// A null position yields 0.0 rather than an exception.
		double elevation=0.0;
		if(position!=null){
			elevation=SystemCoordinates.convertValues(position)[2];
			if(SystemCoordinates.isECEF()) return elevation;
			Position p=Api.getWorldWindow().getModel().getGlobe().computePositionFromPoint(position);
			if(currentElevationMode==AGL){
				// Ground height is subtracted so that, in AGL mode, a point 10 m above terrain at
				// 250 m reports 10.
				elevation-=LocationHelper.getBestElevation(p, 0L);
			}
			else if(currentElevationMode==EGM96){
				// Mirror of getElevationAsMSL: the geoid offset is added here and subtracted
				// there.
				elevation+=egm96.getOffset(p.latitude, p.longitude);
			}
		}
		return elevation;
	}
	/**@return the position object to set the camera for start up*/  
	public static Vec4[] getStartupPositions(){
		Vec4 eye=null, center=null, up=null;
		Vec4[] positions=null;
		if(getAttribute(SystemSettings.class, "startupEyeX")!=null &&
				getAttribute(SystemSettings.class, "startupEyeY")!=null &&
				getAttribute(SystemSettings.class, "startupEyeZ")!=null &&
				getAttribute(SystemSettings.class, "startupCenterX")!=null &&
				getAttribute(SystemSettings.class, "startupCenterY")!=null &&
				getAttribute(SystemSettings.class, "startupCenterZ")!=null &&
				getAttribute(SystemSettings.class, "startupUpX")!=null &&
				getAttribute(SystemSettings.class, "startupUpY")!=null &&
				getAttribute(SystemSettings.class, "startupUpZ")!=null )
		{
			eye = new Vec4(new Double(getAttribute(SystemSettings.class, "startupEyeX")),new Double(getAttribute(SystemSettings.class, "startupEyeY")), 
					new Double(getAttribute(SystemSettings.class, "startupEyeZ"))); 
			center = new Vec4(new Double(getAttribute(SystemSettings.class, "startupCenterX")),new Double(getAttribute(SystemSettings.class, "startupCenterY")), 
					new Double(getAttribute(SystemSettings.class, "startupCenterZ"))); 
			up = new Vec4(new Double(getAttribute(SystemSettings.class, "startupUpX")),new Double(getAttribute(SystemSettings.class, "startupUpY")), 
					new Double(getAttribute(SystemSettings.class, "startupUpZ"))); 
			positions=new Vec4[] { eye, center, up};
		}
		// Falls back to the shared default eye (0,100,0), centre at the origin and up (0,0,1). The
		// same array instance is returned to every caller.
		if(positions==null)
			positions=defaultPositions;
		return positions;
	}

	public static void addPropertyListener(PropertyChangeListener listener){ systempcs.addPropertyChangeListener(listener); }

	/**
	 * Display the system settings GUI editor
	 */
	@Override
	public void setActive(boolean newValue) {
		System.out.println("Settings: "+newValue);
		super.setActive(newValue);
		// Uses the active flag as updated by the superclass.
		LayoutHelper.setEditor(active, displayPanel, this);
	}

	/**
	 * System settings is exclusive, only one can be open at a time
	 */
	@Override
	public boolean isExclusive() {
		return true;
	}

}
