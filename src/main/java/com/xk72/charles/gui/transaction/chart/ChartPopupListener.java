package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.CharlesContext;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.text.TextAction;

final class ChartPopupListener extends MouseAdapter
{
    final ChartJTable table;

    ChartPopupListener(final ChartJTable jtable)
    {
        table = jtable;
    }

    /**
     * Platforms raise the popup trigger on press or on release. Both handlers check it so the menu
     * appears on either kind.
     */
    @Override
    public final void mousePressed(final MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            showPopup(e);
            e.consume();
        }
    }

    @Override
    public final void mouseReleased(final MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            showPopup(e);
            e.consume();
        }
    }

    /**
     * The menu is built fresh each time. Its actions act on the table this listener was created
     * for.
     */
    private void showPopup(final MouseEvent e)
    {
        final JPopupMenu menu = new JPopupMenu();
        menu.add(new TextAction("Export Chart...")          // i18n
        {
            public void actionPerformed(final ActionEvent e)
            {
                try
                {
                    final JFileChooser jfilechooser = new JFileChooser();
                    jfilechooser.setDialogTitle("Export Chart");
                    // Nothing is written unless the user approves the dialog. Any failure,
                    // including building the exporter, becomes an error dialog.
                    if (jfilechooser.showSaveDialog(table) == JFileChooser.APPROVE_OPTION)
                        new ChartImageExporter(table).saveToFile(jfilechooser.getSelectedFile(), jfilechooser.getFileFilter());
                } catch (final Exception ex)
                {
                    CharlesContext.getInstance().error("Exception Displaying Export Dialog", "Failed to display the export dialog", ex);
                }
            }
        });
        menu.add(new TextAction("Copy Chart")               // i18n
        {
            public void actionPerformed(final ActionEvent e)
            {
                try
                {
                    final Toolkit toolkit = Toolkit.getDefaultToolkit();
                    final Clipboard systemClipboard = toolkit.getSystemClipboard();

                    final BufferedImage image = table.renderImage();
                    // With no owner, nothing is notified when another application replaces the
                    // clipboard contents.
                    systemClipboard.setContents(new ImageTransferable(image), null);    // no owner
                } catch (final Throwable t)
                {
                    CharlesContext.getInstance().error("Copy Error", "Failed to copy an image to the clipboard", t);
                }
            }
        });
        menu.show((Component) e.getSource(), e.getX(), e.getY());
    }
}
