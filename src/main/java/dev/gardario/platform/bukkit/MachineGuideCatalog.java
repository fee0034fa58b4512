/*
 * Turns machine configuration and server settings into the text of an in-game guide book. The
 * constructor builds fixed chapters (commands, basics, energy, items, tools, remote loading) and
 * one chapter per machine type, all in one insertion-ordered map. From that map it assembles a
 * full book: a single contents page whose labels link to chapter start pages, then every chapter
 * page with a link back to the contents. Link targets are correct only because the contents
 * builder and the chapter appender walk the same map in the same order. Callers pass a topic key
 * from topics() for one chapter, or null for the whole book.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.battery.BatteryStructure;
import dev.gardario.core.BlockKind;
import dev.gardario.energy.FuelKind;
import dev.gardario.fertilizer.FertilizerRules;
import dev.gardario.fertilizer.FertilizerStructure;
import dev.gardario.furnace.BlastFurnaceRules;
import dev.gardario.furnace.BlastFurnaceStructure;
import dev.gardario.generator.GeneratorStructure;
import dev.gardario.harvester.HarvesterStructure;
import dev.gardario.incubator.IncubatorRules;
import dev.gardario.incubator.IncubatorStructure;
import dev.gardario.lightning.LightningRules;
import dev.gardario.lightning.LightningStructure;
import dev.gardario.lumber.LumberRules;
import dev.gardario.lumber.LumberStructure;
import dev.gardario.multiblock.PatternBlock;
import dev.gardario.plants.PlantType;
import dev.gardario.pump.PumpRules;
import dev.gardario.pump.PumpStructure;
import dev.gardario.quarry.QuarryRules;
import dev.gardario.quarry.QuarryStructure;
import dev.gardario.tesla.TeslaRules;
import dev.gardario.tesla.TeslaStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;

/**
 * Builds every guide chapter from the machine configuration and server settings.
 */
final class MachineGuideCatalog {
	/**
	 * Title used for the whole book; a single topic uses its chapter title instead.
	 */
	static final String TITLE = "Amethyst Runeworks Guide";
	static final String WIKI_URL = "https://wiki.example/amethyst-runeworks/";

	/**
	 * Topic key to chapter, in the order the constructor inserted them; it is an unmodifiable view
	 * of that map and also sets the order of chapters in the full book.
	 */
	private final Map<String, Chapter> chapters;
	/**
	 * Whole book, contents page first, as an immutable list built once in the constructor.
	 */
	private final List<GuideBookPage> complete;

	/**
	 * One guide chapter: its display title and its already wrapped page texts.
	 */
	record Chapter(String title, List<String> pages) {
		Chapter {
			// Copies the pages into an unmodifiable list, so later changes to the caller's list do
			// not reach the chapter; List.copyOf also rejects null elements.
			pages = List.copyOf(pages);
		}
	}

