/*
 * Two fixed lists of product codes, one for items sold by the square metre and one for items sold
 * by the linear metre. Both are public static lists that callers check with contains, and a change
 * made by one caller is seen by all.
 */
package com.renvaza.hydrasysteme_sav.globals;

import java.util.ArrayList;
import java.util.Arrays;

public class Specials 
{
	/**
	 * Membership is an exact, case-sensitive string match, so a suffixed code such as one ending
	 * in "-A" counts only when it is listed itself.
	 */
	public static ArrayList<String> venduAuMetreCarre = new ArrayList<String>(Arrays.asList("PV-CO-0007",
																							"PV-CO-0008",
																							"PV-CO-0009",
																							"PV-CO-0068",
																							"PV-CO-0038",
																							"PV-CO-0001",
																							"PV-CO-0023",
																							"PV-CO-0024",
																							"PV-CO-0107",
																							"PV-CO-0002",
																							"PV-CO-0058",
																							"PV-CO-0101",
																							"PV-CO-0103",
																							"PV-CO-0102",
																							"XX-SF-0023",
																							"XX-SF-0071-A"));
	
	public static ArrayList<String> venduAuMetreLineaire = new ArrayList<String>(Arrays.asList("MP-CO-0011",
																								"MP-CO-0018",
																								"MU-CO-0023",
																								"MU-CO-0031",
																								"RL-CO-0011",
																								"RL-CO-0011-B",
																								"RL-CO-0011-G",
																								"RL-CO-0011-S",
																								"RL-CO-0011-L",
																								"CA-CO-0006",
																								"CA-CO-0004",
																								"CA-CO-0028-A"));
}
