/*
 * Reads a Bukkit configuration section once and turns it into fixed server tuning: per-machine
 * speed, cost and local-fuel settings, visual toggles, fuel yields, network transfer limits, and
 * tower range and damage. The constructor reads every value through the static flag, number,
 * integer and section helpers. Each helper throws IllegalArgumentException naming the path when a
 * value has the wrong type or is out of range, so loading stops at the first bad entry. The
 * instance methods then apply the stored multipliers to base tick periods, energy costs and fuel
 * values that callers pass in.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.OwnershipPolicy;
import dev.gardario.energy.FuelKind;
import dev.gardario.generator.GeneratorRules;
import dev.gardario.lightning.LightningRules;
import dev.gardario.tesla.TeslaRules;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

final class ServerSettings {
    /**
     * Per-type multipliers: speed divides tick periods in period, and cost multiplies energy costs
     * in cost.
     */
    record Tuning(double speed, double cost, boolean localFuel) {}
    private final Map<MachineConfiguration.Type, Tuning> machines;
    private final Map<String, Boolean> visuals;
    private final Map<FuelKind, Integer> fuelYields;

    final boolean fuelEnabled;
    final OwnershipPolicy ownership;
    final double fuelMultiplier;
    final double generatorEfficiency;
    final int itemTransfers;
    final int itemsPerTransfer;
    final int energyTransfers;
    final double teslaRange;
    final double lightningRange;
    final double teslaDamage;
    final double lightningDamage;

    private ServerSettings(ConfigurationSection configuration) {
        Map<MachineConfiguration.Type, Tuning> map = new EnumMap<>(MachineConfiguration.Type.class);
        for (MachineConfiguration.Type type : MachineConfiguration.Type.values()) {
            String path = "machines." + type.key() + ".";
            // Speed defaults to 1 and must lie from 0.25 to 10 for generators and from 0.1 to 10
            // for other types. The read path comes from MachineConfiguration.optionPath; the path
            // string built above appears only in error messages.
            double speed = number(configuration,
                MachineConfiguration.optionPath(configuration, type, "speed-multiplier"), 1, type == MachineConfiguration.Type.GENERATOR ? .25 : .1, 10);
            double cost = number(configuration,
                MachineConfiguration.optionPath(configuration, type, "energy-cost-multiplier"), 1, .1, 10);
            // A speed other than 1 on battery, tesla or lightning types, or a cost other than 1 on
            // battery or generator types, throws instead of being ignored.
            if ((type == MachineConfiguration.Type.BATTERY || type == MachineConfiguration.Type.TESLA ||
                    type == MachineConfiguration.Type.LIGHTNING) && speed != 1)
                throw new IllegalArgumentException(path + "speed-multiplier does not apply to batteries or towers");
            if ((type == MachineConfiguration.Type.BATTERY || type == MachineConfiguration.Type.GENERATOR)
                    && cost != 1) throw new IllegalArgumentException(path + "energy-cost-multiplier does not apply to energy storage/producers");
            map.put(type, new Tuning(speed, cost, flag(configuration,
                MachineConfiguration.optionPath(configuration, type, "local-fuel-enabled"), true)));
        }
        machines = Map.copyOf(map);

        Map<String, Boolean> visualMap = new HashMap<>();
        for (String key : new String[] {"gauges", "field-outlines", "piston-animations", "furnace-effects",
                "quarry-animations", "cable-beams", "cable-particles", "sounds"}) {
            visualMap.put(key, flag(configuration, "visuals." + key, true));
        }
        visuals = Map.copyOf(visualMap);

        // Only checks that each key, if present, is a section; a missing key passes, but a scalar
        // in its place throws.
        for (String section : new String[] {"ownership", "visuals", "fuel", "networks", "networks.items", "networks.energy"})
            section(configuration, section);
        ownership = new OwnershipPolicy(flag(configuration, "ownership.enforced", false));
        fuelEnabled = flag(configuration, "fuel.enabled", true);
        fuelMultiplier = number(configuration, "fuel.resonance-multiplier", 1, .1, 4);
        section(configuration, "fuel.yields");
        Map<FuelKind, Integer> yields = new EnumMap<>(FuelKind.class);
        for (FuelKind kind : FuelKind.values()) {
            // The key is the enum name in lowercase with underscores turned to hyphens, so a kind
            // named A_B reads fuel.yields.a-b. It defaults to the kind's baseResonance and must
            // lie from 1 to 10000.
            int base = integer(configuration, "fuel.yields." + kind.name().toLowerCase(Locale.ROOT).replace('_', '-'),
                kind.baseResonance(), 1, 10_000);
            yields.put(kind, base);
        }
        fuelYields = Map.copyOf(yields);
        generatorEfficiency = number(configuration, "machines.generator.fuel-efficiency-multiplier", GeneratorRules.FUEL_MULTIPLIER, 1, 4);
        itemTransfers = integer(configuration, "networks.items.max-transfers-per-cycle", 32, 1, 256);
        itemsPerTransfer = integer(configuration, "networks.items.items-per-transfer", 64, 1, 64);
        energyTransfers = integer(configuration, "networks.energy.max-transfers-per-cycle", 512, 1, 4096);
        teslaRange = number(configuration, MachineConfiguration.optionPath(configuration, MachineConfiguration.Type.TESLA, "range-blocks"), TeslaRules.RANGE, 1, 32);
        lightningRange = number(configuration, "machines.lightning-tower.range-blocks", LightningRules.RANGE, 1, 32);
        teslaDamage = number(configuration, MachineConfiguration.optionPath(configuration, MachineConfiguration.Type.TESLA, "damage"), TeslaRules.DAMAGE, .1, 100);
        lightningDamage = number(configuration, "machines.lightning-tower.damage", LightningRules.DAMAGE, .1, 100);
    }

    static ServerSettings load(ConfigurationSection configuration) { return new ServerSettings(configuration); }
    /**
     * Keys outside the fixed list read as true, the same as the default for listed keys.
     */
    boolean visual(String key) { return visuals.getOrDefault(key, true); }

    /**
     * Both the global fuel.enabled switch and the per-type flag must be true. The constructor loop
     * over every Type value guarantees that get never returns null here.
     */
    boolean localFuel(MachineConfiguration.Type type) { return fuelEnabled && machines.get(type).localFuel(); }
    /**
     * Rounds up and never goes below 1: base 10 with cost 0.25 gives ceil(2.5) = 3, and base 0
     * gives 1.
     */
    int cost(MachineConfiguration.Type type, int base) { return Math.max(1, (int) Math.ceil(base * machines.get(type).cost())); }
    /**
     * Divides base by speed, rounds up and clamps to a per-type floor: 1 for blast furnace, 8 for
     * generator, 25 for pump, 5 otherwise. Generator periods are then rounded up to a multiple of
     * 8, so base 40 at speed 3 gives ceil(13.33) = 14, then 16.
     */
    int period(MachineConfiguration.Type type, int base) {
        int minimum = type == MachineConfiguration.Type.BLAST_FURNACE ? 1 :
            type == MachineConfiguration.Type.GENERATOR ? 8 : type == MachineConfiguration.Type.PUMP ? 25 : 5;
        int result = Math.max(minimum, (int) Math.ceil(base / machines.get(type).speed()));
        return type == MachineConfiguration.Type.GENERATOR ? ((result + 7) / 8) * 8 : result;
    }
    /**
     * A base of zero or less stays 0 rather than being raised to 1. A positive base rounds up with
     * a floor of 1, so 5 × 0.1 gives ceil(0.5) = 1.
     */
    int fuelValue(int base) { return base <= 0 ? 0 : Math.max(1, (int) Math.ceil(base * fuelMultiplier)); }
    /**
     * A null kind yields 0; otherwise the configured yield is scaled by fuelMultiplier.
     */
    int fuelValue(FuelKind kind) { return kind == null ? 0 : fuelValue(fuelYields.get(kind)); }

    /**
     * get returns the fallback when the path is absent. A quoted "true" is a String, not a
     * Boolean, so it throws, which is why the message mentions quotes.
     */
    static boolean flag(ConfigurationSection configuration, String path, boolean fallback) {
        if (!(configuration.get(path, fallback) instanceof Boolean value))
            throw new IllegalArgumentException(path + " must be true or false (without quotes)");
        return value;
    }
    static double number(ConfigurationSection configuration, String path, double fallback, double minimum, double maximum) {
        // Any Number is accepted, so YAML integers pass too. NaN and infinities are rejected, and
        // both bounds are inclusive.
        if (!(configuration.get(path, fallback) instanceof Number number) || !Double.isFinite(number.doubleValue()) ||
                number.doubleValue() < minimum || number.doubleValue() > maximum)
            throw new IllegalArgumentException(path + " must be a number from " + minimum + " to " + maximum);
        return number.doubleValue();
    }
    static int integer(ConfigurationSection configuration, String path, int fallback, int minimum, int maximum) {
        // Only an Integer passes, so a decimal such as 32.0 throws even if it is in range.
        if (!(configuration.get(path, fallback) instanceof Integer value) || value < minimum || value > maximum)
            throw new IllegalArgumentException(path + " must be an integer from " + minimum + " to " + maximum);
        return value;
    }
    static void section(ConfigurationSection configuration, String path) {
        // An absent path returns null and is accepted.
        if (configuration.get(path) != null && !(configuration.get(path) instanceof ConfigurationSection))
            throw new IllegalArgumentException(path + " must be a YAML section");
    }

}