	MachineGuideCatalog(MachineConfiguration configuration, ServerSettings settings) {
		var values = new LinkedHashMap<String, Chapter>();
		var command = new GuidePages("Commands");
		command.entry("/arw version");
		command.entry("/arw guide");
		command.entry("/arw guide give");
		command.entry("/arw guide <topic>");
		command.entry("/arw inspect");
		command.entry("/arw chunks on [radius]");
		command.entry("/arw chunks off");
		command.entry("/arw chunks status");
		// The claim command is listed only when the server enforces ownership, so the Commands
		// chapter changes with settings.
		if(settings.ownership.enforced())
			command.entry("Operator: /arw claim");
		values.put("commands", new Chapter("Commands", command.finish()));
		var basics = new GuidePages("Getting started");
		basics.entry("Resonance = energy.");
		basics.entry("Energy: " + GuideIcon.ENERGY.token());
		basics.entry("Fuel per item (hover):");
		// Each fuel value is read from the server settings, so the guide shows the configured
		// amounts rather than fixed numbers.
		basics.entry(GuideValue.fuel(GuideIcon.ITEM_COAL, settings.fuelValue(FuelKind.COAL)) + " "
				+ GuideValue.fuel(GuideIcon.ITEM_CHARCOAL, settings.fuelValue(FuelKind.CHARCOAL)) + " "
				+ GuideValue.fuel(GuideIcon.ITEM_OAK_PLANKS, settings.fuelValue(FuelKind.WOOD)) + " "
				+ GuideValue.fuel(GuideIcon.ITEM_DRIED_KELP_BLOCK, settings.fuelValue(FuelKind.DRIED_KELP_BLOCK)) + " "
				+ GuideValue.fuel(GuideIcon.ITEM_BLAZE_ROD, settings.fuelValue(FuelKind.BLAZE_ROD)) + " "
				+ GuideValue.fuel(GuideIcon.ITEM_LAVA_BUCKET, settings.fuelValue(FuelKind.LAVA_BUCKET)));
		basics.entry(GuideIcon.AMETHYST.token() + " = machine menu.");
		basics.entry(GuideIcon.CHEST.token() + " = input chest.");
		basics.entry(GuideIcon.BARREL.token() + " = output barrel.");
		basics.entry("Build layers as drawn; hover icons for names.");
		values.put("basics", new Chapter("Getting started", basics.finish()));
		var energy = new GuidePages("Energy & cables");
		energy.block(List.of(crystalLink(GuideIcon.AMETHYST), "Max: 16 air blocks."));
		// The side-view sketch is collected into one list and passed as a single block, so its
		// drawing lines stay together.
		var cable = new ArrayList<>(GuidePages.wrap("Every amethyst on a device is a power port."));
		cable.add("");
		cable.add("Side view");
		cable.add("" + GuideIcon.AMETHYST.token() + GuideIcon.UP_AMETHYST_CLUSTER.token() + " >──<");
		cable.add("" + GuideIcon.AMETHYST.token());
		cable.add(GuideIcon.AMETHYST.token() + " Device");
		cable.add("" + GuideIcon.AMETHYST.token());
		cable.add("Stack up/down.");
		energy.block(cable);
		energy.block(GuidePages.wrap(GuideIcon.AMETHYST.token() + " blocks extend in all directions."
				+ " Join blocks face-to-face. Crystals also link sideways, up and down."));
		energy.paragraph("");
		// Each rule is wrapped and followed by an empty paragraph, which puts a blank line after
		// every rule.
		for(var rule : List.of("Fuel goes in the input chest. Towers and battery may use a chest or barrel touching their controller amethyst.",
				"Redstone gates links. No control: ON. OFF spends no fuel.")) {
			energy.block(GuidePages.wrap(rule));
			energy.paragraph("");
		}
		values.put("energy", new Chapter("Energy & cables", energy.finish()));
		var items = new GuidePages("Item networks");
		items.block(List.of(crystalLink(GuideIcon.LAPIS), "Max: 16 air blocks.",
				GuideIcon.LAPIS.token() + " + " + GuideIcon.BARREL.token() + " = store", ""));
		items.paragraph(GuideIcon.LAPIS.token()
				+ " blocks extend in all directions. Join blocks face-to-face."
				+ " Touching containers share storage. Crystals also link sideways, up and down.");
		items.paragraph("Sneak-place a crystal on a container for a direct port. Right-click its crystal.");
		items.paragraph("Furnace: Input, Output and Fuel tabs have separate filters and Off settings.");
		for(var rule : List.of("Push exports; Pull imports; Auto relays; Off pauses.",
				"One/Stack: Push keeps local stock; Pull fills it, per item type.",
				"Filter: click with a sample; right-click removes. Empty: all items.",
				"Full output keeps items at source. Redstone gates ports."))
			items.paragraph(rule);
		values.put("items", new Chapter("Item networks", items.finish()));
		add(values, "tools", "Tools & crops",
				"Tool tier sets speed. Wood slowest; netherite fastest. Efficiency has no bonus.",
				"Auto plants from input. Replant uses only harvest drops. Harvest Only skips planting/tilling. All collect "
						+ GuideIcon.ITEM_PUMPKIN.token() + " " + GuideIcon.ITEM_MELON.token() + ".",
				GuideIcon.ITEM_SUGAR_CANE.token() + " " + GuideIcon.ITEM_BAMBOO.token() + " " + GuideIcon.ITEM_CACTUS.token()
						+ " keep their base. " + GuideIcon.ITEM_SWEET_BERRIES.token() + " " + GuideIcon.ITEM_GLOW_BERRIES.token()
						+ ": all modes. " + GuideIcon.ITEM_NETHER_WART.token() + " needs soul sand.");
		add(values, "remote", "Remote machines", "Unloaded machines pause.",
				"Optional limited loading: /arw chunks on [radius]. Release: /arw chunks off. Server must allow it.");
		// Every machine chapter is stored under the type's key; contents() later looks these
		// chapters up by literal keys such as "harvester" and "magma-tower".
		for(var type : List.of(MachineConfiguration.Type.INCUBATOR, MachineConfiguration.Type.HARVESTER,
				MachineConfiguration.Type.FERTILIZER, MachineConfiguration.Type.LUMBER, MachineConfiguration.Type.PUMP,
				MachineConfiguration.Type.QUARRY, MachineConfiguration.Type.BLAST_FURNACE, MachineConfiguration.Type.GENERATOR,
				MachineConfiguration.Type.BATTERY, MachineConfiguration.Type.TESLA, MachineConfiguration.Type.LIGHTNING))
			values.put(type.key(), machine(type, configuration, settings));
		// The map is frozen before the full book is built from it; later reads go through this
		// view.
		chapters = Collections.unmodifiableMap(values);
		var pages = new ArrayList<GuideBookPage>();
		// The contents page comes first, so it is page 1, the page every back link in
		// appendChapter points to.
		pages.addAll(contents(values));
		for(var chapter : values.values())
			appendChapter(pages, chapter, 1);
		// A guide longer than 100 pages makes construction fail here instead of producing an
		// oversized book.
		if(pages.size() > 100)
			throw new IllegalArgumentException("Guide exceeds vanilla's 100-page limit: " + pages.size());
		complete = List.copyOf(pages);
	}

