/*
 * Registers itself on the NeoForge event bus when constructed and receives the post-phase server
 * tick event, whose handler body is empty.
 */
package com.example.flan_rent.events;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class ClaimDisplayModifier {

    public ClaimDisplayModifier() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
    }

}
