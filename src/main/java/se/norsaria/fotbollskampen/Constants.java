package se.norsaria.fotbollskampen;

/**
 * Names shared between the code that sends a broadcast and the receivers that listen for it.
 */
public class Constants {

    /**
     * Action of the in-app killswitch broadcast. Its "data" extra names the check to run, for
     * example "KILLSWITCH_LOGIN".
     */
    public static final String KILLSWITCH = "se.norsaria.fotbollskampen.BROADCAST_KILLSWITCH";
}
