/*
 * Parses a DefineFont2 body after IdentifiedSwfTag.parse has read the character id. parseNested
 * reads a flag byte, a language byte, the name and glyph count, skips the offset table and glyph
 * shapes, then reads the code table and, when the layout flag is set, the metrics and kerning
 * records. Flags from the first byte set the width of later fields, so everything is read in
 * stream order in one pass. getOwner, getTagCode and getFlagsDescription turn the stored flags
 * into text.
 */
package org.lanreren.swf;

import com.xk72.proxy.relay.ServerHandlerBase;
import org.lanreren.stream.FlvStreamReader;

import java.io.IOException;

/**
 * The DefineFont2 tag: font name, style flags, code table and,
 * optionally, layout data such as ascent, descent, leading and
 * kerning pairs.
 */
public class DefineFont2Tag extends IdentifiedSwfTag
{
    /**
     * The eight flags come from the first body byte, one bit each, in the order they are declared
     * here.
     */
    private boolean hasLayout;
    private boolean shiftJis;
    private boolean small;
    private boolean ansi;
    /**
     * wideOffsets selects 4-byte rather than 2-byte offsets; wideCodes selects 2-byte rather than
     * 1-byte codes in both the code table and the kerning records.
     */
    private boolean wideOffsets;
    private boolean wideCodes;
    private boolean italic;
    private boolean bold;
    private String fontName;
    /**
     * Number of glyphs in the font.
     **/
    private int glyphCount;

    /**
     * One character code per glyph, in glyph order; empty when the glyph count is 0.
     */
    private char[] codeTable;

    /**
     * ascent, descent and leading stay 0 unless the layout flag is set.
     */
    private int ascent;

    private int descent;

    private int leading;

    /**
     * The three kerning arrays are parallel, one entry per kerning record, and stay null when the
     * layout flag is clear.
     */
    private int kerningCount;

    private int[] kerningLeft;

    private int[] kerningRight;

    private int[] kerningAdjust;

    /**
     * Creates a DefineFont2 subtag.
     **/
    public DefineFont2Tag()
    {
        super(SwfTagCodes.DefineFont2);
    }

    private Integer getTagIdObject()
    {
        return getTagId();
    }

    /**
     * Appends the style to the font name, bold taking precedence: a bold italic font named Sans
     * gives "Sans (Bold Italic)", a plain one just "Sans".
     */
    public final String getOwner()
    {
        if (isBold() && isItalic())
        {
            return new StringBuilder().append(getFontName()).append(" (Bold Italic)").toString();
        }
        else if (isBold())
        {
            return new StringBuilder().append(getFontName()).append(" (Bold)").toString();
        }
        else if (isItalic())
        {
            return new StringBuilder().append(getFontName()).append(" (Italic)").toString();
        }
        else
        {
            return getFontName();
        }
    }

    /**
     * Same flag precedence as getOwner, returning only the style word.
     */
    public final String getTagCode()
    {
        if (isBold() && isItalic())
        {
            return "Bold Italic";
        }
        else if (isBold())
        {
            return "Bold";
        }
        else if (isItalic())
        {
            return "Italic";
        }
        else
        {
            return "Plain";
        }
    }

    private boolean isBold()
    {
        return bold;
    }

    private void setBold(boolean bold)
    {
        this.bold = bold;
    }

    private boolean isItalic()
    {
        return italic;
    }

    private void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    /**
     * With Has Layout and ANSI set the buffer holds "Has Layout, ANSI, ", trimming leaves "Has
     * Layout, ANSI," and cutting the last character gives "Has Layout, ANSI"; with none of the
     * four flags set the result is null.
     */
    public final String getFlagsDescription()
    {
        final StringBuffer result = new StringBuffer();
        if (isHasLayout()) result.append("Has Layout, ");
        if (isShiftJis()) result.append("ShiftJIS, ");
        if (isSmall()) result.append("Small, ");
        if (isAnsi()) result.append("ANSI, ");
        final String resultString = result.toString().trim();
        // Drop the trailing comma.
        if (resultString.length() > 0)
        {
            return resultString.substring(0, resultString.length() - 1);
        }
        else
        {
            return null;
        }
    }

    private boolean isSmall()
    {
        return small;
    }

    private void setSmall(final boolean small)
    {
        this.small = small;
    }

    private boolean isShiftJis()
    {
        return shiftJis;
    }

    private void setShiftJis(final boolean shiftJis)
    {
        this.shiftJis = shiftJis;
    }

    private boolean isAnsi()
    {
        return ansi;
    }

    private void setAnsi(final boolean ansi)
    {
        this.ansi = ansi;
    }

