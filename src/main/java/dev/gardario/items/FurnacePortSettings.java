/*
 * Holds the port settings for a furnace's three slot roles: input, output and fuel. The compact
 * constructor fixes each role's direction, so input and fuel may only pull or be off and output
 * may only push or be off. flow reads the settings for a role and withFlow builds a new record
 * with one role replaced; both reject STORAGE. Because withFlow goes through the constructor,
 * every replacement is validated again.
 */
package dev.gardario.items;

import java.util.Objects;

public record FurnacePortSettings(
    ItemPortSettings input,
    ItemPortSettings output,
    ItemPortSettings fuel
) {
    /**
     * Input and fuel pull and output pushes, each allowing any material with AUTO fill, so the
     * default passes validate.
     */
    public static final FurnacePortSettings DEFAULT = new FurnacePortSettings(
        defaults(ItemPortMode.PULL),
        defaults(ItemPortMode.PUSH),
        defaults(ItemPortMode.PULL)
    );

    public FurnacePortSettings {
        Objects.requireNonNull(input);
        Objects.requireNonNull(output);
        Objects.requireNonNull(fuel);
        validate(input, ItemPortMode.PULL);
        validate(output, ItemPortMode.PUSH);
        validate(fuel, ItemPortMode.PULL);
    }

    private static ItemPortSettings defaults(ItemPortMode mode) {
        return new ItemPortSettings(mode, ItemMaterialFilter.ALL, ItemFillMode.AUTO);
    }

    private static void validate(ItemPortSettings settings, ItemPortMode mode) {
        // OFF passes for every role. AUTO is rejected everywhere: for example, output with PUSH or
        // OFF passes, while output with PULL or AUTO throws.
        if (settings.mode() != mode && settings.mode() != ItemPortMode.OFF) {
            throw new IllegalArgumentException("A furnace flow has a fixed direction or is Off");
        }
    }

    public ItemPortSettings flow(ItemFlow flow) {
        return switch (flow) {
            case INPUT -> input;
            case OUTPUT -> output;
            case FUEL -> fuel;
            case STORAGE -> throw new IllegalArgumentException("Choose a furnace slot role");
        };
    }

    /**
     * For example, withFlow(INPUT, settings whose mode is PUSH) throws from the constructor
     * instead of returning.
     */
    public FurnacePortSettings withFlow(ItemFlow flow, ItemPortSettings settings) {
        return switch (flow) {
            case INPUT -> new FurnacePortSettings(settings, output, fuel);
            case OUTPUT -> new FurnacePortSettings(input, settings, fuel);
            case FUEL -> new FurnacePortSettings(input, output, settings);
            case STORAGE -> throw new IllegalArgumentException("Choose a furnace slot role");
        };
    }

    /**
     * False only when all three roles are OFF.
     */
    public boolean enabled() {
        return input.mode() != ItemPortMode.OFF || output.mode() != ItemPortMode.OFF
            || fuel.mode() != ItemPortMode.OFF;
    }
}