	/**
	 * Topic keys in insertion order; these are the only values that pages, bookPages and title
	 * accept besides null.
	 */
	Set<String> topics() {
		return chapters.keySet();
	}

	List<String> pages(String topic) {
		// Null yields the text of every page in the full book, contents included; a topic key that
		// is not in the map makes get return null and the call fails with a NullPointerException.
		return topic == null ? complete.stream().map(GuideBookPage::text).toList() : chapters.get(topic).pages();
	}

	List<GuideBookPage> bookPages(String topic) {
		// Pages for a single topic are turned into plain pages, so they carry none of the contents
		// or back links that the full book has.
		return topic == null ? complete : chapters.get(topic).pages().stream().map(GuideBookPage::plain).toList();
	}

	String title(String topic) { return topic == null ? TITLE : chapters.get(topic).title(); }

	/**
	 * Each page gets one link over its first title-length characters that jumps to the given
	 * contents page; the constructor passes 1.
	 */
	private static void appendChapter(List<GuideBookPage> target, Chapter chapter, int contentsPage) {
		for(var line : chapter.pages())
			target.add(new GuideBookPage(line, List.of(new GuideBookPage.Link(0, chapter.title().length(),
					contentsPage, "Back to contents"))));
	}

	private static String crystalLink(GuideIcon block) {
		// Draws two blocks, each topped by an amethyst cluster, joined by a line, to show a
		// crystal link between two blocks of the given kind.
		return "" + block.token() + GuideIcon.UP_AMETHYST_CLUSTER.token() + " >──< " + GuideIcon.UP_AMETHYST_CLUSTER.token() + block.token();
	}

