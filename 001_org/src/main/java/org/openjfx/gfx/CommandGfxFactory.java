/*
 * Maps a handler number and an aspect to the image path used to draw a command, and a handler
 * number alone to a background image path. Both paths are relative to the /org/openjfx/gfx/
 * resource folder. getCommandGfx and getBackgroundGfx first ask a device whose exact class is
 * LoDiWS28Interface for a pattern that names its own image. They fall back to their built-in
 * switch tables only when that lookup yields nothing or throws. getCommandGfxName and
 * getBackgroundGfxName wrap them: they add the folder prefix, check through MainWindow's class
 * loader that the resource exists, and substitute the question-mark image with a logged warning
 * when it does not. Every member is static and the logger is the only shared state, so calls need
 * no set order and nothing is remembered between them.
 */
package org.openjfx.gfx;

import java.net.URL;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.models.PatternModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every member is static, so callers use the class name directly and
 * nothing needs construction or setup first.
 */
public class CommandGfxFactory
{
	/**
	 * Shared by all four methods to report resources that are missing and exceptions from a device
	 * pattern lookup; it only warns, and the methods still return a path afterwards.
	 */
	private static final Logger log = LoggerFactory.getLogger(CommandGfxFactory.class);

	/**
	 * Builds the absolute classpath name for a command image and hands back either a name whose
	 * resource was found or the question-mark image. For handlerNr 1 and aspect 1 the table gives
	 * SCNodes/Weichen/WeicheR_r.svg, so the result is
	 * /org/openjfx/gfx/SCNodes/Weichen/WeicheR_r.svg when that file is on the classpath.
	 */
	public static String getCommandGfxName(int handlerNr, int aspect, DeviceObject dev)
	{
		// The prefix is added here and not in getCommandGfx, so table entries and image paths
		// stored in a device pattern are both written relative to /org/openjfx/gfx/.
		String name = "/org/openjfx/gfx/" + getCommandGfx(handlerNr, aspect, dev);

		/* if name could not be found, then display a questionmark */
		boolean notFound = true;
		// The leading slash makes Class.getResource treat the name as absolute from the classpath
		// root, so the package of MainWindow does not affect the lookup; a null URL means no such
		// resource is visible to that class loader.
		URL resourceUrl = MainWindow.class.getResource(name);
		if (resourceUrl != null)
		{
			notFound = false;
		}

		// Only presence is checked here; the file's content is not opened, so the caller gets the
		// name and loads the image itself.
		if (notFound)
		{
			log.warn(String.format("Resource (%s) not found ...", name));
			// The fallback name is returned without a lookup of its own, so the question-mark
			// image has to ship under exactly this path.
			return "/org/openjfx/gfx/SCNodes/Fragezeichen.svg";
		}
		return name;
	}

	/**
	 * Returns an image path relative to /org/openjfx/gfx/ for a handler number and its aspect. A
	 * device pattern can override the table. Otherwise handlerNr selects an inner table and aspect
	 * selects an entry in it. Each table's default takes any aspect it does not list, including
	 * negative ones, and an unknown handlerNr gives SCNodes/Fragezeichen.svg. Every branch returns
	 * a non-empty string, because a pattern entry is used only when it is non-empty.
	 */
	public static String getCommandGfx(int handlerNr, int aspect, DeviceObject dev)
	{
		/*
		 first check if we have to reroute the request to a Device object.
		 */
		if (dev != null && dev.getClass() == LoDiWS28Interface.class)
		{
			/*
			 this is a LoDi object. The LoDi object can be configured in a very special way,
			 so we have to check for special handling requests!
			 */
			LoDiWS28Interface device = (LoDiWS28Interface) dev;
			// The whole pattern lookup sits inside the try. Any exception is logged, and the
			// method falls back to the built-in tables instead of failing. This covers exceptions
			// from getPattern, from a null gfx array or null entry, and from an index past the end
			// of the array.
			try
			{
				// Working on a copy keeps the caller's aspect intact for the warning below, which
				// reports the value passed in rather than the shifted slot.
				int index = aspect;
				// Slot 0 of the pattern's gfx array serves every negative aspect, and aspect n
				// reads slot n + 1. So aspect -1 and aspect -7 both read slot 0, aspect 0 reads
				// slot 1 and aspect 3 reads slot 4.
				if ( index < 0 ) index = 0; else index += 1;
				// The pattern is found by handlerNr alone; the aspect only chooses the slot within
				// it.
				PatternModel p = device.getPattern(handlerNr);
				// A null pattern or an empty string in the slot means the pattern has no image for
				// this aspect, and the built-in table below decides instead.
				if (p != null && !p.getGfx()[index].isEmpty())
				{
					// The stored string is returned as it is, so it must be relative to
					// /org/openjfx/gfx/ like the table entries; getCommandGfxName then checks that
					// the file exists.
					return p.getGfx()[index];
				}
			}
			catch (Exception e)
			{
				// After the warning, control continues into the switch, so a pattern lookup that
				// throws still yields the table image for this handler and aspect.
				log.warn(String.format("Unable to get gfx for handlerNr (%d) and aspect (%d). Error occurred: (%s) ...", handlerNr, aspect, e.getMessage()));
			}
		}

		// Every inner switch returns from each of its branches, including its default, so no outer
		// case runs on into the next even though there are no break statements. A new outer case
		// must also return on every path, or control will run into the case that follows it.
		switch (handlerNr)
		{
			// Handlers 1 and 2 each list two aspects and name a separate file for any other aspect
			// value, such as 2 or -1.
			case 1:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Weichen/WeicheR_g.svg";

					case 1:
						return "SCNodes/Weichen/WeicheR_r.svg";

					default:
						return "SCNodes/Weichen/WeicheR_none.svg";
				}

			case 2:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Weichen/WeicheL_g.svg";

					case 1:
						return "SCNodes/Weichen/WeicheL_r.svg";

					default:
						return "SCNodes/Weichen/WeicheL_none.svg";
				}

			case 3:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Weichen/DWW_g.svg";

					case 1:
						return "SCNodes/Weichen/DWW_l.svg";

					case 2:
						return "SCNodes/Weichen/DWW_r.svg";

