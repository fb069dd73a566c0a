/*
 * Writes media files for the tests and returns the path it was given. It produces a blank PNG
 * through ImageIO, an animated GIF with a delay stored per frame in its graphic control extension,
 * and an MP4 of blank frames at 10 per second through JCodec.
 */
package org.talmevan.animatedframes;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/** Writes the media files that the tests show: a PNG, a GIF with given frame delays, an MP4. */
public final class TestMedia {

    public static Path png(Path file, int width, int height) throws IOException {
        // A new TYPE_INT_RGB image is all zeros, so the PNG is solid black at the given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
        return file;
    }

    /** Frames of width x height, each a colour of its own, with these delays in ms. */
    public static Path gif(Path file, int width, int height, long... delaysMs) throws IOException {
        // Uses the first GIF writer ImageIO offers. Writing a sequence gives one frame per delay,
        // so no delays means a GIF with no frames.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < delaysMs.length; i++) {
                BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                frame.createGraphics().setColor(Color.getHSBColor(i / 4f, 1, 1));
                frame.getGraphics().fillRect(0, 0, width, height);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                // The default metadata is edited as a tree in the GIF image format and then
                // written back with setFromTree.
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // GIF delays count hundredths of a second, so milliseconds are divided by 10 and
                // truncated. For example, 125 ms is stored as 12, which plays as 120 ms.
                control.setAttribute("delayTime", String.valueOf(delaysMs[i] / 10));
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return file;
    }

    public static Path mp4(Path file, int width, int height, int seconds) throws IOException {
        // At 10 frames per second, seconds * 10 frames make a clip of that length: 3 gives 30
        // frames.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file.toFile(), 10);
        for (int i = 0; i < seconds * 10; i++) {
            encoder.encodeNativeFrame(Picture.create(width, height, ColorSpace.RGB));
        }
        // finish completes the container. A file written without it is not a finished MP4.
        encoder.finish();
        return file;
    }
}
