package dev.peltatec.mobilenetworksiot.automation;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@DiagnosticsInstrumented
public final class AutomationRuntime {
	public static final List<String> SPECIES;

	/**
	 * Runs one step of a caretaker device. It collects loose items and culls or delivers when a
	 * chest is set, otherwise it breeds pairs up to each species limit.
	 */
	private static void care(final ServerLevel l, final DeviceRecord d) {
		final var machine = d.machine;
		final var a = BlockPos.of(machine.getLong("a"));
		final var b = BlockPos.of(machine.getLong("b"));
		// Shifting by 4 turns block coordinates into chunk coordinates, so every chunk touching
		// the a-b box is checked. Counting animals in a partly loaded area would undercount and
		// start breeding or culling wrongly.
		for (int x = Math.min(a.getX(), b.getX()) >> 4; x <= Math.max(a.getX(), b.getX()) >> 4; x++)
			for (int z = Math.min(a.getZ(), b.getZ()) >> 4; z <= Math.max(a.getZ(), b.getZ()) >> 4; z++)
				if (!l.areEntitiesLoaded(ChunkPos.asLong(x, z))) {
					machine.putString("state", "searching");
					return;
				}
		final var animals = animals(l, d);
		if (d.machine.contains("chest")) {
			final var items = l
					.getEntitiesOfClass(ItemEntity.class, area(d).inflate(1D),
							i -> i.isAlive() && !i.getItem().isEmpty())
					.stream()
					.min(Comparator.comparingDouble(i -> i.distanceToSqr(Vec3.atCenterOf(d.position))))
					.orElse(null);
			if (items != null) {
				if (!approach(l, d, items.blockPosition(), 1.5))
					return;
				final var inv = MinerRuntime.inventory(l, d);
				// The copy keeps addItem from changing the entity's own stack. A non-empty
				// remainder means the inventory is full, so the device switches to delivering.
				final var remainder = inv.addItem(items.getItem().copy());
				if (remainder.isEmpty())
					items.discard();
				else
					items.setItem(remainder);
				MinerRuntime.saveInventory(l, d, inv);
				if (!remainder.isEmpty()) {
					machine.putString("job", "deliver");
					machine.putString("state", "delivering");
				}
				return;
			}
			// Cull the nearest adult of any species above its configured limit
			for (final var species : SPECIES) {
				final long population = animals.stream().filter(e -> species(e).equals(species)).count();
				if (population <= machine.getCompound("limits").getInt(species))
					continue;
				final var adult = animals.stream()
						.filter(e -> species(e).equals(species) && !e.isBaby())
						.min(Comparator
								.comparingDouble(e -> e.distanceToSqr(Vec3.atCenterOf(d.position))))
						.orElse(null);
				if (adult == null)
					continue;
				if (!approach(l, d, adult.blockPosition(), 2.5))
					return;
				final var actor = MinerRuntime.actor(l, d);
				actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
				if (MinerRuntime.allowed(l, d, adult.blockPosition())
						&& CommonHooks.onPlayerAttackTarget(actor, adult)) {
					// The 1,000 damage is well above a vanilla farm animal's health, so one hit
					// kills. The hit goes through the player-attack hooks so protection can cancel
					// it.
					adult.hurt(l.damageSources().playerAttack(actor), 1_000F);
					machine.putString("state", "ranching");
				} else
					machine.putString("state", "protected");
				return;
			}
			final var inv = MinerRuntime.inventory(l, d);
			if (hasProduce(d, inv)) {
				machine.putString("job", "deliver");
				machine.putString("state", "delivering");
				return;
			}
		}
		final var pairs = machine.getList("pairs", Tag.TAG_COMPOUND);
		// Pairs that are no longer active are dropped before a new one is chosen, so they cannot
		// block breeding.
		pairs.removeIf(tag -> !pairActive(l, (CompoundTag) tag));
		machine.put("pairs", pairs);
		final var inv = MinerRuntime.inventory(l, d);
		boolean needsFood = false;
		CompoundTag pair = (CompoundTag) pairs.stream().map(tag -> (CompoundTag) tag)
				.filter(existing -> existing.getInt("fed") < 2).findFirst()
				.orElse(null);
		if (pair == null) {
			// Animals already paired by any caretaker in this dimension, and pairs heading into this area
			final var reserved = new HashSet<UUID>();
			final var inbound = new HashMap<String, Integer>();
			for (final var other : DeviceStore.get(l.getServer()).all())
				if (other.type.equals("caretaker") && other.dimension.equals(d.dimension))
					for (final var activeTag : other.machine.getList("pairs", Tag.TAG_COMPOUND)) {
						final var active = (CompoundTag) activeTag;
						if (!pairActive(l, active))
							continue;
						// Both animals of every active pair on any caretaker in this dimension are
						// reserved, so two caretakers never claim the same animal.
						reserved.add(active.getUUID("first"));
						reserved.add(active.getUUID("second"));
						final var first = l.getEntity(active.getUUID("first"));
						if (first != null && area(d).contains(first.position()))
							inbound.merge(active.getString("species"), 1, Integer::sum);
					}
			for (final var species : SPECIES) {
				final long population = animals.stream().filter(e -> species(e).equals(species)).count();
				final int limit = machine.getCompound("limits").getInt(species);
				// With a chest and nothing inbound, breeding goes on even at the limit and the
				// surplus adult is culled later. For example, with limit 4 and population 4 a
				// fifth animal is bred, then one is culled. Without a chest, population 3 with 1
				// inbound pair already reaches 4 and is skipped.
				if (limit == 0 || population > limit
						|| population + inbound.getOrDefault(species, 0) >= limit
								&& (!machine.contains("chest") || inbound.getOrDefault(species, 0) > 0))
					continue;
				final var young = animals.stream()
						.filter(e -> species(e).equals(species) && e.getAge() == 0 && !e.isInLove()
								&& !reserved.contains(e.getUUID()))
						.sorted(Comparator
								.comparingDouble(e -> e.distanceToSqr(Vec3.atCenterOf(d.position))))
						.limit(2).toList();
				if (young.size() != 2)
					continue;
				// Both animals are fed from one stack, so it needs at least two items
				boolean food = false;
				for (int slot = 0; slot < 27 && !food; slot++)
					food = young.getFirst().isFood(inv.getItem(slot))
							&& inv.countItem(inv.getItem(slot).getItem()) >= 2;
				if (!food) {
					needsFood = true;
					continue;
				}
				pair = new CompoundTag();
				pair.putUUID("first", young.get(0).getUUID());
				pair.putUUID("second", young.get(1).getUUID());
				pair.putString("species", species);
				// The pair lapses 800 ticks after it is made or last fed, measured on this level's
				// clock.
				pair.putLong("expires", l.getGameTime() + 800L);
				pairs.add(pair);
				machine.put("pairs", pairs);
				break;
			}
		}
		if (pair == null) {
			if (needsFood)
				needSupply(d);
			else {
				machine.putString("state", "population_ok");
				machine.putLong("nextAction",
						l.getServer().overworld().getGameTime() + 40L);
			}
			return;
		}
		final var entity = l
				.getEntity(pair.getUUID(pair.getInt("fed") == 0 ? "first" : "second"));
		if (!(entity instanceof Animal animal) || !area(d)
				.contains(animal.position()) || animal.getAge() != 0 || animal.isInLove()) {
			// If either animal is gone, has left the area or is already bred, the pair is
			// abandoned.
			pairs.remove(pair);
			return;
		}
		if (!approach(l, d, animal.blockPosition(), 2.5))
			return;
		int slot = -1;
		for (int s = 0; s < 27 && slot < 0; s++)
			if (animal.isFood(inv.getItem(s)))
				slot = s;
		if (slot < 0) {
			needSupply(d);
			return;
		}
		final var actor = MinerRuntime.actor(l, d);
		if (!MinerRuntime.allowed(l, d, animal.blockPosition())) {
			machine.putString("state", "protected");
			machine.putString("job", "");
			return;
		}
		actor.setItemInHand(InteractionHand.MAIN_HAND, inv.getItem(slot).copy());
		final var permission = new PlayerInteractEvent.EntityInteract(actor,
				InteractionHand.MAIN_HAND, animal);
		if (NeoForge.EVENT_BUS.post(permission).isCanceled()) {
			machine.putString("state", "protected");
			machine.putString("job", "");
			return;
		}
		// Consumption is measured from the held stack's size, so only food that was actually used
		// is taken from the inventory and counted.
		final int before = actor.getMainHandItem().getCount();
		final var result = animal.interact(actor, InteractionHand.MAIN_HAND);
		final int used = before - actor.getMainHandItem().getCount();
		if (used > 0 && result.consumesAction()) {
			inv.removeItem(slot, used);
			MinerRuntime.saveInventory(l, d, inv);
			pair.putInt("fed", pair.getInt("fed") + 1);
			pair.putLong("expires", l.getGameTime() + 800L);
			machine.putLong("fedCount", machine.getLong("fedCount") + 1L);
			machine.putString("state", "feeding");
		}
	}

	public static Set<BlockPos> connected(final ServerLevel l, final DeviceRecord d) {
		return connectedFaces(l, d).keySet();
	}

}