					default:
						return "SCNodes/Weichen/DWW_none.svg";
				}
			// Handlers 3, 4 and 5 list three or four aspects. An aspect past the last listed one,
			// such as 4 for handler 5, returns that table's own default file.
			case 4:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Weichen/EKW_G1.svg";

					case 1:
						return "SCNodes/Weichen/EKW_G2.svg";

					case 2:
						return "SCNodes/Weichen/EKW_r.svg";

					default:
						return "SCNodes/Weichen/EKW_none.svg";
				}

			case 5:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Weichen/DKW_G1.svg";

					case 1:
						return "SCNodes/Weichen/DKW_G2.svg";

					case 2:
						return "SCNodes/Weichen/DKW_l.svg";

					case 3:
						return "SCNodes/Weichen/DKW_r.svg";

					default:
						return "SCNodes/Weichen/DKW_none.svg";
				}

			// Handler 6 has its own images for aspects 0 and 1, but its default returns the same
			// file as handler 5's default.
			case 6:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Weichen/DKW2_g.svg";

					case 1:
						return "SCNodes/Weichen/DKW2_r.svg";

					default:
						return "SCNodes/Weichen/DKW_none.svg";
				}
			// For handler 7 the default is the same file as aspect 0, so only aspect 1 draws a
			// different image.
			case 7:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Weichen/Entkuppler_inaktiv.svg";

					case 1:
						return "SCNodes/Weichen/Entkuppler_aktiv.svg";

					default:
						return "SCNodes/Weichen/Entkuppler_inaktiv.svg";

				}

			// Handler 10 has no separate default image: aspect 1 gives the second image, and every
			// other value, such as 2 or -1, gives the aspect 0 image.
			case 10:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_BS_Hp0.svg";

					case 1:
						return "SCNodes/DB/DB_BS_Hp1.svg";

					default:
						return "SCNodes/DB/DB_BS_Hp0.svg";
				}

			// Handler 11 lists four aspects. Aspect 3 and the default are different files, so 3 is
			// a listed state rather than an out-of-range value.
			case 11:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_VSF_Vr0.svg";

					case 1:
						return "SCNodes/DB/DB_VSF_Vr1.svg";

					case 2:
						return "SCNodes/DB/DB_VSF_Vr2.svg";

					case 3:
						return "SCNodes/DB/DB_VSF_off.svg";

					default:
						return "SCNodes/DB/DB_VS_none.svg";
				}

			// Handlers 12 and 13 draw mostly on the same image files but number them differently.
			// Aspect 1 is HP1_Vr1 under 12 and HP1_Vr0 under 13, and the last listed aspect is 3
			// under 12 but 4 under 13. Merging the two cases would renumber the aspects of one of
			// them.
			case 12:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_BS_VSF_HP0.svg";

					case 1:
						return "SCNodes/DB/DB_BS_VSF_HP1_Vr1.svg";

					case 2:
						return "SCNodes/DB/DB_BS_VSF_HP1_Vr0.svg";

					case 3:
						return "SCNodes/DB/DB_BS_VSF_dunkel.svg";

					default:
						return "SCNodes/DB/DB_BS_VSF_none.svg";
				}

			case 13:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_BS_VSF_HP0.svg";

					case 1:
						return "SCNodes/DB/DB_BS_VSF_HP1_Vr0.svg";

					case 2:
						return "SCNodes/DB/DB_BS_VSF_HP1_Vr1.svg";

					case 3:
						return "SCNodes/DB/DB_BS_VSF_HP1_Vr2.svg";

					case 4:
						return "SCNodes/DB/DB_BS_VSF_dunkel.svg";

					default:
						return "SCNodes/DB/DB_BS_VSF_none.svg";
				}

			// Handlers 14 and 15 use the same Hp0, Hp1 and Hp2 suffixes but in different file
			// stems, and 15 adds a fourth listed aspect, 3.
			case 14:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_ES_Hp0.svg";

					case 1:
						return "SCNodes/DB/DB_ES_Hp1.svg";

					case 2:
						return "SCNodes/DB/DB_ES_Hp2.svg";

					default:
						return "SCNodes/DB/DB_ES_none.svg";
				}

			case 15:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_AS_Hp0.svg";

					case 1:
						return "SCNodes/DB/DB_AS_Hp1.svg";

					case 2:
						return "SCNodes/DB/DB_AS_Hp2.svg";

					case 3:
						return "SCNodes/DB/DB_AS_Sh1.svg";

					default:
						return "SCNodes/DB/DB_AS_none.svg";
				}

			// Handlers 16 and 17 agree on aspects 0 to 3 and on the default file, and differ from
			// aspect 4 on. For example, aspect 4 is HP2_Vr0 under 16 but HP1_Vr2 under 17, and 17
			// continues up to aspect 7.
			case 16:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_AS_VSF_HP0.svg";

					case 1:
						return "SCNodes/DB/DB_AS_VSF_HP1.svg";

					case 2:
						return "SCNodes/DB/DB_AS_VSF_HP2_Vr1.svg";

					case 3:
						return "SCNodes/DB/DB_AS_VSF_SH1.svg";

					case 4:
						return "SCNodes/DB/DB_AS_VSF_HP2_Vr0.svg";

					case 5:
						return "SCNodes/DB/DB_AS_VSF_HP1_Vr0.svg";

					default:
						return "SCNodes/DB/DB_AS_VSF_none.svg";
				}

			case 17:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_AS_VSF_HP0.svg";

					case 1:
						return "SCNodes/DB/DB_AS_VSF_HP1.svg";

					case 2:
						return "SCNodes/DB/DB_AS_VSF_HP2_Vr1.svg";

					case 3:
						return "SCNodes/DB/DB_AS_VSF_SH1.svg";

					case 4:
						return "SCNodes/DB/DB_AS_VSF_HP1_Vr2.svg";

					case 5:
						return "SCNodes/DB/DB_AS_VSF_HP2_Vr2.svg";

					case 6:
						return "SCNodes/DB/DB_AS_VSF_HP1_Vr0.svg";

					case 7:
						return "SCNodes/DB/DB_AS_VSF_HP2_Vr0.svg";

					default:
						return "SCNodes/DB/DB_AS_VSF_none.svg";
				}

			// Handler 18 lists three aspects; aspect 2 has its own file, distinct from the
			// default.
			case 18:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_SH_SH0.svg";

					case 1:
						return "SCNodes/DB/DB_SH_SH1.svg";

					case 2:
						return "SCNodes/DB/DB_SH_Dunkel.svg";

					default:
						return "SCNodes/DB/DB_SH_none.svg";
				}

			case 20:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DR/DR_VS_HP0.svg";

					case 1:
						return "SCNodes/DR/DR_VS_HP1.svg";

					default:
						return "SCNodes/DR/DR_VS_none.svg";
				}

			// Aspect 3 of handler 21 returns the same file as aspect 1, so the two aspects look
			// alike on screen while remaining different numbers.
			case 21:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DR/DR_HS_HP0.svg";

					case 1:
						return "SCNodes/DR/DR_HS_HP1.svg";

					case 2:
						return "SCNodes/DR/DR_HS_HP2.svg";

					case 3:
						return "SCNodes/DR/DR_HS_HP1.svg";

					default:
						return "SCNodes/DR/DR_HS_none.svg";
				}

			// Handlers 22 and 23 reuse files across aspects: in both, aspect 4 draws the aspect 1
			// image and aspect 5 the aspect 2 image. Handler 23 adds aspects 6 and 7, which both
			// draw the aspect 3 image.
			case 22:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DR/DR_Stripe_HP0.svg";

					case 1:
						return "SCNodes/DR/DR_Stripe_HP1.svg";

					case 2:
						return "SCNodes/DR/DR_Stripe_HP2_1.svg";

					case 3:
						return "SCNodes/DR/DR_Stripe_HP2_2.svg";

					case 4:
						return "SCNodes/DR/DR_Stripe_HP1.svg";

					case 5:
						return "SCNodes/DR/DR_Stripe_HP2_1.svg";

					default:
						return "SCNodes/DR/DR_Stripe_none.svg";
				}

			case 23:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DR/DR_Stripe_HP0.svg";

					case 1:
						return "SCNodes/DR/DR_Stripe_HP1.svg";

					case 2:
						return "SCNodes/DR/DR_Stripe_HP2_1.svg";

					case 3:
						return "SCNodes/DR/DR_Stripe_HP2_2.svg";

					case 4:
						return "SCNodes/DR/DR_Stripe_HP1.svg";

					case 5:
						return "SCNodes/DR/DR_Stripe_HP2_1.svg";

					case 6:
						return "SCNodes/DR/DR_Stripe_HP2_2.svg";

					case 7:
						return "SCNodes/DR/DR_Stripe_HP2_2.svg";

					default:
						return "SCNodes/DR/DR_Stripe_none.svg";
				}
			// Handler 24 lists seven aspects, 0 to 6, each with its own file.
			case 24:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_ES_VSF_HP0.svg";

					case 1:
						return "SCNodes/DB/DB_ES_VSF_HP1.svg";

					case 2:
						return "SCNodes/DB/DB_ES_VSF_HP2_Vr1.svg";

					case 3:
						return "SCNodes/DB/DB_ES_VSF_HP1_Vr2.svg";

					case 4:
						return "SCNodes/DB/DB_ES_VSF_HP2_Vr2.svg";

					case 5:
						return "SCNodes/DB/DB_ES_VSF_HP1_Vr0.svg";

					case 6:
						return "SCNodes/DB/DB_ES_VSF_HP2_Vr0.svg";

					default:
						return "SCNodes/DB/DB_ES_VSF_none.svg";
				}

			// Handlers 27 and 29 are stacked labels on one table, so they always show identical
			// images; the default repeats the aspect 0 file rather than naming a separate one.
			case 27:
			case 29:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_FS2_Hp0.svg";

					case 1:
						return "SCNodes/DB/DB_FS2_Hp1.svg";

					case 2:
						return "SCNodes/DB/DB_FS2_Hp2.svg";

					default:
						return "SCNodes/DB/DB_FS2_Hp0.svg";
				}

			// Handler 28 has two listed aspects and uses the aspect 0 image as its default, so
			// aspect 2, which 27 and 29 list, draws the aspect 0 image here.
			case 28:
				switch (aspect)
				{
					case 0:
						return "SCNodes/DB/DB_FS_Hp0.svg";

					case 1:
						return "SCNodes/DB/DB_FS_Hp1.svg";

					default:
						return "SCNodes/DB/DB_FS_Hp0.svg";
				}

			// Handlers 30 to 34 use files from one folder. Handlers 31 and 32 share aspects 0, 1
			// and 3 and differ at aspect 2 and in the default file; handlers 33 and 34 differ in
			// the same way.
			case 30:
				switch (aspect)
				{
					case 0:
						return "SCNodes/KS/KS_VS_HP0.svg";

					case 1:
						return "SCNodes/KS/KS_VS_HP1.svg";

					case 2:
						return "SCNodes/KS/KS_VS_HP1_2.svg";

					default:
						return "SCNodes/KS/KS_VS_none.svg";
				}

			case 31:
				switch (aspect)
				{
					case 0:
						return "SCNodes/KS/KS_ES_HP0.svg";

					case 1:
						return "SCNodes/KS/KS_ES_HP1.svg";

					case 2:
						return "SCNodes/KS/KS_ES_HP0G.svg";

					case 3:
						return "SCNodes/KS/KS_ES_HP1_1.svg";

					default:
						return "SCNodes/KS/KS_ES_none.svg";
				}

			case 32:
				switch (aspect)
				{
					case 0:
						return "SCNodes/KS/KS_ES_HP0.svg";

					case 1:
						return "SCNodes/KS/KS_ES_HP1.svg";

					case 2:
						return "SCNodes/KS/KS_ES_HP0_3.svg";

					case 3:
						return "SCNodes/KS/KS_ES_HP1_1.svg";

					default:
						return "SCNodes/KS/KS_AS_none.svg";
				}

			case 33:
				switch (aspect)
				{
					case 0:
						return "SCNodes/KS/KS_ES_ESM_HP0.svg";

					case 1:
						return "SCNodes/KS/KS_ES_ESM_HP1.svg";

					case 2:
						return "SCNodes/KS/KS_ES_ESM_Hp0_1.svg";

					case 3:
						return "SCNodes/KS/KS_ES_ESM_HP1_1.svg";

					case 4:
						return "SCNodes/KS/KS_ES_ESM_HP1_B.svg";

					default:
						return "SCNodes/KS/KS_ES_ESM_none.svg";
				}

			case 34:
				switch (aspect)
				{
					case 0:
						return "SCNodes/KS/KS_ES_ESM_HP0.svg";

					case 1:
						return "SCNodes/KS/KS_ES_ESM_HP1.svg";

					case 2:
						return "SCNodes/KS/KS_ES_ESM_Hp0_3.svg";

					case 3:
						return "SCNodes/KS/KS_ES_ESM_HP1_1.svg";

					case 4:
						return "SCNodes/KS/KS_ES_ESM_HP1_B.svg";

					default:
						return "SCNodes/KS/KS_ES_none.svg";
				}

			// Handlers 40 and 41 list four and five aspects respectively, with one file per
			// aspect.
			case 40:
				switch (aspect)
				{
					case 0:
						return "SCNodes/ÖBB/ÖBB_VS_HP0.svg";

					case 1:
						return "SCNodes/ÖBB/ÖBB_VS_Vr1.svg";

					case 2:
						return "SCNodes/ÖBB/ÖBB_VS_Vr2.svg";

					case 3:
						return "SCNodes/ÖBB/ÖBB_VS_Vr3.svg";

					default:
						return "SCNodes/ÖBB/ÖBB_VS_none.svg";
				}

			case 41:
				switch (aspect)
				{
					case 0:
						return "SCNodes/ÖBB/ÖBB_HS_HP0.svg";

					case 1:
						return "SCNodes/ÖBB/ÖBB_HS_HP1.svg";

					case 2:
						return "SCNodes/ÖBB/ÖBB_HS_HP1_1.svg";

					case 3:
						return "SCNodes/ÖBB/ÖBB_HS_HP2.svg";

					case 4:
						return "SCNodes/ÖBB/ÖBB_HS_SH1.svg";

					default:
						return "SCNodes/ÖBB/ÖBB_HS_none.svg";
				}

			// Handler 42 has the longest table here, aspects 0 to 15. Aspects 8 and 12 both return
			// the Dunkel file, and every other listed aspect names its own file. The default is
			// reached only for 16 and above or for negative values.
			case 42:
				switch (aspect)
				{
					case 0:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP0.svg";

					case 1:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP1_Vr0.svg";

					case 2:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP1_1_Vr0.svg";

					case 3:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP2_Vr0.svg";

					case 4:
						return "SCNodes/ÖBB/ÖBB_HS_VS_SH1.svg";

					case 5:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP1_Vr1.svg";

					case 6:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP1_1.svg";

					case 7:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP2_Vr1.svg";

					case 8:
						return "SCNodes/ÖBB/ÖBB_HS_VS_Dunkel.svg";

					case 9:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP1_Vr2.svg";

					case 10:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP1_1_Vr2.svg";

					case 11:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP2_Vr2.svg";

					case 12:
						return "SCNodes/ÖBB/ÖBB_HS_VS_Dunkel.svg";

					case 13:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP1_Vr3.svg";

					case 14:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP1_1_Vr3.svg";

					case 15:
						return "SCNodes/ÖBB/ÖBB_HS_VS_HP2_Vr3.svg";

					default:
						return "SCNodes/ÖBB/ÖBB_HS_VS_none.svg";

				}

			// Handlers 50 to 57 use files from one folder. The aspect numbers do not follow
			// file-name order: aspect 2 of handler 50 returns the HP3 file and aspect 3 the HP2
			// file, so the table, not the file name, fixes what each aspect shows.
			case 50:
				switch (aspect)
				{
					case 0:
						return "SCNodes/SBB/SBB_Vr4_HP0.svg";

					case 1:
						return "SCNodes/SBB/SBB_Vr4_HP1.svg";

					case 2:
						return "SCNodes/SBB/SBB_Vr4_HP3.svg";

					case 3:
						return "SCNodes/SBB/SBB_Vr4_HP2.svg";

					default:
						return "SCNodes/SBB/SBB_Vr4_none.svg";
				}
			case 51:
				switch (aspect)
				{
					case 0:
						return "SCNodes/SBB/SBB_Vr5_HP0.svg";

					case 1:
						return "SCNodes/SBB/SBB_Vr5_HP1.svg";

					case 2:
						return "SCNodes/SBB/SBB_Vr5_HP3.svg";

					case 3:
						return "SCNodes/SBB/SBB_Vr5_HP2.svg";

					case 4:
						return "SCNodes/SBB/SBB_Vr5_HP4.svg";

					case 5:
						return "SCNodes/SBB/SBB_Vr5_Dunkel.svg";

					default:
						return "SCNodes/SBB/SBB_Vr5_none.svg";
				}

			case 52:
				switch (aspect)
				{
					case 0:
						return "SCNodes/SBB/SBB_HS3_HP0.svg";

					case 1:
						return "SCNodes/SBB/SBB_HS3_HP1.svg";

					case 2:
						return "SCNodes/SBB/SBB_HS3_HP2.svg";

					default:
						return "SCNodes/SBB/SBB_HS4_none.svg";
				}

			case 53:
				switch (aspect)
				{
					case 0:
						return "SCNodes/SBB/SBB_HS4_HP0.svg";

					case 1:
						return "SCNodes/SBB/SBB_HS4_HP1.svg";

					case 2:
						return "SCNodes/SBB/SBB_HS4_HP2.svg";

					case 3:
						return "SCNodes/SBB/SBB_HS4_HP1_1.svg";

					default:
						return "SCNodes/SBB/SBB_HS4_none.svg";
				}

			// Handlers 54 and 55 share aspects 0, 1 and 5 and their default file; at aspects 2 to
			// 4 each uses its own file stem.
			case 54:
				switch (aspect)
				{
					case 0:
						return "SCNodes/SBB/SBB_HS5_HP0.svg";

					case 1:
						return "SCNodes/SBB/SBB_HS5_HP1.svg";

					case 2:
						return "SCNodes/SBB/SBB_HS51_HP1_1.svg";

					case 3:
						return "SCNodes/SBB/SBB_HS51_HP2.svg";

					case 4:
						return "SCNodes/SBB/SBB_HS51_HP3.svg";

					case 5:
						return "SCNodes/SBB/SBB_HS5_Dunkel.svg";

					default:
						return "SCNodes/SBB/SBB_HS51_none.svg";
				}

			case 55:
				switch (aspect)
				{
					case 0:
						return "SCNodes/SBB/SBB_HS5_HP0.svg";

					case 1:
						return "SCNodes/SBB/SBB_HS5_HP1.svg";

					case 2:
						return "SCNodes/SBB/SBB_HS52_HP1_1.svg";

					case 3:
						return "SCNodes/SBB/SBB_HS52_HP2.svg";

					case 4:
						return "SCNodes/SBB/SBB_HS52_HP3.svg";

					case 5:
						return "SCNodes/SBB/SBB_HS5_Dunkel.svg";

					default:
						return "SCNodes/SBB/SBB_HS51_none.svg";
				}

			case 56:
				switch (aspect)
				{
					case 0:
						return "SCNodes/SBB/SBB_HS7_HP0.svg";

					case 1:
						return "SCNodes/SBB/SBB_HS7_HP1.svg";

					case 2:
						return "SCNodes/SBB/SBB_HS7_HP2.svg";

					case 3:
						return "SCNodes/SBB/SBB_HS7_HP1_1.svg";

					case 4:
						return "SCNodes/SBB/SBB_HS7_HP1_1_1.svg";

					case 5:
						return "SCNodes/SBB/SBB_HS7_HP4.svg";

					default:
						return "SCNodes/SBB/SBB_HS7_none.svg";
				}

			case 57:
				switch (aspect)
				{
					case 0:
						return "SCNodes/SBB/SBB_HS4_Vr_HP0.svg";

					case 1:
						return "SCNodes/SBB/SBB_HS4_Vr_HP1_VR1.svg";

					case 2:
						return "SCNodes/SBB/SBB_HS4_Vr_HP2_VR1.svg";

					case 3:
						return "SCNodes/SBB/SBB_HS4_Vr_HP1_1_VR1.svg";

					case 4:
						return "SCNodes/Fragezeichen.svg";

					case 5:
						return "SCNodes/SBB/SBB_HS4_Vr_HP1_VR2.svg";

					default:
						return "SCNodes/SBB/SBB_HS4_Vr_none.svg";
				}
			// Handler 60 maps eight aspects onto five files: aspects 2 and 3 share one, 4 and 5
			// share another, and 6 reuses the aspect 1 image.
			case 60:
				switch (aspect)
				{
					case 0:
						return "SCNodes/NS/NS_HSZ_HP0.svg";

					case 1:
						return "SCNodes/NS/NS_HSZ_HP1.svg";

					case 2:
						return "SCNodes/NS/NS_HSZ_HP2.svg";

					case 3:
						return "SCNodes/NS/NS_HSZ_HP2.svg";

					case 4:
						return "SCNodes/NS/NS_HSZ_HP2_Z.svg";

					case 5:
						return "SCNodes/NS/NS_HSZ_HP2_Z.svg";

					case 6:
						return "SCNodes/NS/NS_HSZ_HP1.svg";

					case 7:
						return "SCNodes/NS/NS_HSZ_HP1_Z.svg";

					default:
						return "SCNodes/NS/NS_HSZ_none.svg";
				}

			// Handlers 70 and 71 have parallel tables with one file each for aspects 0 to 5; the
			// files for 71 carry an extra G in the name.
			case 70:
				switch (aspect)
				{
					case 0:
						return "SCNodes/NMBS/NMBS_HP0.svg";

					case 1:
						return "SCNodes/NMBS/NMBS_HP1.svg";

					case 2:
						return "SCNodes/NMBS/NMBS_HP2.svg";

					case 3:
						return "SCNodes/NMBS/NMBS_HP2_1.svg";

					case 4:
						return "SCNodes/NMBS/NMBS_HP2_2.svg";

					case 5:
						return "SCNodes/NMBS/NMBS_SH1.svg";

					default:
						return "SCNodes/NMBS/NMBS_none.svg";
				}

			case 71:
				switch (aspect)
				{
					case 0:
						return "SCNodes/NMBS/NMBS_G_HP0.svg";

					case 1:
						return "SCNodes/NMBS/NMBS_G_HP1.svg";

					case 2:
						return "SCNodes/NMBS/NMBS_G_HP2.svg";

					case 3:
						return "SCNodes/NMBS/NMBS_G_HP2_1.svg";

					case 4:
						return "SCNodes/NMBS/NMBS_G_HP2_2.svg";

					case 5:
						return "SCNodes/NMBS/NMBS_G_SH1.svg";

					default:
						return "SCNodes/NMBS/NMBS_G_none.svg";
				}

			// Handlers 100 to 113 follow one pattern. Aspects 0 to 3 give R, G, Y and Y again, so
			// aspects 2 and 3 look alike. From aspect 4 on, aspects come in G-then-Y pairs, one
			// pair per number in the folder name. Handler 100's folder ends in indicator1, so
			// aspect 4 gives G_1, aspect 5 gives Y_1 and anything else gives the off image.
			case 100:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1/BR_3_asp_indicator1_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1/BR_3_asp_indicator1_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1/BR_3_asp_indicator1_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1/BR_3_asp_indicator1_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1/BR_3_asp_indicator1_G_1.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1/BR_3_asp_indicator1_Y_1.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1/BR_3_asp_indicator1_off.svg";
				}

			case 101:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2/BR_3_asp_indicator1_2_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2/BR_3_asp_indicator1_2_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2/BR_3_asp_indicator1_2_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2/BR_3_asp_indicator1_2_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2/BR_3_asp_indicator1_2_G_2.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2/BR_3_asp_indicator1_2_Y_2.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2/BR_3_asp_indicator1_2_G_1.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2/BR_3_asp_indicator1_2_Y_1.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2/BR_3_asp_indicator1_2_off.svg";

				}

			// With several numbers in the folder name, the pairs run through 3, 2 and 1 in
			// descending order and then 4, 5 and 6 in ascending order. For handler 102, aspects 4
			// and 5 give _3, 6 and 7 give _2, and 8 and 9 give _1. Handler 103 adds 10 and 11 for
			// _4, and handler 104 adds 12 and 13 for _5.
			case 102:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_G_3.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_Y_3.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_G_2.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_Y_2.svg";

					case 8:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_G_1.svg";

					case 9:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_Y_1.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3/BR_3_asp_indicator1_2_3_off.svg";
				}

			case 103:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_G_3.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_Y_3.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_G_2.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_Y_2.svg";

					case 8:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_G_1.svg";

					case 9:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_Y_1.svg";

					case 10:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_G_4.svg";

					case 11:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_Y_4.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4/BR_3_asp_indicator1_2_3_4_off.svg";
				}

			case 104:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_G_3.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_Y_3.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_G_2.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_Y_2.svg";

					case 8:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_G_1.svg";

					case 9:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_Y_1.svg";

					case 10:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_G_4.svg";

					case 11:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_Y_4.svg";

					case 12:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_G_5.svg";

					case 13:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_Y_5.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_3_4_5/BR_3_asp_indicator1_2_3_4_5_off.svg";
				}

			// Handlers 105 to 107 have no 3 in the folder name, so their pairs run _2, _1, _4, _5,
			// _6; in handler 107, aspect 8 gives G_4 and aspect 12 gives G_6.
			case 105:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_G_2.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_Y_2.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_G_1.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_Y_1.svg";

					case 8:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_G_4.svg";

					case 9:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_Y_4.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4/BR_3_asp_indicator1_2_4_off.svg";
				}

			case 106:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_G_2.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_Y_2.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_G_1.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_Y_1.svg";

					case 8:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_G_4.svg";

					case 9:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_Y_4.svg";

					case 10:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_G_5.svg";

					case 11:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_Y_5.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5/BR_3_asp_indicator1_2_4_5_off.svg";
				}

			case 107:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_G_2.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_Y_2.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_G_1.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_Y_1.svg";

					case 8:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_G_4.svg";

					case 9:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_Y_4.svg";

					case 10:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_G_5.svg";

					case 11:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_Y_5.svg";

					case 12:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_G_6.svg";

					case 13:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_Y_6.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_2_4_5_6/BR_3_asp_indicator1_2_4_5_6_off.svg";
				}

			// Handlers 108 to 110 start their pairs with _1 and then go from _4 upward. Handlers
			// 111 to 113 start directly with _4, so in handler 111 aspect 4 already gives G_4.
			case 108:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4/BR_3_asp_indicator1_4_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4/BR_3_asp_indicator1_4_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4/BR_3_asp_indicator1_4_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4/BR_3_asp_indicator1_4_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4/BR_3_asp_indicator1_4_G_1.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4/BR_3_asp_indicator1_4_Y_1.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4/BR_3_asp_indicator1_4_G_4.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4/BR_3_asp_indicator1_4_Y_4.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4/BR_3_asp_indicator1_4_off.svg";
				}

			case 109:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_G_1.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_Y_1.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_G_4.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_Y_4.svg";

					case 8:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_G_5.svg";

					case 9:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_Y_5.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5/BR_3_asp_indicator1_4_5_off.svg";
				}

			case 110:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_G_1.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_Y_1.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_G_4.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_Y_4.svg";

					case 8:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_G_5.svg";

					case 9:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_Y_5.svg";

					case 10:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_G_6.svg";

					case 11:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_Y_6.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator1_4_5_6/BR_3_asp_indicator1_4_5_6_off.svg";
				}

			case 111:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4/BR_3_asp_indicator4_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4/BR_3_asp_indicator4_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4/BR_3_asp_indicator4_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4/BR_3_asp_indicator4_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4/BR_3_asp_indicator4_G_4.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4/BR_3_asp_indicator4_Y_4.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4/BR_3_asp_indicator4_off.svg";
				}

			case 112:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5/BR_3_asp_indicator4_5_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5/BR_3_asp_indicator4_5_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5/BR_3_asp_indicator4_5_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5/BR_3_asp_indicator4_5_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5/BR_3_asp_indicator4_5_G_4.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5/BR_3_asp_indicator4_5_Y_4.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5/BR_3_asp_indicator4_5_G_5.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5/BR_3_asp_indicator4_5_Y_5.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5/BR_3_asp_indicator4_5_off.svg";
				}

			case 113:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_R.svg";

					case 1:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_G.svg";

					case 2:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_Y.svg";

					case 3:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_Y.svg";

					case 4:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_G_4.svg";

					case 5:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_Y_4.svg";

					case 6:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_G_5.svg";

					case 7:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_Y_5.svg";

					case 8:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_G_6.svg";

					case 9:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_Y_6.svg";

					default:
						return "SCNodes/BR/BR_3/BR_3_asp_indicator4_5_6/BR_3_asp_indicator4_5_6_off.svg";
				}

			// Handlers 120 to 133 mirror 100 to 113 but have six fixed aspects instead of four: 0
			// R, 1 G, 2 Y_Y, 3 Y, 4 Y_Y, 5 Y. Their pairs therefore start at aspect 6, two later
			// than in the 100 range. For example, G_4 is aspect 10 in handler 103 but aspect 12 in
			// handler 123.
			case 120:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1/BR_4_asp_indicator1_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1/BR_4_asp_indicator1_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1/BR_4_asp_indicator1_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1/BR_4_asp_indicator1_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1/BR_4_asp_indicator1_Y_Y.svg";

					// Aspect 5 gives the Y image here, as in cases 121 to 133.
					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1/BR_4_asp_indicator1_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1/BR_4_asp_indicator1_G_1.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1/BR_4_asp_indicator1_Y_1.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1/BR_4_asp_indicator1_off.svg";
				}

			// Handler 121 gives _2 at aspects 6 and 7 and _1 at 8 and 9, the same descending order
			// as handler 101.
			case 121:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_G_2.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_Y_2.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_G_1.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_Y_1.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2/BR_4_asp_indicator1_2_off.svg";
				}

			// Handler 122 gives _3 at aspects 6 and 7, _2 at 8 and 9, and _1 at 10 and 11.
			case 122:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_G_3.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_Y_3.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_G_2.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_Y_2.svg";

					case 10:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_G_1.svg";

					case 11:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_Y_1.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3/BR_4_asp_indicator1_2_3_off.svg";
				}

			// Handler 123 extends 122 with one more pair, 12 and 13 for _4; handler 124 adds 14
			// and 15 for _5, so 124 lists aspects 0 to 15.
			case 123:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_G_3.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_Y_3.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_G_2.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_Y_2.svg";

					case 10:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_G_1.svg";

					case 11:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_Y_1.svg";

					case 12:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_G_4.svg";

					case 13:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_Y_4.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4/BR_4_asp_indicator1_2_3_4_off.svg";
				}

			case 124:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_G_3.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_Y_3.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_G_2.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_Y_2.svg";

					case 10:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_G_1.svg";

					case 11:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_Y_1.svg";

					case 12:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_G_4.svg";

					case 13:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_Y_4.svg";

					case 14:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_G_5.svg";

					case 15:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_Y_5.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_3_4_5/BR_4_asp_indicator1_2_3_4_5_off.svg";
				}

			// Handlers 125 to 127 follow 105 to 107 shifted by two aspects: in handler 127, aspect
			// 10 gives G_4 and aspects 14 and 15 give the _6 pair.
			case 125:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_G_2.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_Y_2.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_G_1.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_Y_1.svg";

					case 10:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_G_4.svg";

					case 11:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_Y_4.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4/BR_4_asp_indicator1_2_4_off.svg";
				}

			case 126:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_G_2.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_Y_2.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_G_1.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_Y_1.svg";

					case 10:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_G_4.svg";

					case 11:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_Y_4.svg";

					case 12:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_G_5.svg";

					case 13:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_Y_5.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5/BR_4_asp_indicator1_2_4_5_off.svg";
				}

			case 127:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_G_2.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_Y_2.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_G_1.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_Y_1.svg";

					case 10:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_G_4.svg";

					case 11:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_Y_4.svg";

					case 12:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_G_5.svg";

					case 13:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_Y_5.svg";

					case 14:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_G_6.svg";

					case 15:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_Y_6.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_2_4_5_6/BR_4_asp_indicator1_2_4_5_6_off.svg";
				}

			// Handlers 128 to 130 start their pairs with _1 at aspects 6 and 7; handlers 131 to
			// 133 start with _4 at aspects 6 and 7.
			case 128:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_G_1.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_Y_1.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_G_4.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_Y_4.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4/BR_4_asp_indicator1_4_off.svg";
				}

			case 129:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_G_1.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_Y_1.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_G_4.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_Y_4.svg";

					case 10:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_G_5.svg";

					case 11:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_Y_5.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5/BR_4_asp_indicator1_4_5_off.svg";
				}

			case 130:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_G_1.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_Y_1.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_G_4.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_Y_4.svg";

					case 10:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_G_5.svg";

					case 11:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_Y_5.svg";

					case 12:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_G_6.svg";

					case 13:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_Y_6.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator1_4_5_6/BR_4_asp_indicator1_4_5_6_off.svg";
				}

			case 131:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4/BR_4_asp_indicator4_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4/BR_4_asp_indicator4_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4/BR_4_asp_indicator4_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4/BR_4_asp_indicator4_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4/BR_4_asp_indicator4_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4/BR_4_asp_indicator4_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4/BR_4_asp_indicator4_G_4.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4/BR_4_asp_indicator4_Y_4.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4/BR_4_asp_indicator4_off.svg";
				}

			case 132:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_G_4.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_Y_4.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_G_5.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_Y_5.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5/BR_4_asp_indicator4_5_off.svg";
				}

			case 133:
				switch (aspect)
				{
					case 0:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_R.svg";

					case 1:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_G.svg";

					case 2:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_Y_Y.svg";

					case 3:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_Y.svg";

					case 4:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_Y_Y.svg";

					case 5:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_Y.svg";

					case 6:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_G_4.svg";

					case 7:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_Y_4.svg";

					case 8:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_G_5.svg";

					case 9:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_Y_5.svg";

					case 10:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_G_6.svg";

					case 11:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_Y_6.svg";

					default:
						return "SCNodes/BR/BR_4/BR_4_asp_indicator4_5_6/BR_4_asp_indicator4_5_6_off.svg";
				}

			// From 170 on, most handlers have two states: aspects 0 and 1 pick two images and the
			// default repeats one of them. For 170 and 171 the default is the aspect 0 image, so
			// an aspect of 2 or -1 draws the same as 0.
			case 170:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Lampe_aus.svg";

					case 1:
						return "SCNodes/Lampen/Lampe_an.svg";

					default:
						return "SCNodes/Lampen/Lampe_aus.svg";
				}

			case 171:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Flash_aus.svg";

					case 1:
						return "SCNodes/Lampen/Flash_an.svg";

					default:
						return "SCNodes/Lampen/Flash_aus.svg";
				}

			// Handlers 180 and 181 repeat the handler 170 table exactly; 182, 183 and 241 share
			// another pair of files with the same aspect 0 default.
			case 180:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Lampe_aus.svg";

					case 1:
						return "SCNodes/Lampen/Lampe_an.svg";

					default:
						return "SCNodes/Lampen/Lampe_aus.svg";
				}

			case 181:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Lampe_aus.svg";

					case 1:
						return "SCNodes/Lampen/Lampe_an.svg";

					default:
						return "SCNodes/Lampen/Lampe_aus.svg";
				}

			case 182:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Neon_aus.svg";

					case 1:
						return "SCNodes/Lampen/Neon_an.svg";

					default:
						return "SCNodes/Lampen/Neon_aus.svg";
				}

			case 183:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Neon_aus.svg";

					case 1:
						return "SCNodes/Lampen/Neon_an.svg";

					default:
						return "SCNodes/Lampen/Neon_aus.svg";
				}

			// For 184 to 188 the default is the aspect 1 image, the opposite choice from 170, so
			// any unlisted aspect draws the same as aspect 1.
			case 184:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Position/Positionslicht_aus.svg";

					case 1:
						return "SCNodes/Position/Positionslicht_an.svg";

					default:
						return "SCNodes/Position/Positionslicht_an.svg";
				}

			case 185:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Position/Positionslicht_aus.svg";

					case 1:
						return "SCNodes/Position/Positionslicht_an.svg";

					default:
						return "SCNodes/Position/Positionslicht_an.svg";
				}

			case 186:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Polizei/Blaulicht_aus.svg";

					case 1:
						return "SCNodes/Polizei/Blaulicht_an.svg";

					default:
						return "SCNodes/Polizei/Blaulicht_an.svg";
				}

			case 187:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Polizei/Blaulicht_aus.svg";

					case 1:
						return "SCNodes/Polizei/Blaulicht_an.svg";

					default:
						return "SCNodes/Polizei/Blaulicht_an.svg";
				}

			case 188:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Polizei/Blaulicht_aus.svg";

					case 1:
						return "SCNodes/Polizei/Blaulicht_an.svg";

					default:
						return "SCNodes/Polizei/Blaulicht_an.svg";
				}

			// Handlers 210 and 211 default to the aspect 0 image, while 212 to 216 default to the
			// aspect 1 image. Handlers 212, 215 and 216 share one file pair, and 213 and 214 share
			// another.
			case 210:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Schweisgerät_aus.svg";

					case 1:
						return "SCNodes/Lampen/Schweisgerät_an.svg";

					default:
						return "SCNodes/Lampen/Schweisgerät_aus.svg";
				}

			case 211:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Schweisgerät_aus.svg";

					case 1:
						return "SCNodes/Lampen/Schweisgerät_an.svg";

					default:
						return "SCNodes/Lampen/Schweisgerät_aus.svg";
				}

			case 212:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Feuer_aus.svg";

					case 1:
						return "SCNodes/Lampen/Feuer_an.svg";

					default:
						return "SCNodes/Lampen/Feuer_an.svg";
				}

			case 213:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Kerze_aus.svg";

					case 1:
						return "SCNodes/Lampen/Kerze_an.svg";

					default:
						return "SCNodes/Lampen/Kerze_an.svg";
				}

			case 214:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Kerze_aus.svg";

					case 1:
						return "SCNodes/Lampen/Kerze_an.svg";

					default:
						return "SCNodes/Lampen/Kerze_an.svg";
				}

			case 215:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Feuer_aus.svg";

					case 1:
						return "SCNodes/Lampen/Feuer_an.svg";

					default:
						return "SCNodes/Lampen/Feuer_an.svg";
				}

			case 216:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Feuer_aus.svg";

					case 1:
						return "SCNodes/Lampen/Feuer_an.svg";

					default:
						return "SCNodes/Lampen/Feuer_an.svg";
				}

			// Handler 220 lists four aspects and has a separate default file; 221 lists two.
			case 220:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Ampel/Ampel1_rot_Fgrün.svg";

					case 1:
						return "SCNodes/Ampel/Ampel1_grün_Frot.svg";

					case 2:
						return "SCNodes/Ampel/Ampel1_rot_Frot.svg";

					case 3:
						return "SCNodes/Ampel/Ampel1_Automatik.svg";

					default:
						return "SCNodes/Ampel/Ampel1_none.svg";
				}

			case 221:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Ampel/Ampel_Rot.svg";

					case 1:
						return "SCNodes/Ampel/Ampel_Grün.svg";

					default:
						return "SCNodes/Ampel/Ampel_none.svg";
				}

			// Handlers 230 and 231 default to their aspect 1 image; 240 and 241 default to their
			// aspect 0 image.
			case 230:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/PC_Monitor_aus.svg";

					case 1:
						return "SCNodes/Lampen/PC_Monitor_an.svg";

					default:
						return "SCNodes/Lampen/PC_Monitor_an.svg";
				}

			case 231:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/TV_aus.svg";

					case 1:
						return "SCNodes/Lampen/TV_an.svg";

					default:
						return "SCNodes/Lampen/TV_an.svg";
				}

			case 240:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Gaslampe_aus.svg";

					case 1:
						return "SCNodes/Lampen/Gaslampe_an.svg";

					default:
						return "SCNodes/Lampen/Gaslampe_aus.svg";
				}

			case 241:
				switch (aspect)
				{
					case 0:
						return "SCNodes/Lampen/Neon_aus.svg";

					case 1:
						return "SCNodes/Lampen/Neon_an.svg";

					default:
						return "SCNodes/Lampen/Neon_aus.svg";
				}

			// Handler 253 has only a default, so every aspect, negative ones included, returns the
			// same test image.
			case 253:
				switch (aspect)
				{
					default:
						return "SCNodes/Test.svg";
				}

			// Any handler number without a table, such as 0, 8 or 19, ends here with the
			// question-mark image; getCommandGfxName still prefixes and looks up this path.
			default:
				/* questionmark */
				return "SCNodes/Fragezeichen.svg";

		}
	}

	/**
	 * Background counterpart of getCommandGfxName. It applies the same prefix, the same existence
	 * check through MainWindow's class loader and the same question-mark fallback, but the image
	 * depends only on the handler number.
	 */
	public static String getBackgroundGfxName(int handlerNr, DeviceObject dev)
	{
		String name = "/org/openjfx/gfx/" + getBackgroundGfx(handlerNr, dev);

		/* if name could not be found, then display a questionmark */
		boolean notFound = true;
		URL resourceUrl = MainWindow.class.getResource(name);
		if (resourceUrl != null)
		{
			notFound = false;
		}

		if (notFound)
		{
			log.warn(String.format("Resource (%s) not found ...", name));
			// A background that cannot be found is replaced by the same question-mark SVG used for
			// commands, not by a background image.
			return "/org/openjfx/gfx/SCNodes/Fragezeichen.svg";
		}
		return name;
	}

	/**
	 * Returns a background image path relative to /org/openjfx/gfx/ for a handler number. Unlike
	 * getCommandGfx, its default is an ordinary background rather than the question mark, so
	 * unknown numbers such as 0 or 500 still get SCNodes/Lampen/Lampen_Hintergrund.jpg.
	 */
	public static String getBackgroundGfx(int handlerNr, DeviceObject dev)
	{
		/*
		 first check if we have to reroute the request to a Device object.
		 */
		if (dev != null && dev.getClass() == LoDiWS28Interface.class)
		{
			/*
			 this is a LoDi object. The LoDi object can be configured in a very special way,
			 so we have to check for special handling requests!
			 */
			LoDiWS28Interface device = (LoDiWS28Interface) dev;
			// As in getCommandGfx, any exception from the pattern lookup is logged and the switch
			// below decides instead. This includes calling isEmpty on a null background string.
			try
			{
				// The pattern holds a single background string rather than an array, so there is
				// no aspect and no index shift here.
				PatternModel p = device.getPattern(handlerNr );
				// An empty background string means the pattern does not override the background
				// for this handler.
				if (p != null && !p.getBkgd().isEmpty())
				{
					return p.getBkgd();
				}
			}
			catch (Exception e)
			{
				// The message has no aspect because none is involved; after it, the switch below
				// still runs.
				log.warn(String.format("Unable to get gfx for handlerNr (%d). Error occurred: (%s) ...", handlerNr, e.getMessage()));
			}
		}
		// Every case returns directly, so grouped labels share one path and no group falls into
		// the next.
		switch (handlerNr)
		{
			// Handler numbers 1 to 9 share one background file.
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				return "SCNodes/Weichen/Weichen_Hintergrund.jpg";

			// The range 10 to 24 shares this background with 60, 70 to 73 and 80, although those
			// later numbers take their command images from other folders.
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 60:
			case 70:
			case 71:
			case 72:
			case 73:
			case 80:
				return "SCNodes/DB/DB_Signal.jpg";

			// Handlers 27 to 29 get a separate background from 10 to 24, even though their command
			// images sit in the same folder.
			case 27:
			case 28:
			case 29:
				return "SCNodes/DB/DB_Form_Signal.jpg";

			// Handlers 30 to 34 share one background, matching the range of their command tables.
			case 30:       // KS
			case 31:       // KS
			case 32:    // KS
			case 33:
			case 34:
				return "SCNodes/KS/KS_Signal_Hintergrund.jpg";

			// Handlers 40 to 42 and 50 to 57 each get the background of their own image folder,
			// matching the ranges of their command tables.
			case 40:
			case 41:
			case 42:
				return "SCNodes/ÖBB/ÖBB_Signal.jpg";

			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				return "SCNodes/SBB/SBB_Hintergrund.jpg";

			// Only some of the handlers from 170 upward get their own background. Handlers 170 to
			// 183, 188, 213, 214, 240 and 241 fall through to the default below.
			case 184:
			case 185:
				return "SCNodes/Position/Poitionslicht_Hintergrund.jpg";

			case 186:
			case 187:
				return "SCNodes/Polizei/Polizei_Hintergrund.jpg";

			case 210:
			case 211:
				return "SCNodes/Lampen/Schweisen_Hintergrund.jpg";

			case 212:
			case 215:
			case 216:
				return "SCNodes/Lampen/Feuer_Hintergrund.jpg";

			case 220:
			case 221:
				return "SCNodes/Ampel/Ampel_Hintergrund.jpg";

			case 230:
				return "SCNodes/Lampen/Office_Hintergrund.jpg";

			case 231:
				return "SCNodes/Lampen/Wohnzimmer_Hintergrund.jpg";

			// Handler 253 takes a PNG from the Devices folder rather than SCNodes; the
			// /org/openjfx/gfx/ prefix still applies.
			case 253:
				return "Devices/LoDi-Watchdog.png";

			// This default covers every handler not listed, including any unknown number, so this
			// method never returns the question mark itself; only getBackgroundGfxName does, when
			// a file is missing.
			default:
				return "SCNodes/Lampen/Lampen_Hintergrund.jpg";
		}
	}
}
