// Stand-in for the game's Player: a living entity with an account, inventory, abilities, hunger and experience.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    private Component displayname;
    private Component tabListDisplayName;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public abstract boolean isCreative();

    public abstract boolean isSpectator();

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    /** The name others see: the name-format event may change it (refreshDisplayName asks again), then the server's team formats it. */
    @Override
    public Component getDisplayName() {
        if (displayname == null) {
            displayname = NeoForge.EVENT_BUS.post(new PlayerEvent.NameFormat(this, getName())).getDisplayname();
        }
        MinecraftServer server = getServer();
        return server == null ? displayname : PlayerTeam.formatNameForTeam(server.getScoreboard().getPlayersTeam(getScoreboardName()), displayname);
    }

    public void refreshDisplayName() { displayname = null; }

    /** Asks the tab-list name event again and keeps its answer (null: the normal name) for the player list. */
    public void refreshTabListName() { tabListDisplayName = NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(this)).getDisplayName(); }

    public Component getTabListDisplayName() { return tabListDisplayName; }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public void onUpdateAbilities() {}

    public FoodData getFoodData() { return foodData; }

    public boolean canEat(boolean ignoreHunger) { return ignoreHunger || abilities.invulnerable || foodData.needsFood(); }

    public PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }

    public boolean hasPermissions(int level) { return false; }

    public void displayClientMessage(Component c, boolean actionBar) {}

    public void sendSystemMessage(Component c) {}

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public void closeContainer() { containerMenu = inventoryMenu; }

    /** A hit: the attack event (which may stop it), then the damage of the held item's attack modifier plus 1. */
    public void attack(Entity target) {
        // The damage here is only 1 plus the held item's attack modifier, with no attack cooldown,
        // critical hit, enchantment bonus, sweep or knockback, unlike the game's attack, which
        // works all of these in.
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        ItemAttributeModifiers m = getMainHandItem().get(DataComponents.ATTRIBUTE_MODIFIERS);
        target.hurt(damageSources().playerAttack(this), 1f + (m == null ? 0f : (float) m.attackDamage()));
    }

    @Override
    public boolean isInvulnerableTo(DamageSource s) {
        if (super.isInvulnerableTo(s)) return true;
        return (abilities.invulnerable || isSpectator()) && !s.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    // ---- saved data ----

    /** Besides health: the inventory, the selected slot, the ender chest and the experience. */
    @Override
    protected void addAdditionalSaveData(CompoundTag t) {
        // Food data and abilities are neither written here nor read back below, unlike the game's
        // player, which saves both alongside these fields.
        super.addAdditionalSaveData(t);
        t.put("Inventory", inventory.save(new ListTag()));
        t.putInt("SelectedItemSlot", inventory.selected);
        t.put("EnderItems", enderChest.createTag(registryAccess()));
        t.putInt("XpLevel", experienceLevel);
        t.putFloat("XpP", experienceProgress);
        t.putInt("XpTotal", totalExperience);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag t) {
        super.readAdditionalSaveData(t);
        inventory.load(t.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = t.getInt("SelectedItemSlot");
        enderChest.fromTag(t.getList("EnderItems", Tag.TAG_COMPOUND), registryAccess());
        experienceLevel = t.getInt("XpLevel");
        experienceProgress = t.getFloat("XpP");
        totalExperience = t.getInt("XpTotal");
    }

    // ---- experience ----

    /** Experience points from the current level to the next. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        if (experienceLevel >= 15) return 37 + (experienceLevel - 15) * 5;
        return 7 + experienceLevel * 2;
    }

    // ---- items ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack st) {
        ItemStack s = st == null ? ItemStack.EMPTY : st;
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, s);
            case OFFHAND -> inventory.offhand.set(0, s);
            case FEET -> inventory.armor.set(0, s);
            case LEGS -> inventory.armor.set(1, s);
            case CHEST -> inventory.armor.set(2, s);
            case HEAD -> inventory.armor.set(3, s);
        }
    }

    /** Drops the stack at the player's feet (picked up again after 2 seconds). */
    public ItemEntity drop(ItemStack st, boolean throwRandomly) {
        if (st.isEmpty()) return null;
        // The item gets no motion and throwRandomly is ignored, unlike the game, which throws the
        // stack along the look direction or scatters it at random when throwRandomly is set.
        ItemEntity ie = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), st);
        ie.setPickUpDelay(40);
        level().addFreshEntity(ie);
        return ie;
    }

    /** A dead player leaves everything it carried. */
    @Override
    protected List<ItemStack> dropsAlMorir() {
        // Every stack is removed and returned whatever the keepInventory game rule says, unlike
        // the game's player, which drops its inventory only when that rule is off.
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack st = inventory.removeItemNoUpdate(i);
            if (!st.isEmpty()) l.add(st);
        }
        return l;
    }

    /** True while the entity is there and its box lies within reach (3 blocks) plus buffer of the player's eyes. */
    public boolean canInteractWithEntity(Entity e, double buffer) {
        if (e.isRemoved()) return false;
        net.minecraft.world.phys.AABB b = e.getBoundingBox();
        net.minecraft.world.phys.Vec3 o = getEyePosition();
        double dx = Math.max(Math.max(b.minX - o.x, o.x - b.maxX), 0);
        double dy = Math.max(Math.max(b.minY - o.y, o.y - b.maxY), 0);
        double dz = Math.max(Math.max(b.minZ - o.z, o.z - b.maxZ), 0);
        // Reach is fixed at 3 blocks here, unlike the game, which uses the player's entity
        // interaction range attribute plus the buffer.
        return dx * dx + dy * dy + dz * dz < (3 + buffer) * (3 + buffer);
    }

    /** A dead player stays until it respawns. */
    @Override
    protected void tickDeath() { deathTime++; }
}
