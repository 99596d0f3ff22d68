package com.xk72.charles.gui.transaction.viewers.rpc;

/**
 * One remote call of a SOAP, XML-RPC or JSON-RPC exchange: the method name, its parameters and
 * the result or fault from the response. The values are DOM nodes or JSON values.
 */
public class RpcMethod {
    private String name;
    /**
     * Parameters, result and fault are untyped so that both DOM nodes and JSON values fit.
     */
    private Object parameters;
    private Object result;
    private Object fault;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getParameters() {
        return parameters;
    }

    public void setParameters(Object parameters) {
        this.parameters = parameters;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getFault() {
        return fault;
    }

    public void setFault(Object fault) {
        this.fault = fault;
    }

    /**
     * The tree rows of a method show its name.
     */
    @Override
    public String toString() {
        // Returns null while no name has been set.
        return name;
    }
}
