/*
 * Sets up BlueMap markers once the server has started. Constructing an instance registers it on
 * the NeoForge event bus, and its ServerStartedEvent handler calls
 * BlueMapMarkerManager.initialize().
 */
package com.example.flan_rent.events;

import com.example.flan_rent.util.BlueMapMarkerManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueMapStartupListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-BlueMap");

    public BlueMapStartupListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        BlueMapMarkerManager.initialize();
    }
}
