/*
 * Decides at startup whether the program runs licensed and which Japanese-language mode applies,
 * keeping both in static fields that hasLicense and getJapaneseLanguageMode expose. ProcessLicense
 * is the entry point. In stand-alone mode it only calls the bridge login with empty credentials.
 * Otherwise the bridge dongle check runs first, and only if it fails do the Zappcha dialog and
 * then the CopyMinder check run. Both of those return early once licenseState is true, so a
 * Zappcha tier above 1 skips CopyMinder entirely. A dongle pass instead starts a timer that
 * repeats the dongle check every five seconds.
 */
package com.belteza.api.license;

import com.sun.jna.WString;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.ui.ZappchaPanel;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;

import uk.dorratra.copyminder.CopyMinder;

public class BeltezaLicenseChecker {
	/**
	 * Set by the dongle, Zappcha and CopyMinder checks and by setAWELicense. The repeating dongle
	 * timer can also set it back to false.
	 */
	private static boolean licenseState = Api.isStandAlone();
	private static final String DATA_STUDIO = "DATASTUDIO";
	private static final String VPC_CREATOR = "VPCREATOR";
	
	private static final String PRODUCT = Api.isVPCCreator() ? VPC_CREATOR : DATA_STUDIO;
	
	public static final int NO_JAPANESE = 0;
	public static final int SELECT_JAPANESE = 1;
	public static final int ONLY_JAPANESE = 2;
	
	/**
	 * Set only when CopyMinder reports a trial.
	 */
	private static boolean trial = false;
	
