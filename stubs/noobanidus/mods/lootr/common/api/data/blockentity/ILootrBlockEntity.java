// Stand-in for Lootr's ILootrBlockEntity (noobanidus.mods.lootr.common.api.data.blockentity): a per-player loot container block entity.
package noobanidus.mods.lootr.common.api.data.blockentity;

public interface ILootrBlockEntity {
}
