package com.xk72.charles.gui.lib;

/**
 * Generic single-method consumer that receives one value of type T.
 */
public interface ValueCallback<T>
{
    public void accept(T value);
}
