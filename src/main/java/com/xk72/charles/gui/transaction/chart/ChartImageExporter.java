/*
 * Saves the chart table as an image file. saveToFile renders the table with renderImage and writes
 * it in JPEG format with ImageIO, whatever filter or file extension was chosen. A write failure is
 * passed to the application context's error method instead of being thrown.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EmptyFileChooserModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

final class ChartImageExporter extends EmptyFileChooserModel {
    private ChartJTable table;

    ChartImageExporter(ChartJTable table) {
        this.table = table;
    }

    @Override
    public final void saveToFile(File file, FileFilter filter) {
        final BufferedImage image = table.renderImage();
        try {
            ImageIO.write(image, "jpg", file);
        } catch (IOException e) {
            CharlesContext.getInstance().error("Export Error", "Failed to save the exported image", e);
        }
    }
}