	/**
	 * The label lookups below rely on the map containing each listed key; a missing key makes
	 * labels.get return null.
	 */
	private static List<GuideBookPage> contents(Map<String, Chapter> values) {
		var page = new GuidePages("Contents");
		var labels = new LinkedHashMap<String, String>();
		for(var entry : values.entrySet())
			labels.put(entry.getKey(), contentsLabel(entry.getKey(), entry.getValue()));
		var rows = new ArrayList<String>();
		rows.add("Start here");
		// Start-here chapters are shown two per row; the order on the page differs from the map
		// order, which still decides the page numbers.
		for(var pair : List.of(List.of("basics", "energy"), List.of("items", "tools"), List.of("remote", "commands")))
			rows.add(contentsRow(labels.get(pair.get(0)), labels.get(pair.get(1))));
		rows.add("Online wiki");
		rows.add("Machines");
		for(var pair : List.of(List.of("crystal-incubator", "harvester"), List.of("fertilizer", "lumber"),
				List.of("pump", "quarry"), List.of("blast-furnace", "generator"), List.of("battery", "magma-tower"),
				List.of("lightning-tower")))
			rows.add(pair.size() == 1 ? labels.get(pair.get(0)) : contentsRow(labels.get(pair.get(0)),
					labels.get(pair.get(1))));
		page.block(rows);
		var contentPages = page.finish();
		// Link targets are counted from contentPages.size() + 1, and every back link points to
		// page 1, so contents that spill onto a second page are rejected.
		if(contentPages.size() != 1)
			throw new IllegalStateException("Contents must fit on the first page");
		var output = new ArrayList<GuideBookPage>();
		for(var text : contentPages) {
			var links = new ArrayList<GuideBookPage.Link>();
			// Chapters start right after the contents page, so the first chapter starts on page 2.
			// The counter then grows by each chapter's page count in map order: if Commands has 2
			// pages, Getting started starts on page 4.
			var target = contentPages.size() + 1;
			for(var entry : values.entrySet()) {
				var chapter = entry.getValue();
				var label = labels.get(entry.getKey());
				// The link is placed at the first place the label appears in the page text.
				var start = text.indexOf(label);
				if(start < 0)
					throw new IllegalStateException("Missing contents entry: " + label);
				// Link ranges run from the label's start to one past its end, matching the
				// start/end form used for back links.
				links.add(new GuideBookPage.Link(start, start + label.length(), target, "Open " + chapter.title()));
				target += chapter.pages().size();
			}
			// The wiki link is found by the same text search as the chapter labels and points to
			// an external address instead of a page.
			var online = text.indexOf("Online wiki");
			links.add(GuideBookPage.Link.external(online, online + "Online wiki".length(), WIKI_URL,
					"Open the online wiki"));
			// Links are sorted by start offset, so they appear in the order of the page text and
			// not in map order.
			links.sort(Comparator.comparingInt(GuideBookPage.Link::start));
			output.add(new GuideBookPage(text, links));
		}
		return List.copyOf(output);
	}

	private static String contentsRow(String left, String right) {
		var output = new StringBuilder(left).append(' ');
		// Pads the left label with spaces until its width, as measured by GuidePages.width,
		// reaches 56, so right labels line up in a column; a left label already that wide keeps
		// only the single space.
		while(GuidePages.width(output.toString()) < 56)
			output.append(' ');
		return output.append(right).toString();
	}

	private static String contentsLabel(String topic, Chapter chapter) {
		// Short labels for the contents page; any topic not listed uses its full chapter title.
		return switch(topic) {
			case "basics" -> "Basics";
			case "energy" -> "Energy";
			case "items" -> "Items";
			case "tools" -> "Tools";
			case "remote" -> "Remote";
			case "harvester" -> "Farmer";
			case "lumber" -> "Lumber";
			case "crystal-incubator" -> "Incubator";
			case "magma-tower" -> "Magma";
			case "lightning-tower" -> "Lightning";
			case "blast-furnace" -> "Smelter";
			default -> chapter.title();
		};
	}

	/**
	 * Builds a chapter from paragraphs only, and stores it under the topic key; a repeated key
	 * replaces the earlier chapter but keeps its first position in the map.
	 */
	private static void add(Map<String, Chapter> values, String topic, String title, String... paragraphs) {
		var pages = new GuidePages(title);
		for(var text : paragraphs)
			pages.paragraph(text);
		values.put(topic, new Chapter(title, pages.finish()));
	}

	static List<PatternBlock> blueprint(MachineConfiguration.Type type) {
		// This switch covers every type operation() handles, so each machine chapter has both a
		// blueprint and an operating summary.
		return switch(type) {
			case INCUBATOR -> IncubatorStructure.blueprint();
			case HARVESTER -> HarvesterStructure.blueprint();
			case FERTILIZER -> FertilizerStructure.blueprint();
			case LUMBER -> LumberStructure.blueprint();
			case QUARRY -> QuarryStructure.blueprint();
			case BLAST_FURNACE -> BlastFurnaceStructure.blueprint();
			case GENERATOR -> GeneratorStructure.blueprint();
			case BATTERY -> BatteryStructure.blueprint();
			case TESLA -> TeslaStructure.blueprint();
			case LIGHTNING -> LightningStructure.blueprint();
			case PUMP -> PumpStructure.blueprint();
		};
	}

