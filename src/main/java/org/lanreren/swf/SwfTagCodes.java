/*
 * Integer codes for SWF tag types, matched against the 10-bit code TagReader takes from each tag
 * header, so every value here lies between 0 and 1023. Several values carry more than one name,
 * and Java rejects two case labels with the same value in one switch, so a switch can use only one
 * name per value. TagReader and the two factories refer to DefineFont, DefineFont2, DefineFont3
 * and NullTag.
 */
package org.lanreren.swf;

/**
 * This interface contains symbolic constants for SWF tag codes.
 * Some of these constants are not yet used.
 */
public interface SwfTagCodes
{
    /**
     * Shares 1 with SwfTag1.
     */
    public final static int ShowFrame = 1;
    /**
     * Shares 8 with DefineBitsJpeg and SwfTag8.
     */
    public final static int JpegTables = 8;
    /**
     * Shares 0 with NullTag, the code on which TagReader stops.
     */
    public final static int End = 0;
    public final static int SwfTag1 = 1;
    public final static int DefineShape = 2;
    public final static int PlaceObject = 4;
    public final static int RemoveObject = 5;
    public final static int DefineBits = 6;
    public final static int DefineButton = 7;
    public final static int DefineBitsJpeg = 8;
    public final static int SetBackgroundColor = 9;
    /**
     * Both factories map this code to DefineFontTag; SwfTag10 has the same value.
     */
    public final static int DefineFont = 10;
    public final static int DefineText = 11;
    public final static int DoAction = 12;
    public final static int DefineFontInfo = 13;
    public final static int DefineSound = 14;
    public final static int StartSound = 15;

    /**
     * No descriptive constant here has the value 16; SwfTag16 below does.
     */
    public final static int DefineButtonSound = 17;
    public final static int SoundStreamHead = 18;
    public final static int SoundStreamBlock = 19;
    public final static int DefineBitsLossless = 20;
    public final static int DefineBitsJpeg2 = 21;
    public final static int DefineShape2 = 22;
    public final static int DefineButtonCxform = 23;
    public final static int Protect = 24;

    public final static int PlaceObject2 = 26;

    public final static int RemoveObject2 = 28;

    public final static int DefineShape3 = 32;
    public final static int DefineText2 = 33;
    public final static int DefineButton2 = 34;
    public final static int DefineBitsJpeg3 = 35;
    public final static int DefineBitsLossless2 = 36;
    public final static int DefineEditText = 37;

    public final static int DefineSprite = 39;
    public final static int NameCharacter = 40;
    public final static int ProductInfo = 41;
    public final static int DefineTextFormat = 42;
    public final static int FrameLabel = 43;

    public final static int SoundStreamHead2 = 45;
    public final static int DefineMorphShape = 46;
    public final static int GenerateFrame = 47;
    /**
     * Both factories map this code to DefineFont2Tag; SwfTag48 shares the value.
     */
    public final static int DefineFont2 = 48;
    public final static int TemplateCommand = 49;
    public final static int GenerateTemplate = 50;
    public final static int ExternalFont = 51;

    public final static int DefineVideoStream = 60;
    public final static int VideoFrame = 61;
    /**
     * Mapped to DefineFont3Tag, which parses like DefineFont2Tag; SwfTag75 shares the value.
     */
    public final static int DefineFont3 = 75;
    /**
     * Values from 128 upward still fit in the 10-bit code field.
     */
    public final static int ImportAssets = 128;
    /**
     * This tag denotes the end of a SWF file.
     **/
    public final static int NullTag = 0;
    public final static int ExportAssets = 129;
    public final static int ScriptLimits = 131;

    /**
     * SwfTag4 to SwfTag9 repeat the values of PlaceObject through SetBackgroundColor.
     */
    public final static int SwfTag4 = 4;
    public final static int SwfTag5 = 5;
    public final static int SwfTag6 = 6;
    public final static int SwfTag7 = 7;
    public final static int SwfTag8 = 8;
    public final static int SwfTag9 = 9;

