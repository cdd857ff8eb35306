// Stand-in for Minecraft 1.20.1's FoodData: food level and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5.0f;

    /** getFoodLevel / setFoodLevel */
    public int m_38702_() { return foodLevel; }
    public void m_38705_(int food) { foodLevel = food; }
    /** getSaturationLevel / setSaturation */
    public float m_38722_() { return saturation; }
    public void m_38717_(float saturation) { this.saturation = saturation; }
}
