package org.openjfx.xml;

import com.thoughtworks.xstream.XStream;

/**
 * XStream that only accepts the types matching the given wildcards, e.g.
 * "org.openjfx.devices.SC.ConfigFile.**".
 */
public class LodiXStream extends XStream {

	public LodiXStream(String[] allowedTypeWildcards) {
		super();
		allowTypesByWildcard(allowedTypeWildcards);
	}
}
