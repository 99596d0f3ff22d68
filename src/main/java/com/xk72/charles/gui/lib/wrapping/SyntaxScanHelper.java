/*
 * Drives a shared XML syntax scanner forward to a requested offset, restarting it from an earlier
 * point in the text whenever it has been marked invalid. The restart point is the last '>' before
 * the offset, moved back before any CDATA section or comment still open there, so scanning does
 * not begin inside one.
 */
package com.xk72.charles.gui.lib.wrapping;

import java.io.IOException;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.bounce.text.SyntaxHighlightingScanner;

final class SyntaxScanHelper {
    public static void scanTo (SyntaxHighlightingScanner scanner, Document doc, int pos, int length) {
        // An IOException from the scanner leaves it wherever it stopped.
        try {
            if (!scanner.isValid()) {
                // Rescanning from a tag end rather than from pos keeps the scanner's state right
                // for constructs that span pos.
                int offset = findSafeRestartOffset(doc, pos);
                scanner.setRange(offset, length);
                scanner.setValid(true);
            }

            int previousOffset = scanner.getEndOffset();

            while ((scanner.getEndOffset() <= pos) && (length > scanner.getEndOffset())) {
                scanner.scan();

                // An error token that did not move the end offset would make the loop repeat
                // forever, so scanning stops there.
                if (scanner.isError() && previousOffset == scanner.getEndOffset()) {
                    break;
                }
                previousOffset = scanner.getEndOffset();
            }
        } catch (IOException e) {
            // Ignored.
        }
    }

    /**
     * Finds an offset before pos from which scanning can restart, stepping back
     * past an unclosed CDATA section or comment.
     */
    private static int findSafeRestartOffset(Document doc, int pos) {
        int restartPoint = 0;

        if (pos > 0) {
            try {
                String previousString = doc.getText(0, pos);
                int lastStartCDataIndex = previousString.lastIndexOf("<![CDATA[");
                int lastEndCDataIndex = previousString.lastIndexOf("]]>");

                // Example: the text "<a><![CDATA[x" with pos 13 has its CDATA start at 3 and no
                // "]]>", so the restart is the '>' at 2.
                if ((lastStartCDataIndex > 0) && (lastStartCDataIndex > lastEndCDataIndex)) {
                    restartPoint = previousString.lastIndexOf(">", lastStartCDataIndex);
                } else {
                    int lastStartCommentIndex = previousString.lastIndexOf("<!--");
                    int lastEndCommentIndex = previousString.lastIndexOf("-->");

                    if ((lastStartCommentIndex > 0) && (lastStartCommentIndex > lastEndCommentIndex)) {
                        restartPoint = previousString.lastIndexOf(">", lastStartCommentIndex);
                    } else {
                        restartPoint = previousString.lastIndexOf(">");
                    }
                }

                if (restartPoint == -1) {
                    restartPoint = 0;
                }

            } catch (BadLocationException e) {
                // Ignored.
            }
        }

        return restartPoint;
    }
}
