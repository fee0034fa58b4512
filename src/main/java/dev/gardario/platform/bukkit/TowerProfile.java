/*
 * Describes the two tower kinds and routes each structure query to the Tesla or lightning
 * structure class, depending on which constant it is called on. Each constant carries an id,
 * display title, range, per-shot cost, damage, cooldown in ticks and icon material. Capacity is
 * fixed at 1000 for both.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.BlockView;
import dev.gardario.core.ControlState;
import dev.gardario.core.ControlView;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.lightning.LightningRules;
import dev.gardario.lightning.LightningStructure;
import dev.gardario.tesla.TeslaRules;
import dev.gardario.tesla.TeslaStructure;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;

/** Settings and structure lookups for the magma/Tesla and lightning tower families. */
enum TowerProfile {
  /**
   * Arguments follow the constructor order: id, title, range, cost, damage, cooldown, icon. The
   * Tesla tower waits 20 ticks between shots.
   */
  TESLA("tesla", "Magma tower", TeslaRules.RANGE, TeslaRules.ENERGY_PER_SHOT, TeslaRules.DAMAGE, 20, Material.MAGMA_BLOCK),
  /**
   * The 200-tick value fills the cooldown slot for this kind.
   */
  LIGHTNING("lightning", "Lightning tower", LightningRules.RANGE, LightningRules.ENERGY_PER_SHOT, LightningRules.DAMAGE, 200, Material.LIGHTNING_ROD);
  final String id, title;
  final double range, damage;
  /**
   * Capacity is initialised inline and is not a constructor parameter, so both kinds hold 1000.
   */
  final int cost, cooldown, capacity = 1000;
  final Material icon;

  TowerProfile(
      String id, String title, double range, int cost, double damage, int cooldown, Material icon) {
    this.id = id;
    this.title = title;
    this.range = range;
    this.cost = cost;
    this.damage = damage;
    this.cooldown = cooldown;
    this.icon = icon;
  }

  Set<BlockPos> candidateAnchors(BlockPos block) {
    return this == TESLA
        ? TeslaStructure.candidateAnchors(block)
        : LightningStructure.candidateAnchors(block);
  }

  Optional<HorizontalFacing> findFacing(BlockView world, BlockPos anchor) {
    return this == TESLA
        ? TeslaStructure.findFacing(world, anchor)
        : LightningStructure.findFacing(world, anchor);
  }

  List<BlockPos> positions(BlockPos anchor, HorizontalFacing rear) {
    return this == TESLA
        ? TeslaStructure.positions(anchor, rear)
        : LightningStructure.positions(anchor, rear);
  }

  List<BlockPos> connectors(BlockPos anchor, HorizontalFacing rear) {
    return this == TESLA
        ? TeslaStructure.connectors(anchor, rear)
        : LightningStructure.connectors(anchor, rear);
  }

  BlockPos muzzle(BlockPos anchor, HorizontalFacing rear) {
    return this == TESLA
        ? TeslaStructure.muzzle(anchor, rear)
        : LightningStructure.muzzle(anchor, rear);
  }

  /**
   * Reads the lever state through a view, so it does not depend on a Bukkit world directly.
   */
  ControlState controlState(ControlView world, BlockPos anchor, HorizontalFacing rear) {
    return this == TESLA
        ? TeslaStructure.controlState(world, anchor, rear)
        : LightningStructure.controlState(world, anchor, rear);
  }

  /**
   * Fixed text that is not derived from the damage or range fields.
   */
  String damageDescription() {
    return this == TESLA
        ? "Damage: 2 plus 3 seconds of fire"
        : "Damage: 20; nearby hostiles: 10 within 3 blocks";
  }
}
