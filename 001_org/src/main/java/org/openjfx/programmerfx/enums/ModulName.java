/*
 * Lists module names whose string value equals the constant's own name; for example, LoksModel
 * maps to "LoksModel".
 */
package org.openjfx.programmerfx.enums;

public enum ModulName {
    // @formatter:off
	root			( "root" ),
	CentralsModel	( "CentralsModel" ),
	loks			( "loks" ),
	LoksModel		( "LoksModel" );
	// @formatter:on

	private final String name;

	ModulName(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
