package in.mellavo.common;

/**
 * One ad placement: its name, the ad network's unit id, the unit name reported to the Dart side
 * and the group it loads with.
 */
public class AdPlacement {
    private final int id;
    private final String name;
    private final int adType;
    private final String adUnitId;
    private final String feature;
    private final String adUnit;
    private final int group;

    /**
     * Nothing is checked here, so null strings are stored, and toString prints them as null.
     */
    public AdPlacement(int id, String name, int adType, String adUnitId, String feature, String adUnit, int group) {
        this.id = id;
        this.name = name;
        this.adType = adType;
        this.adUnitId = adUnitId;
        this.feature = feature;
        this.adUnit = adUnit;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public int getGroup() {
        return group;
    }

    /**
     * id, adType and feature have no getters and are read only here, in the log text.
     */
    @Override
    public String toString() {
        return id + ":" + name + " (type " + adType + ", " + feature + ", " + adUnit + ", group " + group + ")";
    }
}
