// Stand-in for Mobile Networks' MapModel (com.nathan.mobilenetworks.maps): the phone map's data, only the Place record.
package com.nathan.mobilenetworks.maps;

public final class MapModel {
    private MapModel() {}

    /** A named map place in a dimension at block column (x, z). */
    public record Place(String name, String dimension, int x, int z) {}
}
