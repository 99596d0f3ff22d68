/*
 * Shows bodies whose MIME type starts with "image/" and picks a decoder by exact type. ICO goes to
 * a multi-image panel, BMP goes through a BMP decoder, WebP uses an ImageIO reader that is found
 * and tested once per instance, and every other type hands its raw bytes to an image panel. A
 * decoding IOException becomes a label that shows its message. Every buildView call shares the one
 * WebP reader, so its use is locked on that reader.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ImagePanel;
import com.xk72.charles.gui.lib.MultiImagePanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.model.Transaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import net.sf.image4j.codec.bmp.BMPDecoder;
import net.sf.image4j.codec.ico.ICODecoder;

public class ImageBodyViewer extends AbstractScrollPaneTransactionViewer {
  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer");
  /**
   * Set during construction. A null value sends WebP bodies to the generic image-panel branch.
   */
  private final ImageReader webpReader = resetViewportPosition();

  /**
   * Finds a WebP image reader and checks that it can decode the bundled sample image.
   * Returns null when no working reader is available.
   */
  private ImageReader resetViewportPosition() {
    ImageReader reader;

    // Only the first registered reader is tried. If it fails on the sample, null is returned and
    // no other reader is tried.
    Iterator readers = ImageIO.getImageReadersByFormatName("webp");
    if (readers.hasNext()) {
      // Throwable is caught so that any failure during the probe, not just an IOException, leaves
      // the viewer usable with WebP turned off.
      try {
        reader = (ImageReader)readers.next();

        BufferedImage image = readImage(reader, ImageBodyViewer.class.getResourceAsStream("/sample.webp"));
        if (image != null) {
          return reader;
        }
      } catch (Throwable e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Error initialising WebP image reader", e);
        } else {
          logger.log(Level.INFO, "Error initialising WebP image reader: " + e.getMessage());
        }
      }
    }

    logger.warning("No WebP image reader initialised, WebP image viewing will not be available");
    return null;
  }

  /**
   * Reads only the first image, index 0, and closes the given stream whether or not the read
   * succeeds, so callers must not reuse that stream.
   */
  private static BufferedImage readImage(ImageReader reader, InputStream stream) throws IOException {
    try {
      reader.setInput(ImageIO.createImageInputStream(stream));
      return reader.read(0);
    } finally {
      stream.close();
    }
  }

  @Override
  public final String getTitle() {
    return "Image";
  }

  @Override
  public final ViewerContentType getContentType() {
    return ViewerContentType.IMAGE;
  }

  public static boolean isImageResponse(Transaction transaction) {
    // Location 2 has bit 0 clear, which the viewers in this package treat as the response side.
    return createView(transaction, 2);
  }

  /**
   * True only for a non-null header text that starts with "image/". For example, "image/png"
   * passes, while "text/html" or a missing type fails.
   */
  private static boolean createView(Transaction transaction, int location) {
    String mimeType = getHeaderText(transaction, location);
    if (mimeType == null) {
      return false;
    } else if (mimeType.startsWith("image/")) {
      return true;
    }
    return false;
  }

  @Override
  public final boolean acceptsTransaction(Transaction txn, int location) {
    if (createView(txn, location) && hasBody(txn, location)) {
      return true;
    }
    return false;
  }

  @Override
  public final ViewResult buildView(Transaction txn, int location) {
    String mimeType = FieldsProvider.getHeaderText(txn, location);
    byte[] bytes = getBody(txn, location);

    if ((mimeType == null) || (bytes == null)) return null;

    // These comparisons are exact and case-sensitive, so any text that differs from these literals
    // goes to the generic panel.
    if (mimeType.equals("image/x-icon")) {
      try {
        List<BufferedImage> images = ICODecoder.read(new ByteArrayInputStream(bytes));
        MultiImagePanel imagePanel = new MultiImagePanel();
        imagePanel.setImages(images);
        return new ViewResult(imagePanel);
      } catch (IOException e) {
        return createLabelResult(e.getMessage());
      }
    } else if (mimeType.equals("image/x-ms-bmp") || mimeType.equals("image/bmp")) {
      try {
        BufferedImage img = BMPDecoder.read(new ByteArrayInputStream(bytes));
        ImagePanel imagePanel = new ImagePanel();
        imagePanel.setImage(img);
        return new ViewResult(imagePanel);
      } catch (IOException e) {
        return createLabelResult(e.getMessage());
      }
    } else if (mimeType.equals("image/webp") && (webpReader != null)) {

      // The single WebP reader is shared, so its use is serialized
      try {
        synchronized(webpReader) {
          // reset clears the state left from the previous read before readImage sets the new
          // input.
          webpReader.reset();
          BufferedImage image = readImage(webpReader, new ByteArrayInputStream(bytes));
          ImagePanel panel = new ImagePanel();
          panel.setImage(image);
          return new ViewResult(panel);
        }
      } catch (IOException e) {
        return createLabelResult(e.getMessage());
      }
    } else {
      // Every other type, including "image/webp" when no reader was set up, passes its raw bytes
      // to the panel to decode.
      ImagePanel imagePanel = new ImagePanel();
      imagePanel.setImage(bytes);
      return new ViewResult(imagePanel);
    }
  }

}
