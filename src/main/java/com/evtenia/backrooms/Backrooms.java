/*
 * Declares the mod entry point, whose constructor registers WorldEntryServer::receive as the
 * handler passed to EntryNetwork.register.
 */
package com.evtenia.backrooms;

import com.evtenia.backrooms.network.EntryNetwork;
import com.evtenia.backrooms.server.WorldEntryServer;

import net.minecraftforge.fml.common.Mod;

@Mod(Backrooms.ID)
public final class Backrooms {
    public static final String ID = "backrooms";
    public Backrooms() { EntryNetwork.register(WorldEntryServer::receive); }
}
