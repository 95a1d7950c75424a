/*
 * Builds one shared, ordered list of code and description pairs for the coordinate system picker.
 * The list opens with two fixed Cartesian entries, followed by pairs of lines read from the
 * epsg/epsg class-path resource. The private constructor fills the list, and getEPSGCodes returns
 * that same list object on each call.
 */
package com.belteza.api.coordinates;

import com.belteza.api.ui.helpers.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * This class provides a list of all possible EPSG codes for use
 *
 */
public class EPSGList {

    /**
     * Created eagerly, so the resource is read once, when the class is initialised.
     */
    private static final EPSGList reference = new EPSGList();
    private final ArrayList<EPSGCode> codes = new ArrayList<>();

    /**
     * These strings match the names CoordinateConvertor.setupTransformations compares against, so
     * picking either row selects a Cartesian mode rather than a proj4j lookup.
     */
    public static final String Y_NORTH = "X/Y/Z Cartesian";
    public static final String Z_NORTH = "X/Z/Y Cartesian";

    /**
     * Returns the instance of the EPSGList object
     * @return the shared EPSGList instance
     */
    public static EPSGList getInstance() {
        return reference;
    }

    /**
     * Instantiates the code list
     */
    private EPSGList() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(EPSGList.class.getClassLoader().getResourceAsStream("epsg/epsg")));
            String line = "";
            EPSGCode code = new EPSGCode();
            code.code = Y_NORTH;
            code.description = "GeoCentric, Y-aligned North";
            codes.add(code);
            code = new EPSGCode();
            code.code = Z_NORTH;
            code.description = "GeoCentric, Z-aligned North";
            codes.add(code);
            while ((line = br.readLine()) != null) {
                try {
                    // Lines of two characters or fewer are skipped. A longer line is a description
                    // with its first two characters cut off, and the next line is read as its
                    // code.
                    if (line.length() > 2) {
                        EPSGCode ecode = new EPSGCode();
                        ecode.description = line.substring(2);
                        line = br.readLine();
                        // The code line is used up even when rejected. If it is null or contains
                        // '#', the description is dropped.
                        if (line != null && !line.contains("#")) {
                            // The code is the text from the second character to the first '>',
                            // e.g. "<4326> ..." gives "4326".
                            ecode.code = line.substring(1, line.indexOf(">"));
                            codes.add(ecode);
                        }
                    }
                } catch (IOException f) {
                    LogHelper.logError(EPSGList.class, f.getStackTrace());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.logError(EPSGList.class, e.getStackTrace());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LogHelper.logError(EPSGList.class, e.getStackTrace());
                }
            }
        }
    }

    /**
     * Provides access to the loaded EPSG codes
     * @return list of loaded codes
     */
    public ArrayList<EPSGCode> getEPSGCodes() {
        return codes;
    }

    /**
     * Container class to represent a single EPSG code
     */
    public static class EPSGCode {

        public String code = "";
        public String description = "";

        @Override
        public String toString() {
            return "(" + code + ") " + description;
        }
    }

}
