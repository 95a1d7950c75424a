/*
 * Swing file filter that accepts folders, and files whose names end with any of the given
 * extensions, under a fixed description.
 */
package com.belteza.api.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class OpenFileFilter extends FileFilter {

    private final String description;
    private final String[] fileExt;

    public OpenFileFilter(String extension, String description){
        fileExt = new String[1];
        fileExt[0] = extension;
        this.description = description;
    }

    public OpenFileFilter(String[] extension, String description) {
    	fileExt = extension;
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        
        for(String s : fileExt){
            // The name is lowercased but the extensions are not, so ".png" matches "A.PNG" while
            // ".PNG" matches nothing.
            if (f.getName().toLowerCase().endsWith(s))
                return true;
        }

        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
