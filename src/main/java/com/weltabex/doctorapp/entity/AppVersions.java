package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * Published app versions; the first entry is the newest.
 */
public class AppVersions {
    private List<Versions> versions;
    private String         minimum_version;

    public List<Versions> getVersions() {
        return versions;
    }

    public String getMinimum_version() {
        return minimum_version;
    }
}
