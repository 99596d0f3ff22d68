/*
 * Text area that renders a byte array as a fixed-width hex dump. It forces each font passed to
 * setFont into the Monospaced family, keeping style and size, so the hex and character columns
 * line up.
 */
package com.xk72.charles.gui.transaction.lib;

import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.plaf.FontUIResource;

public class HexAsciiTextPane extends JTextArea
{
  public HexAsciiTextPane()
  {
    setTabSize(4);
  }

  @Override
  public void setFont(Font font)
  {
    // A FontUIResource is replaced by another FontUIResource, so a later look-and-feel update
    // still treats the font as installed by the UI and may replace it.
    if (font instanceof FontUIResource)
    {
      Font newFont = new FontUIResource("Monospaced", font.getStyle(), font.getSize());
      super.setFont(newFont);
    }
    else
    {
      Font newFont = new Font("Monospaced", font.getStyle(), font.getSize());
      super.setFont(newFont);
    }
  }

  public void clear()
  {
    this.setText("");
  }


  /**
   * Shows the bytes as a hex dump: an 8 digit offset, 16 hex bytes and the printable characters of each row.
   */
  public void setBytes(byte[] bytes)
  {
    int size = bytes.length;

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < size; i += 16)
    {
      // Each row starts at a hex offset zero-padded to eight digits, e.g. the third row begins at
      // 32 and shows 00000020.
      sb.append(padAddress(Integer.toHexString(i), 8)).append("  ");
      for (int j = 0; j < 16; j++)
      {
        if (i + j < size)
        {
          // Bytes are signed, so adding 256 maps negatives into 0..255. For example, -1 becomes
          // 255 and prints as ff, and 10 gets a leading zero and prints as 0a.
          int value = bytes[i + j];

          if (value < 0)
          {
            value += 256;
          }
          sb.append(value < 16 ? '0' + Integer.toHexString(value) : Integer.toHexString(value)).
            append(' ');
        }
        else
        {
          // Three spaces per missing byte on the last row keep the character column aligned.
          sb.append("   ");
        }
      }


      sb.append("  ");

      for (int j = 0; j < 16; j++)
      {
        if (i + j < size)
        {
          byte ch = bytes[i + j];

          // This is a signed comparison, so control characters, space and every byte of 0x80 or
          // more show as a space.
          if (ch > ' ')
          {
            sb.append((char) ch);
          }
          else
          {
            sb.append(' ');
          }
        }
        else
        {
          sb.append(' ');
        }
      }
      sb.append('\n');
    }
    super.setText(sb.toString());
  }


  private static String toHexByte(int value)
  {
    if (value < 0)
    {
      value += 256;
    }

    return value < 16 ? '0' + Integer.toHexString(value) : Integer.toHexString(value);
  }

  private static String padAddress(String address, int size)
  {
    StringBuffer sb = new StringBuffer(address);

    while (sb.length() < 8)
    {
      sb.insert(0, "0");
    }

    return sb.toString();
  }
}
