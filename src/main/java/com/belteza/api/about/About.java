/*
 * Builds the text that lists bundled third-party libraries and their licenses for the About
 * window, then appends the license text of each ToolInterface service that an OSGi tracker sees.
 * The constructor fills in the fixed entries. open() starts the tracker, whose callback appends
 * each tool's non-empty license as services are added, and close() stops it. show() and getPanel()
 * both render whatever text has built up so far, so they must run after open() for tool licenses
 * to appear.
 */
package com.belteza.api.about;

import com.belteza.api.Language;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.helpers.LayoutHelper;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class About {
    /**
     * Grows by string concatenation, first in the constructor and then from the tracker callback
     * for each added tool.
     */
    private String licenseInformation = "Arena4D includes:\n\n";
    private final ServiceTracker toolInterfaceTracker;
    private final BundleContext context;
    
    public About(BundleContext context){
        this.context = context;
        licenseInformation += "Library: Open JDK\nAuthor: Oracle\nLicense: GPLv2 with linking exception\nLink: https://openjdk.java.net/\n\n";
        licenseInformation += "Library: WorldWind Java SDK\nAuthor: NASA\nLicense: Apache 2.0\nLink: http://worldwind.arc.nasa.gov/java/\n\n";
        licenseInformation += "Library: PojoSR\nAuthor: Karl Pauls\nLicense: Apache License 2.0\nLink: https://code.google.com/p/pojosr/\n\n";
        licenseInformation += "Library: JXMapViewer2\nAuthor: M Steiger\nLicense: LGPL\nLink: https://github.com/msteiger/jxmapviewer2\n\n";
        licenseInformation += "Library: L2FProd Common Components\nAuthor: Fr\u00e9d\u00e9ric Lavigne\nLicense: Apache 2.0\nLink: http://www.l2fprod.com\n\n";
        licenseInformation += "Library: GNUjPDF\nAuthor: Eric Z Beard\nLicense: LGPL\nLink: http://gnujpdf.sourceforge.net\n\n";
        licenseInformation += "Library: Apache Commons\nAuthor: Apache\nLicense: Apache 2.0\nLink: http://commons.apache.org/proper/commons-lang/\n\n";
        licenseInformation += "Library: Proj4j\nAuthor: Gerald Evenden & Frank Warmerdam\nLicense: MIT\nLink: https://github.com/locationtech/proj4j\n\n";
        licenseInformation += "Library: FFmpeg\nAuthor: \u200eFabrice Bellard\nLicense: LGPL\nLink: http://www.ffmpeg.org\n\n";
        licenseInformation += "Library: OpenCV\nAuthor: \u200eVarious\nLicense: 3-clause BSD License\nLink: http://opencv.org\n\n";
        licenseInformation += "Library: FlatLaf\nAuthor: FormDev Software\nLicense: Apache 2.0 License\nLink: http://www.formdev.com/flatlaf\n\n";
        
        // With a null customizer, the addingService override below handles every added service.
        toolInterfaceTracker = new ServiceTracker(context, ToolInterface.class.getName(), null) {
            @Override
            public Object addingService(ServiceReference reference) {
                // Here this.context is the tracker's own context field, which holds the same
                // BundleContext passed to the constructor.
                ToolInterface tool = (ToolInterface) this.context.getService(reference);
                if(!tool.getLicense().isEmpty()){
                    licenseInformation += tool.getLicense() + "\n";
                }
                // The service is released as soon as its license has been read, but the tool is
                // still returned so the tracker counts the service as tracked; no removedService
                // override exists, so a license stays in the text after its service goes away.
                this.context.ungetService(reference);
                return tool;
            }
        };
    }
    
    public void open(){
        toolInterfaceTracker.open();
    }
    
    public void close(){
        toolInterfaceTracker.close();
    }
    
    /**
     * Each call builds a new AboutPanel from the current text and loads the dialog icon from the
     * class path.
     */
    public void show(){
        JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), new AboutPanel(licenseInformation, context),
                Language.getTranslatedText("Api", "about"), JOptionPane.INFORMATION_MESSAGE,
                new ImageIcon(About.class.getClassLoader().getResource("icons/datastudio.png")));
    }
    
    public JPanel getPanel(){
        return new AboutPanel(licenseInformation, context);
    }
}
