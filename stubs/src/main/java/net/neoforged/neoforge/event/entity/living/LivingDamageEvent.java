// Stand-in for the NeoForge API: posted around damage being applied to a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() { return source; }

    /** Before health is lowered; the damage may still change. */
    public static class Pre extends LivingDamageEvent {
        private final float originalDamage;
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source);
            this.originalDamage = damage;
            this.newDamage = damage;
        }

        /**
         * The stub offers no setter, so the new damage always stays the amount passed in;
         * NeoForge's Pre lets handlers set a different amount.
         */
        public float getNewDamage() { return newDamage; }
    }

    /** After health was lowered by the final damage. */
    public static class Post extends LivingDamageEvent {
        private final float originalDamage;
        private final float newDamage;

        public Post(LivingEntity entity, net.neoforged.neoforge.common.damagesource.DamageContainer container) {
            this(entity, container.getSource(), container.getOriginalDamage(), container.getNewDamage());
        }

        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
            super(entity, source);
            this.originalDamage = originalDamage;
            this.newDamage = newDamage;
        }

        public float getNewDamage() { return newDamage; }
    }
}