	private static Chapter machine(MachineConfiguration.Type type, MachineConfiguration configuration, ServerSettings settings) {
		var pages = new GuidePages(type.label());
		// The order of the rules matters: for the harvester, the last three entries must be its
		// mode descriptions.
		var rules = operation(type, settings);
		// The harvester's last three rules describe its modes and are wrapped together as one block.
		var automation = type == MachineConfiguration.Type.HARVESTER ? rules.size() - 3 : rules.size();
		for(var index = 0; index < automation; index++)
			pages.entry(rules.get(index));
		if(type == MachineConfiguration.Type.HARVESTER) {
			var modes = new ArrayList<String>();
			for(var index = automation; index < rules.size(); index++)
				modes.addAll(GuidePages.wrap(rules.get(index)));
			pages.block(modes);
		}
		// Only one status line is added: a disabled type never also shows the existing-builds
		// note.
		if(!configuration.enabled(type))
			pages.entry("Server: DISABLED.");
		else if(!configuration.buildable(type))
			pages.entry("Existing builds only.");
		if(!settings.localFuel(type))
			pages.entry("Local fuel: disabled.");
		var blueprint = blueprint(type);
		var counts = new EnumMap<BlockKind, Integer>(BlockKind.class);
		// Counts how many blueprint blocks share each kind; the EnumMap then lists kinds in
		// BlockKind declaration order.
		for(var block : blueprint)
			counts.merge(block.kind(), 1, Integer::sum);
		var materials = new ArrayList<String>();
		materials.add("Materials");
		var line = new ArrayList<String>();
		counts.forEach((kind, count) -> {
			line.add(GuideIcon.forBlock(kind).token() + " " + count);
			// Three counts go on each line, so five kinds give one line of three and one of two;
			// the check after the loop writes that shorter last line.
			if(line.size() == 3) {
				materials.add(String.join(" ", line));
				line.clear();
			}
		});
		if(!line.isEmpty())
			materials.add(String.join(" ", line));
		// A trailing empty line separates the materials from the layer drawings appended next.
		materials.add("");
		pages.block(materials);
		GuideBlueprintLayout.append(pages, blueprint);
		return new Chapter(type.label(), pages.finish());
	}

	/**
	 * Renders only the layer drawings of a blueprint under a given title, without materials or
	 * rules.
	 */
	static List<String> layers(String title, List<PatternBlock> blueprint) {
		var pages = new GuidePages(title);
		GuideBlueprintLayout.append(pages, blueprint);
		return pages.finish();
	}

	/**
	 * Energy amounts are formatted through GuideValue, giving one shared style for costs and
	 * capacities.
	 */
	private static String energy(int amount) { return GuideValue.energy(amount); }

	/**
	 * The base cost is first adjusted by server settings for the type, then formatted.
	 */
	private static String cost(ServerSettings settings, MachineConfiguration.Type type, int base) {
		return energy(settings.cost(type, base));
	}

	/**
	 * Whole doubles print without a decimal part: 8.0 gives "8" while 2.5 stays "2.5".
	 */
	private static String number(double value) { return value == Math.rint(value) ? String.valueOf((int) value) : String.valueOf(value); }

	private static String itemField(String label, List<Material> materials) {
		return itemField(label, materials, 1);
	}

	/**
	 * An amount of 1 prints bare icons; any other amount prefixes each icon, for example 2 gives
	 * "2x" before every icon.
	 */
	private static String itemField(String label, List<Material> materials, int amount) {
		return label + ": " + materials.stream()
				.map(item -> (amount == 1 ? "" : amount + "x") + GuideIcon.forItem(item).token()).collect(Collectors.joining(" "));
	}

	/**
	 * Icons appear in a fixed order: tool, redstone, fuel, then materials. The fuel icon appears
	 * only where the server allows local fuel for the type, and a null tool is skipped.
	 */
	private static String input(ServerSettings settings, MachineConfiguration.Type type, Material tool, boolean redstone, List<Material> materials) {
		var result = new ArrayList<String>();
		if(tool != null)
			result.add("" + GuideIcon.forItem(tool).token());
		if(redstone)
			result.add("" + GuideIcon.ITEM_REDSTONE.token());
		if(settings.localFuel(type))
			result.add("" + GuideIcon.FUEL.token());
		for(Material material : materials)
			result.add("" + GuideIcon.forItem(material).token());
		return "Input: " + String.join(" ", result);
	}

