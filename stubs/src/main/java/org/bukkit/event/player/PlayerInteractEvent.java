/* Stand-in for the Bukkit server API: a player clicks a block or the air. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    protected Action action;
    protected Block blockClicked;
    protected BlockFace blockFace;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerInteractEvent(Player who, Action action, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.blockClicked = clickedBlock;
        this.blockFace = clickedFace;
        this.hand = hand;
    }

    public Action getAction() { return action; }

    public Block getClickedBlock() { return blockClicked; }

    public BlockFace getBlockFace() { return blockFace; }

    public EquipmentSlot getHand() { return hand; }

    @Override
    public boolean isCancelled() { return cancelled; }

    /**
     * Here this is a plain flag. In Bukkit, cancelling also denies use of both the clicked block
     * and the held item.
     */
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
