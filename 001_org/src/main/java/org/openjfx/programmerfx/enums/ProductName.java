/*
 * Assigns each product a numeric code between 0x01 and 0xFF, written partly in hex and partly in
 * decimal; getValue returns it.
 */
package org.openjfx.programmerfx.enums;

public enum ProductName {

	LODI_8_GBM(0x31),
	LODI_RM_16(0x32),
	LODI_CARIR8(0x33),
	LODI_8_GBM_P(0x34),
	LODI_8_GBM_168(0x35),
	LODI_8_GBM_BUS(0x36),
	LODI_8_GBM_TRACK(0x37),
	LODI_8_GBM_P_V2(0x38),
	LODI_RM_16_STM32(0x39),

	LODI_REKTOR(0x01),
	LODI_RAILSPEED(0x02),
	LODI_BOOSTER(0x03),
	LODI_TRAINSPEED(0x05),
	LODI_BOOSTER10A(0x06),
	LODI_BOOSTER10APLUS(0x07),
	/**
	 * Decimal 35 is 0x23, which places this code away from the 0x31 to 0x39 group above.
	 */
	LODI_BOOSTER_328(35),
	LODI_SHIFT_COMMANDER(0x09),
	LODI_S88_COMMANDER(0x0A),
	LODI_DMX_INTERFACE(0x0B),
	LODI_WS28_INTERFACE(0x0C),
    /**
     * Decimal 16 is 0x10, and 19 and 26 below are 0x13 and 0x1A.
     */
    LODI_CV_PROGRAMMER(16),

	LODI_REKTORLX(0x11),
	LODI_CON(19),

	LODI_S88_COMMLX(26),
	LODI_GENERIC(0xFF);

	private final int value;

	ProductName(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
