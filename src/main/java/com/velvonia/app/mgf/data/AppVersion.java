/*
 * Holds a version string and a forced version string behind getters and setters, and toString
 * prints both. PLATFORM is the fixed "android" label this client uses for itself.
 */
package com.velvonia.app.mgf.data;

public class AppVersion {

    // const
    public static final String PLATFORM = "android";

    private String version;
    private String versionForced;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionForced() {
        return versionForced;
    }

    public void setVersionForced(String versionForced) {
        this.versionForced = versionForced;
    }

    @Override
    public String toString() {
        return String.format("AppVersion[version='%s', versionForced='%s']", version, versionForced);
    }

}
