/*
 * Exports named sets of positions to a comma-separated text file, one row per set. Calls run in
 * order: setupCoordinateConvertor, setupFile, writeData for each set, then close. Positions are
 * transformed from XYZ into the convertor's configured system before they are written.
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

public class CSVWriter implements OutputWriter {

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
    } catch (IOException e) {
      // The caller learns that the export cannot run
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void close() {
    // The file is closed even when the flush fails (a full disk), and the failure reaches the
    // caller
    try (BufferedWriter w = bw) {
      bw.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void writeData(String name, List<Vec4> positions) {
    try {
      // Flattens the positions into x,y,z triples so that the whole set is transformed in one
      // in-place call.
      double[] vals = new double[positions.size() * 3];
      int pos = 0;
      for (Vec4 v: positions) {
        vals[pos] = v.x;
        vals[pos + 1] = v.y;
        vals[pos + 2] = v.z;
        pos += 3;
      }
      cc.transformValuesFromXYZ(vals);
      // The name is written as given, with no quoting. For example, "A" with two points gives
      // "A,x1,y1,z1,x2,y2,z2", and an empty list gives "A,".
      bw.write(name);
      bw.write(",");
      int p = 0;
      for (int i = 0; i < positions.size(); i++) {
        if (i != 0) {
          bw.write(",");
        }
        bw.write("" + vals[p]);
        bw.write(",");
        bw.write("" + vals[p + 1]);
        bw.write(",");
        bw.write("" + vals[p + 2]);
        p += 3;
      }
      bw.write("\n");
    }catch(Exception e){
      LogHelper.logError(CSVWriter.class, e.getStackTrace());
      e.printStackTrace();
    }
  }
}
