// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plugin channels: who may send on which, and who listens to what clients send. */
public final class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final List<String> outgoing = new ArrayList<>();
    private final List<Incoming> incoming = new ArrayList<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(plugin.getName() + "|" + channel); }
    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.removeIf(s -> s.startsWith(plugin.getName() + "|")); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(i -> i.plugin() == plugin); }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(plugin.getName() + "|" + channel); }

    /** Host side: a client's message reaches the listeners of its channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming i : new ArrayList<>(incoming))
            if (i.channel().equals(channel)) i.listener().onPluginMessageReceived(channel, source, message);
    }
}
