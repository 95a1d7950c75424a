package com.belteza.api.coordinates;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Earth;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Creates a coordinate convertor
 *
 */
public class CoordinateConvertor {

    //transformations for coordinates
    private final CoordinateTransformFactory ctFactory = new CoordinateTransformFactory();
    private final CRSFactory crsFactory = new CRSFactory();
    private CoordinateTransform convertorFromArena4D;
    private CoordinateTransform convertorToArena4D;

    /**
     * Internal frame of the converter: geocentric WGS84 metres. Every OTHER-type transform maps to
     * or from this system.
     */
    CoordinateReferenceSystem WGS84Arena = crsFactory.createFromParameters("WGS84", "+proj=geocent +datum=WGS84");
    /**
     * Defaults to the same geocentric system. It is replaced only when setupTransformations
     * receives an EPSG code or parameter string.
     */
    CoordinateReferenceSystem targetSystem = crsFactory.createFromParameters("WGS84", "+proj=geocent +datum=WGS84");

    private static ImageIcon icon;

    public static final int Y_NORTH = 1;//use these values for conversionType
    public static final int Z_NORTH = 2;
    public static final int LAT_LON = 3;
    public static final int OTHER = 4;

    private int conversionType = Y_NORTH;
    private double conversionMultiplier = 1;
    private String conversionString = "";

    private static final EPSGSelector SELECTOR = new EPSGSelector();

    private final Earth earth = new Earth();

    /**
     * Creates a new coordinate convertor
     */
    public CoordinateConvertor() {
        // The icon is static but reassigned by every constructor call. getWKT, which is static,
        // uses whatever icon was assigned last, or null if no instance exists yet.
        icon = Api.resizeIcon(new ImageIcon(CoordinateConvertor.class.getClassLoader().getResource("icons/coordinates.png")), 32);
    }

    /**
     * Configures the coordinate transformations based on the supplied type
     * @param targetString cartesian type name, EPSG code or projection parameters
     */
    public void setupTransformations(String targetString) {
        try {
            // These labels must match EPSGList.Y_NORTH and Z_NORTH exactly, because the selector
            // passes the chosen row's code text through unchanged.
            if (targetString.compareTo("X/Y/Z Cartesian") == 0) {
                conversionType = Y_NORTH;
                conversionString = targetString;
            } else if (targetString.compareTo("X/Z/Y Cartesian") == 0) {
                conversionType = Z_NORTH;
                conversionString = targetString;
            } else if (targetString.compareTo("4326") == 0) {
                conversionType = LAT_LON;
                conversionString = targetString;
            } else if (!targetString.isEmpty()) {
                // Strings shorter than 8 characters are treated as an EPSG number, for example
                // "32633" becomes "epsg:32633". Anything longer is parsed as projection
                // parameters.
                if (targetString.length() < 8) {
                    targetSystem = crsFactory.createFromName("epsg:" + targetString);
                } else {
                    targetSystem = crsFactory.createFromParameters("WGS84", targetString);
                }
                // Both directions are built together so the to-XYZ and from-XYZ paths always use
                // the same target system.
                convertorToArena4D = ctFactory.createTransform(targetSystem, WGS84Arena);
                convertorFromArena4D = ctFactory.createTransform(WGS84Arena, targetSystem);
                conversionType = OTHER;
                conversionString = targetString;
            }
        } catch (Exception e) {
            // A failed lookup is only logged. The type and string are set only once both transforms
            // exist, so the convertor keeps the previous system whole.
            LogHelper.logError(CoordinateConvertor.class, e.getStackTrace());
        }
    }

    /**
     * sets up the multiplier used to convert values to and from the input coordinate system
     * @param mult multiplier to use
     */
    public void setConversionMultiplier(double mult) {
        conversionMultiplier = mult;
    }

