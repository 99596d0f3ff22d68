/*
 * Describes a runnable command that receives a CharlesContext through setContext.
 */
package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;

public interface Command extends Runnable {
   void setContext(CharlesContext context);
}
