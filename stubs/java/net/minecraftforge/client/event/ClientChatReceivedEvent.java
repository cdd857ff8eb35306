// Stand-in for Forge 47's ClientChatReceivedEvent: a chat or system message arriving at the client,
// posted on the FORGE bus before it is shown; cancel to hide it.
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import java.util.UUID;

@Cancelable
public class ClientChatReceivedEvent extends Event {
    private Component message;
    private final UUID sender;

    public ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public UUID getSender() { return sender; }
}
