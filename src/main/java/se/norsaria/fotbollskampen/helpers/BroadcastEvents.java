/*
 * Two fixed strings sharing one prefix, for use as broadcast intent actions around a match list
 * refresh.
 */
package se.norsaria.fotbollskampen.helpers;

public class BroadcastEvents {


	public static final String REFRESH_MATCHLIST = "fotbollskampen.REFRESH_MATCHLIST";
	public static final String REFRESH_MATCHLIST_DONE = "fotbollskampen.REFRESH_MATCHLIST_DONE";

}
