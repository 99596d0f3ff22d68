/*
 * Tokenizes text for syntax highlighting with a table-driven scanner. yylex pulls characters from
 * a Reader into a growable buffer and walks a state machine built from the character-class, row,
 * transition and attribute tables. It keeps the longest accepted match and maps its state through
 * the action table to a Token type. The tables are expanded once, in the static initializer, from
 * run-length packed strings. Buffer positions, the lexical state and the character offset are
 * shared by yylex, the refill code and yytext, so yyreset must supply a reader before the first
 * yylex call.
 */
package com.xk72.util.lexar;

import de.sciss.syntaxpane.Token;
import de.sciss.syntaxpane.TokenType;
import de.sciss.syntaxpane.lexers.DefaultJFlexLexer;

import java.io.IOException;
import java.io.Reader;

public final class FlexTokenLexer extends DefaultJFlexLexer
{
	private static int YYEOF = -1;
	private static final int ZZ_BUFFERSIZE = 16384;
	/**
	 * Lexical states index ZZ_LEXSTATE: state 0 starts the machine at row 0, and the comment state
	 * 2 starts it at row 1.
	 */
	private static int STATE_INITIAL = 0;
	private static int STATE_COMMENT = 2;
	private static final int[] ZZ_LEXSTATE = { 0, 0, 1, 1 };
	private static final String ZZ_CMAP_PACKED = "";
	private static final char[] ZZ_CMAP;
	private static final int[] ZZ_ACTION;
	private static final String ZZ_ACTION_PACKED_0 = "";
	private static final int[] ZZ_ROWMAP;
	private static final String ZZ_ROWMAP_PACKED_0 = "";
	private static final int[] ZZ_TRANS;
	private static final String ZZ_TRANS_PACKED_0 = "";
	private static final int ZZ_UNKNOWN_ERROR = 0;
	private static final int ZZ_NO_MATCH = 1;
	private static final int ZZ_PUSHBACK_2BIG = 2;
	private static final String[] ZZ_ERROR_MSG;
	private static final int[] ZZ_ATTRIBUTE;
	private static final String ZZ_ATTRIBUTE_PACKED_0 = "";

	private Reader zzReader;
	private int zzState;
	private int zzLexicalState;
	/**
	 * zzStartRead marks the token start, zzMarkedPos the end of the longest accepted match,
	 * zzCurrentPos the scan position and zzEndRead the end of valid data; all index zzBuffer and
	 * shift together when it is compacted.
	 */
	private char[] zzBuffer;
	private int zzMarkedPos;
	private int zzCurrentPos;
	private int zzStartRead;
	private int zzEndRead;
	private int yyline;
	/**
	 * Offset of the current token's start in the whole input, advanced by each finished token's
	 * length.
	 */
	private int number;
	private int yycolumn;
	private boolean zzAtBOL;
	private boolean zzAtEOF;
	private boolean zzEOFDone;
	/**
	 * Set to 1 while a high surrogate read into the last buffer slot is held outside zzEndRead so
	 * a code point is never split; the next refill counts it in again.
	 */
	private int zzFinalHighSurrogate;

	private static final byte PAIR_OPEN = 1;
	private static final byte PAIR_CLOSE = -1;

	static {
		// ZZ_ERROR_MSG is indexed by the ZZ_UNKNOWN_ERROR, ZZ_NO_MATCH and ZZ_PUSHBACK_2BIG codes.
		ZZ_CMAP = unpackCharMap(ZZ_CMAP_PACKED);
		ZZ_ACTION = unpackIntPairs();
		ZZ_ROWMAP = unpackShiftedPairs();
		ZZ_TRANS = unpackDecrementedPairs();
		ZZ_ERROR_MSG = new String[] { "", "", "" };
		ZZ_ATTRIBUTE = unpackCharPairs();
	}

	private static int[] unpackIntPairs() {
		final int[] result = new int[53];
		int offset = 0;
		offset = unpackIntPairs(ZZ_ACTION_PACKED_0, offset, result);
		return result;
	}

	// Expands run-length encoded (count, value) pairs into the result array.
	private static int unpackIntPairs(final String packedValues, final int startIndex, final int[] result) {
		int len = 0;
		for (int offset = 0, total = packedValues.length(); offset < total;) {
			int count = packedValues.charAt(offset++);
			final char value = packedValues.charAt(offset++);
			// The do-while writes at least once, so a pair with count 0 still yields one entry; a
			// pair (2, 7) yields 7, 7.
			do {
				result[len++] = value;
			} while (--count > 0);
		}
		return len;
	}
	
