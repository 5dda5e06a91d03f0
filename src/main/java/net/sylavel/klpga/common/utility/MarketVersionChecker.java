package net.sylavel.klpga.common.utility;

import net.sylavel.klpga.config.AppConfig;

/**
 * Reads the store page's version of a package, through VersionManagerEx's fetch and parse.
 */
public class MarketVersionChecker {

    /**
     * Blocks on the network, so it is called off the main thread. Returns null when the page
     * can't be fetched or has no softwareVersion.
     */
    public static String getMarketVersion(String packageName) {
        VersionManagerEx versionManager = new VersionManagerEx(null, null);
        if (!versionManager.doInBackground(AppConfig.MARKET_URL + packageName)) {
            return null;
        }
        return versionManager.getMarketVersionInfo()[0];
    }
}
