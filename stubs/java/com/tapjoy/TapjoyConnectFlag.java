package com.tapjoy;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy connect flags: the default set is empty.
 */
public class TapjoyConnectFlag {
	public static final Hashtable<String, Object> CONNECT_FLAG_DEFAULTS = new Hashtable<String, Object>();
}
