// Stand-in for Minecraft 1.20.1's AbstractSoundInstance: the plain fields of a sound being played.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * getVolume returns the stored volume alone, whereas Minecraft's class multiplies it by a value
 * sampled from the sound's sounds.json entry.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundSource f_119571_;
    protected final ResourceLocation f_119572_;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    protected double f_119575_, f_119576_, f_119577_;
    /** looping */
    protected boolean f_119578_;
    /** delay */
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative */
    protected boolean f_119582_;
    protected final RandomSource f_235065_;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this.f_119572_ = event.m_11660_();
        this.f_119571_ = source;
        this.f_235065_ = random;
    }

    @Override public ResourceLocation m_7904_() { return f_119572_; }
    @Override public SoundSource m_8070_() { return f_119571_; }
    @Override public boolean m_7775_() { return f_119578_; }
    @Override public float m_7769_() { return f_119573_; }
}