	private static int[] unpackShiftedPairs() {
		final int[] result = new int[53];
		int offset = 0;
		offset = unpackShiftedPairs(ZZ_ROWMAP_PACKED_0, offset, result);
		return result;
	}
	
	// Each pair of chars forms one int: high 16 bits, then low 16 bits.
	private static int unpackShiftedPairs(final String packedValues, final int startIndex, final int[] result) {
		int len = 0;
		for (int offset = 0, total = packedValues.length(); offset < total;) {
			// For example, the chars 0x0001 and 0x0002 give 0x10002, that is 65538, an offset into
			// ZZ_TRANS.
			final int value = packedValues.charAt(offset++) << 16;
			result[len++] = value | packedValues.charAt(offset++);
		}
		return len;
	}

	private static int[] unpackDecrementedPairs() {
		final int[] result = new int[1517];
		int offset = 0;
		offset = unpackDecrementedPairs(ZZ_TRANS_PACKED_0, offset, result);
		return result;
	}

	// Like unpackIntPairs, but values are stored one higher than their real value.
	private static int unpackDecrementedPairs(final String packedValues, final int startIndex, final int[] result) {
		int len = 0;
		for (int offset = 0, total = packedValues.length(); offset < total;) {
			int count = packedValues.charAt(offset++);
			int value = packedValues.charAt(offset++);
			// The shift lets a stored char 0 encode -1, the no-transition marker yylex tests for;
			// a pair (3, 5) yields 4, 4, 4.
			value--;
			do {
				result[len++] = value;
			} while (--count > 0);
		}
		return len;
	}
	
	private static int[] unpackCharPairs() {
		final int[] result = new int[53];
		int offset = 0;
		offset = unpackCharPairs(ZZ_ATTRIBUTE_PACKED_0, offset, result);
		return result;
	}

	private static int unpackCharPairs(final String packedValues, final int startIndex, final int[] result) {
		int len = 0;
		for (int offset = 0, total = packedValues.length(); offset < total;) {
			int count = packedValues.charAt(offset++);
			final char value = packedValues.charAt(offset++);
			do {
				result[len++] = value;
			}
			while (--count > 0);
		}
		return len;
	}

	/**
	 * Leaves the reader null, so yyreset must supply one before yylex reads input.
	 */
	public FlexTokenLexer(){
		zzReader = null;
		zzLexicalState = 0;
		zzBuffer = new char[16384];
		zzAtEOF = false;
		zzFinalHighSurrogate = 0;
	}

	/**
	 * Counted from the start of the input given to yyreset; after tokens "ab" and "c" it reads 0,
	 * then 2.
	 */
	public final int yychar(){
		return number;
	}

	private FlexTokenLexer(final Reader zzReader){
		zzLexicalState = 0;
		zzBuffer = new char[16384];
		zzAtEOF = false;
		zzFinalHighSurrogate = 0;
		this.zzReader = zzReader;
	}

	// Expands the (count, char) pairs of the character class map over the whole code point range.
	private static char[] unpackCharMap(final String packedValues) {
		// One entry per Unicode code point up to 0x10FFFF, so yylex indexes it directly with a
		// code point; entries the pairs don't reach stay 0.
		final char[] map = new char[1114112];
		int offset = 0;
		int len = 0;
		while (offset < 208) {
			int count = packedValues.charAt(offset++);
			final char value = packedValues.charAt(offset++);
			do {
				map[len++] = value;
			} while (--count > 0);
		}
		return map;
	}

	/**
	 * Performs the same refill yylex does inline and returns true when the reader reports end of
	 * input.
	 */
	private boolean zzRefill() throws IOException{
		// Moves the unfinished token to the front, dropping consumed text and shifting every
		// position by the same amount.
		if (zzStartRead > 0) {
			zzEndRead += zzFinalHighSurrogate;
			zzFinalHighSurrogate = 0;
			System.arraycopy(zzBuffer, zzStartRead, zzBuffer, 0, zzEndRead - zzStartRead);
			zzEndRead -= zzStartRead;
			zzCurrentPos -= zzStartRead;
			zzMarkedPos -= zzStartRead;
			zzStartRead = 0;
		}
		// Doubles the buffer when one token fills it, e.g. from 16384 to 32768 chars.
		if (zzCurrentPos >= zzBuffer.length - zzFinalHighSurrogate) {
			final char[] newBuffer = new char[zzBuffer.length << 1];
			System.arraycopy(zzBuffer, 0, newBuffer, 0, zzBuffer.length);
			zzBuffer = newBuffer;
			zzEndRead += zzFinalHighSurrogate;
			zzFinalHighSurrogate = 0;
		}
		final int requested = zzBuffer.length - zzEndRead;
		int totalRead;
		// A read returning 0 for a nonzero request is treated as an error rather than retried.
		if ((totalRead = zzReader.read(zzBuffer, zzEndRead, requested)) == 0) {
			throw new IOException("");
		}
		if (totalRead > 0) {
			zzEndRead += totalRead;
			if (totalRead == requested && Character.isHighSurrogate(zzBuffer[zzEndRead - 1])) {
				--zzEndRead;
				zzFinalHighSurrogate = 1;
			}
			return false;
		}
		return true;
	}

