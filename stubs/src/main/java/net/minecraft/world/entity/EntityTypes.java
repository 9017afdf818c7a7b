/* Stand-in for the game's entity types: each creates its entity for a level. */
package net.minecraft.world.entity;

import java.util.function.Supplier;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

public final class EntityTypes<T extends Entity> {
	public static final EntityTypes<Villager> VILLAGER = new EntityTypes<>(Villager::new);

	private final Supplier<T> factory;

	private EntityTypes(Supplier<T> factory) {
		this.factory = factory;
	}

	public T create(Level level, EntitySpawnReason reason) {
		T entity = factory.get();
		entity.setLevel(level);
		return entity;
	}
}
