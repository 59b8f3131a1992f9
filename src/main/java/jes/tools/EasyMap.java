/*
 * HashMap with a put that returns the map itself, so several entries can be added in one chained
 * expression.
 */
package jes.tools;

import java.util.HashMap;

/**
 * 可链式放值的 Map
 */
public class EasyMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public EasyMap putValue(String key, Object value) {
		put(key, value);
		return this;
	}
}
