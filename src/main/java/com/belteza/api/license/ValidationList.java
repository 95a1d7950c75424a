/*
 * Holds fixed lists of product keys and answers membership by exact string match. isValid rejects
 * a key found in the blocked list for the current product, which is the data studio list when
 * Api.isDataStudio is true and the point-server list otherwise. isJapanese reports membership in a
 * separate list. All three lists are filled once, in the static initializer, when the class loads,
 * and are not changed afterwards by the shown code.
 */
package com.belteza.api.license;

import com.belteza.api.Api;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists license keys that have been blocked(invalid)
 */
public class ValidationList {
	/**
	 * Some keys appear more than once. contains stops at the first match, so repeats do not change
	 * any result.
	 */
	private static final List<String> invalidKeys;
	private static final List<String> japanKeys;
	/**
	 * Consulted only when the program is not data studio.
	 */
	private static final List<String> invalidPointServerKeys;
	static {
		invalidKeys = new ArrayList<String>();
		invalidPointServerKeys = new ArrayList<String>();
		
		invalidKeys.add("84-9-GVH-68-671");
		invalidKeys.add("110-0-9JM-22-654");
		invalidKeys.add("10-0-WS5-16-646");

		invalidKeys.add("1325937239");
		invalidKeys.add("1326101077");
		invalidKeys.add("2403000714");
		invalidKeys.add("1328099927");
		invalidKeys.add("1329246805");
		invalidKeys.add("2811613833");
		invalidKeys.add("1202260154");
		invalidKeys.add("2812203662");
		invalidKeys.add("1325544005");
		invalidKeys.add("1329082967");
		invalidKeys.add("1201670329");
		invalidKeys.add("2677363385");
		invalidKeys.add("2407535379");
		invalidKeys.add("1328198235");
		invalidKeys.add("1328198235");
		invalidKeys.add("2811679374");
		invalidKeys.add("2283782713");
		invalidKeys.add("2407864066");
		invalidKeys.add("1327870550");
		invalidKeys.add("2812203662");
		invalidKeys.add("2551598416");
		invalidKeys.add("2408126213");
		invalidKeys.add("1325478485");
		invalidKeys.add("1344981106");
		invalidKeys.add("2400641440");
		invalidKeys.add("1328733617");
		invalidKeys.add("1327936087");
		invalidKeys.add("2006209172");
		invalidKeys.add("1327870550");
		invalidKeys.add("1612074316");
		invalidKeys.add("1325969987");
		invalidKeys.add("DATASTUDIO-JPUU-LPWQ-5Y");
		invalidKeys.add("1329443399");
		invalidKeys.add("2677101241");
		invalidKeys.add("2811318930");
		invalidKeys.add("1325544005");
		invalidKeys.add("2407864066");
		invalidKeys.add("2283684409");
		invalidKeys.add("1329443415");
		invalidKeys.add("2301291691");
		invalidKeys.add("1329476182");
		invalidKeys.add("1328995761");
		invalidKeys.add("1762571501");
		invalidKeys.add("1202391217");
		invalidKeys.add("1344882807");
		invalidKeys.add("2291215961");
		invalidKeys.add("2408190735");
		invalidKeys.add("2814038658");
		invalidKeys.add("1353302714");
		invalidKeys.add("1201801400");
		invalidKeys.add("1202292916");
		invalidKeys.add("1762571501");
		invalidKeys.add("1328995761");
		invalidKeys.add("1329476182");
		invalidKeys.add("2301291691");
		invalidKeys.add("1761719519");
		invalidKeys.add("1202227384");
		invalidKeys.add("1201768633");
		invalidKeys.add("1327968854");
		invalidKeys.add("2030857386");
		invalidKeys.add("2006209172");
		invalidKeys.add("2156329209");
		invalidKeys.add("2813874820");
		invalidKeys.add("1202227384");
		invalidKeys.add("1201768633");
		invalidKeys.add("1210075218");
		invalidKeys.add("2813514380");
		invalidKeys.add("1477494312");
		invalidKeys.add("DATASTUDIO-Y2RE-C5YU-ND");
		invalidKeys.add("1326002773");
		invalidKeys.add("1327870550");
		invalidKeys.add("2006209172");
		invalidKeys.add("2156329209");
		invalidKeys.add("2679493300");
		invalidKeys.add("1762440430");
		invalidKeys.add("2403000714");
		invalidKeys.add("1201703090");
		invalidKeys.add("2814333574");
		invalidKeys.add("1352843963");
		invalidKeys.add("2814038661");
		invalidKeys.add("2677494457");
		invalidKeys.add("1761653978");
		
		invalidPointServerKeys.add("1326133842");
		
		// Two of these keys, 1201801400 and 1329082967, are also in invalidKeys, so under data
		// studio isValid rejects them even though isJapanese returns true.
		japanKeys = new ArrayList<String>();
		japanKeys.add("1201899707");
		japanKeys.add("1201768635");
		japanKeys.add("1201801400");
		japanKeys.add("1470793875");
		japanKeys.add("1329181271");
		japanKeys.add("1329082967");
		
		japanKeys.add("1329410645");
		
	}
	
	/**
	 * Each lookup is a linear scan of the list. A null serial matches no entry, so it is reported
	 * valid.
	 */
	public static boolean isValid(String serial){
		if(Api.isDataStudio()){
			return !invalidKeys.contains(serial);
		}else{
			return !invalidPointServerKeys.contains(serial);
		}
	}
	
	/**
	 * Depends only on the list and does not consult the product mode, unlike isValid.
	 */
	public static boolean isJapanese(String serial){
		return japanKeys.contains(serial);
	}
}
