/*
 * Decides whether a newer build has been published by fetching a small version file over HTTPS and
 * comparing its fourth dot-separated field with the running build number; any failure on the way
 * reports no update.
 */
package com.belteza.api;

import com.belteza.api.license.BeltezaLicenseChecker;

import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class VersionChecker {

    public static boolean checkVersion(){
        try {
            // A mode value of 2 skips the network fetch and reports no update.
            if (BeltezaLicenseChecker.getJapaneseLanguageMode() == 2) {
                return false;
            }

            URL website = new URL("https://www.vendor.example/downloads/software.ver");
            URLConnection connection = website.openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
            // Only the first 1024 bytes are read, in one read call; unused bytes stay zero and
            // enter the string, and trim() on the build field strips them when that field is last.
            ByteBuffer bb = ByteBuffer.allocate(1024);
            rbc.read(bb);
            rbc.close();
            bb.limit();
            bb.rewind();
            String result = new String(bb.array());
            String[] newVersion = result.split("\\.");
            String currentBuild = Api.getBuildInformation();
            // Example: a file reading 1.9.0.1200 gives 1200, and with current build 1150 the
            // method returns true; fewer than four fields or non-numeric text throws and ends in
            // false.
            int build[] = {Integer.parseInt(newVersion[3].trim()), Integer.parseInt(currentBuild)};
            if(build[0] <= build[1]){
                return false;
            } else{
                return true;
            }
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
