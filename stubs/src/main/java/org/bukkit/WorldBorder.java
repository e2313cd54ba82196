// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

public final class WorldBorder {
    private Location center;
    private double size = 6.0E7;
    private int warningDistance = 5;

    public void setCenter(Location center) { this.center = center.clone(); }
    public void setSize(double size) { this.size = size; }
    public void setWarningDistance(int distance) { this.warningDistance = distance; }

    @Override
    public String toString() {
        return "border size " + size + " warning " + warningDistance + (center == null ? ""
                : " at " + (int) center.getX() + "," + (int) center.getZ());
    }
}