	/**
	 * Changed to ONLY_JAPANESE only by the CopyMinder feature bit 0. Every other path leaves
	 * SELECT_JAPANESE.
	 */
	private static int japanMode = SELECT_JAPANESE;
	/**
	 * Prompt user with login UI and load license file for a license record
	 */
	public static void ProcessLicense(ClassLoader classLoader){
	
		// The professional flag first follows stand-alone mode. Outside stand-alone it is raised
		// only by a dongle pass, never by Zappcha or CopyMinder.
		SystemSettings.setProfessional(Api.isStandAlone());	

		if ( !Api.isStandAlone()) {
			licenseState = XStreamEngineBridge.INSTANCE.dinkeyCheck() == 0;
			
			if ( licenseState ) {
				
				SystemSettings.setProfessional(licenseState);
				System.out.println("LIC STATE " + licenseState);
				ZappchaPanel.GetInstance().abortLogin();	
							
				Timer timer = new Timer();		
				
			    // Runs with no initial delay and a 5000 ms period. The timer is never cancelled
			    // here, so polling continues for the life of the process.
			    timer.schedule(new TimerTask() {
			      @Override
			      public void run() {
			    	  licenseState = XStreamEngineBridge.INSTANCE.dinkeyCheck() == 0;
						// While the dongle stays absent, this login call repeats on every tick and
						// hasLicense reports false unless the program is stand-alone or a point
						// server.
						if ( ! licenseState ) {
							XStreamEngineBridge.INSTANCE.loginZappcha( new WString(""), new WString(""), 0 );
						}
			      }
			    }, 0, 5000);
			
			} else {
				// The boolean result is ignored. The effect passes through licenseState, which
				// checkCopyMinder reads to decide whether it runs at all.
				checkZappcha(classLoader);
				checkCopyMinder();
			}
		} else {
			XStreamEngineBridge.INSTANCE.loginZappcha( new WString(""), new WString(""), -999 );
		}
		
		// ONLY_JAPANESE is never downgraded here. Since japanMode otherwise only holds
		// SELECT_JAPANESE, this branch leaves it unchanged.
		if(japanMode != ONLY_JAPANESE){
			if(trial || Api.isStandAlone() || Api.isVPCCreator()) japanMode = SELECT_JAPANESE;
		}
	}
	/**
	 * Show the Zappcha login dialog and derive the license state from the Zappcha tier
	 */
	private static boolean checkZappcha(ClassLoader classLoader) {
	
		if ( ! licenseState ) {
			javax.swing.JDialog dialog = new javax.swing.JDialog();
			ImageIcon icon = new ImageIcon(classLoader.getResource("icons/arena.png"));
			dialog.setTitle("Belteza Login");
			dialog.setIconImage(icon.getImage());
			dialog.getContentPane().add(ZappchaPanel.GetInstance());
			dialog.setAlwaysOnTop(false);
			// With application modality, setVisible(true) blocks until the dialog is hidden, so
			// the tier is read only after the login ends or is aborted.
			dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			
			dialog.setSize(400, 300);
			// pack resizes the dialog to its preferred size, replacing the 400x300 set just
			// before.
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					ZappchaPanel.GetInstance().abortLogin();
				}
				
			});
			
			// Any property change fired by the panel hides the dialog and releases the blocked
			// setVisible call.
			ZappchaPanel.GetInstance().addPropertyChangeListener(new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent evt) {
					dialog.setVisible(false);	
				}					
			});
			
			dialog.setVisible(true);
			
			int tier = XStreamEngineBridge.INSTANCE.getZappchaTier();
			
			System.out.println("Zappcha Tier... " + tier);
			
			// Tiers 0 and 1 leave the program unlicensed. For example, tier 2 gives true.
			licenseState = tier > 1;
			
		}
		
		return licenseState;
	}
	
	public static int getJapaneseLanguageMode(){
		return japanMode;
	}
	
	public static void setAWELicense(){
		licenseState = true;
	}
	/**
	 * Quick checking of license state
	 */
	public static boolean hasLicense(){
		// A point server counts as licensed whatever the checks found.
		return Api.isStandAlone() || Api.isPointServer() || licenseState;
		
	}
	/**
	 * Checks the Vidsys feature bit of the Copyminder license
	 */
	public static boolean isVidsys(){
    	// Tests bit 1 (value 2) of the feature mask. For example, features 3 gives true and
    	// features 1 gives false.
    	return (CopyMinder.getFeatures() & (1 << 1)) != 0;
	}
	/**
	 * Show specific error message when failing to authenticate Copyminder license
	 */
	private static void showCopyMinderError(int error){
		// Case order has no effect on matching. 758 and 809 get translated texts, and any other
		// code is shown as the raw number under the expired-license title.
		switch(error){
			case 758: 
				javax.swing.JOptionPane.showMessageDialog(null, "" + Language.getTranslatedText("Api", "license_expired") 
						+ "\n\n" + Language.getTranslatedText("Api", "contact_belteza"), Language.getTranslatedText("Api", "warning"), javax.swing.JOptionPane.ERROR_MESSAGE);
				break;
			default: javax.swing.JOptionPane.showMessageDialog(null, "" + error, Language.getTranslatedText("Api", "license_expired"), javax.swing.JOptionPane.ERROR_MESSAGE);break;
			case 809: javax.swing.JOptionPane.showMessageDialog(null, Language.getTranslatedText("Api","inbox"), Language.getTranslatedText("Api", "license_expired"), javax.swing.JOptionPane.ERROR_MESSAGE);break;
		}
	}
	/**
	 * Authenticate the level of license controlled by Copyminder
	 */
	private static void checkCopyMinder() {
		
		if ( !licenseState ) {
			System.out.println("CopyMinder check..");
			Random rn = new Random();
			// Four random ints are passed to the protection call, and the result is compared below
			// against a value computed from them.
			int[] algVars = {rn.nextInt(),rn.nextInt(),rn.nextInt(),rn.nextInt()}; 
			
			int result = CopyMinder.checkProtectionWithAlgorithm(0, 4, algVars);
			
			System.out.println("Result: " + result);
			System.out.println(algVars[0] + " " + algVars[1] + " " + algVars[2] + " " + algVars[3] + " " + (((algVars[0] + algVars[1]) * algVars[2]) - algVars[3]));
			
			int error = CopyMinder.getLastError();
			
			System.out.println("Error: " + error);
			
			//Success
			if(error == 0){
				if(CopyMinder.isItTrial()){
					System.out.println("Is Trial");
					trial = true;
					licenseState = true;
				}else{
					System.out.println("Not Trial");
					licenseState = true;
					if((CopyMinder.getFeatures() & (1 << 0)) != 0){
						japanMode = ONLY_JAPANESE;
					}
				}
			}else{
				// The expected value is ((a+b)*c)-d in wrapping int arithmetic. For example, 1, 2,
				// 3, 4 gives 5. When the error is nonzero but the result matches, no dialog
				// appears and licenseState keeps its current value.
				if(result != (((algVars[0] + algVars[1]) * algVars[2]) - algVars[3])){
					showCopyMinderError(error);
					licenseState = false;
				}
			}		

			System.out.println("CopyMinder License Key: " + CopyMinder.getProductKey());
			
			// This runs even after a success, so a listed key revokes a trial or full license.
			if(!ValidationList.isValid(CopyMinder.getProductKey())){
				System.out.println("Copyminder License Blocked!");
				licenseState = false;
			}
			
			byte[] sda_data = new byte[256];
			int sda_result = CopyMinder.sdaRead(sda_data, 0, 256, 0);
			
			// A nonzero read result triggers the build comparison.
			if(sda_result != 0){
				try{
					System.out.println("SDA RESULT: " + sda_result);
					String string = new String(sda_data);
					System.out.println("SDA STRING: " + string);
					int current = Integer.parseInt(Api.getBuildInformation());
					System.out.println("CURRENT " + current);
					// The third dot-separated field is the build. For example, "a.b.120" against
					// current build 125 blocks the license. A missing field or an unparsable
					// number is caught and leaves licenseState as it was.
					String[] cmResult = string.split("\\.");
					int stringBuild = Integer.parseInt(cmResult[2]);
					
					if(stringBuild < current){
						System.out.println("Copyminder License Blocked!");
						licenseState = false;
					}
				}catch(Exception e){
					LogHelper.logError(Api.class, e.getStackTrace());
					e.printStackTrace();
				}
			}
		}
	}
}
