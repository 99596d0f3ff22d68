package com.xk72.charles.gui.transaction.viewers.rpc;

import java.util.ArrayList;

/**
 * The calls of one RPC exchange, in request order.
 */
public class RPCMethodList extends ArrayList<RpcMethod> {
}
