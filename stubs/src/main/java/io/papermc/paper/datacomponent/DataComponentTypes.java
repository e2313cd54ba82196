// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.Equippable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemLore;
import io.papermc.paper.datacomponent.item.PotionContents;
import io.papermc.paper.datacomponent.item.TooltipDisplay;
import net.kyori.adventure.text.Component;

public final class DataComponentTypes {
    /**
     * Constants here are records holding a bare name, unlike Paper, whose constants come from the
     * server registry with namespaced keys.
     */
    private record Type<T>(String key) implements DataComponentType.Valued<T> {}

    public static final DataComponentType.Valued<CustomModelData> CUSTOM_MODEL_DATA = new Type<>("custom_model_data");
    public static final DataComponentType.Valued<Component> ITEM_NAME = new Type<>("item_name");
    public static final DataComponentType.Valued<ItemLore> LORE = new Type<>("lore");
    public static final DataComponentType.Valued<FoodProperties> FOOD = new Type<>("food");
    public static final DataComponentType.Valued<TooltipDisplay> TOOLTIP_DISPLAY = new Type<>("tooltip_display");
    public static final DataComponentType.Valued<Equippable> EQUIPPABLE = new Type<>("equippable");
    public static final DataComponentType.Valued<Integer> MAX_STACK_SIZE = new Type<>("max_stack_size");
    public static final DataComponentType.Valued<PotionContents> POTION_CONTENTS = new Type<>("potion_contents");

    private DataComponentTypes() {
    }
}
