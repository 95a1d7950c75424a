package com.belteza.api.data.vim;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes a .vim container, big-endian (DataOutputStream):
 * "VIM1"; UTF image format ("png"/"bmp"); UTF video file name; long video length and the video
 * bytes; int frame count; per frame: UTF name, 16 doubles (matrix, row-major), then int length
 * and bytes of the colour image and of the depth image (length 0: none).
 */
public class VIMWriter
{
    public static void WriteVIMFile(File file, VIMData data) throws IOException
    {
        // videoFile must have been set; new File(null) throws NullPointerException.
        File video = new File(data.videoFile);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            // writeBytes writes the low byte of each char, so the magic takes exactly 4 bytes.
            out.writeBytes("VIM1");
            out.writeUTF(data.imageFormat);
            // Only the file name is stored; its folder is dropped.
            out.writeUTF(video.getName());
            // The length is written before the bytes, which lets a reader skip the video to reach
            // the frame count.
            out.writeLong(video.length());
            Files.copy(video.toPath(), out);
            out.writeInt(data.frames.size());
            for (VIMData.Frame frame : data.frames)
            {
                // writeUTF accepts at most 65535 encoded bytes and throws UTFDataFormatException
                // on longer names.
                out.writeUTF(frame.name());
                // The true flag asks toArray for row-major order: 16 doubles, or 128 bytes per
                // frame.
                for (double value : frame.matrix().toArray(new double[16], 0, true))
                {
                    out.writeDouble(value);
                }
                out.writeInt(frame.image().length);
                out.write(frame.image());
                out.writeInt(frame.depth().length);
                out.write(frame.depth());
            }
        }
    }
}
