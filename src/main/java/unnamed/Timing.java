package unnamed;

public final class Timing {

    // how long the social thought bubble stays, in milliseconds of game time
    public static final long thoughtDuration = 2000L;
}
