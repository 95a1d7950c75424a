/*
 * Builds a Swing form for video export options and copies its choices into a VideoSettings object.
 * The constructor lays out three tabs through initComponents, replaces the designer text with
 * translated strings, and fills the resolution and frame-rate lists. It also wires listeners that
 * keep panorama and stereo exclusive and that apply per-resolution graphics multipliers. A caller
 * then invokes setup to attach its own Process and Cancel actions and the format-dependent
 * enabling. Later it calls getVideoSettings, which reads every control into the vs instance and
 * applies format and panorama adjustments.
 */
package com.belteza.api.video;

import com.belteza.api.Language;
import com.belteza.api.SystemSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Extends JPanel so it can be placed in any container; the form's own state is reached through
 * setup and getVideoSettings.
 */
public class VideoPanel extends javax.swing.JPanel {

    /**
     * Created once with the panel and overwritten field by field on each getVideoSettings call;
     * nothing in this class replaces the instance.
     */
    private final VideoSettings vs = new VideoSettings();

    /**
     * Creates new form VideoPanel
     */
    public VideoPanel() {
        // Must come first: it creates every component the rest of the constructor touches, so any
        // line moved above it would hit a null field.
        initComponents();

        // Translated captions replace the English text set in initComponents; the labels get a
        // trailing colon here, except the stereo label.
        cancelButton.setText(Language.getTranslatedText("Api", "cancel"));
        processButton.setText(Language.getTranslatedText("Api", "process"));
        
        formatLabel.setText(Language.getTranslatedText("Api", "format") + ":");
        resolutionLabel.setText(Language.getTranslatedText("Api", "resolution") + ":");
        frameRateLabel.setText(Language.getTranslatedText("Api", "frame_rate") + ":");
        durationLabel.setText(Language.getTranslatedText("Api", "duration") + ":");
        speedLabel.setText(Language.getTranslatedText("Api", "speed") + ":");
        fovLabel.setText(Language.getTranslatedText("Api", "fov") + ":");
        headingLabel.setText(Language.getTranslatedText("Api", "heading") + ":");
        pitchLabel.setText(Language.getTranslatedText("Api", "pitch") + ":");
        stereoLabel.setText(Language.getTranslatedText("Api", "stereo"));
        widthlabel.setText(Language.getTranslatedText("Api", "width") + ":");
        heightLabel.setText(Language.getTranslatedText("Api", "height") + ":");
        panoLabel.setText(Language.getTranslatedText("Api", "panorama") + ":");
        separationLabel.setText(Language.getTranslatedText("Api", "eye_seperation") + ":");

        // Indices 0, 1 and 2 follow the order in which initComponents adds Settings, Override and
        // Graphics. These titles must be set before tab 1 may be removed at the end of the
        // constructor, because after that removal index 2 no longer exists.
        TabPane.setTitleAt(0, Language.getTranslatedText("Api", "settings"));
        TabPane.setTitleAt(1, Language.getTranslatedText("Api", "override"));
        TabPane.setTitleAt(2, Language.getTranslatedText("Api", "graphics"));

        pointQualityLabel.setText(Language.getTranslatedText("Api", "point_quality") + ":");
        pointRatioLabel.setText(Language.getTranslatedText("Api", "point_ratio") + ":");
        pointSizeLabel.setText(Language.getTranslatedText("Api", "point_size") + ":");
        lineWidthLabel.setText(Language.getTranslatedText("Api", "line_width") + ":");
        fontSizeLabel.setText(Language.getTranslatedText("Api", "font_size") + ":");

        // Drops the designer's two-entry models so the lists hold translated entries instead; the
        // exclusion listeners are attached only after this, so filling the lists does not run
        // them.
        stereoCombo.removeAllItems();
        panoCombo.removeAllItems();

        panoCombo.addItem(Language.getTranslatedText("Api", "off"));
        panoCombo.addItem(Language.getTranslatedText("Api", "on"));
        // Stereo index 0 means off, 1 side by side and 2 above and below; getVideoSettings stores
        // this index as vs.stereo, so the order of these calls is the encoding.
        stereoCombo.addItem(Language.getTranslatedText("Api", "off"));
        stereoCombo.addItem(Language.getTranslatedText("Api", "side_by_side"));
        stereoCombo.addItem(Language.getTranslatedText("Api", "above_below"));

        // Every listed control starts enabled; the eye separation spinner is not in this list and
        // stays disabled from initComponents until a stereo mode other than off is chosen.
        boolean enable = true;
        overridePanel.setEnabled(enable);
        stereoCombo.setEnabled(enable);
        panoCombo.setEnabled(enable);

        speedSpinner.setEnabled(enable);
        durationSpinner.setEnabled(enable);
        headingSpinner.setEnabled(enable);
        pitchSpinner.setEnabled(enable);
        fovSpinner.setEnabled(enable);

        resolutionCombo.setEnabled(enable);
        widthSpinner.setEnabled(enable);
        heightSpinner.setEnabled(enable);
        fpsCombo.setEnabled(enable);

        pointQualitySpinner.setEnabled(enable);
        pointRatioSpinner.setEnabled(enable);
        pointSizeSpinner.setEnabled(enable);
        lineWidthSpinner.setEnabled(enable);
        fontSizeSpinner.setEnabled(enable);

        // Panorama and stereo exclude each other. Picking panorama on resets stereo to off and
        // locks it. If stereo was not already off, that reset fires the stereo listeners, which
        // find index 0 with panorama enabled and also queue the separation spinner to be disabled.
        // Switching panorama back to off unlocks stereo.
        panoCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The isEnabled checks let each branch act only when the lock state must change,
                // so repeated events with the same selection leave the controls as they are.
                if (panoCombo.getSelectedIndex() != 0 && stereoCombo.isEnabled()) {
                    stereoCombo.setSelectedIndex(0);
                    stereoCombo.setEnabled(false);

                } else if (panoCombo.getSelectedIndex() == 0 && !stereoCombo.isEnabled()) {
                    stereoCombo.setEnabled(true);
                }

            }
        });

        // Mirror of the panorama listener: a stereo mode other than off forces panorama to off and
        // locks it, and stereo off unlocks it. Example: choosing above and below (index 2) sets
        // panorama to index 0 and disables it.
        stereoCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (stereoCombo.getSelectedIndex() != 0 && panoCombo.isEnabled()) {
                    panoCombo.setSelectedIndex(0);
                    panoCombo.setEnabled(false);

                } else if (stereoCombo.getSelectedIndex() == 0 && !panoCombo.isEnabled()) {
                    panoCombo.setEnabled(true);

                }

            }
        });
        
        // The entries are the Resolution objects themselves, added in list order, so a combo index
        // also indexes OutputResolutions.resolutions in the listener below.
        resolutionCombo.removeAllItems();
        fpsCombo.removeAllItems();
        for (Resolution resolution : OutputResolutions.resolutions){
            resolutionCombo.addItem(resolution);
        }
        // This is selected before the listener exists, so the preselection does not push its size
        // or multipliers into the spinners; they keep the designer values of 1920 by 1080 and 1.0.
        // The list must hold at least four entries, or JComboBox rejects index 3 with an
        // IllegalArgumentException.
        resolutionCombo.setSelectedIndex(3);
        
        // The frame rates are stored as strings and parsed back to an int in getVideoSettings;
        // index 3 preselects 25.
        fpsCombo.addItem("5");
        fpsCombo.addItem("10");
        fpsCombo.addItem("24");
        fpsCombo.addItem("25");
        fpsCombo.addItem("30");
        fpsCombo.addItem("60");
        fpsCombo.addItem("120");
        fpsCombo.setSelectedIndex(3);
        
        resolutionCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                
                // Looks up the resolution by position, which holds only while the combo and the
                // list keep the same order and length; width and height are then copied from the
                // chosen resolution.
                Resolution r = OutputResolutions.resolutions.get(resolutionCombo.getSelectedIndex());
                widthSpinner.setValue(r.getWidth());
                heightSpinner.setValue(r.getHeight());
                
                // Constants are compared by identity, and a resolution matching none of these
                // branches leaves the four multipliers as they were. Example: SUHD gives point
                // ratio and point size 2.0, line width 3.0 and font size 4.0. Point quality is
                // never changed here. Doubles are set because getVideoSettings casts these spinner
                // values to double.
                if (r == OutputResolutions.LOW){
                    pointRatioSpinner.setValue(new Double (0.5));
                    pointSizeSpinner.setValue(new Double (0.5));
                    lineWidthSpinner.setValue(new Double (0.5));
                    fontSizeSpinner.setValue(new Double (0.5));
                }
                else if (r == OutputResolutions.VGA){
                    pointRatioSpinner.setValue(new Double (0.75));
                    pointSizeSpinner.setValue(new Double (0.75));
                    lineWidthSpinner.setValue(new Double (0.75));
                    fontSizeSpinner.setValue(new Double (0.75));
                }
                else if (r == OutputResolutions.PAL){
                    pointRatioSpinner.setValue(new Double (1.0));
                    pointSizeSpinner.setValue(new Double (1.0));
                    lineWidthSpinner.setValue(new Double (1.0));
                    fontSizeSpinner.setValue(new Double (1.0));
                }
                else if (r == OutputResolutions.HD){
                    pointRatioSpinner.setValue(new Double (1.0));
                    pointSizeSpinner.setValue(new Double (1.0));
                    lineWidthSpinner.setValue(new Double (1.0));
                    fontSizeSpinner.setValue(new Double (1.0));
                }
                else if (r == OutputResolutions.SUHD){
                    pointRatioSpinner.setValue(new Double (2.0));
                    pointSizeSpinner.setValue(new Double (2.0));
                    lineWidthSpinner.setValue(new Double (3.0));
                    fontSizeSpinner.setValue(new Double (4.0));
                }
                else if (r == OutputResolutions.EIGHTK){
                    pointRatioSpinner.setValue(new Double (4.0));
                    pointSizeSpinner.setValue(new Double (4.0));
                    lineWidthSpinner.setValue(new Double (6.0));
                    fontSizeSpinner.setValue(new Double (8.0));
                }
 
            }
        });
        
        // When isProfessional is false, the Override tab is removed, but its spinners still exist
        // with their zero defaults, so getVideoSettings reports speed, duration, heading, pitch
        // and field of view as 0.
        if (!SystemSettings.isProfessional()){
            TabPane.remove(1);
        }
        
    }

    /**
     * Removes every action listener from a JButton or JComboBox and leaves any other component
     * type untouched. The listeners are gathered first and then removed in a second pass. For a
     * button this includes any listener added by an earlier setup call.
     */
    private void clearActionListeners(JComponent c) {
        List<ActionListener> listeners = new ArrayList<>();
        if (c instanceof JButton) {
            for (ActionListener al : ((JButton) c).getActionListeners()) {
                listeners.add(al);
            }
            for (ActionListener al : listeners) {
                ((JButton) c).removeActionListener(al);
            }
        } else if (c instanceof JComboBox) {
            for (ActionListener al : ((JComboBox) c).getActionListeners()) {
                listeners.add(al);
            }
            for (ActionListener al : listeners) {
                ((JComboBox) c).removeActionListener(al);
            }
        }
    }

    /**
     * Replaces the button actions, so after repeated calls each button runs only the listeners
     * passed in the latest call. The format item listener is added on each call and is the only
     * code that ties widget enabling to the format: before setup runs, choosing VIM disables
     * nothing, although getVideoSettings still forces the VIM values.
     */
    public void setup(ActionListener okButtonListener, ActionListener cancelButtonlistener) {
        this.clearActionListeners(this.processButton);
        this.clearActionListeners(this.cancelButton);
        this.processButton.addActionListener(okButtonListener);
        this.cancelButton.addActionListener(cancelButtonlistener);

        formatComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Reads the current selection rather than the event item, so the deselect and
                // select events of one change give the same result. The combo order MP4, BMP, VIM
                // is compared as an index against SupportedFormats.VIM. Selecting VIM disables the
                // three controls, and any other format enables them.
                fpsCombo.setEnabled(formatComboBox.getSelectedIndex() != SupportedFormats.VIM);
                panoCombo.setEnabled(formatComboBox.getSelectedIndex() != SupportedFormats.VIM);
                stereoCombo.setEnabled(formatComboBox.getSelectedIndex() != SupportedFormats.VIM);
            }
        });
    }

    /**
     * Returns nothing. It copies every control into the vs field and then applies the format
     * adjustments followed by the panorama adjustments, in that order.
     */
    public void getVideoSettings() {
        // Index 0 means off; panorama is true only when its second entry is selected.
        vs.stereo = stereoCombo.getSelectedIndex();
        vs.panorama = panoCombo.getSelectedIndex() == 1;
        // Converts the selected entry to text and parses it, so the default entry yields 25.
        vs.fps = new Integer("" + fpsCombo.getSelectedItem());
        // These casts depend on each model's value type: the designer models give Integers for
        // duration, width and height and Doubles for the rest, and any other boxed type would
        // throw ClassCastException.
        vs.duration = (int) durationSpinner.getValue();
        vs.speed = (double) speedSpinner.getValue();
        vs.width = (int) widthSpinner.getValue();
        vs.height = (int) heightSpinner.getValue();
        vs.format = formatComboBox.getSelectedIndex();

        vs.heading = (double) headingSpinner.getValue();
        vs.pitch = (double) pitchSpinner.getValue();
        vs.fov = (double) fovSpinner.getValue();

        // Eye separation is read even while its spinner is disabled, so it carries its last value
        // when stereo is off.
        vs.eyeSeparation = (double) separationSpinner.getValue();
        vs.pointSizeMultiplier = (double) pointSizeSpinner.getValue();
        vs.pointRatioMultiplier = (double) pointRatioSpinner.getValue();
        vs.pointQuality = (double) pointQualitySpinner.getValue();
        vs.fontSizeMultiplier = (double) fontSizeSpinner.getValue();
        vs.lineWidthMultiplier = (double) lineWidthSpinner.getValue();

        // VIM output overrides the form with 24 fps, no panorama and stereo off, whatever the
        // widgets show. Because this runs before the panorama check, VIM output never gets the
        // reduced multipliers.
        if (vs.format == SupportedFormats.VIM) {
            vs.fps = 24;
            vs.panorama = false;
            vs.stereo = 0;
        }

        // Divides four multipliers by 4 with a floor of 1, reading them again from the spinners.
        // Example: a point size of 8.0 gives 2.0, while 2.0 gives 0.5 and is raised to 1.0. The
        // low-resolution 0.5 becomes 0.125, which is also raised to 1.0. Point quality is not
        // scaled.
        if (vs.panorama) {  // Reduce point size & co.
            vs.pointSizeMultiplier = Math.max((double) pointSizeSpinner.getValue() / 4D, 1D);
            vs.pointRatioMultiplier = Math.max((double) pointRatioSpinner.getValue() / 4D, 1D);
            vs.fontSizeMultiplier = Math.max((double) fontSizeSpinner.getValue() / 4D, 1D);
            vs.lineWidthMultiplier =  Math.max((double) lineWidthSpinner.getValue() / 4D, 1D);
        }

    }
    
    /**
     * This method is called from within the constructor to initialise the form.
     */
    @SuppressWarnings("unchecked")
    //GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created before any layout call, so the adds below can reference any
        // field regardless of their order.
        jPanel2 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        processButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        TabPane = new javax.swing.JTabbedPane();
        jPanel6 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        formatLabel = new javax.swing.JLabel();
        formatComboBox = new javax.swing.JComboBox<>();
        resolutionLabel = new javax.swing.JLabel();
        resolutionCombo = new javax.swing.JComboBox<>();
        widthlabel = new javax.swing.JLabel();
        widthSpinner = new javax.swing.JSpinner();
        heightLabel = new javax.swing.JLabel();
        heightSpinner = new javax.swing.JSpinner();
        frameRateLabel = new javax.swing.JLabel();
        fpsCombo = new javax.swing.JComboBox<>();
        panoLabel = new javax.swing.JLabel();
        panoCombo = new javax.swing.JComboBox<>();
        stereoLabel = new javax.swing.JLabel();
        stereoCombo = new javax.swing.JComboBox<>();
        separationLabel = new javax.swing.JLabel();
        separationSpinner = new javax.swing.JSpinner();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
        jPanel7 = new javax.swing.JPanel();
        overridePanel = new javax.swing.JPanel();
        speedLabel = new javax.swing.JLabel();
        speedSpinner = new javax.swing.JSpinner();
        durationLabel = new javax.swing.JLabel();
        durationSpinner = new javax.swing.JSpinner();
        headingLabel = new javax.swing.JLabel();
        headingSpinner = new javax.swing.JSpinner();
        pitchLabel = new javax.swing.JLabel();
        pitchSpinner = new javax.swing.JSpinner();
        fovLabel = new javax.swing.JLabel();
        fovSpinner = new javax.swing.JSpinner();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
        jPanel3 = new javax.swing.JPanel();
        jPanel8 = new javax.swing.JPanel();
        pointSizeLabel = new javax.swing.JLabel();
        jPanel9 = new javax.swing.JPanel();
        label = new javax.swing.JLabel();
        pointSizeSpinner = new javax.swing.JSpinner();
        pointRatioLabel = new javax.swing.JLabel();
        jPanel10 = new javax.swing.JPanel();
        label1 = new javax.swing.JLabel();
        pointRatioSpinner = new javax.swing.JSpinner();
        pointQualityLabel = new javax.swing.JLabel();
        jPanel11 = new javax.swing.JPanel();
        label2 = new javax.swing.JLabel();
        pointQualitySpinner = new javax.swing.JSpinner();
        fontSizeLabel = new javax.swing.JLabel();
        jPanel12 = new javax.swing.JPanel();
        label3 = new javax.swing.JLabel();
        fontSizeSpinner = new javax.swing.JSpinner();
        lineWidthLabel = new javax.swing.JLabel();
        jPanel13 = new javax.swing.JPanel();
        label4 = new javax.swing.JLabel();
        lineWidthSpinner = new javax.swing.JSpinner();
        filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));

        // The panel uses BorderLayout: the button row goes south and the tabbed pane fills the
        // centre.
        setLayout(new java.awt.BorderLayout());

        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel4.setLayout(new java.awt.BorderLayout());

        jPanel5.setLayout(new java.awt.BorderLayout());

        // Process fills the centre of its row and Cancel sits east of it; that row is placed on
        // the east side of the bottom strip, so both buttons end up at the bottom right.
        processButton.setText("Process");
        jPanel5.add(processButton, java.awt.BorderLayout.CENTER);

        cancelButton.setText("Cancel");
        jPanel5.add(cancelButton, java.awt.BorderLayout.EAST);

        jPanel4.add(jPanel5, java.awt.BorderLayout.EAST);

        jPanel2.add(jPanel4, java.awt.BorderLayout.PAGE_END);

        add(jPanel2, java.awt.BorderLayout.SOUTH);

        jPanel6.setLayout(new javax.swing.BoxLayout(jPanel6, javax.swing.BoxLayout.PAGE_AXIS));

        // Eight rows of two columns hold the eight label and control pairs of the Settings tab,
        // placed in the order they are added.
        jPanel1.setLayout(new java.awt.GridLayout(8, 2, 2, 2));

        formatLabel.setText("Format:");
        jPanel1.add(formatLabel);

        formatComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "MP4", "BMP", "VIM" }));
        jPanel1.add(formatComboBox);

        resolutionLabel.setText("Resolution:");
        jPanel1.add(resolutionLabel);

        // Placeholder entries; the constructor clears them and adds the Resolution objects.
        resolutionCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jPanel1.add(resolutionCombo);

        widthlabel.setText("Width:");
        jPanel1.add(widthlabel);

        // Width and height accept 1 to 16384 in steps of 1, starting at 1920 by 1080; as Integer
        // models they match the int casts in getVideoSettings.
        widthSpinner.setModel(new javax.swing.SpinnerNumberModel(1920, 1, 16384, 1));
        jPanel1.add(widthSpinner);

        heightLabel.setText("Height:");
        jPanel1.add(heightLabel);

        heightSpinner.setModel(new javax.swing.SpinnerNumberModel(1080, 1, 16384, 1));
        jPanel1.add(heightSpinner);

        frameRateLabel.setText("Frame Rate:");
        jPanel1.add(frameRateLabel);

        // Placeholders as well, replaced by the seven frame rates in the constructor.
        fpsCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jPanel1.add(fpsCombo);

        panoLabel.setText("Panorama:");
        jPanel1.add(panoLabel);

        panoCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Off", "On" }));
        jPanel1.add(panoCombo);

        stereoLabel.setText("Stereo:");
        jPanel1.add(stereoLabel);

        stereoCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Off", "On" }));
        // This designer listener is separate from the exclusion listener added in the constructor;
        // both run on each stereo action event.
        stereoCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stereoComboActionPerformed(evt);
            }
        });
        jPanel1.add(stereoCombo);

        separationLabel.setText("Eye Separation:");
        jPanel1.add(separationLabel);

        // The float values widen to double, so the spinner holds Doubles like the other spinners.
        separationSpinner.setModel(new javax.swing.SpinnerNumberModel(0.08f, 0.01f, 1.0f, 0.01f));
        // Starts disabled because stereo starts off; only stereoComboActionPerformed changes its
        // enabled state afterwards.
        separationSpinner.setEnabled(false);
        jPanel1.add(separationSpinner);

        jPanel6.add(jPanel1);
        // The filler takes spare vertical space, up to 32767 pixels, so the grid keeps its
        // preferred height at the top of the tab; the other two tabs use the same pattern.
        jPanel6.add(filler1);

        TabPane.addTab("Settings", jPanel6);

        jPanel7.setLayout(new javax.swing.BoxLayout(jPanel7, javax.swing.BoxLayout.PAGE_AXIS));

        // Six rows for five pairs, so the grid leaves its last row empty.
        overridePanel.setLayout(new java.awt.GridLayout(6, 2, 2, 2));

        speedLabel.setText("Speed (m/s):");
        overridePanel.add(speedLabel);

        // A Double model from 0 to 9999; its listener and the duration listener keep at most one
        // of the two nonzero.
        speedSpinner.setModel(new javax.swing.SpinnerNumberModel(0.0d, 0.0d, 9999.0d, 1.0d));
        speedSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                speedSpinnerStateChanged(evt);
            }
        });
        overridePanel.add(speedSpinner);

        durationLabel.setText("Duration (s):");
        overridePanel.add(durationLabel);

        // An Integer model with step 10 and a null maximum, so duration has no upper bound.
        durationSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, null, 10));
        durationSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                durationSpinnerStateChanged(evt);
            }
        });
        overridePanel.add(durationSpinner);

        headingLabel.setText("Heading:");
        overridePanel.add(headingLabel);

        // Heading and pitch both span -180 to 180 and start at 0, while field of view spans 0 to
        // 180.
        headingSpinner.setModel(new javax.swing.SpinnerNumberModel(0.0d, -180.0d, 180.0d, 1.0d));
        headingSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                headingSpinnerStateChanged(evt);
            }
        });
        overridePanel.add(headingSpinner);

        pitchLabel.setText("Pitch:");
        overridePanel.add(pitchLabel);

        pitchSpinner.setModel(new javax.swing.SpinnerNumberModel(0.0d, -180.0d, 180.0d, 1.0d));
        pitchSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                pitchSpinnerStateChanged(evt);
            }
        });
        overridePanel.add(pitchSpinner);

        fovLabel.setText("Field of View:");
        overridePanel.add(fovLabel);

        fovSpinner.setModel(new javax.swing.SpinnerNumberModel(0.0d, 0.0d, 180.0d, 1.0d));
        fovSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                fovSpinnerStateChanged(evt);
            }
        });
        overridePanel.add(fovSpinner);

        jPanel7.add(overridePanel);
        jPanel7.add(filler2);

        TabPane.addTab("Override", jPanel7);

        jPanel3.setLayout(new javax.swing.BoxLayout(jPanel3, javax.swing.BoxLayout.PAGE_AXIS));

        // Five rows, one per graphics setting; each spinner sits in its own BorderLayout panel
        // with a unit label on its east side.
        jPanel8.setLayout(new java.awt.GridLayout(5, 2, 2, 2));

        pointSizeLabel.setText("Point Size:");
        jPanel8.add(pointSizeLabel);

        jPanel9.setLayout(new java.awt.BorderLayout());

        label.setText(" X ");
        jPanel9.add(label, java.awt.BorderLayout.EAST);

        // The four multiplier spinners share the range 0.01 to 10 with step 0.1, which covers
        // every value the resolution listener sets, up to 8.0 for font size at EIGHTK.
        pointSizeSpinner.setModel(new javax.swing.SpinnerNumberModel(1.0d, 0.01d, 10.0d, 0.1d));
        jPanel9.add(pointSizeSpinner, java.awt.BorderLayout.CENTER);

        jPanel8.add(jPanel9);

        pointRatioLabel.setText("Point Ratio:");
        jPanel8.add(pointRatioLabel);

        jPanel10.setLayout(new java.awt.BorderLayout());

        label1.setText(" X ");
        jPanel10.add(label1, java.awt.BorderLayout.EAST);

        pointRatioSpinner.setModel(new javax.swing.SpinnerNumberModel(1.0d, 0.01d, 10.0d, 0.1d));
        jPanel10.add(pointRatioSpinner, java.awt.BorderLayout.CENTER);

        jPanel8.add(jPanel10);

        pointQualityLabel.setText("Point Quality:");
        jPanel8.add(pointQualityLabel);

        jPanel11.setLayout(new java.awt.BorderLayout());

        label2.setText(" %");
        jPanel11.add(label2, java.awt.BorderLayout.EAST);

        // Point quality is a percentage from 0 to 500 starting at 150, and neither the resolution
        // logic nor the panorama logic changes it.
        pointQualitySpinner.setModel(new javax.swing.SpinnerNumberModel(150.0d, 0.0d, 500.0d, 10.0d));
        jPanel11.add(pointQualitySpinner, java.awt.BorderLayout.CENTER);

        jPanel8.add(jPanel11);

        fontSizeLabel.setText("Font Size:");
        jPanel8.add(fontSizeLabel);

        jPanel12.setLayout(new java.awt.BorderLayout());

        label3.setText(" X ");
        jPanel12.add(label3, java.awt.BorderLayout.EAST);

        fontSizeSpinner.setModel(new javax.swing.SpinnerNumberModel(1.0d, 0.01d, 10.0d, 0.1d));
        jPanel12.add(fontSizeSpinner, java.awt.BorderLayout.CENTER);

        jPanel8.add(jPanel12);

        lineWidthLabel.setText("Line Width:");
        jPanel8.add(lineWidthLabel);

        jPanel13.setLayout(new java.awt.BorderLayout());

        label4.setText(" X ");
        jPanel13.add(label4, java.awt.BorderLayout.EAST);

        lineWidthSpinner.setModel(new javax.swing.SpinnerNumberModel(1.0d, 0.01d, 10.0d, 0.1d));
        jPanel13.add(lineWidthSpinner, java.awt.BorderLayout.CENTER);

        jPanel8.add(jPanel13);

        jPanel3.add(jPanel8);
        jPanel3.add(filler3);

        TabPane.addTab("Graphics", jPanel3);

        add(TabPane, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void durationSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_durationSpinnerStateChanged
        // Speed and duration exclude each other. Setting either one to a nonzero value sets the
        // other to zero; that zero fires the other listener, which leaves this spinner as it is.
        if ((int) durationSpinner.getValue() != 0) {
            speedSpinner.setValue(new Double(0D));
        }
    }//GEN-LAST:event_durationSpinnerStateChanged

    private void speedSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_speedSpinnerStateChanged
        if ((double) speedSpinner.getValue() != 0) {
            durationSpinner.setValue(0);
        }
    }//GEN-LAST:event_speedSpinnerStateChanged

    private void headingSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_headingSpinnerStateChanged
    }//GEN-LAST:event_headingSpinnerStateChanged

    private void pitchSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_pitchSpinnerStateChanged
    }//GEN-LAST:event_pitchSpinnerStateChanged

    private void fovSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_fovSpinnerStateChanged
    }//GEN-LAST:event_fovSpinnerStateChanged

    /**
     * Defers the update with invokeLater and reads the stereo index when the runnable runs, so
     * after several quick changes the spinner follows the latest selection. Example: side by side
     * (index 1) enables eye separation, and off (index 0) disables it.
     */
    private void stereoComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_stereoComboActionPerformed
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                separationSpinner.setEnabled(stereoCombo.getSelectedIndex() != 0);
            }
        });
    }//GEN-LAST:event_stereoComboActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTabbedPane TabPane;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel durationLabel;
    private javax.swing.JSpinner durationSpinner;
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.Box.Filler filler3;
    private javax.swing.JLabel fontSizeLabel;
    private javax.swing.JSpinner fontSizeSpinner;
    private javax.swing.JComboBox formatComboBox;
    private javax.swing.JLabel formatLabel;
    private javax.swing.JLabel fovLabel;
    private javax.swing.JSpinner fovSpinner;
    private javax.swing.JComboBox fpsCombo;
    private javax.swing.JLabel frameRateLabel;
    private javax.swing.JLabel headingLabel;
    private javax.swing.JSpinner headingSpinner;
    private javax.swing.JLabel heightLabel;
    private javax.swing.JSpinner heightSpinner;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JLabel label;
    private javax.swing.JLabel label1;
    private javax.swing.JLabel label2;
    private javax.swing.JLabel label3;
    private javax.swing.JLabel label4;
    private javax.swing.JLabel lineWidthLabel;
    private javax.swing.JSpinner lineWidthSpinner;
    private javax.swing.JPanel overridePanel;
    private javax.swing.JComboBox panoCombo;
    private javax.swing.JLabel panoLabel;
    private javax.swing.JLabel pitchLabel;
    private javax.swing.JSpinner pitchSpinner;
    private javax.swing.JLabel pointQualityLabel;
    private javax.swing.JSpinner pointQualitySpinner;
    private javax.swing.JLabel pointRatioLabel;
    private javax.swing.JSpinner pointRatioSpinner;
    private javax.swing.JLabel pointSizeLabel;
    private javax.swing.JSpinner pointSizeSpinner;
    private javax.swing.JButton processButton;
    /**
     * Raw JComboBox fields let resolutionCombo hold Resolution objects even though the designer
     * gave it a String model; the default renderer shows each item's toString.
     */
    private javax.swing.JComboBox resolutionCombo;
    private javax.swing.JLabel resolutionLabel;
    private javax.swing.JLabel separationLabel;
    private javax.swing.JSpinner separationSpinner;
    private javax.swing.JLabel speedLabel;
    private javax.swing.JSpinner speedSpinner;
    private javax.swing.JComboBox stereoCombo;
    private javax.swing.JLabel stereoLabel;
    private javax.swing.JSpinner widthSpinner;
    private javax.swing.JLabel widthlabel;
    // End of variables declaration//GEN-END:variables
}
