package com.xk72.proxy.ssl;

/**
 * Identifies the current location of the SSL configuration generator.
 * 
 */
final class ConfigurationCursor {

	/**
	 * The current row in the matrix.
	 */
	public int round = 0;

	/**
	 * The step (position in the row) in the matrix.
	 */
	public int step = 0;

	/**
	 * Whether this is a reversed cursor.
	 */
	public boolean reversed = false;

	/**
	 * Creates a new cursor, starting at the specified position.
	 * 
	 * @param round
	 *            The round to start from.
	 * @param step
	 *            The step to start from.
	 * @param reversed
	 *            Whether the cursor is reversed.
	 */
	public ConfigurationCursor(final int round, final int step, final boolean reversed) {
		this.round = round;
		this.step = step;
		this.reversed = reversed;
	}

	/**
	 * Returns a copy of the current cursor.
	 * 
	 * @return Another cursor instance.
	 */
	public final ConfigurationCursor copy() {
		return new ConfigurationCursor(round, step, reversed);
	}

	/**
	 * Copies the position of the specified cursor into this one.
	 * 
	 * @param cursor
	 *            The cursor to copy from.
	 */
	public final void copyFrom(final ConfigurationCursor cursor) {
		// Copies all three fields, so the two cursors share position but are not the same object.
		round = cursor.round;
		step = cursor.step;
		reversed = cursor.reversed;
	}

	/**
	 * Advances the cursor to the next spot.
	 */
	void advance() {
		// With three protocol groups and SSLv2Hello support, the steps run (0,0) (0,1) (0,2), then
		// the same three reversed, then (1,0) forward.
		step++;

		// Wraps the step at the end of a row; when reversed passes are allowed, each row is
		// visited forward then reversed before the round grows.
		if (step == SSLSocketConfigurationGenerator.PROTOCOL_GROUPS.length) {
			step = 0;

			// A reversed pass has ended, so go back to forward and move on to the next round.
			if (reversed) {
				reversed = false;
			} else {
				// Without SSLv2Hello support, every wrap moves straight to the next round and
				// reversed stays as it was.
				if (SSLSocketConfigurationGenerator.supportsSslV2Hello) {
					reversed = true;
					return;
				}
			}

			// Reached after a reversed pass, or after any pass when SSLv2Hello is not supported.
			round++;
		}
	}
}
