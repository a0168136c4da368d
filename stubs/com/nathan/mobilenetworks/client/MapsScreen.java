// Stand-in for Mobile Networks' MapsScreen (com.nathan.mobilenetworks.client): the phone's map app, holding the place opened in detail.
package com.nathan.mobilenetworks.client;

import com.nathan.mobilenetworks.maps.MapModel;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MapsScreen extends Screen {
    private MapModel.Place detail;

    public MapsScreen() {
        super(Component.literal("Maps"));
    }

    public MapModel.Place detail() {
        return detail;
    }

    private int sw() {
        return phoneWidth() - 24;
    }

    private int sx() {
        return (width - phoneWidth()) / 2 + 12;
    }

    private int top() {
        return (height - phoneWidth() * 3 / 2) / 2 + 12 + 66;
    }

    private int phoneWidth() {
        return Math.min(292, Math.min(width - 12, ((height - 12) * 2) / 3));
    }
}
