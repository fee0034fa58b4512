/* Stand-in for the Bukkit server: entities, with display, interaction, item, lightning, bee and hostile kinds. */
package stubserver;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Bee;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Transformation;

public abstract class StubEntity implements Entity, Cloneable {
    protected StubWorld world;
    protected Location location;
    private final UUID uuid;
    private StubPdc pdc = new StubPdc();
    private boolean persistent = true;
    private boolean visibleByDefault = true;
    private int fireTicks;
    /** Removed, killed, or left behind by an unload; an entity never comes back once gone. */
    private boolean gone;
    private boolean dead;
    protected int ticksLived;

    protected StubEntity(StubWorld world, Location location, UUID uuid) {
        this.world = world;
        this.location = location.clone();
        this.location.setWorld(world);
        this.uuid = uuid;
    }

    protected StubEntity(StubWorld world, Location location) { this(world, location, UUID.randomUUID()); }

    /** The entity as reloaded from its saved chunk: same id and state, a new object, as on a server. */
    StubEntity unloadCopy() {
        try {
            StubEntity copy = (StubEntity) super.clone();
            copy.pdc = pdc.copy();
            copy.location = location.clone();
            gone = true;
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** Leaves the world without dying (non-persistent entities on unload). */
    void discard() { gone = true; }

    void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
    }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return world; }

    @Override
    public boolean isDead() { return dead || gone; }

    @Override
    public boolean isValid() { return !dead && !gone; }

    @Override
    public void remove() {
        gone = true;
        world.entities.remove(uuid);
    }

    protected void die() {
        dead = true;
        world.entities.remove(uuid);
    }

    @Override
    public int getFireTicks() { return fireTicks; }

    @Override
    public void setFireTicks(int ticks) { this.fireTicks = Math.max(0, ticks); }

    @Override
    public boolean isPersistent() { return persistent; }

    @Override
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    @Override
    public boolean isVisibleByDefault() { return visibleByDefault; }

    @Override
    public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public void sendMessage(String message) {}

    @Override
    public boolean hasPermission(String permission) { return false; }

    @Override
    public boolean equals(Object other) { return other instanceof Entity entity && entity.getUniqueId().equals(uuid); }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() {
        return getName() + "{" + String.format("%.2f,%.2f,%.2f", location.getX(), location.getY(), location.getZ())
                + (isValid() ? "" : ",gone") + "}";
    }

    /** A block display. */
    public static final class Display extends StubEntity implements BlockDisplay {
        private BlockData block = org.bukkit.Material.AIR.createBlockData();

        Display(StubWorld world, Location location) { super(world, location); }

        @Override
        public BlockData getBlock() { return block.clone(); }

        @Override
        public void setBlock(BlockData block) { this.block = block.clone(); }

        /**
         * These display setters keep nothing in this stub (transformation, interpolation, view
         * range, shadow radius, width, height and brightness). Bukkit block displays store each of
         * these values.
         */
        @Override
        public void setTransformation(Transformation transformation) {}

        @Override
        public void setInterpolationDuration(int duration) {}

        @Override
        public void setInterpolationDelay(int ticks) {}

        @Override
        public void setViewRange(float range) {}

        @Override
        public void setShadowRadius(float radius) {}

        @Override
        public void setDisplayWidth(float width) {}

        @Override
        public void setDisplayHeight(float height) {}

        @Override
        public void setBrightness(Brightness brightness) {}

        @Override
        public String getName() { return "BlockDisplay[" + block.getAsString() + "]"; }
    }

    /** An interaction hitbox. */
    public static final class Hitbox extends StubEntity implements Interaction {
        Hitbox(StubWorld world, Location location) { super(world, location); }

        /**
         * These interaction setters keep nothing in this stub (width, height and responsiveness).
         * Bukkit interaction entities store these values.
         */
        @Override
        public void setInteractionWidth(float width) {}

        @Override
        public void setInteractionHeight(float height) {}

        @Override
        public void setResponsive(boolean responsive) {}

        @Override
        public String getName() { return "Interaction"; }
    }

    /** A dropped item. */
    public static final class Dropped extends StubEntity implements Item {
        private ItemStack stack;

        Dropped(StubWorld world, Location location, ItemStack stack) {
            super(world, location);
            this.stack = stack.clone();
        }

        @Override
        public ItemStack getItemStack() { return stack.clone(); }

        @Override
        public String getName() { return "Item[" + Items.format(stack) + "]"; }
    }

    /** A lightning strike; gone after a few ticks. */
    public static final class Lightning extends StubEntity implements LightningStrike {
        /**
         * The effect flag is ignored in this stub. Bukkit lightning strikes record whether they
         * are effect-only.
         */
        Lightning(StubWorld world, Location location, boolean effect) {
            super(world, location);
            setPersistent(false);
        }

        @Override
        void tick() {
            super.tick();
            if (ticksLived >= 2) remove();
        }

        @Override
        public String getName() { return "LightningStrike"; }
    }

    /** An entity with health that dies at 0; burning costs one point a second. */
    public abstract static class Living extends StubEntity implements LivingEntity {
        private double health;

        protected Living(StubWorld world, Location location, UUID uuid, double health) {
            super(world, location, uuid);
            this.health = health;
        }

        @Override
        public double getHealth() { return health; }

        @Override
        public void damage(double amount) { damage(amount, null); }

        @Override
        public void damage(double amount, Entity source) {
            if (isDead()) return;
            health = Math.max(0, health - amount);
            if (health == 0) die();
        }

        @Override
        void tick() {
            super.tick();
            if (getFireTicks() > 0 && ticksLived % 20 == 0) damage(1);
        }

        public double getEyeHeight() { return 1.62; }

        @Override
        public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

        @Override
        public Block getTargetBlockExact(int maxDistance) {
            Location eye = getEyeLocation();
            var hit = world.rayTraceBlocks(eye, eye.getDirection(), maxDistance, org.bukkit.FluidCollisionMode.NEVER, false);
            return hit == null ? null : hit.getHitBlock();
        }
    }

    /** The hostile mob. */
    public static final class Hostile extends Living implements Zombie {
        Hostile(StubWorld world, Location location) { super(world, location, UUID.randomUUID(), 20); }

        @Override
        public double getEyeHeight() { return 1.74; }

        @Override
        public String getName() { return "Zombie[" + getHealth() + "]"; }
    }

    /** A bee let out of a hive. */
    public static final class HiveBee extends Living implements Bee {
        HiveBee(StubWorld world, Location location) { super(world, location, UUID.randomUUID(), 10); }

        @Override
        public double getEyeHeight() { return 0.3; }

        @Override
        public String getName() { return "Bee"; }
    }
}
