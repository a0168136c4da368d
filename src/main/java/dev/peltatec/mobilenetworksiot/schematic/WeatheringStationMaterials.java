/*
 * Checks, normalizes and prices the saved block-entity data of one weathering station block, then
 * turns it into building materials. The public entry points are supports, acceptsBase and prepare.
 * prepare runs normalize, which checks every key and nested tag and round-trips the data through a
 * freshly built block entity, then asks acceptsBase whether the paid item fits. It then lists the
 * inventory stacks, water buckets or raw fluid the data holds. Every rejection is the same
 * IllegalArgumentException, which acceptsBase turns into false and prepare lets through.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import com.mojang.serialization.DataResult;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

@DiagnosticsInstrumented
final class WeatheringStationMaterials {
   /**
    * Registry id that both the factory-built block entity type and any saved "id" string must
    * match.
    */
   private static final String TYPE = "everythingcopper:weathering_station";
   /**
    * Top-level keys allowed in saved data; normalize rejects any other key, though not all of
    * these must be present.
    */
   private static final Set<String> FIELDS = Set.of("id", "x", "y", "z", "inv", "fluid", "progress", "components");
   /**
    * Component ids allowed in the saved "components" compound and in the patch of a paid item that
    * carries no block-entity data.
    */
   private static final Set<String> VISUAL = Set.of(
      "minecraft:custom_name",
      "minecraft:item_name",
      "minecraft:lore",
      "minecraft:custom_model_data",
      "minecraft:hide_tooltip",
      "minecraft:hide_additional_tooltip",
      "minecraft:enchantment_glint_override",
      "minecraft:rarity"
   );

   private WeatheringStationMaterials() {
   }

   /**
    * Compares the exact class name, so a subclass of the block does not match.
    */
   static boolean supports(BlockState state) {
      return state.getBlock().getClass().getName().equals("cy.jdkdigital.everythingcopper.common.block.WeatheringStation");
   }

   /**
    * Builds a detached block entity at BlockPos.ZERO and rejects it unless both its class name and
    * its registered type key match; callers use it only to load and save data.
    */
   private static BlockEntity factory(BlockState state) {
      if (!supports(state)) {
         throw unsupported();
      } else if (state.getBlock() instanceof EntityBlock block) {
         BlockEntity entity = block.newBlockEntity(BlockPos.ZERO, state);
         if (entity == null
            || !entity.getClass()
               .getName()
               .equals("cy.jdkdigital.everythingcopper.common.block.entity.WeatheringStationBlockEntity")
            || !TYPE.equals(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())))) {
            throw unsupported();
         } else {
            return entity;
         }
      } else {
         throw unsupported();
      }
   }

   /**
    * Rejects extra keys only; each caller checks that the keys it needs are present and have the
    * right type.
    */
   private static void keys(CompoundTag tag, Set<String> allowed) {
      for (String key : tag.getAllKeys()) {
         if (!allowed.contains(key)) {
            throw unsupported();
         }
      }
   }

   /**
    * Missing tags along this path give an empty compound and then 0, so data with no fluid reads
    * as amount 0.
    */
   private static int amount(CompoundTag data) {
      return data.getCompound("fluid").getCompound("Fluid").getInt("amount");
   }

   /**
    * An empty tank compound means no fluid and yields FluidStack.EMPTY; otherwise the fluid must
    * parse and re-save identically. For example, amount 10000 passes and 10001 is rejected.
    */
   private static FluidStack fluid(ServerLevel level, CompoundTag tank) {
      keys(tank, Set.of("Fluid"));
      if (!tank.contains("Fluid")) {
         return FluidStack.EMPTY;
      } else if (!tank.contains("Fluid", Tag.TAG_COMPOUND)) {
         throw unsupported();
      } else {
         CompoundTag encoded = tank.getCompound("Fluid");
         keys(encoded, Set.of("id", "amount", "components"));
         // The amount must lie between 1 and 10000 inclusive.
         if (!encoded.contains("id", Tag.TAG_STRING) || !encoded.contains("amount", Tag.TAG_INT) || encoded.getInt("amount") <= 0 || encoded.getInt("amount") > 10000
            )
          {
            throw unsupported();
         } else if (encoded.contains("components") && !encoded.contains("components", Tag.TAG_COMPOUND)) {
            throw unsupported();
         } else {
            // Parsing uses registry-aware NBT ops so that fluid ids and components resolve against
            // the level's registries.
            DataResult<FluidStack> decoded = FluidStack.CODEC
               .parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), encoded);
            if (!decoded.error().isPresent() && !decoded.result().isEmpty()) {
               FluidStack stack = decoded.result().orElseThrow();
               // The decoded stack must re-encode to exactly the same tag
               if (stack.isEmpty() || !encoded.equals(stack.save(level.registryAccess()))) {
                  throw unsupported();
               } else {
                  return stack;
               }
            } else {
               throw unsupported();
            }
         }
      }
   }

   /**
    * Returns a validated copy with progress set to 0 and never changes source; an empty source is
    * replaced by the default data a fresh block entity saves.
    */
   private static CompoundTag normalize(ServerLevel level, BlockState state, CompoundTag source) {
      BlockEntity entity = factory(state);
      CompoundTag data = source.isEmpty() ? entity.saveWithFullMetadata(level.registryAccess()) : source.copy();
      keys(data, FIELDS);
      if (data.contains("id") && (!data.contains("id", Tag.TAG_STRING) || !TYPE.equals(data.getString("id")))) {
         throw unsupported();
      } else {
         for (String key : List.of("x", "y", "z")) {
            if (data.contains(key) && !data.contains(key, Tag.TAG_INT)) {
               throw unsupported();
            }
         }

         if (!data.contains("progress", Tag.TAG_INT) || !data.contains("inv", Tag.TAG_COMPOUND) || !data.contains("fluid", Tag.TAG_COMPOUND)) {
            throw unsupported();
         } else {
            CompoundTag inv = data.getCompound("inv");
            keys(inv, Set.of("Size", "Items"));
            // Size must be exactly 3, which matches the slot range 0 to 2 checked below.
            if (!inv.contains("Size", Tag.TAG_INT) || inv.getInt("Size") != 3) {
               throw unsupported();
            } else if (!(inv.get("Items") instanceof ListTag list) || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
               throw unsupported();
            } else {
               HashSet<Integer> slots = new HashSet<>();

               for (Tag value : list) {
                  CompoundTag entry = (CompoundTag)value;
                  keys(entry, Set.of("Slot", "id", "count", "components"));
                  // slots.add returns false for a slot number already seen, so two entries for the
                  // same slot are rejected.
                  if (!entry.contains("Slot", Tag.TAG_INT) || entry.getInt("Slot") < 0 || entry.getInt("Slot") >= 3 || !slots.add(entry.getInt("Slot"))) {
                     throw unsupported();
                  }

                  // The count must be stored as an int, equal the parsed count and not exceed the
                  // max stack size, so a stack the parser would clamp or change is rejected.
                  ItemStack item = ItemStack.parseOptional(level.registryAccess(), entry);
                  if (item.isEmpty() || !entry.contains("count", Tag.TAG_INT) || entry.getInt("count") != item.getCount() || item.getCount() > item.getMaxStackSize())
                   {
                     throw unsupported();
                  }
               }

               CompoundTag tank = data.getCompound("fluid");
               // The returned stack is discarded; this call only validates the tank.
               fluid(level, tank);
               // The block's "wet" state must agree with the stored fluid amount
               Property<? extends Comparable<?>> wet = state.getBlock().getStateDefinition().getProperty("wet");
               // The block must have a boolean "wet" property, and it must be true exactly when
               // the amount is at least 100: 99 needs false, 100 needs true.
               if (!(wet instanceof BooleanProperty flag) || state.getValue(flag) != amount(data) >= 100) {
                  throw unsupported();
               } else {
                  if (data.contains("components")) {
                     if (!data.contains("components", Tag.TAG_COMPOUND)) {
                        throw unsupported();
                     }

                     keys(data.getCompound("components"), VISUAL);
                     DataResult<DataComponentMap> decoded = DataComponentMap.CODEC
                        .parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), data.getCompound("components"));
                     if (decoded.error().isPresent() || decoded.result().isEmpty()) {
                        throw unsupported();
                     }
                  }

                  // Progress is zeroed before the round trip, so two copies that differ only in
                  // progress normalize to the same data.
                  data.putInt("progress", 0);
                  // Round-trip through the real block entity to make sure nothing is lost
                  entity.loadWithComponents(data.copy(), level.registryAccess());
                  CompoundTag nativeSaved = entity.saveWithFullMetadata(level.registryAccess());
                  // Only inv and fluid are compared after the round trip; other fields may come
                  // back changed.
                  if (!nativeSaved.getCompound("inv").equals(inv) || !nativeSaved.getCompound("fluid").equals(tank)) {
                     throw unsupported();
                  } else {
                     return data;
                  }
               }
            }
         }
      }
   }

   /**
    * Produces one item of the block with the data saved into it the way the block entity itself
    * does, giving the reference for exact comparison.
    */
   private static ItemStack packed(ServerLevel level, BlockState state, CompoundTag data) {
      BlockEntity entity = factory(state);
      entity.loadWithComponents(data.copy(), level.registryAccess());
      ItemStack item = new ItemStack(state.getBlock().asItem());
      entity.saveToItem(item, level.registryAccess());
      return item;
   }

   /**
    * The candidate must be a single item with non-empty block-entity data. normalize only
    * validates that data and may throw; the copy that is compared has only its progress zeroed.
    * Both sides are then compared by item and components.
    */
   private static boolean exactPacked(ServerLevel level, BlockState state, CompoundTag source, ItemStack candidate) {
      CustomData supplied = candidate.get(DataComponents.BLOCK_ENTITY_DATA);
      if (candidate.getCount() == 1 && supplied != null && !supplied.isEmpty()) {
         CompoundTag candidateData = supplied.copyTag();
         normalize(level, state, candidateData);
         candidateData.putInt("progress", 0);
         ItemStack comparable = candidate.copy();
         comparable.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(candidateData));
         return ItemStack.isSameItemSameComponents(packed(level, state, source), comparable);
      } else {
         return false;
      }
   }

   /**
    * Returns false rather than throwing when normalize or exactPacked reject the data; other
    * exception types are not caught.
    */
   static boolean acceptsBase(ServerLevel level, BlockState state, CompoundTag source, ItemStack candidate) {
      if (candidate.isEmpty() || candidate.getItem() != state.getBlock().asItem()) {
         return false;
      } else {
         try {
            CompoundTag data = normalize(level, state, source);
            if (candidate.has(DataComponents.BLOCK_ENTITY_DATA)) {
               return exactPacked(level, state, data, candidate);
            } else {
               // Only purely visual components may be added to the item
               for (Map.Entry<DataComponentType<?>, Optional<?>> entry : candidate.getComponentsPatch().entrySet()) {
                  if (!entry.getValue().isEmpty()) {
                     ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                     if (id == null || !VISUAL.contains(id.toString())) {
                        return false;
                     }
                  }
               }

               return true;
            }
         } catch (IllegalArgumentException invalid) {
            return false;
         }
      }
   }

   /**
    * Without block-entity data on paid, the inventory, water and fluid become materials; with it,
    * the paid item already holds the contents, so no materials are listed. Rejections propagate as
    * IllegalArgumentException.
    */
   static NbtMaterials.BlockData prepare(ServerLevel level, BlockState state, CompoundTag source, ItemStack paid) {
      // acceptsBase normalizes this result again, and that must also pass because normalized data
      // keeps the same inventory and fluid.
      CompoundTag data = normalize(level, state, source);
      if (!acceptsBase(level, state, data, paid)) {
         throw unsupported();
      } else if (paid.has(DataComponents.BLOCK_ENTITY_DATA)) {
         return new NbtMaterials.BlockData(data, List.of());
      } else {
         // Integer division drops partial buckets, so 2500 gives 2.
         int buckets = amount(data) / 1000;
         ArrayList<NbtMaterials.Material> materials = new ArrayList<>();

         for (Tag value : data.getCompound("inv").getList("Items", Tag.TAG_COMPOUND)) {
            // Each stored stack is required with the EXACT rule, using the entries normalize has
            // already checked.
            materials.add(new NbtMaterials.Material(ItemStack.parseOptional(level.registryAccess(), (CompoundTag)value), NbtMaterials.PaymentRule.EXACT));
         }

         FluidStack fluid = fluid(level, data.getCompound("fluid"));
         // Whole buckets of plain water (or no fluid) are paid as water buckets. For example, 3000
         // gives 3 water buckets and 3 empty buckets as the last argument. Any other fluid, or
         // 2500 water, goes to the else branch and is attached with withFluid.
         if (fluid.isEmpty() || fluid.is(Fluids.WATER) && fluid.getComponentsPatch().isEmpty() && amount(data) % 1000 == 0) {
            if (buckets > 0) {
               materials.add(new NbtMaterials.Material(new ItemStack(Items.WATER_BUCKET, buckets), NbtMaterials.PaymentRule.EXACT));
            }

            return NbtMaterials.BlockData.balanced(data, materials, buckets == 0 ? List.of() : List.of(new ItemStack(Items.BUCKET, buckets)));
         } else {
            return NbtMaterials.BlockData.balanced(data, materials, List.of()).withFluid(fluid);
         }
      }
   }

   /**
    * Returned instead of thrown so that each call site reads as a throw statement; all rejections
    * share this message key.
    */
   private static IllegalArgumentException unsupported() {
      return new IllegalArgumentException("iot.builder.unsupported");
   }
}