	private void zzDoEOF() throws IOException{
		zzAtEOF = true;
		zzEndRead = zzStartRead;
		if (zzReader != null) {
			zzReader.close();
		}
	}

	public final void yyreset(final Reader reader){
		zzReader = reader;
		zzAtEOF = false;
		zzStartRead = 0;
		zzEndRead = 0;
		zzMarkedPos = 0;
		zzCurrentPos = 0;
		zzFinalHighSurrogate = 0;
		number = 0;
		zzLexicalState = 0;
		// Shrinks a buffer grown by a long token; nothing is copied because every position was
		// reset to 0.
		if (zzBuffer.length > 16384) {
			zzBuffer = new char[16384];
		}
	}

	private int getLexicalState(){
		return zzLexicalState;
	}

	private void setLexicalState(final int zzLexicalState){
		this.zzLexicalState = zzLexicalState;
	}

	public final String yytext(){
		return new String(zzBuffer, zzStartRead, zzMarkedPos - zzStartRead);
	}

	/**
	 * n counts from the current token's start, not from the buffer start.
	 */
	public final char yycharat(final int n){
		return zzBuffer[zzStartRead + n];
	}

	public final int yylength(){
		return zzMarkedPos - zzStartRead;
	}

	/**
	 * Unknown codes fall back to message 0; an Error, not an IOException, is thrown.
	 */
	private static void zzScanError(final int errorCode){
		String message;
		try {
			message = ZZ_ERROR_MSG[errorCode];
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			message = ZZ_ERROR_MSG[0];
		}
		throw new Error(message);
	}

	/**
	 * Returns the last n matched chars to the input so the next yylex call rescans them.
	 */
	private void yypushback(final int n){
		if (n > yylength()) {
			zzScanError(2);
		}
		zzMarkedPos -= n;
	}