    public final String getFontName()
    {
        return fontName;
    }

    private void setFontName(final String name)
    {
        fontName = name;
    }

    /**
     * Stores the glyph count; the tag code kept by the base class is not touched.
     */
    private void setTagCode(final int glyphCount)
    {
        this.glyphCount = glyphCount;
    }

    public final int getGlyphCount()
    {
        return glyphCount;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by this tag.
     */
    public final char[] getCodeTable()
    {
        return codeTable;
    }

    private void setCodeTable(final char[] codes)
    {
        this.codeTable = codes;
    }

    /**
     * Stores the descent value.
     */
    private void setLength(final int descent)
    {
        this.descent = descent;
    }

    private int getAscent()
    {
        return ascent;
    }

    private void setAscent(final int ascent)
    {
        this.ascent = ascent;
    }

    private int getDescent()
    {
        return descent;
    }

    private int getLeading()
    {
        return leading;
    }

    private void setLeading(final int leading)
    {
        this.leading = leading;
    }

    private boolean isHasLayout()
    {
        return hasLayout;
    }

    private void setHasLayout(final boolean hasLayout)
    {
        this.hasLayout = hasLayout;
    }

    private int[] getKerningLeft()
    {
        return kerningLeft;
    }

    private int[] getKerningRight()
    {
        return kerningRight;
    }

    public final int[] getKerningAdjust()
    {
        return kerningAdjust;
    }

    /**
     * Performs the actual reading of the structures in the SWF file.
     *
     * @param in The FlvStreamReader from which to read the data.
     **/
    @Override
    protected final void parseNested(final FlvStreamReader in)
            throws IOException
    {
        hasLayout = in.readBit();
        shiftJis = in.readBit();
        small = in.readBit();
        ansi = in.readBit();
        wideOffsets = in.readBit();
        wideCodes = in.readBit();
        italic = in.readBit();
        bold = in.readBit();
        in.readU8();    /* languageCode */
        fontName = in.readString();
        glyphCount = in.readU16();

        // OFFSET TABLE

        final int[] offsets = new int[glyphCount + 1];
        // Reads glyphCount + 1 offsets, 4 bytes each with wideOffsets set and 2 bytes otherwise;
        // the last one locates the code table.
        for (int glyph = 0; glyph <= glyphCount; glyph++)
        {
            offsets[glyph] = wideOffsets ? in.readU32() :
                    in.readU16();
        }

        // CODE TABLE

        final int skipAmount = offsets[glyphCount] -
                (glyphCount + 1) *
                        (wideOffsets ? 4 : 2);
        // The last offset is counted from the start of the offset table, so subtracting the
        // table's own size leaves the glyph shape bytes; with 3 glyphs, narrow offsets and a last
        // offset of 120, the table takes 8 bytes and 112 are skipped.
        in.skip(skipAmount);

        codeTable = new char[glyphCount];
        for (int glyph = 0; glyph < glyphCount; glyph++)
        {
            // Narrow codes are 1 byte and wide codes 2 bytes; either way the value is cast to a
            // char.
            codeTable[glyph] = (char) (wideCodes ? in.readU16() : in.readU8());
        }

        // Without the layout flag the body ends after the code table.
        if (hasLayout)
        {
            // FONT ASCENT, FONT DESCENT, FONT LEADING

            ascent = in.readS16();
            descent = in.readS16();
            leading = in.readS16();

            // ADVANCE TABLE

            for (int glyph = 0; glyph < glyphCount; glyph++)
            {
                // Each glyph advance is a signed 16-bit value read only to move past it.
                in.readS16();
            }

            // BOUNDS TABLE

            for (int glyph = 0; glyph < glyphCount; glyph++)
            {
                final SwfRect range = new SwfRect();
                // Each bounds rectangle is read to advance the stream and then dropped.
                range.read(in);
            }

            // KERNING TABLE

            kerningCount = in.readU16();
            kerningLeft = new int[kerningCount];
            kerningRight = new int[kerningCount];
            kerningAdjust = new int[kerningCount];
            for (int kerning = 0; kerning < kerningCount; kerning++)
            {
                // Left and right codes use the same width as the code table, while the adjustment
                // is always a signed 16-bit value.
                kerningLeft[kerning] = wideCodes ? in.readU16() :
                        in.readU8();
                kerningRight[kerning] = wideCodes ? in.readU16() :
                        in.readU8();
                kerningAdjust[kerning] = in.readS16();
            }
        }
    }

    @Override
    public final void accept(final ServerHandlerBase visitor)
    {
    }

}
