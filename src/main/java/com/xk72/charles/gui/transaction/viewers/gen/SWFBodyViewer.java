/*
 * Shows a Flash movie body as a two-column Name/Value tree table. acceptsTransaction takes the
 * Shockwave Flash MIME type, or failing that, a valid SWF signature in the body. buildView reads
 * the body twice: first with SwfReader for the header fields, then from a fresh stream with
 * SwfMovie to list font definition tags under a "Fonts" node. If the header read fails, the whole
 * view becomes an error label; if the font pass fails, only the fonts node is lost. The table from
 * the last build is kept in treeTable.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableRow;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.lib.BaseFlag;
import com.xk72.charles.model.Transaction;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lanreren.swf.AbstractSwfTag;
import org.lanreren.swf.DefineFont2Tag;
import org.lanreren.swf.DefineFontTag;
import org.lanreren.swf.SwfMovie;
import org.lanreren.swf.SwfReader;

public final class SWFBodyViewer
  extends AbstractScrollPaneTransactionViewer
{
  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer");
  private JTreeTable treeTable;
  /**
   * Formats the byte counts for the Length row, each font row and the fonts total.
   */
  private final BaseFlag sizeFormatter2 = new com.xk72.charles.lib.NumberFormatter();

  @Override
  public final TransactionViewer.ViewerContentType getContentType()
  {
    return TransactionViewer.ViewerContentType.SWF;
  }

  @Override
  public final String getTitle() {
    return "SWF"; }

  @Override
  public final boolean acceptsTransaction(Transaction txn, int viewerId) {
    String mimeType = FieldsProvider.getHeaderText(txn, viewerId);
    // The body stream must be non-null even when the MIME type alone would accept.
    InputStream is = getBodyStream(txn, viewerId);
    if ((mimeType == null) || (is == null)) return false;
    if (mimeType.equals("application/x-shockwave-flash")) return true;
    try {
      // A read error is treated as "not SWF" instead of being passed to the caller.
      return SwfReader.readSignature(is);
    } catch (IOException e) {
    }
    return false;
  }

  @Override
  public final ViewResult buildView(Transaction txn, int viewerId)
  {
    InputStream is;
    if ((is = getBodyStream(txn, viewerId)) != null) {
      SwfReader swfReader = new SwfReader();
      try {
        swfReader.read(is);
        is.close();
        DefaultTreeTableNode rootNode = new DefaultTreeTableNode("Root");

        // Sizes in the SWF header are in twips (1/20 pixel)
        rootNode.add(new DefaultTreeTableNode("Version", "" + swfReader.getSwfVersion()));
        rootNode.add(new DefaultTreeTableNode("Compressed", "" + swfReader.isCompressed()));
        rootNode.add(new DefaultTreeTableNode("Length", sizeFormatter2.formatSize(swfReader.getFileLength())));
        // For example, a frame width of 11000 twips is shown as 11000 / 20 = 550 pixels.
        rootNode.add(new DefaultTreeTableNode("Width", "" + swfReader.getFrameRect().getWidth() / 20L));
        rootNode.add(new DefaultTreeTableNode("Height", "" + swfReader.getFrameRect().getHeight() / 20L));
        rootNode.add(new DefaultTreeTableNode("Frame Rate", "" + swfReader.getFrameRate()));
        rootNode.add(new DefaultTreeTableNode("Frames", "" + swfReader.getFrameCount()));
        try
        {
          // A second stream is needed because the header read used up and closed the first one.
          InputStream is2 = getBodyStream(txn, viewerId);
          SwfMovie movie = new SwfMovie();
          movie.load(is2);
          is2.close();

          DefaultTreeTableNode fontsNode = new DefaultTreeTableNode("Fonts");
          List tags = movie.getTagReader().getTags();
          Iterator iterator = tags.iterator();
          // Adds up the tag lengths of both kinds of font tag to give the Fonts node its value.
          // For example, fonts of 1200 and 800 bytes show 2000.
          int fontsLength = 0;
          while (iterator.hasNext()) {
            AbstractSwfTag tag = (AbstractSwfTag)iterator.next();
            if ((tag instanceof DefineFont2Tag)) {
              DefineFont2Tag ft = (DefineFont2Tag)tag;
              DefaultTreeTableNode fontNode = new DefaultTreeTableNode(ft.getOwner(), sizeFormatter2.formatSize(tag.getLength()));
              fontNode.add(new DefaultTreeTableNode("Name", ft.getFontName()));
              fontNode.add(new DefaultTreeTableNode("Style", ft.getTagCode()));
              fontNode.add(new DefaultTreeTableNode("Flags", ft.getFlagsDescription()));
              fontNode.add(new DefaultTreeTableNode("Char Count", "" + ft.getGlyphCount()));
              fontNode.add(new DefaultTreeTableNode("Chars", new String(ft.getCodeTable())));
              // The Kerning row appears only when kerning records exist, and it shows how many,
              // such as "12 records".
              if (ft.getKerningAdjust() != null)
                fontNode.add(new DefaultTreeTableNode("Kerning", ft.getKerningAdjust().length + " records"));
              fontsNode.add(fontNode);
              fontsLength += tag.getLength();
            } else if ((tag instanceof DefineFontTag)) {
              DefineFontTag ft = (DefineFontTag)tag;
              // Plain DefineFont tags give no name here, so they show as "<Anonymous>" with only a
              // glyph count.
              DefaultTreeTableNode fontNode = new DefaultTreeTableNode("<Anonymous>", sizeFormatter2.formatSize(tag.getLength()));
              fontNode.add(new DefaultTreeTableNode("Char Count", "" + ft.getGlyphCount()));
              fontsNode.add(fontNode);
              fontsLength += tag.getLength();
            } else {
              // Other tags are skipped. They are logged only when FINER is enabled, so the message
              // string is built only then.
              if (!logger.isLoggable(Level.FINER)) continue; logger.finer("Unsupported tag: " + tag);
            }
          }

          // The fonts node is added only when at least one font tag was found.
          if (!fontsNode.isEmpty()) {
            fontsNode.setValue(sizeFormatter2.formatSize(fontsLength));
            rootNode.add(fontsNode);
          }
        } catch (EOFException e)
        {
        } catch (IOException e) {
          // An end-of-stream during the font pass is ignored silently, while other I/O errors are
          // logged. In both cases the header rows are still shown.
          logger.log(Level.WARNING, "SWFBodyViewer failed to parse SWF: " + txn + ": " + e, e);
        }

        TreeTableRow model = new TreeTableRow(rootNode);
        model.addColumn("Name");
        model.addColumn("Value");

        treeTable = new JTreeTable(model) {
          @Override
          public void doLayout() {
            // On every layout, column 0 is sized through growColumnWidth and column 1 takes the
            // remaining width, before the normal layout runs.
            ContainerUtils.growColumnWidth(this, 0, 5);
            ContainerUtils.fitColumnToRemaining(this, 1);
            super.doLayout();
          }
        };
        // Hiding the "Root" node while showing root handles makes the header rows and Fonts appear
        // as top-level entries.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.addMouseListener(new TableClickListener(1, 0));
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());

        configureTable(treeTable);
        DontShowAgainOption.setExpandedToDepth(treeTable.getTree(), true, 1);

        return new ViewResult(treeTable);
      } catch (IOException e) {
        logger.log(Level.WARNING, e.toString(), e);
        return createLabelResult(e.toString());
      }
    }
    return null;
  }
}