    /**
     * Loads WKT from the supplied file
     * @param file File to load
     * @return String representing WKT
     */
    public static String getWKT(File file) {
        String result = "";
        if (file != null) {
            try {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                StringBuilder sb = new StringBuilder();
                String s;
                // Lines are joined without separators, so the WKT becomes a single line.
                while ((s = br.readLine()) != null) {
                    sb.append(s);
                }
                br.close();
                result = sb.toString();
            } catch (Exception e) {
                LogHelper.logError(CoordinateConvertor.class, e.getStackTrace());
                JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), "Unable to read file", "Warning", JOptionPane.WARNING_MESSAGE, icon);
            }
        }
        return result;
    }

    /**
     * Sets the current working convertor data to the specified DBNode object
     * @param node DBNode to use
     */
    public void toDBNode(DBNode node) {
        node.setProperty("FromPJ", conversionString);
        node.setProperty("TypePJ", "" + conversionType);
    }

    /**
     * Sets the current working convertor data to the currently loaded DBProject
     */
    public void toDBProject() {
        DBManager.getCurrentProject().setProperty("FromPJ", conversionString);
        DBManager.getCurrentProject().setProperty("TypePJ", "" + conversionType);
    }

    /**
     * Load conversion data from the specified DBNode object
     * @param node DBNode to load from
     */
    public void fromDBNode(DBNode node) {
        conversionString = node.getProperty("FromPJ");
        // The type is restored before setupTransformations runs. For a Cartesian or 4326 string,
        // setupTransformations sets the same type again; OTHER is left to it, as it takes OTHER
        // only once the transforms exist. A missing TypePJ property makes parseInt throw.
        int type = Integer.parseInt(node.getProperty("TypePJ"));
        if (type != OTHER) {
            conversionType = type;
        }
        setupTransformations(conversionString);
    }

    /**
     * Loads conversion data from the currently loaded DBProject
     */
    public void fromDBProject() {
        // Same restore order as fromDBNode, applied to the current project's properties.
        conversionString = DBManager.getCurrentProject().getProperty("FromPJ");
        int type = Integer.parseInt(DBManager.getCurrentProject().getProperty("TypePJ"));
        if (type != OTHER) {
            conversionType = type;
        }
        setupTransformations(conversionString);
    }

    /**
     * Provides the current working WKT
     * @return WKT string
     */
    public String getWKT() {
        return conversionString;
    }

    /**
     * Transforms the supplied values from the current transform type to X/Y/Z
     * @param inputVals XYZ array of points to transform
     */
    public void transformValuesToXYZ(double[] inputVals) {
        try {
            switch (conversionType) {
                case Y_NORTH:
                    // The array holds packed triples, so its length should be a multiple of 3.
                    // Otherwise the last partial triple goes out of bounds, and the exception
                    // reaches the caller.
                    for (int i = 0; i < inputVals.length; i += 3) {
                        inputVals[i + 0] = inputVals[i + 0] * conversionMultiplier;
                        inputVals[i + 1] = inputVals[i + 1] * conversionMultiplier;
                        inputVals[i + 2] = inputVals[i + 2] * conversionMultiplier;
                    }
                    break;
                case Z_NORTH:
                    // Input is read as (Z, X, Y) and stored as (X, Y, Z). For example, input (1,
                    // 2, 3) with multiplier 1 becomes (2, 3, 1). transformValuesFromXYZ applies
                    // the reverse rotation.
                    for (int i = 0; i < inputVals.length; i += 3) {
                        double x = inputVals[i + 1] * conversionMultiplier;
                        double y = inputVals[i + 2] * conversionMultiplier;
                        double z = inputVals[i + 0] * conversionMultiplier;
                        inputVals[i + 0] = x;
                        inputVals[i + 1] = y;
                        inputVals[i + 2] = z;
                    }
                    break;
                case LAT_LON:
                    for (int i = 0; i < inputVals.length; i += 3) {
                        // Input order is lon, lat, height. Only the height is scaled; the angles
                        // are taken as degrees.
                        Position p = new Position(Angle.fromDegreesLatitude(inputVals[i + 1]), Angle.fromDegreesLongitude(inputVals[i + 0]), inputVals[i + 2] * conversionMultiplier);
                        Vec4 v = earth.computePointFromPosition(p);
                        inputVals[i + 0] = v.x;
                        inputVals[i + 1] = v.y;
                        inputVals[i + 2] = v.z;
                    }
                    break;
                default:
                    ProjCoordinate result = new ProjCoordinate();
                    for (int i = 0; i < inputVals.length; i += 3) {
                        // The axes of the proj4j result are rotated on the way in. Result (x, y,
                        // z) is stored as (y, z, x), matching the reordering in
                        // transformValuesFromXYZ. Only the height is scaled, as the inverse of
                        // the division there.
                        convertorToArena4D.transform(new ProjCoordinate(inputVals[i + 0], inputVals[i + 1], inputVals[i + 2] * conversionMultiplier), result);
                        inputVals[i + 2] = result.x;
                        inputVals[i + 0] = result.y;
                        inputVals[i + 1] = result.z;
                    }
            }
        } catch (Exception e) {
            // The caller must not take the partly converted values for valid ones.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Transforms the supplied values from X/Y/Z to the current transform type
     * @param inputVals XYZ array of points to transform
     */
    public void transformValuesFromXYZ(double[] inputVals) {
        try {
            switch (conversionType) {
                case Y_NORTH:
                    for (int i = 0; i < inputVals.length; i += 3) {
                        inputVals[i + 0] = inputVals[i + 0] / conversionMultiplier;
                        inputVals[i + 1] = inputVals[i + 1] / conversionMultiplier;
                        inputVals[i + 2] = inputVals[i + 2] / conversionMultiplier;
                    }
                    break;
                case Z_NORTH:
                    for (int i = 0; i < inputVals.length; i += 3) {
                        double x = inputVals[i + 0] / conversionMultiplier;
                        double y = inputVals[i + 1] / conversionMultiplier;
                        double z = inputVals[i + 2] / conversionMultiplier;
                        // This is the inverse of the Z_NORTH branch in transformValuesToXYZ. (2,
                        // 3, 1) becomes (1, 2, 3).
                        inputVals[i + 0] = z;
                        inputVals[i + 1] = x;
                        inputVals[i + 2] = y;
                    }
                    break;
                case LAT_LON:
                    for (int i = 0; i < inputVals.length; i += 3) {
                        // This branch uses the live WorldWind globe, while the forward direction
                        // uses the local Earth instance, so a round trip relies on the two globes
                        // matching.
                        Position p = Api.getWorldWindow().getModel().getGlobe().computePositionFromPoint(new Vec4(inputVals[i + 0], inputVals[i + 1], inputVals[i + 2]));
                        inputVals[i + 0] = p.longitude.degrees;
                        inputVals[i + 1] = p.latitude.degrees;
                        // Only the elevation is divided by the multiplier. The output order is
                        // lon, lat, height.
                        inputVals[i + 2] = p.elevation / conversionMultiplier;
                    }
                    break;
                default:
                    ProjCoordinate result = new ProjCoordinate();
                    for (int i = 0; i < inputVals.length; i += 3) {
                        // The internal (X, Y, Z) is passed to proj4j as (Z, X, Y), the inverse of
                        // the to-XYZ reordering. Only the result's z is unscaled.
                        convertorFromArena4D.transform(new ProjCoordinate(inputVals[2 + i], inputVals[0 + i], inputVals[1 + i]), result);
                        inputVals[i + 0] = result.x;
                        inputVals[i + 1] = result.y;
                        inputVals[i + 2] = result.z / conversionMultiplier;
                    }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the user for a distance unit and returns the matching conversion multiplier
     * @return multiplier converting the chosen unit to metres, or 0 if the dialog is cancelled
     */
    public static double getDistanceMultiplier() {
        String[] choices = {"mm", "cm", "m", "km", "inches", "ft", "US survey ft", "yards", "miles"};

        String current = "m";
        String result = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "select") + ":", Language.getTranslatedText("Api", "scaling_mode"),
                JOptionPane.INFORMATION_MESSAGE, Api.resizeIcon(new ImageIcon(SystemSettings.class.getClassLoader().getResource("icons/coordinates.png")), 32), choices, current);
        double multiplier = 0;
        // A cancelled dialog, like an unlisted choice, returns 0.
        if (result == null) {
            return multiplier;
        }
        switch (result) {
            case "mm":
                multiplier = .001;
                break;
            case "cm":
                multiplier = .01;
                break;
            case "m":
                multiplier = 1;
                break;
            case "km":
                multiplier = 1000;
                break;
            case "inches":
                multiplier = .0254;
                break;
            case "ft":
                multiplier = .3048;
                break;
            case "US survey ft":
                // 1200/3937 metres per US survey foot.
                multiplier = .3048006096012192;
                break;
            case "yards":
                multiplier = .9144;
                break;
            case "miles":
                multiplier = 1609.34;
                break;
        }
        return multiplier;
    }

    /**
     * Opens dialogs to configure the distance unit and coordinate system of the convertor
     * @return true unless the unit or coordinate system selection was cancelled
     */
    public boolean configureConvertor() {
        // The unit is asked for first. Cancelling it ends the configuration before the coordinate
        // system dialog opens.
        conversionMultiplier = getDistanceMultiplier();
        if (conversionMultiplier == 0) {
            return false;
        }
        // The dialog is modal, so the listener runs before this method returns and the transforms
        // are already set up when the result is seen.
        return SELECTOR.showEpsgSelectionWindow(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (SELECTOR.epsgSelected()) {
                    // A chosen projection file takes priority over a table row. Selecting a row
                    // clears the file, so only one of them is normally set.
                    if (SELECTOR.getSelectedProjFile() != null) {
                        setupTransformations(getWKT(SELECTOR.getSelectedProjFile()));
                    } else if (!SELECTOR.getSelectedEPSGCode().isEmpty()) {
                        setupTransformations(SELECTOR.getSelectedEPSGCode());
                    }
                } else {
                    JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "epsg"), Language.getTranslatedText("Api", "warning"),
                            JOptionPane.WARNING_MESSAGE, Api.resizeIcon(new ImageIcon(Api.class.getClassLoader().getResource("icons/coordinates.png")), 32));
                }
            }
        }, null);
    }
}
