package framework.core.app.util;

/**
 * Stand-in for the ad service, which this project does not hold: it shows no ad and only reports
 * that one was asked for.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void showAd() {
        System.out.println("AdManager: an ad was asked for");
    }
}