	private static String generatorFuel(ServerSettings settings, GuideIcon icon, FuelKind kind) {
		// The generator yield is the fuel value times the efficiency, rounded up: a value of 80 at
		// 1.5 gives 120, and at 0.33 it gives 26.4, shown as 27.
		return GuideValue.fuel(icon, (int) Math.ceil(settings.fuelValue(kind) * settings.generatorEfficiency));
	}

	private static List<String> smelterOperation(ServerSettings settings) {
		// Scans every Material constant and keeps those whose lowercase name has a smelter
		// multiplier above 1. Sorting by name keeps the listed order fixed between runs.
		var validFuel = Arrays.stream(Material.values())
				.filter(material -> BlastFurnaceRules.multiplier(material.name().toLowerCase(Locale.ROOT)) > 1)
				.sorted(Comparator.comparing(Enum::name)).toList();
		return List.of(input(settings, MachineConfiguration.Type.BLAST_FURNACE, null, false, validFuel),
				itemField("Output", List.of(Material.IRON_INGOT, Material.COPPER_INGOT, Material.GOLD_INGOT),
						BlastFurnaceRules.multiplier("iron_ore")),
				"Energy: " + cost(settings, MachineConfiguration.Type.BLAST_FURNACE, BlastFurnaceRules.ENERGY_PER_RECIPE) + "/recipe.", "Other smelting: normal yield.", "Time: 10s.",
				"Local fuel goes in the bottom-right slot of the input chest (slot 27). Other slots hold smeltables.",
				"Keep above furnace clear.");
	}

	private static List<String> harvesterOperation(ServerSettings settings) {
		var seeds = new ArrayList<Material>();
		for(var plant : PlantType.values()) {
			var seed = BukkitPlantRules.seedItem(plant);
			// A seed is kept only if mapping it back gives the same plant, so an item that several
			// plant types share is listed once, for the plant it maps back to.
			if(BukkitPlantRules.seed(seed) == plant)
				seeds.add(seed);
		}
		var output = List.of(Material.WHEAT, Material.WHEAT_SEEDS, Material.CARROT, Material.POTATO,
				Material.POISONOUS_POTATO,
				Material.BEETROOT, Material.BEETROOT_SEEDS, Material.NETHER_WART, Material.TORCHFLOWER,
				Material.SWEET_BERRIES, Material.GLOW_BERRIES,
				Material.SUGAR_CANE, Material.BAMBOO, Material.CACTUS, Material.CACTUS_FLOWER,
				Material.MELON_SLICE, Material.MELON, Material.PUMPKIN);
		// A range of 3 is shown as a 7x7 area, since it covers 3 blocks each side of the centre: 3
		// * 2 + 1 = 7.
		var range = 3;
		return List.of(input(settings, MachineConfiguration.Type.HARVESTER, Material.DIAMOND_HOE, true, seeds), itemField("Output", output),
				"Energy: " + settings.cost(MachineConfiguration.Type.HARVESTER, 5) + " " + GuideIcon.ENERGY.token() + "/action.",
				"Range: " + range + " (" + (range * 2 + 1) + "x" + (range * 2 + 1) + ").",
				"Auto: harvest, replant, till; plants chest items.",
				"Replant: harvest, replant from drops only.", "Harvest Only: harvest; no replanting.");
	}

