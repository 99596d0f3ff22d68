package com.xk72.proxy.ssl;

/**
 * Hash key made of two int values.
 * 
 */
final class PairKey {

	/**
	 * The left hand of the pair.
	 */
	private final int left;

	/**
	 * The right hand of the pair.
	 */
	private final int right;

	/**
	 * Creates a new key from the left and right hand values.
	 * 
	 * @param left
	 *            The left hand.
	 * @param right
	 *            The right hand.
	 */
	public PairKey(final int left, final int right) {
		this.left = left;
		this.right = right;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int hashCode() {
		// Equal left and right values always give equal hashes, as equals requires; (0, 1) gives
		// 31 * 31 + 1 = 962, while (1, 0) gives 31 * 32 = 992, so order matters.
		return 31 * (31 + left) + right;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean equals(final Object object) {
		// instanceof is false for null, so a null argument returns false without a cast.
		if (object instanceof PairKey) {
			return left == ((PairKey) object).left
					&& right == ((PairKey) object).right;
		}

		return false;
	}
}
