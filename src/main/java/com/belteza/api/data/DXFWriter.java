/*
 * Exports named sets of positions as a minimal DXF file made of alternating group-code and value
 * lines. setupFile opens the ENTITIES section, and writeData adds a POINT or LINE entities for
 * each set. close ends the section and the file, so it must come last. Coordinates are transformed
 * from XYZ into the convertor's configured system before they are written.
 */
package com.belteza.api.data;

import com.belteza.api.coordinates.CoordinateConvertor;
import com.belteza.api.ui.helpers.LogHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

public class DXFWriter implements OutputWriter {

  private BufferedWriter bw;
  private final CoordinateConvertor cc = new CoordinateConvertor();

  @Override
  public boolean setupCoordinateConvertor() {
    return cc.configureConvertor();
  }
  
  @Override
  public void setupFile(File outputFile) {
    try {
      bw = new BufferedWriter(new FileWriter(outputFile));
      // Each DXF item is a group code on one line followed by its value on the next; code 0 starts
      // a record and code 2 names the section.
      bw.write("0");
      bw.write("\n");
      bw.write("SECTION");
      bw.write("\n");
      bw.write("2");
      bw.write("\n");
      bw.write("ENTITIES");
      bw.write("\n");
    } catch (IOException e) {
      // The caller learns that the export cannot run
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void close() {
    // The file is closed even when the trailer or the flush fails (a full disk), and the failure
    // reaches the caller
    try (BufferedWriter w = bw) {
      // The trailer is written only here, so a file that was never closed lacks ENDSEC and EOF.
      bw.write("0");
      bw.write("\n");
      bw.write("ENDSEC");
      bw.write("\n");
      bw.write("0");
      bw.write("\n");
      bw.write("EOF");
      bw.write("\n");
      bw.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void writeData(String name, List<Vec4> positions) {
    try{
      double[] vals = new double[positions.size() * 3];
      int pos = 0;
      for (Vec4 v: positions) {
        vals[pos] = v.x;
        vals[pos + 1] = v.y;
        vals[pos + 2] = v.z;
        pos += 3;
      }
      cc.transformValuesFromXYZ(vals);
      
      // A single position becomes a POINT on layer "0", with group codes 10, 20 and 30 carrying
      // its X, Y and Z.
      if (positions.size() == 1) {// Write point
        bw.write("0");
        bw.write("\n");
        bw.write("POINT");
        bw.write("\n");
        bw.write("8");//layer
        bw.write("\n");
        bw.write("0");
        bw.write("\n");
        bw.write("10");//X
        bw.write("\n");
        bw.write(vals[0] + "\n");
        bw.write("20");//Y
        bw.write("\n");
        bw.write(vals[1] + "\n");
        bw.write("30");//Z
        bw.write("\n");
        bw.write(vals[2] + "\n");
      }else{//Write Lines
        // n positions give n-1 LINE entities joining consecutive points. With 3 points, p is 0 and
        // then 3, so the lines read vals[0..5] and vals[3..8]. An empty list writes nothing.
        int p = 0;
        for (int i = 0; i < positions.size()-1; i++) {
          bw.write("0");
          bw.write("\n");
          bw.write("LINE");
          bw.write("\n");
          bw.write("8");//line layer
          bw.write("\n");
          bw.write("0");
          bw.write("\n");
          bw.write("10");//X start
          bw.write("\n");
          bw.write(vals[p] + "\n");
          bw.write("20");//Y start
          bw.write("\n");
          bw.write(vals[p + 1] + "\n");
          bw.write("30");//Z start
          bw.write("\n");
          bw.write(vals[p + 2] + "\n");
          bw.write("11");//X end
          bw.write("\n");
          bw.write(vals[p + 3] + "\n");
          bw.write("21");//Y end
          bw.write("\n");
          bw.write(vals[p + 4] + "\n");
          bw.write("31");//Z end
          bw.write("\n");
          bw.write(vals[p + 5] + "\n");
          // p moves by one point, not two, so each line's end point is the next line's start.
          p += 3;
        }
      }
    }catch(Exception e){
      LogHelper.logError(DXFWriter.class, e.getStackTrace());
      e.printStackTrace();
    }
    
  }
}