	private static List<String> operation(MachineConfiguration.Type type, ServerSettings settings) {
		return switch(type) {
			// Each branch lists input first, then output, energy and extra rules. Costs go through
			// settings, and ranges and damage are read from the settings fields.
			case INCUBATOR -> List.of(input(settings, type, null, false, List.of(Material.WATER_BUCKET)), itemField("Output", List.of(Material.AMETHYST_CLUSTER)),
					"Energy: " + cost(settings, type, IncubatorRules.ENERGY_PER_STAGE) + "/stage.", "Uses 2 water per stage. Keep the chamber clear.");
			case HARVESTER -> harvesterOperation(settings);
			case FERTILIZER -> List.of(input(settings, type, null, false, List.of(Material.BONE_MEAL)), "Output: 10 growth uses per bone meal.", "Energy: "
					+ cost(settings, type, FertilizerRules.ENERGY_PER_USE) + "/use.", "Grows the rear field. Pair with a farmer.");
			case LUMBER -> List.of(input(settings, type, Material.DIAMOND_AXE, true, List.of(Material.OAK_SAPLING)),
					itemField("Output", List.of(Material.OAK_LOG, Material.OAK_LEAVES, Material.VINE, Material.BEEHIVE)),
					"Energy: " + cost(settings, type, LumberRules.ENERGY_PER_LOG) + "/log + " + cost(settings, type, LumberRules.ENERGY_PER_LEAF_QUARTET) + "/4 canopy.",
					"Range: 3 (7x7), up to 17x17.", "Cuts whole trees and replants. Silk Touch keeps hive bees.");
			case QUARRY -> List.of(input(settings, type, Material.DIAMOND_PICKAXE, false, List.of()),
					itemField("Output", List.of(Material.COBBLESTONE, Material.IRON_ORE, Material.DIAMOND)), "Energy: " + cost(settings, type, QuarryRules.ENERGY_PER_BLOCK) + "/block.",
					"Outputs depend on the mined area.",
					"Dust outside both rear redstone blocks forms a flat, closed rectangle behind the machine.", "Mines to bedrock; rechecks new blocks.");
			case BLAST_FURNACE -> smelterOperation(settings);
			case GENERATOR -> List.of("Input: " + generatorFuel(settings, GuideIcon.ITEM_COAL, FuelKind.COAL) + " "
							+ generatorFuel(settings, GuideIcon.ITEM_CHARCOAL, FuelKind.CHARCOAL) + " "
							+ generatorFuel(settings, GuideIcon.ITEM_OAK_PLANKS, FuelKind.WOOD) + " "
							+ generatorFuel(settings, GuideIcon.ITEM_DRIED_KELP_BLOCK, FuelKind.DRIED_KELP_BLOCK) + " "
							+ generatorFuel(settings, GuideIcon.ITEM_BLAZE_ROD, FuelKind.BLAZE_ROD) + " "
							+ generatorFuel(settings, GuideIcon.ITEM_LAVA_BUCKET, FuelKind.LAVA_BUCKET),
					"Output: up to 40 " + GuideIcon.ENERGY.token() + "/s.", "Energy: stores " + energy(1000) + ".", "Fuel: " + number(settings.generatorEfficiency) + "x normal yield.");
			// The battery's input line adds a fuel icon only when local fuel is allowed for it,
			// mirroring what input() does for other machines.
			case BATTERY -> List.of("Input: " + GuideIcon.ENERGY.token() + (settings.localFuel(type) ? " " + GuideIcon.FUEL.token() : ""),
					"Output: " + GuideIcon.ENERGY.token() + " to connected machines.", "Energy: stores " + energy(10_000) + ".",
					"Receives up to " + energy(160) + "/s.", "Provides up to " + energy(160) + "/s. No battery links.");
			case TESLA -> List.of(input(settings, type, null, false, List.of()), "Output: none.", "Energy: " + cost(settings, type, TeslaRules.ENERGY_PER_SHOT) + "/shot.",
					"Shoots at hostile mobs within " + number(settings.teslaRange) + " blocks. " + number(settings.teslaDamage) + " direct damage and fire.");
			case LIGHTNING -> List.of(input(settings, type, null, false, List.of()), "Output: none.", "Energy: " + cost(settings, type, LightningRules.ENERGY_PER_SHOT) + "/strike.",
					"Charges 10s, then strikes hostile mobs within " + number(settings.lightningRange) + " blocks for "
							+ number(settings.lightningDamage) + " direct damage plus splash.", "Aged/waxed copper works.");
			case PUMP -> List.of(input(settings, type, null, true, List.of(Material.BUCKET)), itemField("Output", List.of(Material.WATER_BUCKET, Material.LAVA_BUCKET)),
					"Energy: " + cost(settings, type, PumpRules.ENERGY_PER_BUCKET) + "/bucket.", "Sources 1 below: water, lava, full lava cauldrons.");
		};
	}

}