    /**
     * 138 to 140 have no other name in this interface.
     */
    public final static int SwfTag138 = 138;
    public final static int SwfTag139 = 139;
    public final static int SwfTag140 = 140;

    /**
     * Shares 10 with DefineFont.
     */
    public final static int SwfTag10 = 10;

    public final static int SwfTag11 = 11;
    public final static int SwfTag12 = 12;
    public final static int SwfTag13 = 13;
    public final static int SwfTag14 = 14;
    public final static int SwfTag15 = 15;
    public final static int SwfTag16 = 16;
    public final static int SwfTag17 = 17;
    public final static int SwfTag18 = 18;
    public final static int SwfTag19 = 19;
    public final static int SwfTag20 = 20;
    /**
     * Listed between SwfTag20 and SwfTag21; the order of this list has no effect on any value.
     */
    public final static int SwfTag33 = 33;
    public final static int SwfTag21 = 21;
    public final static int SwfTag150 = 150;
    public final static int SwfTag23 = 23;
    public final static int SwfTag24 = 24;
    public final static int SwfTag153 = 153;

    public final static int SwfTag157 = 157;
    public final static int SwfTag158 = 158;
    public final static int SwfTag28 = 28;
    public final static int SwfTag29 = 29;
    public final static int SwfTag154 = 154;
    public final static int SwfTag159 = 159;
    public final static int SwfTag32 = 32;
    public final static int SwfTag34 = 34;
    public final static int SwfTag35 = 35;
    public final static int SwfTag36 = 36;
    public final static int SwfTag37 = 37;
    /**
     * 38 has no descriptive name in this interface.
     */
    public final static int SwfTag38 = 38;
    public final static int SwfTag39 = 39;
    public final static int SwfTag40 = 40;
    public final static int SwfTag41 = 41;
    public final static int SwfTag141 = 141;
    public final static int SwfTag48 = 48;
    public final static int SwfTag49 = 49;
    public final static int SwfTag50 = 50;
    public final static int SwfTag51 = 51;
    public final static int SwfTag52 = 52;
    public final static int SwfTag53 = 53;
    public final static int SwfTag54 = 54;
    public final static int SwfTag55 = 55;
    public final static int SwfTag170 = 170;

    /**
     * Same value as VideoFrame.
     */
    public final static int SwfTag61Alt = 61;

    public final static int SwfTag82 = 82;

    public final static int SwfTag136 = 136;
    public final static int SwfTag155 = 155;
    public final static int SwfTag60 = 60;
    public final static int SwfTag65 = 65;
    public final static int SwfTag58 = 58;
    public final static int SwfTag59 = 59;
    public final static int SwfTag70 = 70;
    public final static int SwfTag73 = 73;
    public final static int SwfTag78 = 78;
    public final static int SwfTag66 = 66;
    /**
     * Same value as SwfTag66 on the line above.
     */
    public final static int SwfTag66Alt = 66;
    public final static int SwfTag83 = 83;
    public final static int SwfTag64 = 64;
    public final static int SwfTag79 = 79;
    public final static int SwfTag69 = 69;
    public final static int SwfTag148 = 148;
    public final static int SwfTag74 = 74;
    /**
     * Shares 75 with DefineFont3, so the factories turn this code into a DefineFont3Tag.
     */
    public final static int SwfTag75 = 75;
    public final static int SwfTag68 = 68;
    public final static int SwfTag71 = 71;
    public final static int SwfTag72 = 72;
    public final static int SwfTag63 = 63;
    public final static int SwfTag96 = 96;
    public final static int SwfTag99 = 99;
    public final static int SwfTag97 = 97;
    public final static int SwfTag100 = 100;
    public final static int SwfTag101 = 101;
    public final static int SwfTag98 = 98;
    public final static int SwfTag81 = 81;
    public final static int SwfTag80 = 80;
    public final static int SwfTag76 = 76;
    public final static int SwfTag62 = 62;
    public final static int SwfTag77 = 77;
    public final static int SwfTag135 = 135;

    /**
     * Same value as SwfTag20 and DefineBitsLossless.
     */
    public final static int SwfTag20Alt = 20;
}