	public final Token yylex() throws IOException{
		int zzEndReadL = zzEndRead;
		// The buffer copies are reloaded after a refill because compaction and growth replace the
		// array.
		char[] zzBufferL = zzBuffer;
		final char[] zzCMapL = FlexTokenLexer.ZZ_CMAP;
		final int[] zzTransL = FlexTokenLexer.ZZ_TRANS;
		final int[] zzRowMapL = FlexTokenLexer.ZZ_ROWMAP;
		final int[] zzAttrL = FlexTokenLexer.ZZ_ATTRIBUTE;
		while (true) {
			int zzMarkedPosL = zzMarkedPos;
			// Before a new token starts, the offset advances by the previous token's length.
			number += zzMarkedPosL - zzStartRead;
			int zzAction = -1;
			zzStartRead = zzMarkedPosL;
			zzCurrentPos = zzMarkedPosL;
			int zzCurrentPosL = zzMarkedPosL;
			zzState = FlexTokenLexer.ZZ_LEXSTATE[zzLexicalState];
			int zzAttributes = zzAttrL[zzState];
			// Bit 0x1 marks an accepting state; if the start state accepts, its action applies
			// even when no character matches.
			if ((zzAttributes & 0x1) == 0x1) {
				zzAction = zzState;
			}
			int zzInput;
			while (true) {
				if (zzCurrentPosL >= zzEndReadL) {
					if (zzAtEOF) {
						zzInput = -1;
						break;
					}
					// Positions are published to the fields before the inline refill shifts them,
					// then read back afterwards.
					zzCurrentPos = zzCurrentPosL;
					zzMarkedPos = zzMarkedPosL;
					final FlexTokenLexer flexTokenLexer = this;
					if (flexTokenLexer.zzStartRead > 0) {
						flexTokenLexer.zzEndRead += flexTokenLexer.zzFinalHighSurrogate;
						flexTokenLexer.zzFinalHighSurrogate = 0;
						System.arraycopy(flexTokenLexer.zzBuffer, flexTokenLexer.zzStartRead, flexTokenLexer.zzBuffer, 0, flexTokenLexer.zzEndRead - flexTokenLexer.zzStartRead);
						flexTokenLexer.zzEndRead -= flexTokenLexer.zzStartRead;
						flexTokenLexer.zzCurrentPos -= flexTokenLexer.zzStartRead;
						flexTokenLexer.zzMarkedPos -= flexTokenLexer.zzStartRead;
						flexTokenLexer.zzStartRead = 0;
					}
					if (flexTokenLexer.zzCurrentPos >= flexTokenLexer.zzBuffer.length - flexTokenLexer.zzFinalHighSurrogate) {
						final char[] newBuffer = new char[flexTokenLexer.zzBuffer.length << 1];
						System.arraycopy(flexTokenLexer.zzBuffer, 0, newBuffer, 0, flexTokenLexer.zzBuffer.length);
						flexTokenLexer.zzBuffer = newBuffer;
						flexTokenLexer.zzEndRead += flexTokenLexer.zzFinalHighSurrogate;
						flexTokenLexer.zzFinalHighSurrogate = 0;
					}
					final int requested = flexTokenLexer.zzBuffer.length - flexTokenLexer.zzEndRead;
					int totalRead;
					if ((totalRead = flexTokenLexer.zzReader.read(flexTokenLexer.zzBuffer, flexTokenLexer.zzEndRead, requested)) == 0) {
						throw new IOException("");
					}
					boolean eof;
					if (totalRead > 0) {
						flexTokenLexer.zzEndRead += totalRead;
						if (totalRead == requested && Character.isHighSurrogate(flexTokenLexer.zzBuffer[flexTokenLexer.zzEndRead - 1])) {
							--flexTokenLexer.zzEndRead;
							flexTokenLexer.zzFinalHighSurrogate = 1;
						}
						eof = false;
					}
					else {
						eof = true;
					}
					zzCurrentPosL = zzCurrentPos;
					zzMarkedPosL = zzMarkedPos;
					zzBufferL = zzBuffer;
					zzEndReadL = zzEndRead;
					if (eof) {
						zzInput = -1;
						break;
					}
				}
				// Reads a whole code point, combining a surrogate pair within zzEndReadL, and
				// advances by one or two chars.
				zzInput = Character.codePointAt(zzBufferL, zzCurrentPosL, zzEndReadL);
				zzCurrentPosL += Character.charCount(zzInput);
				// Row offset plus the input's character class selects the next state; -1 ends the
				// scan, keeping the last accepted match in zzAction and zzMarkedPosL.
				final int next = zzTransL[zzRowMapL[zzState] + zzCMapL[zzInput]];
				if (next == -1) {
					break;
				}
				zzState = next;
				zzAttributes = zzAttrL[zzState];
				if ((zzAttributes & 0x1) != 0x1) {
					continue;
				}
				zzAction = zzState;
				zzMarkedPosL = zzCurrentPosL;
				// Bit 0x8 means no longer match can follow, so scanning stops without reading
				// ahead.
				if ((zzAttributes & 0x8) == 0x8) {
					break;
				}
			}
			zzMarkedPos = zzMarkedPosL;
			// End of input with nothing consumed yields null, signalling that no tokens remain.
			if (zzInput == -1 && zzStartRead == zzCurrentPos) {
				zzAtEOF = true;
				switch (zzLexicalState) {
					case 2: {
						return null;
					}
					case 0: {
						return null;
					}
					default: {
						return null;
					}
					case 55:
					case 54: {
						continue;
					}
				}
			}
			else {
				// zzAction stays -1 when no state accepted, which falls to the default case and
				// raises the no-match error.
				final int action = (zzAction < 0) ? zzAction : FlexTokenLexer.ZZ_ACTION[zzAction];
				switch (action) {
					case 6: {
						// Leaves the comment state and marks the token with the PAIR_CLOSE value.
						zzLexicalState = FlexTokenLexer.STATE_INITIAL;
						return this.token(TokenType.COMMENT2, -1);
					}
					case 8: {
						// The last two matched chars belong to the next token, so this token is
						// shortened by two.
						this.yypushback(2);
						return this.token(TokenType.COMMENT);
					}
					case 7: {
						this.yypushback(1);
						return this.token(TokenType.TYPE);
					}
					case 3: {
						// Enters the comment lexical state, whose start row is 1, and marks the
						// token with the PAIR_OPEN value.
						zzLexicalState = FlexTokenLexer.STATE_COMMENT;
						return this.token(TokenType.COMMENT2, 1);
					}
					case 5: {
						return this.token(TokenType.NUMBER);
					}
					case 4: {
						return this.token(TokenType.STRING);
					}
					case 2: {
						return this.token(TokenType.KEYWORD);
					}
					// These actions emit no token; the matched text is skipped but still advances
					// the offset on the next pass.
					case 1:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16: {
						continue;
					}
					default: {
						zzScanError(1);
						continue;
					}
				}
			}
		}
	}
}
