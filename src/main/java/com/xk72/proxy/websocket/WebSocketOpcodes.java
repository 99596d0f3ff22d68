/*
 * Names WebSocket frame opcodes for display, and tells control opcodes apart from data ones.
 */
package com.xk72.proxy.websocket;

public final class WebSocketOpcodes {

	private static int
			CONTINUATION = 0,
			TEXT = 1,
			BINARY = 2,
			CLOSE = 8,
			PING = 9,
			PONG = 10;

	public static boolean isControl(int opcode) {
		// Control opcodes have bit 8 set, so 8 to 15 are control and 0 to 7 are data; for example
		// 9 & 8 = 8, so ping is control.
		return (opcode & 0x8) != 0;
	}

	private static String opcodeName(int opcode) {
		switch (opcode) {
			case 0:
				return "Continuation";
			case 1:
				return "Text";
			case 2:
				return "Binary";
			case 8:
				return "Close";
			case 9:
				return "Ping";
			case 10:
				return "Pong";
			default:
				// Unknown codes are labelled by the control test: 3 gives "Unrecognised
				// Non-control" and 11 gives "Unrecognised Control".
				if (isControl(opcode)) {
					return "Unrecognised Control";
				} else {
					return "Unrecognised Non-control";
				}
		}
	}

}
