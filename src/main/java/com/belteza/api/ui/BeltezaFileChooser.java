/*
 * Extends the Swing file chooser so that each calling class keeps its own last folder in
 * SystemSettings, under that class and one shared key. Save dialogs add a default extension and
 * ask before overwriting a file or creating a missing folder. Each constructor ends by restoring
 * the stored folder. approveSelection first stores the folder, then for save dialogs may rename
 * the selection or prompt before the base approval runs. The All Files filter is turned off, so
 * only filters the caller adds are offered.
 */
package com.belteza.api.ui;

import com.belteza.api.SystemSettings;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Helper class for the JFileChooser. Basically to maintain folder states and extensions.
 * 
 *
 */
public class BeltezaFileChooser extends JFileChooser {
	private final String defaultExtension;
	private final Class callingClass;

	private static final String LAST_USED_FOLDER = "LastUsedFolder";

	public BeltezaFileChooser(String defaultExtension, Class callingClass){
		super();
		this.defaultExtension = defaultExtension;
		this.callingClass = callingClass;
		super.setAcceptAllFileFilterUsed(false);
		// Runs after the base constructor has set its directory, so a stored folder that still
		// exists replaces the one passed in. A missing, empty or deleted entry leaves the
		// directory unchanged.
		restoreCurrentFolder();
	}

	public BeltezaFileChooser(File file, String defaultExtension, Class callingClass){
		super(file);
		this.defaultExtension = defaultExtension;
		this.callingClass = callingClass;
		super.setAcceptAllFileFilterUsed(false);
		restoreCurrentFolder();
	}

	public BeltezaFileChooser(String currentDirectoryPath, String defaultExtension, Class callingClass){
		super(currentDirectoryPath);
		this.defaultExtension = defaultExtension;
		this.callingClass = callingClass;
		super.setAcceptAllFileFilterUsed(false);
		restoreCurrentFolder();
	}

	private void restoreCurrentFolder(){
		String result = SystemSettings.getAttribute(callingClass, LAST_USED_FOLDER);
		if(result != null && !result.isEmpty()){
			File lastFolder = new File(result);
			if(lastFolder.exists()){
				synchronized(defaultExtension){
					super.setCurrentDirectory(new File(result));
				}
			}
		}
	}

	private void saveCurrentFolder(){
		SystemSettings.setAttribute(callingClass, LAST_USED_FOLDER, super.getCurrentDirectory().getAbsolutePath());
		// A selected directory, as in a folder-only chooser, overwrites the current directory that
		// was just stored.
		if(super.getSelectedFile() != null && super.getSelectedFile().isDirectory()){
			SystemSettings.setAttribute(callingClass, LAST_USED_FOLDER, super.getSelectedFile().getAbsolutePath());
		}
	}

	private static String getExtension(String filename) {
		if (filename == null) {
			return null;
		}
		// Strips both forward and back slash paths; the extension starts at the last dot of the
		// name, so "a.tar.gz" yields ".gz" and a name with no dot yields "".
		String name = filename.substring(filename.lastIndexOf('/') + 1);
		int index = name.lastIndexOf('\\') + 1;
		// With no dot, or a dot only before the last backslash as in "a.b\\c", extensionPos is
		// below index and the extension is empty.
		int extensionPos = name.lastIndexOf('.');
		return extensionPos < index ? "" : name.substring(extensionPos);
	}

	@Override
	public void approveSelection(){
		// Saved before any prompt, so the folder is remembered even when the user then declines.
		saveCurrentFolder();

		if(getDialogType() == SAVE_DIALOG){
			File f = super.getSelectedFile();
			
			// Check to see if we are saving a file without the default extension. If so add the default extension.
			// For open dialogs, we leave the extension opened to allow the user to open any file.
			if(!f.isDirectory() && (getFileSelectionMode() == FILES_AND_DIRECTORIES || getFileSelectionMode() == FILES_ONLY)){
				String extension = getExtension(f.getAbsolutePath());
				extension = extension.toLowerCase();
				
				// Case is ignored, and a match needs defaultExtension to start with its dot, as
				// getExtension's result does. With ".txt", "notes.TXT" is kept, "notes" becomes
				// "notes.txt" and "notes.csv" becomes "notes.csv.txt".
				if(!extension.equals(defaultExtension.toLowerCase())){
					f = new File(f.getAbsolutePath() + defaultExtension);
					super.setSelectedFile(f);
				}
			}
			
			if(getFileSelectionMode() == DIRECTORIES_ONLY){
				if (!f.exists()) {
					// OK_OPTION has the same value as YES_OPTION, so Yes creates the folder and
					// approves. No, or closing the prompt, returns to the chooser, and Cancel
					// closes the chooser.
					int result = JOptionPane.showConfirmDialog(this,
							"The folder selected does not exist. Create folder?",
							"Missing folder", JOptionPane.YES_NO_CANCEL_OPTION);
					switch(result){
					case JOptionPane.OK_OPTION:
						f.mkdirs();
						super.approveSelection();
						return;
					case JOptionPane.NO_OPTION:
						return;
					case JOptionPane.CLOSED_OPTION:
						return;
					case JOptionPane.CANCEL_OPTION:
						cancelSelection();
						return;
					}
				}
			}else{
				if(f.exists() && getDialogType() == SAVE_DIALOG && !f.isDirectory()){
					// The answers work as in the folder prompt: Yes overwrites, No or closing
					// returns to the chooser, and Cancel closes it.
					int result = JOptionPane.showConfirmDialog(this,
							"The file exists, overwrite?",
							"Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
					switch(result){
					case JOptionPane.OK_OPTION:
						super.approveSelection();
						return;
					case JOptionPane.NO_OPTION:
						return;
					case JOptionPane.CLOSED_OPTION:
						return;
					case JOptionPane.CANCEL_OPTION:
						cancelSelection();
						return;
					}
				}
			}

			super.approveSelection();
		}else{
			super.approveSelection();
		}
	}

	@Override
	public int showOpenDialog(Component parent) throws HeadlessException {
		return super.showOpenDialog(parent);
	}

	@Override
	public int showSaveDialog(Component parent) throws HeadlessException {
		if(getFileSelectionMode() != JFileChooser.DIRECTORIES_ONLY){
			// Clears a name left from an earlier use. Folder-only choosers keep their selection,
			// since it names the folder.
			setSelectedFile(new File(""));	// Clear the filename field
		}
		return super.showSaveDialog(parent);
	}
}
