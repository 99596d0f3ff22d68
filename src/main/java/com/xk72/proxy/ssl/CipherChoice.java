package com.xk72.proxy.ssl;

/**
 * The cipher suites offered to a server, in the order the configuration generator tries them: the
 * client's own list, the JSSE defaults, then every suite allowed.
 */
enum CipherChoice {
	/**
	 * Keep the declaration order; it is the order the choices are tried in.
	 */
	CLIENT,
	DEFAULT,
	ALL
}
