/*
 * Parses line-based plain-text validator output into the inherited error and warning lists. Each
 * line holds a file part, optionally in double quotes, then a colon, an optional position, ": "
 * with a type word, and ": " with the message text. The first malformed line throws
 * ValidatorException, and messages already added stay in the lists.
 */
package com.xk72.charles.validator;

import java.net.URL;

public final class TextResultParser extends ResultParser {
    @Override
    public final void parse(URL base, String validationResult) throws ValidatorException {
        // Empty input yields no messages. split drops trailing empty strings, so a final newline
        // is harmless, but a blank line in the middle has no colon and throws.
        if (validationResult.length() == 0) {
            return;
        }
        for (String line : validationResult.split("\n")) {
            ValidatorMessage message;
            int colonIndex;
            // A quoted file part may itself contain colons, so the separator is taken as the
            // character right after the closing quote, which must be a colon.
            if (line.startsWith("\"")) {
                int secondQuoteIndex = line.indexOf('"', 1);
                if (secondQuoteIndex == -1) {
                    throw new ValidatorException("Invalid line (no closing quote): " + line);
                }
                if (secondQuoteIndex + 1 >= line.length() || line.charAt(secondQuoteIndex + 1) != ':') {
                    throw new ValidatorException("Invalid line (no separator after quote); " + line);
                }
                colonIndex = secondQuoteIndex + 1;
            } else {
                colonIndex = line.indexOf(':');
                if (colonIndex == -1) {
                    throw new ValidatorException("Invalid line (no separators): " + line);
                }
            }
            // The first ": " from the file separator on marks the type. If it is the same colon as
            // the file separator, the line has no position.
            int messageTypeIndex = line.indexOf(": ", colonIndex);
            if (messageTypeIndex == -1) {
                throw new ValidatorException("Invalid line (no type): " + line);
            }
            int messageIndex = line.indexOf(": ", messageTypeIndex + 2);
            if (messageIndex == -1) {
                throw new ValidatorException("Invalid line (no message): " + line);
            }
            // The type is the first word before any space: "error" and "non-document-error" become
            // errors, and every other word becomes a warning.
            String lineNColumn = line.substring(messageTypeIndex + 2, messageIndex);
            int messageTypeEndIndex = lineNColumn.indexOf(' ');
            String messageType = lineNColumn.substring(0, messageTypeEndIndex != -1 ? messageTypeEndIndex : lineNColumn.length());
            if ("error".equals(messageType) || "non-document-error".equals(messageType)) {
                message = new ValidatorMessage(ValidatorMessage.Type.ERROR);
            } else {
                message = new ValidatorMessage(ValidatorMessage.Type.WARNING);
            }
            // Worked example: in "\"a.html\":12.5-12.10: error: Bad tag" the position "12.5-12.10"
            // has '-' at 4 and '.' at 2, so line is 12 and col is 5. For "7", line is 7 and no
            // column is set.
            if (colonIndex != messageTypeIndex) {
                String lineColumn = line.substring(colonIndex + 1, messageTypeIndex);
                int ln = lineColumn.indexOf('-');
                if (ln == -1) {
                    ln = lineColumn.length();
                }
                int col = lineColumn.indexOf('.');
                if (col == -1 || col >= ln) {
                    message.setLine(new Integer(lineColumn.substring(0, ln)));
                } else {
                    message.setLine(new Integer(lineColumn.substring(0, col)));
                    message.setCol(new Integer(lineColumn.substring(col + 1, ln)));
                }
            }
            message.setMessage(line.substring(messageIndex + 2));
            if (message.getType() == ValidatorMessage.Type.ERROR) {
                errors.add(message);
            } else {
                warnings.add(message);
            }
        }
    }
}
