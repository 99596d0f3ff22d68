/*
 * Computes how many bits a value needs in a bit-packed field, with fixed-arity helpers that pass
 * on the largest absolute value among their arguments.
 */
package org.lanreren.util;


public final class BitMath
{
	/**
	 * Returns the number of binary digits required to represent the argument.
	 * Handles signed numbers with a bias of 1.
	 */
	public static int bitLength( boolean signed, long in_num )
	{
		long num = in_num;
		if ( num == 0 )
			return 0;

		// ceil(log2(num + 1)): for 5, log2(6) is about 2.58, giving 3 bits, or 4 once signed adds
		// a sign bit; for 8, log2(9) gives 4.
		int nBits = (int) Math.ceil( Math.log( num + 1 ) / Math.log( 2 ) );

		if ( signed )
			nBits++ ;

		// For a negative input the logarithm is undefined, and this clamp keeps the result from
		// going below zero.
		if ( nBits < 0 )
			nBits = 0;

		return nBits;
	}

	public static int bitLengthOf4( boolean signed, long a, long b, long c, long d )
	{
		// The sign bit is always counted here
		return bitLength( true, Math.max( Math.max( Math.max( Math.abs( a ), Math.abs( b ) ), Math.abs( c ) ), Math.abs( d ) ) );
	}

	private static int bitLengthOf6( boolean signed, long a, long b, long c, long d, long e, long f )
	{
		return bitLength( signed, Math.max( Math.max( Math.max( Math.max( Math.max( Math.abs( a ), Math.abs( b ) ), Math.abs( c ) ), Math.abs( d ) ), Math.abs( e ) ), Math.abs( f ) ) );
	}

	private static int bitLengthOf8( boolean signed, long a, long b, long c, long d, long e, long f, long g, long h )
	{
		return bitLength( signed, Math.max( Math.max( Math.max( Math.max( Math.max( Math.max( Math.max( Math.abs( a ), Math.abs( b ) ), Math.abs( c ) ), Math.abs( d ) ), Math.abs( e ) ), Math.abs( f ) ), Math.abs( g ) ), Math.abs( h ) ) );
	}

	private static int bitLengthOf2( boolean signed, long a, long b )
	{
		return bitLength( signed, Math.max( Math.abs( a ), Math.abs( b ) ) );
	}

}
